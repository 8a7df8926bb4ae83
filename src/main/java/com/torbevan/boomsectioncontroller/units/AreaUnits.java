/*
 * Lists three area units with localized names and converts an area from the index-0 unit into a
 * chosen unit.
 */
package com.torbevan.boomsectioncontroller.units;

import android.content.Context;

import com.torbevan.boomsectioncontroller.R;

public class AreaUnits extends UnitList {

    public AreaUnits(Context context) {
        super(context);
        unitEntries.add(new UnitEntry(0,context.getResources().getString(R.string.unit_area_hectare_name),context.getResources().getString(R.string.unit_area_hectare_abbrevation)));
        unitEntries.add(new UnitEntry(1,context.getResources().getString(R.string.unit_area_squaremiles_name),context.getResources().getString(R.string.unit_area_squaremiles_abbrevation)));
        unitEntries.add(new UnitEntry(2,context.getResources().getString(R.string.unit_area_arce_name),context.getResources().getString(R.string.unit_area_arce_abbrevation)));
    }

    /**
     * Index 0 returns v, and indices 1 and 2 multiply by a float factor widened to double. For
     * example, 100 at index 2 gives about 247.1. An unknown index returns -1.
     */
    public double toDisplayUnit(double v, int unit) {
        switch (unit) {
            case 0:
                return v;
            case 1:
                return 0.00386102f*v;
            case 2:
                return 2.47105f*v;
            default:break;
        }
        return -1;
    }

}
