/*
 * Tests the pieces that regulation and the Wi-Fi link rest on, each used directly:
 * MasterStateHandler's on and off rules, SectionRateHandler's pressure and rate math for ISO-02
 * nozzles, GPS distance between fixes, the network join and its retry, SectionSettings parsing,
 * and ResponseSplitter's framing. The handlers report through listeners that append to lists, and
 * the tests compare whole lists, so both the order of events and the absence of extra ones are
 * checked.
 */
package com.torbevan.boomsectioncontroller;

import static org.junit.Assert.assertArrayEquals;
import static com.torbevan.boomsectioncontroller.Await.linkEvents;
import static com.torbevan.boomsectioncontroller.Await.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torbevan.boomsectioncontroller.control.MasterStateHandler;
import com.torbevan.boomsectioncontroller.control.MasterStateListener;
import com.torbevan.boomsectioncontroller.control.SectionRateHandler;
import com.torbevan.boomsectioncontroller.control.SectionRateListener;
import com.torbevan.boomsectioncontroller.control.SectionSettings;
import com.torbevan.boomsectioncontroller.gps.GpsTrackerService;
import com.torbevan.boomsectioncontroller.settings.AppSettings;
import com.torbevan.boomsectioncontroller.wifi.BscVariant;
import com.torbevan.boomsectioncontroller.wifi.EspWifiClient;
import com.torbevan.boomsectioncontroller.wifi.ResponseSplitter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The rules that regulation and the controller link rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * JUnit creates a new test instance for each test, so this list starts empty every time.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    @After
    public void reset() throws Exception {
        Singletons.reset();
    }

    /**
     * Builds a handler whose listener writes 'master x' and 'switch x' into events.
     */
    private MasterStateHandler master(double threshold, boolean modeCheck, boolean usesSwitch) {
        MasterStateHandler handler = new MasterStateHandler(threshold, modeCheck, usesSwitch, false);
        handler.setListener(new MasterStateListener() {
            public void onMasterStateChanged(boolean active) {
                events.add("master " + active);
            }

            public void onSwitchChanged(boolean isOn) {
                events.add("switch " + isOn);
            }
        });
        return handler;
    }

    @Test
    public void masterNeedsActivityAndTheThreshold() {
        MasterStateHandler handler = master(2, false, false);
        assertFalse(handler.getMasterState());
        // setActive(true) reports false at once, as speed 0 is under 2. 1.9 stays under, 2.0
        // reaches the threshold and reports true, 8 changes nothing, and going inactive reports
        // false. So the threshold is inclusive and an unchanged state is not reported twice.
        handler.setActive(true);
        handler.setSpeed(1.9);
        handler.setSpeed(2.0);
        handler.setSpeed(8);
        handler.setActive(false);
        assertEquals(Arrays.asList("master false", "master true", "master false"), events);
    }

    @Test
    public void modeCheckTurnsMasterOffInModeZero() {
        // With threshold 0 and the mode check on, being active alone still gives false; mode 1
        // turns the master on and mode 0 turns it off.
        MasterStateHandler handler = master(0, true, false);
        handler.setActive(true);
        handler.setMode(1);
        handler.setMode(0);
        assertEquals(Arrays.asList("master false", "master true", "master false"), events);
    }

    @Test
    public void switchCanOnlyTurnMasterOff() {
        MasterStateHandler handler = master(0, false, true);
        // Active with the switch not yet on gives false. Switch 1 reports the switch and then
        // master true, a repeated 1 adds nothing, and 0 reports switch false and then master
        // false.
        handler.setActive(true);
        handler.setSwitch(1);
        handler.setSwitch(1);
        handler.setSwitch(0);
        assertEquals(Arrays.asList("master false", "switch true", "master true", "switch false", "master false"), events);
        // A handler that does not use the switch ignores it, so the event count stays at 5.
        master(0, false, false).setSwitch(1);
        assertEquals(5, events.size());
    }

    /** SPV sent by the pressure-mode handler for ISO-02 nozzles 0.5 m apart at 10 km/h. */
    private String setPressureFor(float rate) throws Exception {
        AppSettings.openPreferences().setSectionControlMode(BscVariant.BSC_PRESS.getCode());
        AppSettings.openPreferences().setNozzleType(2);
        AppSettings.openPreferences().setSprayerAppRate(rate);
        SectionRateHandler handler = new SectionRateHandler();
        List<String> sent = new ArrayList<>();
        // The sender type is loaded by name and replaced by a proxy that records every sent
        // string.
        Class<?> senderType = Class.forName("com.torbevan.boomsectioncontroller.control.ValueSender");
        Object sender = Proxy.newProxyInstance(senderType.getClassLoader(), new Class<?>[]{senderType},
                (proxy, method, args) -> sent.add((String) args[0]));
        java.lang.reflect.Method setter = handler.getClass().getMethod("setValueSender", senderType);
        setter.invoke(handler, sender);
        handler.setSpeed(10);
        // One update at 10 km/h; the first message sent is the set pressure.
        handler.update();
        return sent.get(0);
    }

    @Test
    public void setPressureInterpolatesTheNozzleTableAndExtrapolatesPastItsEnd() throws Exception {
        assertEquals("SPV0336", setPressureFor(100));
        // maxPressure is static, so it is restored in finally and other tests keep the default
        // cap.
        double cap = SectionRateHandler.maxPressure;
        SectionRateHandler.maxPressure = 10;
        try {
            // 150 l/ha is 1.251 l/min, past 7 bar (1.21): the last two rows' slope gives 7.45 bar
            assertEquals("SPV0745", setPressureFor(150));
        } finally {
            SectionRateHandler.maxPressure = cap;
        }
        // With the default cap, the same 150 l/ha is clamped to 7.00 bar.
        assertEquals("SPV0700", setPressureFor(150));
    }

    @Test
    public void measuredRateInterpolatesAndExtrapolates() {
        AppSettings.openPreferences().setSectionControlMode(BscVariant.BSC_PRESS.getCode());
        AppSettings.openPreferences().setNozzleType(2);
        AppSettings.openPreferences().setSectionControlNumber(1);
        AppSettings.openPreferences().setSectionWidths("2000");
        List<Float> rates = new ArrayList<>();
        SectionRateHandler handler = rateHandler(rates);
        // One enabled section at 10 km/h with nozzle selection 1, so each update reports one rate.
        handler.setSectionCount(1);
        handler.setEnabled(true);
        handler.setSpeed(10);
        handler.setNozzleSelection(new int[]{1});
        handler.setPressure(3.5f);
        handler.update();
        handler.setPressure(8);
        handler.update();
        // 3.5 bar: 0.85 l/min, 8 bar: 1.21 + 0.09 = 1.30 l/min; l/ha = l/min x 600 / (10 km/h x 0.5 m)
        // divided by the density correction 1.0007
        assertEquals(0.85 * 120 / 1.0007, rates.get(rates.size() - 2), 0.01);
        assertEquals(1.30 * 120 / 1.0007, rates.get(rates.size() - 1), 0.01);
    }

    /** A handler for the stored mode that records the application rates it reports. */
    private SectionRateHandler rateHandler(List<Float> rates) {
        SectionRateHandler handler = new SectionRateHandler();
        // Only onRateChanged is recorded; every other listener call returns null, which suits void
        // methods.
        handler.setRateListener((SectionRateListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SectionRateListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onRateChanged")) {
                        rates.add((Float) args[0]);
                    }
                    return null;
                }));
        return handler;
    }

    @Test
    public void flowModeReportsNoRateWithNoNozzleSelected() {
        AppSettings.openPreferences().setSectionControlMode(BscVariant.BSC_FLOW.getCode());
        AppSettings.openPreferences().setSectionControlNumber(1);
        AppSettings.openPreferences().setSectionWidths("2000");
        List<Float> rates = new ArrayList<>();
        SectionRateHandler handler = rateHandler(rates);
        handler.setSectionCount(1);
        handler.setSpeed(10);
        handler.setFlow(2);
        // A nozzle selection of 0 for the only section reports rate 0 despite flow 2, and the
        // report comes without any update() call.
        handler.setNozzleSelection(new int[]{0});
        assertEquals(0f, rates.get(rates.size() - 1), 0);
    }

    private static Location fix(double metersNorth, long time, boolean withSpeed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Moves north at 111195 m per degree of latitude with a fixed longitude, so the distance
        // between two fixes equals the difference in metres.
        location.setLatitude(48 + metersNorth / 111_195.0);
        location.setLongitude(11);
        location.setTime(time);
        if (withSpeed) {
            location.setSpeed(10);
        }
        return location;
    }

    @Test
    public void gpsDistanceIsFromThePreviousFixWithOrWithoutSpeed() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<Double> distances = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 marks an intent that carries no distance extra.
                distances.add(intent.getDoubleExtra("distance", -1));
            }
        }, new IntentFilter("intentKey"));
        GpsTrackerService gps = new GpsTrackerService(app);
        // no cached fix, and the first fix has no speed
        gps.onLocationChanged(fix(0, 0, false));
        // Four fixes give three distances, 10, 20 and 10 m, each measured from the fix before,
        // whether or not that fix carried speed; the first fix only sets the start point.
        gps.onLocationChanged(fix(10, 1000, true));
        gps.onLocationChanged(fix(30, 3000, false));
        gps.onLocationChanged(fix(40, 4000, true));
        // LocalBroadcastManager delivers on the main looper, so it is idled before the distances
        // are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, distances.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(new double[]{10, 20, 10}[i], distances.get(i), 0.1);
        }
    }

    @Test
    public void joinAsksForTheGivenPassphraseAndATimedOutRejoinIsNoSuccess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("other");
        // The phone starts on another network, so initWifi has to ask for BSC.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ShadowConnectivityManager net = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        EspWifiClient client = EspWifiClient.getInstance();
        List<String> link = linkEvents();
        client.initWifi("BSC", "secret1");
        until("network asked for", () -> !net.getNetworkCallbacks().isEmpty());
        // The passphrase is read from the first registered request's WifiNetworkSpecifier and
        // checked at the end: it must arrive wrapped in quotes.
        Map<?, ?> registrations = ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkCallbacks");
        NetworkRequest request = ReflectionHelpers.getField(registrations.values().iterator().next(), "request");
        String passphrase = ((WifiNetworkSpecifier) request.getNetworkSpecifier()).wifiConfiguration.preSharedKey;

        // the phone joins and gets an address; no controller listens, so the socket then fails
        shadowOf(info).setSSID("BSC");
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        // A connected Wi-Fi NetworkInfo broadcast like the one the platform sends on joining.
        Intent joined = new Intent("android.net.wifi.STATE_CHANGE").putExtra("networkInfo", ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast is resent on every poll until the socket attempt has been reported.
        until("joined, socket tried", () -> {
            app.sendBroadcast(joined);
            return link.contains("onError UNSUCCESFULL CONNECT");
        });

        link.clear();
        // The second join again starts from another network.
        shadowOf(info).setSSID("other");
        client.initWifi("BSC", "secret1");
        // no network comes: asked again without the BSSID, then given up
        until("rejoin ended", () -> {
            // Iterates a copy, so a callback that unregisters or asks again during onUnavailable
            // does not disturb the loop.
            for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(net.getNetworkCallbacks())) {
                callback.onUnavailable();
            }
            // Either error ends the wait, but only UNSUCCESS passes the assertion below.
            return link.contains("onError UNSUCCESS") || link.contains("onError UNSUCCESFULL CONNECT");
        });
        assertTrue(link.toString(), link.contains("onError UNSUCCESS"));
        assertEquals("\"secret1\"", passphrase);
    }

    @Test
    public void sectionSettingsParseSerializeAndFill() throws Exception {
        SectionSettings settings = new SectionSettings();
        settings.sectionCount = 8;
        settings.maxPressure = 80;
        // The round trip keeps the fields that were set and leaves unset ones at -1, setting15
        // here.
        SectionSettings copy = SectionSettings.parse(SectionSettings.serialize(settings));
        assertEquals(8, copy.sectionCount);
        assertEquals(80, copy.maxPressure);
        assertEquals(-1, copy.setting15);
        // A string of ten ';'-separated fields is rejected with null.
        assertNull(SectionSettings.parse("1;2;3;4;5;6;7;8;9;10"));

        // fillFrom reads space-separated hex fields in order, ignoring the leading space and the
        // CRLF: 0028 is 40 and 0050 is 80. The unreadable zzzz field does not stop the later
        // fields from being read, and fields past the tenth stay at -1.
        SectionSettings filled = new SectionSettings().fillFrom(" 0008 0001 0000 0028 zzzz 0000 0050 0001 0000 0000\r\n");
        assertEquals(8, filled.sectionCount);
        assertEquals(40, filled.dynamicFactor);
        assertEquals(0, filled.masterInvertMode);
        assertEquals(80, filled.maxPressure);
        assertEquals(-1, filled.setting11);
        // Works without a leading space too; 000a in the tenth field is 10.
        assertEquals(10, new SectionSettings().fillFrom("0008 0001 0000 0028 0000 0000 0050 0001 0000 000a").setting10);
        try {
            // Nine fields must throw, though the test does not require a particular exception
            // type.
            new SectionSettings().fillFrom(" 0008 0001 0000 0028 0000 0000 0050 0001 0000");
            fail("nine fields are too short");
        } catch (Exception expected) {
            // the message is short
        }
    }

    @Test
    public void splitterJoinsFramesSplitAcrossReads() {
        // The splitter keeps unframed text between calls. SVS1,10 without CRLF yields nothing; the
        // next read completes SVS1,1010 and leaves PS pending.
        assertEquals(Arrays.asList(), ResponseSplitter.splitMessages("SVS1,10"));
        assertEquals(Arrays.asList("SVS1,1010"), ResponseSplitter.splitMessages("10\r\nPS"));
        // The pending PS joins V,0250 into PSV,0250, and a new frame starts at FSV even without a
        // CRLF.
        assertArrayEquals(new Object[]{"PSV,0250", "FSV,0100", "0008 0000"},
                ResponseSplitter.splitMessages("V,0250FSV,0100\r\n0008 0000\r\nISS,1").toArray());
        // The trailing ISS,1 from the last read is returned once the next CRLF arrives.
        assertEquals(Arrays.asList("ISS,1"), ResponseSplitter.splitMessages("\r\n"));
    }
}
