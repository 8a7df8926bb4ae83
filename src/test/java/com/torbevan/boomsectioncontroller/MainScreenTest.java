/*
 * Runs MainActivity under Robolectric against a ControllerStandIn listening on the port from the
 * esp.port system property, and checks both what reaches the device and what the screen shows.
 * Every test resets singletons and stores 8 sections before AppHost.prepare, so the activity
 * starts with that count. launch waits for the connected Wi-Fi icon before a test acts.
 * device.received holds the device's messages in arrival order, which lets the tests use indexOf
 * comparisons to check ordering.
 */
package com.torbevan.boomsectioncontroller;

import static com.torbevan.boomsectioncontroller.Await.background;
import static com.torbevan.boomsectioncontroller.Await.linkEvents;
import static com.torbevan.boomsectioncontroller.Await.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.torbevan.boomsectioncontroller.settings.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import controller.AppHost;
import controller.ControllerStandIn;

/** The main screen's jobs, driving MainActivity against the controller stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private ControllerStandIn device;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    @Before
    public void start() throws Exception {
        // Runs here and again in stop, so each test both starts from and leaves behind the same
        // reset state.
        Singletons.reset();
        device = new ControllerStandIn(Integer.getInteger("esp.port"));
        // Stored before prepare and launch so the screen builds its buttons for 8 sections; a test
        // that needs another count overwrites it before launching.
        AppSettings.openPreferences().setSectionControlNumber(8);
        AppHost.prepare();
    }

    @After
    public void stop() throws Exception {
        Singletons.reset();
        device.close();
    }

    private void launch() throws Exception {
        controller = AppHost.launch();
        screen = controller.get();
        // Tests only act once the icon shows connected, so no tap is made while the link is down.
        until("link shown", () -> background(screen.findViewById(R.id.wifi_status_icon)) == R.drawable.wifi_connected);
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    /** Master and section 1 on, and fixes fast enough (above 2 km/h) for the master to switch on. */
    private void spray() throws Exception {
        view(R.id.section_button_main).performClick();
        view(R.id.section_button_1).performClick();
        until("device master on", () -> {
            // A fresh fix at 3 m/s is sent on every poll, so the speed stays current until the
            // device reports the master on.
            AppHost.fix(0, 3);
            return device.isMasterOn();
        });
    }

    @Test
    public void connectsAndShowsLink() throws Exception {
        List<String> events = linkEvents();
        launch();
        // The device receiving FLASH,0 shows that the first exchange after connecting has
        // completed.
        until("FLASH asked after connect", () -> device.received.contains("$$$FLASH,0"));
        assertEquals(View.GONE, view(R.id.wifi_disconnect_layout).getVisibility());
        assertTrue(events.contains("onConnected"));
        assertFalse("a live link is not reported as disconnected", events.contains("onDisconnected"));
    }

    @Test
    public void sectionTapsReachDeviceAndItsStatusColoursButtons() throws Exception {
        launch();
        // Only as many section buttons as the stored count are visible: the eighth is shown and
        // the ninth is gone.
        until("8 sections shown", () -> view(R.id.section_button_8).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.section_button_9).getVisibility());
        view(R.id.section_button_3).performClick();
        // Both the text the device received for section 3 and the device's own state must agree.
        until("RSS03,1 sent", () -> device.received.contains("RSS03,1") && device.isSectionOn(3));
        // While the master is still off, a section that is on shows the disabled drawable, not the
        // on drawable.
        until("on while master is off: disabled", () -> background(view(R.id.section_button_3)) == R.drawable.section_switch_disabled);
        spray();
        until("on", () -> background(view(R.id.section_button_3)) == R.drawable.section_switch_on);
        // Section 2 was never tapped, so it stays off while section 3 turns on.
        assertEquals(R.drawable.section_switch_off, background(view(R.id.section_button_2)));
    }

    @Test
    public void gpsShowsSpeedAndStartAddsArea() throws Exception {
        launch();
        spray();
        // 3 m/s from spray times 3.6 gives the 10.8 shown.
        until("speed", () -> ((TextView) view(R.id.speedometer_textview)).getText().toString().equals("10.8"));
        AppHost.fix(1000, 3);
        // With only section 1 on, 4 nozzles at 0.5 m give the 2.0 m before the slash.
        until("4 nozzles of 0.5 m", () -> ((TextView) view(R.id.main_activity_machine_width_value_textview)).getText().toString().startsWith("2.0/"));
        // The first 1000 m were driven before start, so the area is still zero.
        assertEquals("0.0", ((TextView) view(R.id.main_activity_area_textview)).getText().toString());
        view(R.id.start_button).performClick();
        // Only the distance after start is counted: 2000 - 1000 = 1000 m, and 1000 m times 2 m is
        // 2000 m², which is 0.2 ha.
        AppHost.fix(2000, 3);
        until("1000 m at 2 m is 0.2 ha", () -> ((TextView) view(R.id.main_activity_area_textview)).getText().toString().equals("0.20"));
    }

    @Test
    public void differingReportedSettingsAreSentThenFlashAndReset() throws Exception {
        // The stored count of 6 is what the device is expected to hold at the end.
        AppSettings.openPreferences().setSectionControlNumber(6);
        launch();
        until("report read", () -> device.received.contains("$$$FLASH,0"));
        // In this test, pausing and resuming after the report has been read is what starts the
        // sending of settings.
        controller.pause().resume();
        long begun = System.nanoTime();
        // 200 ms of looper time is run; more than a second of wall time would mean the main thread
        // blocked between sends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue("the main thread does not wait between the sends", System.nanoTime() - begun < 1_000_000_000L);
        until("RESET sent", () -> device.received.contains("$$$RESET,0"));
        // Only the differing settings are expected: SECNUM,6 must arrive before the last FLASH,0,
        // and no message starting with $$$DYN may appear.
        int secnum = device.received.indexOf("$$$SECNUM,6");
        assertTrue(secnum >= 0 && secnum < device.received.lastIndexOf("$$$FLASH,0"));
        assertFalse(device.received.toString().contains("$$$DYN"));
        assertEquals(6, device.getSetting(0));
    }

    @Test
    public void implementSwitchFollowsDevice() throws Exception {
        // With the implement switch enabled, the screen shows its state: off at first, then on
        // once the device reports 1.
        AppSettings.openPreferences().setImplementSwitchEnabled(true);
        launch();
        until("off", () -> background(view(R.id.external_implement_switch)) == R.drawable.implement_switch_off);
        device.setImplementSwitch(1);
        until("on", () -> background(view(R.id.external_implement_switch)) == R.drawable.implement_switch_on);
    }

    @Test
    public void exitFinishesButBackDoesNot() throws Exception {
        launch();
        // Back alone must leave the activity running; only the exit button finishes it.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        view(R.id.exit_button).performClick();
        assertTrue(screen.isFinishing());
    }
}
