/*
 * Lazily created single catalog of fourteen nozzles, built once in populate with ids 0 to 13 added
 * in order, so each id equals its list position. Each flow table has eight rows of two numbers,
 * whose first column rises 1, 1.5, 2, 3, 4, 5, 6, 7. Lookups go through getNozzleById, and
 * getNozzles returns the catalog's own list.
 */
package com.torbevan.boomsectioncontroller.nozzle;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class NozzleCatalog {
    private static NozzleCatalog instance;
    protected Context context;
    protected List<Nozzle> nozzles = new ArrayList<>();

    private NozzleCatalog(Context ctx) {
        this.context = ctx;
        populate();
    }

    /**
     * The Context is used only on the first call and then kept for as long as the instance lives;
     * later arguments are ignored.
     */
    public static NozzleCatalog getInstance(Context ctx) {
        if (instance == null)
            instance = new NozzleCatalog(ctx);
        return instance;
    }

    private void populate() {
        nozzles.add(new Nozzle(0, "ISO-01", "#f79528",
                new double[][]{{1, 0.23}, {1.5, 0.28}, {2, 0.32}, {3, 0.39}, {4, 0.45}, {5, 0.5}, {6, 0.55}, {7, 0.6}}));
        nozzles.add(new Nozzle(1, "ISO-015", "#338000",
                new double[][]{{1, 0.34}, {1.5, 0.42}, {2, 0.48}, {3, 0.59}, {4, 0.68}, {5, 0.76}, {6, 0.83}, {7, 0.9}}));
        nozzles.add(new Nozzle(2, "ISO-02", "#fddf12",
                new double[][]{{1, 0.46}, {1.5, 0.56}, {2, 0.65}, {3, 0.79}, {4, 0.91}, {5, 1.02}, {6, 1.12}, {7, 1.21}}));
        nozzles.add(new Nozzle(3, "ISO-025", "#a17ab4",
                new double[][]{{1, 0.57}, {1.5, 0.7}, {2, 0.81}, {3, 0.99}, {4, 1.14}, {5, 1.28}, {6, 1.4}, {7, 1.51}}));
        nozzles.add(new Nozzle(4, "ISO-03", "#1064a7",
                new double[][]{{1, 0.68}, {1.5, 0.83}, {2, 0.96}, {3, 1.18}, {4, 1.36}, {5, 1.52}, {6, 1.67}, {7, 1.8}}));
        nozzles.add(new Nozzle(5, "ISO-04", "#d8123c",
                new double[][]{{1, 0.91}, {1.5, 1.12}, {2, 1.29}, {3, 1.58}, {4, 1.82}, {5, 2.04}, {6, 2.23}, {7, 2.41}}));
        nozzles.add(new Nozzle(6, "ISO-05", "#80430e",
                new double[][]{{1, 1.14}, {1.5, 1.39}, {2, 1.61}, {3, 1.97}, {4, 2.27}, {5, 2.54}, {6, 2.79}, {7, 3.01}}));
        nozzles.add(new Nozzle(7, "ISO-06", "#9c9a9b",
                new double[][]{{1, 1.37}, {1.5, 1.68}, {2, 1.94}, {3, 2.37}, {4, 2.74}, {5, 3.06}, {6, 3.35}, {7, 3.62}}));
        nozzles.add(new Nozzle(8, "ISO-08", "#ffffff",
                new double[][]{{1, 1.82}, {1.5, 2.23}, {2, 2.58}, {3, 3.16}, {4, 3.65}, {5, 4.08}, {6, 4.47}, {7, 4.83}}));
        nozzles.add(new Nozzle(9, "ISO-10", "#75baff",
                new double[][]{{1, 2.28}, {1.5, 2.79}, {2, 3.23}, {3, 3.95}, {4, 4.56}, {5, 5.1}, {6, 5.59}, {7, 6.03}}));


        nozzles.add(new Nozzle(10, "ISO-15", "#17ae65",
                new double[][]{{1, 3.42}, {1.5, 4.19}, {2, 4.83}, {3, 5.92}, {4, 6.84}, {5, 7.64}, {6, 8.37}, {7, 9.04}}));

        nozzles.add(new Nozzle(11, "ISO-20", "#000000",
                new double[][]{{1, 4.56}, {1.5, 5.58}, {2, 6.44}, {3, 7.89}, {4, 9.11}, {5, 10.19}, {6, 11.16}, {7, 12.05}}));

        nozzles.add(new Nozzle(12, "VR-X2.0", "#00aeef",
                new double[][]{{1, 1.78}, {1.5, 2.17}, {2, 2.58}, {3, 3.45}, {4, 4.41}, {5, 5.44}, {6, 6.55}, {7, 7.75}}));

        nozzles.add(new Nozzle(13, "VR-X1.0", "#d7143f",
                new double[][]{{1, 0.62}, {1.5, 0.8}, {2, 1}, {3, 1.46}, {4, 2}, {5, 2.61}, {6, 3.31}, {7, 4.08}}));

    }

    /**
     * Linear scan by id that returns null for an unknown id rather than throwing.
     */
    public Nozzle getNozzleById(int id) {
        for (Nozzle n : nozzles) {
            if (n.getId() == id) return n;
        }
        return null;
    }

    /**
     * Returns the live list, so changes made by a caller are seen by every later user of the
     * catalog.
     */
    public List<Nozzle> getNozzles() {
        return nozzles;
    }
}
