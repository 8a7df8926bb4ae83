/*
 * Holder for one nozzle's id, display name, colour string and two-column flow table.
 */
package com.torbevan.boomsectioncontroller.nozzle;

public class Nozzle {
    private int id;
    private String name;
    private String color;
    private double[][] flowTable;

    public Nozzle(int id, String name, String color, double[][] flowTable) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.flowTable = flowTable;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    /**
     * Returns the stored array itself, so edits through it change this nozzle.
     */
    public double[][] getFlowTable() {
        return flowTable;
    }
}
