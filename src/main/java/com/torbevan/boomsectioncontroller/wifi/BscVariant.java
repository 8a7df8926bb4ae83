/*
 * Defines four controller variants, each with a numeric code, a string resource id for its display
 * label and a fixed text label. getLabels resolves each resource through the given Context in
 * getAll order, so position i in the label array matches getAll()[i] and an index into one can be
 * used on the other.
 */
package com.torbevan.boomsectioncontroller.wifi;

import android.content.Context;

import com.torbevan.boomsectioncontroller.R;

public enum BscVariant {
    BSC(0, R.string.bscvariant_bsc, "BSC"), BSC_PLUS(1, R.string.bscvariant_bsc_plus, "BSC_Plus"), BSC_PRESS(2,
                                                                                                                R.string.bscvariant_bsc_pres,
                                                                                                                "BSC_Pres"), BSC_FLOW(3,
                                                                                                                                      R.string.bscvariant_bsc_flow,
                                                                                                                                      "BSC_Flow");
    /**
     * Codes run from 0 to 3 in declaration order, the same as each constant's ordinal().
     */
    private int code;
    /**
     * Fixed text that does not depend on the locale, unlike the resource label that getLabels
     * returns.
     */
    private String label;
    private int labelResId;

    private BscVariant(int code,
                       int labelResId,
                       String label) {
        this.code = code;
        this.labelResId = labelResId;
        this.label = label;

    }

    public static String[] getLabels(Context context) {
        BscVariant[] variants = getAll();
        String[] ret = new String[variants.length];
        for (int i = 0; i < variants.length; i++) {
            ret[i] = context.getString(variants[i].getLabelResId());
        }
        return ret;
    }

    public static BscVariant[] getAll() {
        return new BscVariant[]{BSC, BSC_PLUS, BSC_PRESS, BSC_FLOW};
    }
    public String getLabel() {
        return label;
    }
    public int getCode() {
        return this.code;
    }
    public int getLabelResId() {
        return this.labelResId;
    }
}
