/*
 * Lists two density units and converts a density between the index-0 unit and the chosen one.
 */
package com.torbevan.boomsectioncontroller.units;

import android.content.Context;

import com.torbevan.boomsectioncontroller.R;

public class DensityUnits extends UnitList {

    public DensityUnits( Context context ) {
        super(context);
        // With a null context no entries are added, though the conversions still work because they
        // use only constants.
        if (context != null) {
            unitEntries.add(new UnitEntry(0, context.getResources().getString(R.string.unit_density_si_name), context.getResources().getString(R.string.unit_density_si_abbrev)));
            unitEntries.add(new UnitEntry(1, context.getResources().getString(R.string.unit_density_us_name), context.getResources().getString(R.string.unit_density_us_abbrev)));
        }
    }

    /**
     * Index 1 multiplies by 8.345405, so 1.0 shows as about 8.345. An unknown index returns -1,
     * and the initial 1 is always replaced.
     */
    public double toDisplayUnit(double v, int u) {
        double result = 1;
        switch (u) {
            case 0:
                result = v;
                break;
            case 1:
                result = v * 8.345405f;
                break;
            default:
                result = -1;
        }
        return result;
    }

    /**
     * Inverse of toDisplayUnit. An unknown index returns -1.
     */
    public double toBaseUnit(double v, int u) {
        double result = -1;
        switch (u) {
            case 0:
                result = v;
                break;
            case 1:
                result = v / 8.345405f;
                break;
            default:
        }
        return result;
    }
}
