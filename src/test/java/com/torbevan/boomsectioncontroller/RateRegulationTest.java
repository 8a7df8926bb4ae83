/*
 * Checks rate regulation end to end. MainActivity or SprayerSystemTestActivity runs against
 * ControllerStandIn, GPS fixes supply the speed, and the tests watch both the set pressure or flow
 * the device receives and the measured values the screen shows. Settings are written before
 * AppHost.prepare and the launch so the screens start from them. launchMain also waits for the
 * first FLASH exchange and switches the master and section 1 on. driving keeps sending 10 km/h
 * fixes while it waits, because regulation follows the current speed.
 */
package com.torbevan.boomsectioncontroller;

import static com.torbevan.boomsectioncontroller.Await.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.torbevan.boomsectioncontroller.activity.CreateNozzleActivity;
import com.torbevan.boomsectioncontroller.activity.MainActivity;
import com.torbevan.boomsectioncontroller.activity.SprayerSystemTestActivity;
import com.torbevan.boomsectioncontroller.settings.AppSettings;
import com.torbevan.boomsectioncontroller.wifi.BscVariant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import controller.AppHost;
import controller.ControllerStandIn;

/**
 * Rate regulation against the controller stand-in: ISO-02 nozzles 0.5 m apart, 8 sections of
 * 2.25 m (4 nozzles each), driving at 10 km/h with a target of 100 l/ha.
 */
@RunWith(RobolectricTestRunner.class)
public class RateRegulationTest {
    private ControllerStandIn device;
    private Activity screen;

    @Before
    public void start() throws Exception {
        Singletons.reset();
        device = new ControllerStandIn(Integer.getInteger("esp.port"));
        AppSettings settings = AppSettings.openPreferences();
        settings.setSectionControlNumber(8);
        // Nozzle type 2 is ISO-02, which these tests treat as 0.79 l/min at 3 bar; the tank starts
        // at 100 so any use shows as a fall.
        settings.setNozzleType(2);
        settings.setDistanceBetweenNozzles(0.5f);
        settings.setSprayerAppRate(100);
        settings.setActualTankLiquidLevel(100);
    }

    @After
    public void stop() throws Exception {
        Singletons.reset();
        device.close();
    }

    private void launchMain(BscVariant mode) throws Exception {
        AppSettings.openPreferences().setSectionControlMode(mode.getCode());
        AppHost.prepare();
        screen = AppHost.launch().get();
        // The test waits on the device's side of the link, not on the screen.
        until("connected", () -> device.received.contains("$$$FLASH,0"));
        screen.findViewById(R.id.section_button_main).performClick();
        screen.findViewById(R.id.section_button_1).performClick();
    }

    /** Waits while GPS fixes report 10 km/h. */
    private void driving(String what, BooleanSupplier condition) throws InterruptedException {
        until(what, () -> {
            // 10 / 3.6 turns 10 km/h into about 2.78 m/s, the unit fix takes.
            AppHost.fix(0, 10 / 3.6f);
            return condition.getAsBoolean();
        });
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void pressureModeSendsTablePressureAndFollowsTargetRate() throws Exception {
        launchMain(BscVariant.BSC_PRESS);
        // 100 l/ha at 10 km/h and 0.5 m is 0.834 l/min a nozzle: 3.36 bar between 3 bar (0.79) and 4 (0.91)
        driving("SPV0336", () -> device.getSetPressure() == 3.36);
        EditText target = screen.findViewById(R.id.main_activity_nozzle_rate_edittext);
        // Typing alone does not change the target; the DONE editor action commits it.
        target.setText("110");
        target.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // 110 x 10 x 0.5 / 600 = 0.917 l/min a nozzle, just past the 4 bar row's 0.91, which gives
        // 4.06 bar.
        driving("SPV0406 for 110 l/ha", () -> device.getSetPressure() == 4.06);
    }

    @Test
    public void pressureModeSendsTheSameSetPressureInMph() throws Exception {
        AppSettings.openPreferences().setSpeedUnit(1);
        launchMain(BscVariant.BSC_PRESS);
        // The set pressure is the same as in km/h, because 6.2 mph is the 10 km/h driving feeds;
        // only the display changes.
        driving("SPV0336 at 6.2 mph", () -> device.getSetPressure() == 3.36);
        assertEquals("6.2", text(R.id.speedometer_textview));
    }

    @Test
    public void targetRateIsShownAndStoredInTheChosenUnit() throws Exception {
        AppSettings settings = AppSettings.openPreferences();
        settings.setSectionControlMode(BscVariant.BSC_PRESS.getCode());
        settings.setApplicationRateUnit(1);
        // Built directly, without AppHost, since only the rate box is used.
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText target = screen.findViewById(R.id.main_activity_nozzle_rate_edittext);
        // The 100 l/ha stored in start shows as 10.7 in unit 1, since 100 x 0.106907 is 10.69.
        assertEquals("10.7", target.getText().toString());
        target.setText("16.036");
        target.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // 16.036 / 0.106907 = 150 l/ha stored.
        assertEquals(150, settings.getSprayerAppRate(), 0.01);
        // Plus adds 1 to the shown 16.036: the result is displayed rounded as 17.0 and stored as
        // 17.036 / 0.106907, about 159.35 l/ha.
        screen.findViewById(R.id.rate_plus).performClick();
        assertEquals("17.0", target.getText().toString());
        assertEquals(17.036 / 0.106907, settings.getSprayerAppRate(), 0.01);
    }

    @Test
    public void flowModeSendsFlowForRateSpeedSpacingAndNozzles() throws Exception {
        launchMain(BscVariant.BSC_FLOW);
        // 100 l/ha x 10 km/h x 0.5 m / 600 = 0.834 l/min a nozzle, 4 nozzles a section
        driving("SFV00333", () -> device.getSetFlow() == 3.33);
        screen.findViewById(R.id.section_button_2).performClick();
        driving("SFV00667 with 8 nozzles", () -> device.getSetFlow() == 6.67);
        // The flow text is measured over set: a measured value starting with 1 to 9, then the set
        // 6.7.
        driving("device flow shown", () -> text(R.id.main_activity_flow_textview).matches("[1-9].*/6\\.7"));
    }

    @Test
    public void devicePressureShowsAndTankFalls() throws Exception {
        launchMain(BscVariant.BSC_PRESS);
        // The measured 3.x bar over the set 3.4, which is 3.36 rounded to one place.
        driving("measured pressure shown", () -> text(R.id.main_activity_pressure_textview).matches("3\\.\\d/3\\.4"));
        // The tank starts at 100 from start(), so any use drops it below 99.9.
        driving("tank falls", () -> Double.parseDouble(text(R.id.main_activity_tank_level_value_textview)) < 99.9);
    }

    @Test
    public void systemTestStartAndStop() throws Exception {
        AppSettings.openPreferences().setSectionControlMode(BscVariant.BSC_PRESS.getCode());
        AppHost.prepare();
        // The system test screen is launched without MainActivity and must show connected before
        // Start is pressed.
        screen = Robolectric.buildActivity(SprayerSystemTestActivity.class).setup().get();
        until("connected", () -> text(R.id.wifi_connect_status).equals(screen.getString(R.string.connected_status_message)));
        View startStop = screen.findViewById(R.id.start_stop_button);
        startStop.performClick();
        until("RMS1 and MSS8,10000000", () -> device.isMasterOn() && device.received.contains("MSS8,10000000"));
        // RMS1 must reach the device before the mask with only section 1 on.
        assertTrue(device.received.indexOf("RMS1") < device.received.indexOf("MSS8,10000000"));
        // Measured over set pressure, both with two decimals, in bar.
        until("device pressure", () -> text(R.id.pressure_measurement_value_textview).matches("[1-9]\\.\\d\\d/3\\.\\d\\d bar"));
        until("liquid used", () -> !text(R.id.consumed_liquid_measurement_value_textview).startsWith("0.00"));
        startStop.performClick();
        // On stop the all-off mask is sent first and RMS0 after it, ending with the master off.
        until("RMS0 after the all-off mask", () -> device.received.lastIndexOf("RMS0") > device.received.indexOf("MSS8,00000000")
                && device.received.indexOf("MSS8,00000000") > 0 && !device.isMasterOn());
        // The button text returns to Start.
        assertEquals("Start", ((TextView) startStop).getText().toString());
    }

    @Test
    public void systemTestTakesAndShowsTheChosenUnits() throws Exception {
        AppSettings settings = AppSettings.openPreferences();
        settings.setSectionControlMode(BscVariant.BSC_PRESS.getCode());
        settings.setSpeedUnit(1);
        settings.setApplicationRateUnit(1);
        settings.setPressureUnit(1);
        settings.setVolumeUnit(1);
        AppHost.prepare();
        screen = Robolectric.buildActivity(SprayerSystemTestActivity.class).setup().get();
        until("connected", () -> text(R.id.wifi_connect_status).equals(screen.getString(R.string.connected_status_message)));
        // 10 km/h and 100 l/ha
        ((EditText) screen.findViewById(R.id.speed_edittext)).setText("6.2137");
        ((EditText) screen.findViewById(R.id.apprate_edittext)).setText("10.6907");
        View startStop = screen.findViewById(R.id.start_stop_button);
        startStop.performClick();
        // This is the same SPV0336 as with km/h and l/ha, so the typed mph and rate values were
        // converted before the pressure was looked up.
        until("SPV0336 as for 100 l/ha at 10 km/h", () -> device.getSetPressure() == 3.36);
        // The set 3.36 bar is about 48.73 psi, hence the 48 before the decimals.
        until("pressures in psi", () -> text(R.id.pressure_measurement_value_textview).matches("\\d+\\.\\d\\d/48\\.\\d\\d psi"));
        until("liquid used", () -> !text(R.id.consumed_liquid_measurement_value_textview).startsWith("0.00"));
        startStop.performClick();
        until("master off", () -> !device.isMasterOn());
        // consumedLiters is private and read by reflection; the shown text must equal it times
        // 0.264172, with two decimals and gal and no space between them.
        Field liters = SprayerSystemTestActivity.class.getDeclaredField("consumedLiters");
        until("consumed litres shown in gal", () -> text(R.id.consumed_liquid_measurement_value_textview)
                .equals(String.format("%.2fgal", 0.264172f * getFloat(liters, screen))));
    }

    @Test
    public void systemTestShowsTheDurationWhileRunning() throws Exception {
        AppHost.prepare();
        screen = Robolectric.buildActivity(SprayerSystemTestActivity.class).setup().get();
        screen.findViewById(R.id.start_stop_button).performClick();
        // The duration reads h:mm:ss; any of the first nine seconds counts.
        until("a second counted", () -> text(R.id.duration_measurement_value_textview).matches("0:00:0[1-9]"));
    }

    /**
     * Reads a private float field; an access failure becomes an AssertionError so the test fails
     * without a checked exception.
     */
    private static float getFloat(Field field, Object owner) {
        try {
            field.setAccessible(true);
            return field.getFloat(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void createNozzleCancelCloses() {
        // Needs no device; cancel alone must finish the activity.
        Activity dialog = Robolectric.buildActivity(CreateNozzleActivity.class).setup().get();
        dialog.findViewById(R.id.cancel_button).performClick();
        assertTrue(dialog.isFinishing());
    }
}
