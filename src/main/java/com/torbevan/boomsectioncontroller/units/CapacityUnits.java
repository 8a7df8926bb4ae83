/*
 * Lists two capacity units with localized names, used only for labels, since no conversion is
 * defined here.
 */
package com.torbevan.boomsectioncontroller.units;

import android.content.Context;

import com.torbevan.boomsectioncontroller.R;

public class CapacityUnits extends UnitList {

    public CapacityUnits(Context context) {
        super(context);
        // A null context leaves the list empty, so unitName returns "" and unitNames returns an
        // empty array.
        if (context != null) {
            unitEntries.add(new UnitEntry(0, context.getResources().getString(R.string.unit_capacity_literpermin_name), context.getResources().getString(R.string.unit_capacity_literpermin_abbrevation)));
            unitEntries.add(new UnitEntry(1, context.getResources().getString(R.string.unit_capacity_gpa_name), context.getResources().getString(R.string.unit_capacity_gpa_abbrevation)));
        }
    }
}
