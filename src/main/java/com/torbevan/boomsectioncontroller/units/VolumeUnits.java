/*
 * Lists two volume units and converts volumes both ways between the index-0 unit and index 1 with
 * a single float factor.
 */
package com.torbevan.boomsectioncontroller.units;

import android.content.Context;

import com.torbevan.boomsectioncontroller.R;

public class VolumeUnits extends UnitList {

    public VolumeUnits(Context context) {
        super(context);
        // A null context leaves the list empty; the conversions still work.
        if (context != null) {
            unitEntries.add(new UnitEntry(0, context.getResources().getString(R.string.unit_volume_liter_name), context.getResources().getString(R.string.unitvolume_liter_abbrevation)));
            unitEntries.add(new UnitEntry(1,context.getResources().getString(R.string.unit_volume_gallon_name),context.getResources().getString(R.string.unit_volume_gallon_abbrevation)));
        }

    }

    /**
     * Index 1 multiplies by 0.264172, so 100 becomes about 26.42. An unknown index returns -1.
     */
    public double toDisplayUnit(double v, int u) {
        double result = 1;
        switch (u) {
            case 0:
                result = v;
                break;
            case 1:
                result = v * 0.264172f;
                break;
            default:
                result = -1;
        }
        return result;
    }

    /**
     * Divides by the same widened factor, so 26.4172 at index 1 gives back about 100. An unknown
     * index keeps the initial -1.
     */
    public double toBaseUnit(double v, int u) {
        double result = -1;
        switch (u) {
            case 0:
                result = v;
                break;
            case 1:
                result = v / 0.264172f;
                break;
            default:

        }
        return result;
    }


}
