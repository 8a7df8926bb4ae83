/*
 * Lists two pressure units and converts pressures both ways between the index-0 unit and index 1
 * with a single factor.
 */
package com.torbevan.boomsectioncontroller.units;

import android.content.Context;

import com.torbevan.boomsectioncontroller.R;

public class PressureUnits extends UnitList {

    /**
     * Resources are read without a null check, so context must not be null here.
     */
    public PressureUnits(Context context) {
        super(context);
        unitEntries.add(new UnitEntry(0, context.getResources().getString(R.string.unit_pressure_bar_name), context.getResources().getString(R.string.unit_pressure_bar_abbrevation)));
        unitEntries.add(new UnitEntry(1, context.getResources().getString(R.string.unit_pressure_psi_name), context.getResources().getString(R.string.unit_pressure_psi_abbrevation)));
    }

    /**
     * Index 1 multiplies by 14.5038, so 8 becomes about 116.03. An unknown index returns -1.
     */
    public double toDisplayUnit(double v, int u) {
        double result = 1;
        switch (u) {
            case 0:
                result = v;
                break;
            case 1:
                result = v * 14.5038f;
                break;
            default:
                result = -1;
        }
        return result;
    }

    /**
     * Divides by the same float factor, so 116.03 at index 1 gives back about 8. An unknown index
     * keeps the initial -1.
     */
    public double toBaseUnit(double v, int u) {
        double result = -1;
        switch (u) {
            case 0:
                result = v;
                break;
            case 1:
                result = v / 14.5038f;
                break;
            default:

        }
        return result;
    }


}
