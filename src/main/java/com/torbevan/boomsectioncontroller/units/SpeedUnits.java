/*
 * Lists two speed units and converts speeds both ways between the index-0 unit and index 1 with a
 * single double factor.
 */
package com.torbevan.boomsectioncontroller.units;

import android.content.Context;

import com.torbevan.boomsectioncontroller.R;

public class SpeedUnits extends UnitList {

    public SpeedUnits(Context context) {
        super(context);
        // A null context leaves the list empty, but both conversions still work because they use
        // only constants.
        if (context != null) {
            unitEntries.add(new UnitEntry(0, context.getResources().getString(R.string.unit_speed_kilometerperhour_name), context.getResources().getString(R.string.unit_speed_kilometerperhour_abbrevation)));
            unitEntries.add(new UnitEntry(1, context.getResources().getString(R.string.unit_speed_mileperhour_name), context.getResources().getString(R.string.unit_speed_mileperhour_abbrevation)));
        }
    }

    /**
     * Index 1 scales by 0.621371, so 100 becomes about 62.14. An unknown index keeps the initial
     * -1. toBaseUnit is the inverse.
     */
    public double toDisplayUnit(double v, int unit) {
        double result = -1;
        switch (unit) {
            case 0:
                result = v;
                break;
            case 1:
                // The factor is a double literal, not a float as in several other lists, so it is
                // not widened from float.
                result = 0.621371 * v;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Inverse of toDisplayUnit. An unknown index returns -1.
     */
    public double toBaseUnit(double v, int unit) {
        double result = -1;
        switch (unit) {
            case 0:
                result = v;
                break;
            case 1:
                // Divides by the same literal, so converting 62.1371 back gives exactly 100 up to
                // double rounding.
                result = v / 0.621371;
                break;
            default:
                break;
        }
        return result;
    }

}
