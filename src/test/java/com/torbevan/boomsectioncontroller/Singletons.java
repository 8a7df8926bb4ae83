/*
 * Clears the app's static singletons by reflection in a fixed order. The Wi-Fi client loses its
 * listeners and closes, and the section controller's scheduler stops; only then are the instance
 * fields and cached statics nulled, because after that the running objects can no longer be
 * reached. Field and method names are looked up as strings, so renaming one makes reset throw and
 * every test that uses it fail in setup.
 */
package com.torbevan.boomsectioncontroller;

import com.torbevan.boomsectioncontroller.activity.MainActivity;
import com.torbevan.boomsectioncontroller.control.SectionController;
import com.torbevan.boomsectioncontroller.nozzle.NozzleCatalog;
import com.torbevan.boomsectioncontroller.settings.AppSettings;
import com.torbevan.boomsectioncontroller.units.UnitManager;
import com.torbevan.boomsectioncontroller.wifi.EspWifiClient;
import com.torbevan.boomsectioncontroller.wifi.ResponseSplitter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/** Test helper: the app's singletons outlive a test, while each test gets a new Application. */
public final class Singletons {
    private Singletons() {
    }

    public static void reset() throws Exception {
        Object client = get(EspWifiClient.class, "instance");
        if (client != null) {
            // late callbacks of its threads would reach the next test's singletons through old screens
            Field field = EspWifiClient.class.getDeclaredField("listeners");
            field.setAccessible(true);
            List<?> listeners = (List<?>) field.get(client);
            synchronized (listeners) {
                listeners.clear();
            }
            ((EspWifiClient) client).closeWifi();
        }
        Object controller = get(SectionController.class, "instance");
        if (controller != null) {
            Method stop = SectionController.class.getDeclaredMethod("stopScheduler");
            stop.setAccessible(true);
            stop.invoke(controller);
        }
        // After this, nothing created on an earlier test's Application is reused through these
        // fields.
        for (Class<?> c : new Class<?>[]{SectionController.class, EspWifiClient.class, AppSettings.class,
                UnitManager.class, NozzleCatalog.class}) {
            set(c, "instance", null);
        }
        set(MainActivity.class, "lastSettings", null);
        set(ResponseSplitter.class, "pending", "");
    }

    private static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Works only on static fields that are not final; a final one makes set throw
     * IllegalAccessException.
     */
    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
