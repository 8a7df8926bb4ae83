/*
 * Holds one unit choice as three values fixed by the constructor; there is no setter, so an entry
 * never changes after it is built.
 */
package com.torbevan.boomsectioncontroller.units;

/**
 * One unit of a unit list: its id (the list position), its name and its abbreviation.
 */
public class UnitEntry {
    private int id;
    private String name;
    private String abbreviation;

    /**
     * Stores the arguments as given, with no check for a null name or abbreviation.
     */
    public UnitEntry(int id, String name, String abbreviation) {
        this.id = id;
        this.name = name;
        this.abbreviation = abbreviation;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAbbreviation() {
        return abbreviation;
    }
}
