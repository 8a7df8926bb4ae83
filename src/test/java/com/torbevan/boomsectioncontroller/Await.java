/*
 * Helpers for waiting on asynchronous results under Robolectric. until alternates running queued
 * main-looper work with real sleeps, so background threads and main-thread callbacks both move
 * forward. linkEvents records the Wi-Fi client's callbacks in a thread-safe list, and background
 * reads which drawable resource a view's background was created from.
 */
package com.torbevan.boomsectioncontroller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.torbevan.boomsectioncontroller.wifi.EspListener;
import com.torbevan.boomsectioncontroller.wifi.EspWifiClient;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Test helper: the app's threads and the stand-in run in real time, the main looper on demand. */
public final class Await {
    private Await() {
    }

    /** Runs the main looper 50 ms at a time until the condition holds, for up to 15 s. */
    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
        // The sleep lets real threads progress, because idling the looper only advances
        // main-thread work. The assert after the loop checks one last time, so a late change still
        // passes and its message names what was awaited.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** What the Wi-Fi client reports from now on: each callback's name and its first argument. */
    public static List<String> linkEvents() {
        List<String> events = new CopyOnWriteArrayList<>();
        EspWifiClient.getInstance().addListener((EspListener) Proxy.newProxyInstance(Await.class.getClassLoader(),
                new Class<?>[]{EspListener.class}, (proxy, method, args) -> {
                    events.add(method.getName() + (args == null ? "" : " " + args[0]));
                    // A callback that returns boolean must not get null back, because unboxing
                    // null throws; those get false, and void callbacks get null.
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        return events;
    }

    public static int background(View view) {
        // Returns 0 when the view has no background, so comparing the result with a resource id
        // just fails instead of throwing.
        return view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
    }
}
