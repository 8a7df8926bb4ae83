/*
 * Receives master on/off changes and switch flips, each reported only on change.
 */
package com.torbevan.boomsectioncontroller.control;

import java.util.EventListener;

public interface MasterStateListener extends EventListener {
    void onMasterStateChanged(boolean active);

    void onSwitchChanged(boolean isOn);
}
