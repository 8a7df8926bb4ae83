package com.torbevan.boomsectioncontroller.settings;

public class AppSettings extends PreferenceSettings {

    private static AppSettings instance;

    public static double referenceSpeed = 47.075260162353516;
    public static double referenceFlow = 20.020221710205078;

    /**
     * Private, so the single instance comes from openPreferences, which creates it on the first call.
     */
    private AppSettings() {

    }

    public static AppSettings openPreferences() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }
}
