/*
 * Local broadcast event whose constant's name serves as the action of its IntentFilter and Intent.
 */
package com.torbevan.boomsectioncontroller.event;

import android.content.Intent;
import android.content.IntentFilter;

public enum UnitEvent {
    UNIT_CONFIG_CHANGED;
    private IntentFilter filter;
    private Intent intent;

    private UnitEvent() {
        register(this.name());
    }

    private void register(String name) {
        filter = new IntentFilter(name);
        intent = new Intent(name);
    }

    public IntentFilter getFilter() {
        return filter;
    }

    /**
     * A new Intent on every call, so extras from one broadcast never carry into the next.
     */
    public Intent getIntent() {
        return new Intent(this.name());
    }
}
