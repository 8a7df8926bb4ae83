/*
 * Lists four length units and converts lengths both ways between the index-0 unit and the chosen
 * one, using one factor per index.
 */
package com.torbevan.boomsectioncontroller.units;

import android.content.Context;

import com.torbevan.boomsectioncontroller.R;

public class LengthUnits extends UnitList {

    public LengthUnits(Context context) {
        super(context);
        // A null context leaves the list empty; only the name lookups are affected, not the
        // conversions.
        if( context != null ){
            unitEntries.add(new UnitEntry(0,context.getResources().getString(R.string.unit_length_meter_name),context.getResources().getString(R.string.unit_length_meter_abbrevation)));
            unitEntries.add(new UnitEntry(1,context.getResources().getString(R.string.unit_length_feet_name),context.getResources().getString(R.string.unit_length_feet_abbrevation)));
            unitEntries.add(new UnitEntry(2,context.getResources().getString(R.string.unit_length_inch_name),context.getResources().getString(R.string.unit_length_inch_abbrevation)));
            unitEntries.add(new UnitEntry(3,context.getResources().getString(R.string.unit_length_yard_name),context.getResources().getString(R.string.unit_length_yard_abbrevation)));
        }
    }

    /**
     * Multiplies by the factor for the index. For example, 10 becomes about 32.81 at index 1,
     * 393.7 at index 2 and 10.94 at index 3. An unknown index returns -1.
     */
    public double toDisplayUnit(double v, int unit) {
        switch (unit) {
            case 0:
                return v;
            case 1:
                return 3.2808399*v;
            case 2:
                return 39.3707*v;
            case 3:
                return 1.094*v;
            default:break;
        }
        return -1;
    }

    /**
     * Divides by the same factors as toDisplayUnit, so a round trip returns the start value up to
     * rounding. An unknown index returns -1.
     */
    public double toBaseUnit(double v, int unit) {
        switch (unit) {
            case 0:
                return v;
            case 1:
                return v/3.2808399;
            case 2:
                return v/39.3707;
            case 3:
                return v/1.094;
            default:break;
        }
        return -1;
    }
}
