/*
 * Lets callers build a spinner adapter from one layout resource id and a text array in a single
 * call.
 */
package com.torbevan.boomsectioncontroller.userinterface;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner adapter over a fixed list of texts; the layout is used for both the closed spinner and
 * its drop-down rows.
 */
public class ChoiceAdapter extends ArrayAdapter<String> {

    public ChoiceAdapter(Context context, int layout, String[] items) {
        super(context, layout, items);
        // Sets the drop-down rows to the same layout explicitly, so the open list and the closed
        // spinner look alike.
        setDropDownViewResource(layout);
    }
}
