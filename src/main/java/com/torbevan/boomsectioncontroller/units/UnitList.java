/*
 * Base for the unit lists: subclasses fill unitEntries in their constructors, and the two methods
 * here turn that list into labels.
 */
package com.torbevan.boomsectioncontroller.units;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class UnitList {
    protected List<UnitEntry> unitEntries = new ArrayList<>();
    protected Context context;

    public UnitList(Context context) {
        this.context = context;
    }

    /**
     * Looks the entry up by list position, not by id, and returns its abbreviation. An index at or
     * past the size gives "", and a negative index passes the size check and makes get() throw.
     */
    public String unitName( int unit) {
        String result = "";
        if (unitEntries != null) {
            if (unitEntries.size() > unit) {
                result = unitEntries.get(unit).getAbbreviation();
            }
        }
        return result;
    }

    /**
     * Each entry goes into the slot equal to its id, formatted as "Name (abbr)". An id outside 0
     * to size-1 leaves that slot null. The nested loop is quadratic, which matters little for
     * lists of two to four entries.
     */
    public String[] unitNames() {
        String[] result = new String[unitEntries.size()];
        for (int i = 0; i<unitEntries.size(); i++) {
            for (UnitEntry entry : unitEntries) {
                if (entry.getId() == i) {
                    result[i] = entry.getName() + " (" + entry.getAbbreviation() + ")";
                }
            }
        }
        return result;
    }
}
