package com.torbevan.boomsectioncontroller.units;

import android.content.Context;

import com.torbevan.boomsectioncontroller.R;

public class RateUnits extends UnitList {

    public RateUnits( Context context ) {
        super(context);
        unitEntries.add(new UnitEntry(0,context.getResources().getString(R.string.unit_rate_literparhectare_name),context.getResources().getString(R.string.unit_rate_literparhectare_abbrevation)));
        unitEntries.add(new UnitEntry(1,context.getResources().getString(R.string.unit_rate_galperacre_name),context.getResources().getString(R.string.unit_rate_galperacre_abbrevation)));
    }

    /**
     * Index 0 returns v unchanged. Index 1 multiplies by the factor, so 100 becomes about 10.7.
     * Any other index returns -1.
     */
    public double toDisplayUnit(double v, int u) {
        double result = 1;
        switch (u) {
            case 0:
                result = v;
                break;
            case 1:
                // The float literal widens to a double slightly off 0.106907. toBaseUnit divides by
                // the same widened value, so a round trip matches.
                result = v * 0.106907f;
                break;
            default:
                result = -1;
        }
        return result;
    }

    /**
     * Inverse of toDisplayUnit: 10.69 at index 1 gives back about 100. An unknown index keeps the
     * initial -1.
     */
    public double toBaseUnit(double v, int u) {
        double result = -1;
        switch (u) {
            case 0:
                result = v;
                break;
            case 1:
                result = v / 0.106907f;
                break;
            default:
        }
        return result;
    }
}
