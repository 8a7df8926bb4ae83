/*
 * Keeps the application context in a static field from the moment the process starts, so code that
 * holds no Context of its own can still fetch one through getAppContext.
 */
package com.torbevan.boomsectioncontroller.application;

import android.app.Application;
import android.content.Context;

/**
 * The application named in the manifest. It keeps its context for the settings, the Wi-Fi client
 * and the rate handler, which reach it through getAppContext.
 */
public class BaseApplication extends Application {

    /**
     * Null until onCreate has run, so a caller reached before the application starts gets null.
     */
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
