/*
 * Each second, run moves the simulated position north by the current speed, which climbs from 1.7
 * to 3.3 m/s and drops back to 1.5 every ten seconds: t=9 gives 1.5+1.8=3.3, and t=10 gives 1.5.
 * Meters become latitude at 111,195 m per degree. The loop then sleeps in real time so that socket
 * threads on both sides can run, idles the main looper one second to deliver their results, and
 * prints a line that describe builds from the main screen's section buttons and value fields.
 */
package controller;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.torbevan.boomsectioncontroller.R;
import com.torbevan.boomsectioncontroller.settings.AppSettings;
import com.torbevan.boomsectioncontroller.wifi.BscVariant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

/**
 * The host's part of the start command: Robolectric stands in for the phone. The phone is shown
 * joined to the controller's Wi-Fi, location is allowed and GPS fixes are fed, the controller
 * stand-in listens where esp.host/esp.port point the app, and the manifest's launcher activity runs
 * for host.seconds, printing once a second what the main screen shows.
 *   mvn -B test -Dtest=AppHost -Dhost.seconds=30
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /** The phone is on the selected mode's network, location is allowed and GPS is on. */
    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(BscVariant.getAll()[AppSettings.openPreferences().getSectionControlMode()].getLabel());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Starts the activity that the manifest names as the launcher. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        return Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup();
    }

    /** A GPS fix with a speed, the given distance north of the start. */
    public static void fix(double metersNorth, float speedMs) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48 + metersNorth / 111_195.0);
        location.setLongitude(11);
        location.setSpeed(speedMs);
        location.setTime(System.currentTimeMillis());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @Test
    public void run() throws Exception {
        int seconds = Integer.getInteger("host.seconds", 30);
        try (ControllerStandIn device = new ControllerStandIn(Integer.getInteger("esp.port", 3333))) {
            // The phone's options name the stand-in's 8 sections, so the app's settings sync after
            // the device's report keeps them whenever it runs.
            AppSettings.openPreferences().setSectionControlNumber(8);
            prepare();
            Activity screen = launch().get();
            double meters = 0;
            for (int t = 1; t <= seconds; t++) {
                float speed = 1.5f + (t % 10) * 0.2f;
                fix(meters += speed, speed);
                Thread.sleep(1000);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                System.out.println(t + "s " + describe(screen));
            }
        }
    }

    private static String describe(Activity screen) {
        int visible = 0;
        StringBuilder on = new StringBuilder();
        for (int i = 1; i <= 12; i++) {
            View button = screen.findViewById(screen.getResources().getIdentifier("section_button_" + i, "id", screen.getPackageName()));
            if (button.getVisibility() == View.VISIBLE) {
                visible++;
                if (Boolean.TRUE.equals(button.getTag())) {
                    on.append(on.length() == 0 ? "" : ",").append(i);
                }
            }
        }
        boolean linked = screen.findViewById(R.id.wifi_disconnect_layout).getVisibility() != View.VISIBLE
                && shadowOf(screen.findViewById(R.id.wifi_status_icon).getBackground()).getCreatedFromResId() == R.drawable.wifi_connected;
        return "link=" + (linked ? "up" : "down")
                + " speed=" + text(screen, R.id.speedometer_textview) + " " + text(screen, R.id.speedometer_unit_textview)
                + " sections=" + visible + " on=[" + on + "]"
                + " pressure=" + text(screen, R.id.main_activity_pressure_textview) + " " + text(screen, R.id.main_activity_pressure_unit_textview)
                + " flow=" + text(screen, R.id.main_activity_flow_textview) + " " + text(screen, R.id.main_activity_flow_unit_textview)
                + " tank=" + text(screen, R.id.main_activity_tank_level_value_textview) + " " + text(screen, R.id.main_activity_tank_level_unit_textview)
                + " area=" + text(screen, R.id.main_activity_area_textview) + " " + text(screen, R.id.main_activity_area_unit_textview);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
