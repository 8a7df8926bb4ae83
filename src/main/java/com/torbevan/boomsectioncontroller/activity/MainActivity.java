/*
 * Runs the main control screen: it shows speed, measured and target rate, working width, worked
 * area, pressure, flow and tank level, and lets the user switch sections, the main switch and the
 * target rate. GPS speed and distance arrive as local broadcasts. They are converted for display,
 * passed to the SectionController singleton and added to the area while running. Messages from the
 * EspWifiClient singleton set the section buttons and feed the controller. A settings reply is
 * compared with the settings stored from preferences, and only the changed ones are sent before
 * the device is flashed and reset.
 */
package com.torbevan.boomsectioncontroller.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torbevan.boomsectioncontroller.R;
import com.torbevan.boomsectioncontroller.control.EnabledListener;
import com.torbevan.boomsectioncontroller.control.SectionController;
import com.torbevan.boomsectioncontroller.control.SectionRateHandler;
import com.torbevan.boomsectioncontroller.control.SectionRateListener;
import com.torbevan.boomsectioncontroller.control.SectionSettings;
import com.torbevan.boomsectioncontroller.gps.GpsTrackerService;
import com.torbevan.boomsectioncontroller.nozzle.Nozzle;
import com.torbevan.boomsectioncontroller.nozzle.NozzleCatalog;
import com.torbevan.boomsectioncontroller.settings.AppSettings;
import com.torbevan.boomsectioncontroller.units.UnitManager;
import com.torbevan.boomsectioncontroller.wifi.BscVariant;
import com.torbevan.boomsectioncontroller.wifi.EspListener;
import com.torbevan.boomsectioncontroller.wifi.EspWifiClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity links three singletons: EspWifiClient for the link to the machine,
 * SectionController for section and rate control, and AppSettings for stored preferences. Views
 * are looked up once in onCreate and kept in fields, and later callbacks only update them.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    ImageView wifiStatusIcon;
    TextView wifiReconnectText;
    /**
     * Created by connectToMachine when a new connection is started. onConnected and onDisconnected
     * dismiss it, and it stays null until the first attempt.
     */
    ProgressDialog connectingDialog;
    /**
     * Created in onCreate and stopped in onDestroy. startTracking is called again before each
     * connection attempt, and a false result shows the tracker's alert instead of connecting.
     */
    GpsTrackerService gpsTracker;
    EditText nozzleRateEdit;
    /**
     * An index read from preferences into BscVariant.getAll(). It is read again in onResume, so a
     * mode changed in the options screen takes effect. It decides which readouts refreshModeViews
     * shows and how flow and pressure text is formatted.
     */
    BscVariant controlMode;
    /**
     * Filled by setupViews in a fixed order: indices 0 to 11 are sections 1 to 12, and the last
     * element is the main switch. handleSectionStatus, onConnected and onResume rely on that last
     * position.
     */
    List<Button> sectionButtons = new ArrayList<>();
    /**
     * Holds the twelve section number labels only, one fewer than sectionButtons, so index i
     * matches section button i.
     */
    List<TextView> sectionIndexViews = new ArrayList<>();
    /**
     * Worked area in square metres. It is reset to 0 in onCreate and only the speed receiver adds
     * to it.
     */
    double totalArea = 0;
    /**
     * Toggled by the start button, and area is counted only while it is true.
     */
    boolean running = false;
    private EspListener connectionListener;
    /**
     * The last nozzle count reported by the section controller, and 0 until the first report.
     */
    private int activeNozzleCount = 0;
    /**
     * Set in onDestroy so that an onClosed callback arriving after teardown does not start a
     * reconnect countdown.
     */
    private boolean destroyed = false;
    /**
     * Milliseconds without a speed broadcast before the shown speed drops to 0.
     */
    private final int timeoutMs = 2000;
    // Places in app where text will change that may be aligned
    private TextView speedometerUnit;
    private TextView speedometerValue;
    private TextView measuredRateUnit;
    private TextView measuredRateValue;
    private TextView machineWidthUnit;
    private TextView machineWidthValue;
    private TextView areaUnit;
    private TextView areaValue;
    private TextView pressureUnit;
    private TextView pressureValue;
    private TextView flowUnit;
    private TextView flowValue;
    private TextView tankLevelUnit;
    private TextView tankLevelValue;
    private TextView nozzleRateUnit;
    private TextView nozzleValue;
    private Button testSpeedButton;
    private Button ratePlusButton;
    private Button rateMinusButton;
    private CountDownTimer speedTimer;
    /**
     * Matches eleven groups of four non-space characters separated by single spaces. onCommand
     * uses find, so a match anywhere in a message counts as a settings reply and is handed to
     * loadSettings.
     */
    private static final Pattern responsePattern = Pattern
            .compile("\\S\\S\\S\\S \\S\\S\\S\\S \\S\\S\\S\\S \\S\\S\\S\\S \\S\\S\\S\\S \\S\\S\\S\\S \\S\\S\\S\\S \\S\\S\\S\\S \\S\\S\\S\\S \\S\\S\\S\\S \\S\\S\\S\\S");

    /**
     * The settings last reported by the device. Because the field is static, the value outlives
     * this activity instance, so a recreated activity still compares against it in
     * applyLastSettingChanges. It stays null until the first settings reply arrives.
     */
    private static SectionSettings lastSettings;
    /**
     * Name of the machine's network, taken from the label of the chosen control mode. It is
     * static, so it keeps its last value across activity instances.
     */
    private static String ssid = BscVariant.BSC_PRESS.getLabel();
    /**
     * The ten second countdown started after the link closes. The connect button and onDestroy
     * cancel it.
     */
    private CountDownTimer reconnectTimer;

    /**
     * Last state of the external implement switch, written only when that switch is enabled in
     * settings. The main switch click handler uses it to choose between the on and the disabled
     * drawable.
     */
    boolean implementOn = false;
    /**
     * Registered in onCreate for local broadcasts. LocalBroadcastManager delivers on the main
     * thread, so the receiver sets views directly without runOnUiThread.
     */
    private BroadcastReceiver speedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With test speed enabled, onResume supplies the speed from settings instead. GPS
            // speed is then ignored and the zero-speed timeout is not armed, but distance still
            // adds area below.
            if (!AppSettings.openPreferences()
                    .isTestSpeedEnabled()) {
                double speed = intent.getDoubleExtra("speed", 0.0);
                // Scales by 3.6, the factor from metres per second to kilometres per hour, so 5.0
                // becomes 18.0.
                speed *= 3.6;
                updateSpeed(speed);
                // Restarts the two second timeout, so the display drops to 0 only once broadcasts
                // stop.
                startSpeedTimeout();
            }

            // Area is added only while the start button is in the running state. Each update adds
            // distance times the width from computeActiveWidth. The total is kept in square metres
            // and divided by 10000 for hectares. For example, 24 nozzles with 0.5 spacing give a width
            // of 12, and a 10 m step adds 120 m², which is 0.012 ha.
            if (running) {
                final double distance = intent.getDoubleExtra("distance", 0.0);
                final double width = computeActiveWidth();
                totalArea += (distance * width);
                final double totalAreaHa = totalArea / 10000.0;
                final double totalAreaConverted = UnitManager
                        .getInstance(getBaseContext()).areaToDisplay(totalAreaHa);
                // This uses the default locale, unlike formatLength and formatTankLevel, which fix
                // the US locale. The decimal separator here may therefore be a comma.
                areaValue.setText(String.format("%.2f", totalAreaConverted));

            }
        }
    };
    /**
     * Built by setupSectionListeners and attached by setupViews. It must exist before setupViews
     * runs, or every section button gets a null listener and clicks do nothing.
     */
    private View.OnClickListener sectionClickListener = null;
    private boolean firstRun = true;

    /**
     * Creates one listener for all thirteen section buttons. Each section case flips the Boolean
     * in the button's tag and its selected state. It then sends RSS with the two-digit section
     * number, followed by ,1 for on or ,0 for off, so switching section 3 on sends RSS03,1. The
     * main switch sends nothing here and instead sets the master flag on SectionController.
     */
    private void setupSectionListeners() {
        sectionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String blockMessage;
                Button current = ((Button) view);
                switch (view.getId()) {
                    case R.id.section_button_1: {
                        // The tag is a Boolean that setupViews sets to false before the listener
                        // can fire, so equals(true) compares it with an autoboxed true and never
                        // meets a null tag.
                        if (current.getTag().equals(true)) {
                            // The local state changes before the message goes out, so the button
                            // shows the new state at once. A later SVS status from the device
                            // overwrites it in handleSectionStatus.
                            view.setTag(false);
                            view.setSelected(false);
                            blockMessage = "RSS01,0";

                            EspWifiClient.getInstance()
                                    .transmit(blockMessage);
                        } else {
                            view.setTag(true);
                            view.setSelected(true);
                            blockMessage = "RSS01,1";
                            EspWifiClient.getInstance()
                                    .transmit(blockMessage);
                        }
                        break;
                    }
                    // Sections 2 to 12 repeat the same toggle and send, differing only in the
                    // section number inside the message.
                    case R.id.section_button_2: {
                        if (current.getTag().equals(true)) {
                            view.setTag(false);
                            view.setSelected(false);
                            blockMessage = "RSS02,0";
                            EspWifiClient.getInstance()
                                    .transmit(blockMessage);
                        } else {
                            view.setTag(true);
                            view.setSelected(true);
                            blockMessage = "RSS02,1";
                            EspWifiClient.getInstance()
                                    .transmit(blockMessage);
                        }
                        break;
                    }

                    case R.id.section_button_3: {
                        if (current.getTag().equals(true)) {
                            view.setTag(false);
                            view.setSelected(false);
                            blockMessage = "RSS03,0";
                            EspWifiClient.getInstance()
                                    .transmit(blockMessage);
                        } else {
                            view.setTag(true);
                            view.setSelected(true);
                            blockMessage = "RSS03,1";
                            EspWifiClient.getInstance()
                                    .transmit(blockMessage);
                        }
                        break;
                    }


                    case R.id.section_button_4: {
                        if (current.getTag().equals(true)) {
                            view.setTag(false);
                            view.setSelected(false);
                            blockMessage = "RSS04,0";
                            EspWifiClient.getInstance()
                                    .transmit(blockMessage);
                        } else {
                            view.setTag(true);
                            view.setSelected(true);
                            blockMessage = "RSS04,1";
                            EspWifiClient.getInstance()
                                    .transmit(blockMessage);
                        }
                        break;
                    }

                    case R.id.section_button_5: {
                        if (current.getTag().equals(true)) {
                            view.setTag(false);
                            view.setSelected(false);
                            blockMessage = "RSS05,0";
                            EspWifiClient.getInstance()
                                    .transmit(blockMessage);
                        } else {
                            view.setTag(true);
                            view.setSelected(true);
                            blockMessage = "RSS05,1";
                            EspWifiClient.getInstance()
                                    .transmit(blockMessage);
                        }
                        break;
                    }


                    case R.id.section_button_6: {
                        if (current.getTag().equals(true)) {
                            view.setTag(false);
                            view.setSelected(false);
                            blockMessage = "RSS06,0";
                            EspWifiClient.getInstance()
                                    .transmit(blockMessage);
                        } else {
                            view.setTag(true);
                            view.setSelected(true);
                            blockMessage = "RSS06,1";
                            EspWifiClient.getInstance()
                                    .transmit(blockMessage);
                        }
                        break;
                    }

                    case R.id.section_button_7: {
                        if (current.getTag().equals(true)) {
                            view.setTag(false);
                            view.setSelected(false);
                            blockMessage = "RSS07,0";
                            EspWifiClient.getInstance()
                                    .transmit(blockMessage);
                        } else {
                            view.setTag(true);
                            view.setSelected(true);
                            blockMessage = "RSS07,1";
                            EspWifiClient.getInstance()
                                    .transmit(blockMessage);
                        }
                        break;
                    }


                    case R.id.section_button_8: {
                        if (current.getTag().equals(true)) {
                            view.setTag(false);
                            view.setSelected(false);
                            blockMessage = "RSS08,0";
                            EspWifiClient.getInstance()
                                    .transmit(blockMessage);
                        } else {
                            view.setTag(true);
                            view.setSelected(true);
                            blockMessage = "RSS08,1";
                            EspWifiClient.getInstance()
                                    .transmit(blockMessage);
                        }
                        break;
                    }

                    case R.id.section_button_9: {
                        if (current.getTag().equals(true)) {
                            view.setTag(false);
                            view.setSelected(false);
                            blockMessage = "RSS09,0";
                            EspWifiClient.getInstance()
                                    .transmit(blockMessage);
                        } else {
                            view.setTag(true);
                            view.setSelected(true);
                            blockMessage = "RSS09,1";
                            EspWifiClient.getInstance()
                                    .transmit(blockMessage);
                        }
                        break;
                    }


                    case R.id.section_button_10: {
                        if (current.getTag().equals(true)) {
                            view.setTag(false);
                            view.setSelected(false);
                            blockMessage = "RSS10,0";
                            EspWifiClient.getInstance()
                                    .transmit(blockMessage);
                        } else {
                            view.setTag(true);
                            view.setSelected(true);
                            blockMessage = "RSS10,1";
                            EspWifiClient.getInstance()
                                    .transmit(blockMessage);
                        }
                        break;
                    }

                    case R.id.section_button_11: {
                        if (current.getTag().equals(true)) {
                            view.setTag(false);
                            view.setSelected(false);
                            blockMessage = "RSS11,0";
                            EspWifiClient.getInstance()
                                    .transmit(blockMessage);
                        } else {
                            view.setTag(true);
                            view.setSelected(true);
                            blockMessage = "RSS11,1";
                            EspWifiClient.getInstance()
                                    .transmit(blockMessage);
                        }
                        break;
                    }


                    case R.id.section_button_12: {
                        if (current.getTag().equals(true)) {
                            view.setTag(false);
                            view.setSelected(false);
                            blockMessage = "RSS12,0";
                            EspWifiClient.getInstance()
                                    .transmit(blockMessage);
                        } else {
                            view.setTag(true);
                            view.setSelected(true);
                            blockMessage = "RSS12,1";
                            EspWifiClient.getInstance()
                                    .transmit(blockMessage);
                        }
                        break;
                    }

                    // The main switch only flips its own tag and selection and hands the new state
                    // to SectionController.setMasterEnabled.
                    case R.id.section_button_main: {
                        if (current.getTag().equals(true)) {
                            current.setTag(false);
                            current.setSelected(false);
                            SectionController.getInstance()
                                    .setMasterEnabled(false);
                        } else {
                            current.setTag(true);
                            current.setSelected(true);
                            SectionController.getInstance()
                                    .setMasterEnabled(true);
                        }
                        // With the implement switch in use, the main drawable has three states. It
                        // is off when the main tag is false, on when the tag is true and the
                        // implement is on, and disabled when the tag is true but the implement is
                        // off. Without the implement switch no background is set here.
                        if (AppSettings.openPreferences()
                                .isImplementSwitchEnabled()) {
                            current.setBackgroundResource(
                                    current.getTag()
                                            .equals(
                                                    true) ?
                                            implementOn ? R.drawable.section_main_switch_on :
                                                    R.drawable.section_main_switch_disabled :
                                            R.drawable.section_main_switch_off);

                        }
                        break;
                    }

                }

            }
        };
    }

    /**
     * Waits one second on the calling thread, then sends the flash command with argument 0. It is
     * called from onConnected, so that callback's thread is blocked for the wait.
     */
    private void resetFlash() {
        sleepMs(1000);
        EspWifiClient.getInstance()
                .transmit("$$$FLASH,0");
    }

    /**
     * Compares the settings last reported by the device with those stored from preferences and
     * sends one $$$ command per field that differs. For example, a stored section count of 8
     * against a reported 6 sends $$$SECNUM,8. It returns without sending anything when no device
     * settings have arrived or no settings string is stored. It sleeps between steps, so it must
     * not run on the UI thread.
     */
    private void applyLastSettingChanges() {
        if (lastSettings == null) {
            return;
        }
        final String savedString =
                AppSettings.openPreferences()
                        .getDeviceFlashString();

        // An empty string means onResume has not stored a settings string yet.
        if (savedString.isEmpty()) { return; }
        SectionSettings savedSettings = SectionSettings.parse(savedString);

        // Each check sends the stored value, not the reported one, so the device is brought in
        // line with the app's preferences.
        if (lastSettings.sectionCount != savedSettings.sectionCount) {
            EspWifiClient.getInstance()
                    .transmit("$$$SECNUM," + savedSettings.sectionCount);
        }

        if (lastSettings.flowSensorRate != savedSettings.flowSensorRate) {
            EspWifiClient.getInstance()
                    .transmit("$$$FLWSENSRATE," + savedSettings.flowSensorRate);
        }

        if (lastSettings.invertMode != savedSettings.invertMode) {
            EspWifiClient.getInstance()
                    .transmit("$$$INVMODE," + savedSettings.invertMode);
        }
        if (lastSettings.dynamicFactor != savedSettings.dynamicFactor) {
            EspWifiClient.getInstance()
                    .transmit("$$$DYN," + savedSettings.dynamicFactor);
        }

        if (lastSettings.masterInvertMode != savedSettings.masterInvertMode) {
            EspWifiClient.getInstance()
                    .transmit("$$$MASTINVMODE," + savedSettings.masterInvertMode);
        }

        if (lastSettings.invertRegulation != savedSettings.invertRegulation) {
            EspWifiClient.getInstance()
                    .transmit("$$$INVREG," + savedSettings.invertRegulation);
        }
        if (lastSettings.maxPressure != savedSettings.maxPressure) {
            EspWifiClient.getInstance()
                    .transmit("$$$MAXPRESS," + savedSettings.maxPressure);
        }
        if (lastSettings.switchSectionMaster != savedSettings.switchSectionMaster) {
            EspWifiClient.getInstance()
                    .transmit("$$$SWSECMAST," + savedSettings.switchSectionMaster);
        }
        // Once the checks are done, even when nothing differed, it waits two seconds, sends the
        // flash command, waits one more second and sends the reset command, so the three steps are
        // spaced apart in time.
        sleepMs(2000);
        EspWifiClient.getInstance()
                .transmit("$$$FLASH,0");
        sleepMs(1000);
        EspWifiClient.getInstance()
                .transmit("$$$RESET,0");
    }

    /**
     * Reads a number from an EditText and accepts a decimal comma, so 2,5 is turned into 2.5. Only
     * the first comma is replaced. Text that does not parse is logged and gives 0, the same result
     * as an empty field.
     */
    private double readEditDouble(View respView) {
        EditText editText = ((EditText) respView);
        if (editText != null && editText.getText() != null && !editText.getText().equals("")) {
            try {
                String s = editText.getText().toString();

                if (s != null && s.contains(",")) {
                    s = s.replaceFirst(",", ".");
                }

                return Double.parseDouble(s);
            } catch (NumberFormatException nfe) {
                Log.e("SizeAndAlignment", "String-Double cast exception. String was: "
                        + editText.getText());
                nfe.printStackTrace();
            }
        }
        return 0; // If conversion doesn't work return 0 by default
    }

    /**
     * Overridden without calling super, so the back key leaves this screen open. The exit button,
     * which calls finish, is the way out.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    /**
     * Formats a length given in the base unit for display with the US locale, so the separator is
     * always a dot. Length unit 0 gets one decimal and any other unit gets two. A width of 12
     * becomes 12.0 in unit 0 if the conversion leaves it unchanged.
     */
    private String formatLength(float length) {
        if (AppSettings.openPreferences().getLengthUnit() == 0) {
            return String.format(Locale.US, "%.1f", UnitManager.getInstance(getBaseContext())
                    .lengthToDisplay(length));
        }
        return String.format(Locale.US, "%.2f", UnitManager.getInstance(getBaseContext())
                .lengthToDisplay(length));
    }

    /**
     * Builds the screen: it caches views, wires listeners, starts GPS tracking and the speed
     * receiver, reads the control mode and connects when location tracking can start.
     * setupSectionListeners must come before setupViews, and setupConnectionListener before any
     * connection attempt, because each attaches an object that the step before it built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // destroyed, totalArea and running start over for each new activity instance, while the
        // static lastSettings and ssid keep their old values.
        destroyed = false;
        setContentView(R.layout.activity_main);
        totalArea = 0;
        running = false;

        // Any touch on the root view hides the soft keyboard. Returning false leaves the touch for
        // the views that would otherwise handle it.
        findViewById(R.id.rootView)
                .setOnTouchListener(
                        new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                hideKeyboard(MainActivity.this);
                                return false;
                            }
                        });
        wifiReconnectText = findViewById(R.id.wifi_reconnect_textview);
        Button connectButton = findViewById(R.id.connect_button);
        connectButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancels a running reconnect countdown first, so its onFinish does not
                        // start a second attempt after this one.
                        if (MainActivity.this.reconnectTimer != null) {
                            MainActivity.this.reconnectTimer.cancel();
                        }
                        connectToMachine();
                    }
                });
        RelativeLayout disconnectLayout = findViewById(R.id.wifi_disconnect_layout);
        // The empty click listener makes the disconnect overlay clickable, so clicks on it are
        // consumed rather than reaching views behind it.
        disconnectLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

        TextView speedBgTextView =
                (TextView) findViewById(R.id.speedometer_bg_textview);
        speedBgTextView.setTypeface(
                Typeface.createFromAsset(getAssets(), "fonts/7Segment/7segment.ttf"));

        speedometerValue =
                (TextView) findViewById(R.id.speedometer_textview);
        speedometerValue.setTypeface(
                Typeface.createFromAsset(getAssets(), "fonts/7Segment/7segment.ttf"));
        speedometerValue.setText("0.0");

        speedometerUnit = (TextView) findViewById(R.id.speedometer_unit_textview);
        // When startTracking returns false, the tracker's own alert is shown. Otherwise the last
        // known location is refreshed.
        gpsTracker = new GpsTrackerService(this);
        if (!gpsTracker.startTracking()) {
            gpsTracker.getAlertDialog()
                    .show();
        } else {
            gpsTracker.refreshLastLocation();
        }
        // Speed and distance arrive as local broadcasts with this action. The receiver is
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(
                        speedReceiver, new IntentFilter(
                                "intentKey"));

        wifiStatusIcon = findViewById(R.id.wifi_status_icon);

        ((TextView) findViewById(R.id.measurement_label)).setTypeface(
                Typeface.createFromAsset(getAssets(), "fonts/Impact/impact.ttf"));
        measuredRateUnit = (TextView) findViewById(R.id.main_activity_measured_rate_unit_textview);
        measuredRateValue = (TextView) findViewById(R.id.main_activity_measured_rate_value_textview);
        measuredRateValue.setText("0.0");
        machineWidthUnit = (TextView) findViewById(R.id.main_activity_machine_width_unit_textview);
        machineWidthValue = (TextView) findViewById(R.id.main_activity_machine_width_value_textview);

        areaUnit = (TextView) findViewById(R.id.main_activity_area_unit_textview);
        areaValue = (TextView) findViewById(R.id.main_activity_area_textview);
        areaValue.setText("0.0");
        pressureUnit = (TextView) findViewById(R.id.main_activity_pressure_unit_textview);
        pressureValue = (TextView) findViewById(R.id.main_activity_pressure_textview);
        pressureValue.setText("0.0");
        flowUnit = (TextView) findViewById(R.id.main_activity_flow_unit_textview);
        flowValue = (TextView) findViewById(R.id.main_activity_flow_textview);
        flowValue.setText("0.0");
        tankLevelUnit = (TextView) findViewById(R.id.main_activity_tank_level_unit_textview);
        tankLevelValue = (TextView) findViewById(R.id.main_activity_tank_level_value_textview);
        nozzleRateUnit = (TextView) findViewById(R.id.main_activity_nozzle_rate_unit_textview);
        nozzleRateEdit = (EditText) findViewById(R.id.main_activity_nozzle_rate_edittext);

        // Only the Done action is handled. The typed value, in the shown rate unit, is converted
        // to the base unit and stored, the controller is told through onIdle, and the keyboard
        // closes. Other actions return false so their default handling runs.
        nozzleRateEdit
                .setOnEditorActionListener(
                        new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                    AppSettings.openPreferences()
                                            .setSprayerAppRate(
                                                    (float) UnitManager.getInstance(getBaseContext()).rateToBase(readEditDouble(
                                                            nozzleRateEdit)));
                                    SectionController.getInstance()
                                            .onIdle();
                                    final InputMethodManager inputManager = (InputMethodManager) getSystemService(
                                            Context.INPUT_METHOD_SERVICE);
                                    inputManager.hideSoftInputFromWindow(
                                            v.getWindowToken(), 0);
                                    return true;
                                }
                                return false;
                            }
                        });
        ratePlusButton = (Button) findViewById(R.id.rate_plus);
        // Raises the stored rate by one shown unit, since rateToBase(1) is one display unit
        // expressed in the base unit. If both units were the same, 10.0 would become 11.0. The
        // field is then rewritten from the stored value and onIdle tells the controller.
        ratePlusButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppSettings.openPreferences()
                                .setSprayerAppRate(
                                        (float) (AppSettings
                                                .openPreferences()
                                                .getSprayerAppRate() + UnitManager.getInstance(getBaseContext()).rateToBase(1)));
                        nozzleRateEdit
                                .setText(String.format("%.1f", UnitManager.getInstance(getBaseContext()).rateToDisplay(AppSettings
                                        .openPreferences()
                                        .getSprayerAppRate())));
                        SectionController.getInstance()
                                .onIdle();

                    }
                });
        // Mirrors the plus button, lowering the stored rate by one shown unit and rewriting the
        // field from the stored value.
        rateMinusButton = (Button) findViewById(R.id.rate_minus);
        rateMinusButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The rate is only lowered while it is at least 1 in the shown unit, so
                        // the button never makes it negative. A rate of 0.5 stays at 0.5.
                        if (AppSettings.openPreferences()
                                .getSprayerAppRate() >= UnitManager.getInstance(getBaseContext()).rateToBase(1)) {
                            AppSettings.openPreferences()
                                    .setSprayerAppRate(
                                            (float) (AppSettings
                                                    .openPreferences()
                                                    .getSprayerAppRate() - UnitManager.getInstance(getBaseContext()).rateToBase(1)));
                        }
                        nozzleRateEdit
                                .setText(String.format("%.1f", UnitManager.getInstance(getBaseContext()).rateToDisplay(AppSettings
                                        .openPreferences()
                                        .getSprayerAppRate())));
                        SectionController.getInstance()
                                .onIdle();

                    }
                });

        // Opens the nozzle selection screen when touched. Its text and background colour come from
        // refreshModeViews.
        nozzleValue = (TextView) findViewById(R.id.main_activity_nozzle_textview);
        nozzleValue.setTypeface(
                Typeface.createFromAsset(getAssets(), "fonts/Impact/impact.ttf"));
        nozzleValue.setShadowLayer(3, 0, 0, Color.BLACK);
        nozzleValue.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        int action = motionEvent.getAction();
                        Log.i(TAG, "motionEvent: " + action);
                        // On ACTION_DOWN the label dims, and 200 ms later the nozzle screen opens
                        // and the label is restored. Returning false lets the touch
                        // carry on to other handlers.
                        if (action == MotionEvent.ACTION_DOWN) { // time to flash button

                            nozzleValue.setAlpha(0.5f);
                            // The delayed runnable is posted on the touched view, so it runs on
                            // the UI thread after the dimmed state has been drawn.
                            view.postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(
                                                    getBaseContext(), NozzleSelectionActivity.class);
                                            intent.setFlags(
                                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                            nozzleValue.setAlpha(1.0f);
                                        }
                                    }, 200);
                        }
                        return false;
                    }
                });

        // setupSectionListeners must run before setupViews, because setupViews attaches
        // sectionClickListener to each button and the field is null until then.
        setupButtons();
        setupExtras();
        setupSectionListeners();
        setupViews();

        // The stored mode is an index into BscVariant.getAll(), and ssid follows from it, so the
        // network joined depends on the mode.
        controlMode = BscVariant.getAll()[AppSettings.openPreferences()
                .getSectionControlMode()];

        ssid = controlMode.getLabel();
        setupConnectionListener();

        // A connection is tried only when location tracking starts. With no link, the client joins
        // the mode's network with a fixed passphrase. With a link already up, the controller is
        // started at once.
        if (gpsTracker.startTracking()) {
            // Automatically reconnect to machine
            if (!EspWifiClient.getInstance()
                    .isConnected()) {
                EspWifiClient.getInstance()
                        .initWifi(ssid, "12345678");
            } else {
                SectionController.getInstance()
                        .start();
            }
        }

        // Callback for the external implement switch, and it does nothing unless that switch is
        // enabled in settings. The implement button always follows the new state. The main switch
        // drawable changes only while the main button's tag is true, to on or to disabled.
        SectionController.getInstance()
                .setSwitchListener(new EnabledListener() {
                    @Override
                    public void onEnabledChanged(final boolean enabled) {
                        if (AppSettings.openPreferences()
                                .isImplementSwitchEnabled()) {
                            // Stored before the post, so the main switch click handler sees the
                            // new state even before the drawables change.
                            implementOn = enabled;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (enabled) {
                                        Button imp = (Button) findViewById(
                                                R.id.external_implement_switch);
                                        imp.setBackgroundResource(
                                                R.drawable.implement_switch_on);
                                        // Returns early while the main switch is off, so its off
                                        // drawable is not replaced.
                                        if (!((Boolean) ((Button) findViewById(
                                                R.id.section_button_main)).getTag())
                                                .booleanValue()) {
                                            return;
                                        }

                                        Button main = (Button) findViewById(
                                                R.id.section_button_main);
                                        main.setBackgroundResource(
                                                R.drawable.section_main_switch_on);
                                    } else {
                                        Button imp = (Button) findViewById(
                                                R.id.external_implement_switch);
                                        imp.setBackgroundResource(
                                                R.drawable.implement_switch_off);
                                        if (!((Boolean) ((Button) findViewById(
                                                R.id.section_button_main)).getTag())
                                                .booleanValue()) {
                                            return;
                                        }

                                        Button main = (Button) findViewById(
                                                R.id.section_button_main);
                                        main.setBackgroundResource(
                                                R.drawable.section_main_switch_disabled);
                                    }
                                }
                            });
                        }
                    }
                });

        // Receives readings from the controller. Each callback posts its view changes through
        // runOnUiThread, so it works whichever thread calls it.
        SectionController.getInstance()
                .setValueListener(new SectionRateListener() {
                    @Override
                    public void onPressureChanged(float value) {
                    }

                    @Override
                    public void onLiquidChanged(float valueInLiters) {
                        // Subtracts the reported litres from the stored tank level and stores the
                        // result before touching the view, so the level persists across screens.
                        // With 100 stored and a report of 2.5, the level becomes 97.5. The level
                        // may go below 0 and is then shown in red.
                        float liquid = (AppSettings.openPreferences()
                                .getActualTankLiquidLevel()) - valueInLiters;

                        AppSettings.openPreferences()
                                .setActualTankLiquidLevel(
                                        liquid);

                        {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tankLevelValue
                                            .setText(
                                                    formatTankLevel(liquid));

                                    if (liquid < 0) {
                                        tankLevelValue
                                                .setTextColor(Color.RED);
                                    } else {
                                        tankLevelValue
                                                .setTextColor(
                                                        Color.WHITE);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onNozzleCountChanged(final int nozzles) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Stores the nozzle count that computeActiveWidth uses for both the
                                // width display and area counting.
                                activeNozzleCount = nozzles;

                                machineWidthValue
                                        .setText(
                                                formatLength(computeActiveWidth()) + "/" + formatLength(AppSettings
                                                        .openPreferences()
                                                        .getSectionTotalWidth()));
                            }
                        });
                    }

                    @Override
                    public void onRateChanged(final float rate) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Negative, infinite or NaN rates show "--". After conversion,
                                // rates below 1 show as 0.0.
                                if (rate < 0 || Float
                                        .isInfinite(
                                                rate) || Float
                                        .isNaN(
                                                rate)) {
                                    measuredRateValue.setText("--");
                                } else {
                                    // rateToDisplay converts from the base rate, and the result is
                                    // printed with one decimal, so a shown rate of 12.34 reads
                                    // 12.3.
                                    Double shownRate = UnitManager
                                            .getInstance(getBaseContext()).rateToDisplay(rate);
                                    if (shownRate < 1) { //just show 0 if temp rate is < 1.0
                                        shownRate = 0.0;
                                    }
                                    measuredRateValue.setText(String.format("%.1f", shownRate));
                                }
                            }
                        });
                    }

                    @Override
                    public void onFlowChanged(final float flow, final float targetFlow) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The threshold of just under zero still lets a computed zero
                                // count as valid. Only clearly negative flows show "-".
                                if (flow > -0.000000000000001) { // Ignore negative values
                                    flowValue.setTextColor(Color.WHITE);
                                    // Flow mode shows flow/target flow, for example "2.4/2.1".
                                    // Other modes show only the flow.
                                    if (controlMode == BscVariant.BSC_FLOW) {
                                        flowValue
                                                .setText(
                                                        String
                                                                .format("%.1f", flow) +
                                                                "/" +
                                                                String.format("%.1f", targetFlow));

                                    } else {
                                        flowValue
                                                .setText(String.format("%.1f", flow));
                                    }
                                } else {
                                    flowValue.setText("-");
                                }
                            }
                        });
                    }

                    @Override
                    public void onPressureChanged(final float measuredPressure, final float setPressure) {
                        final double measuredInUnit = UnitManager
                                .getInstance(getBaseContext()).pressureToDisplay(measuredPressure);
                        // Negative pressures leave the previous text and colour unchanged. The red
                        // limit is compared with the unconverted measured pressure.
                        if (measuredInUnit > -0.000000000000001) { // Ignore negative values
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (measuredPressure > SectionRateHandler.maxPressure) {
                                        pressureValue.setTextColor(Color.RED);
                                    } else {
                                        pressureValue.setTextColor(Color.WHITE);
                                    }
                                    // Pressure mode shows the measured and the set pressure.
                                    // Other modes show only the measured one.
                                    if (controlMode == BscVariant.BSC_PRESS) {
                                        double setInUnit = UnitManager
                                                .getInstance(getBaseContext()).pressureToDisplay(setPressure);

                                        pressureValue
                                                .setText(
                                                        String.format(
                                                                "%.1f", measuredInUnit) + "/" + String
                                                                .format("%.1f", setInUnit));
                                    } else {
                                        pressureValue
                                                .setText(String.format("%.1f", measuredInUnit));
                                    }
                                }
                            });
                        }
                    }
                });

        // Opens the test speed screen. On return, onResume reads the test speed settings and
        // colours this button green while test speed is on.
        testSpeedButton = (Button) findViewById(R.id.test_speed);
        testSpeedButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(
                                MainActivity.this, SpeedTestActivity.class);
                        startActivity(intent);
                    }
                });
    }

    /**
     * Releases what onCreate started: it closes the Wi-Fi link and the controller, unregisters the
     * speed receiver and stops GPS. destroyed is set before the link closes, so an onClosed caused
     * by closing it does not start a reconnect countdown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        EspWifiClient.getInstance()
                .closeWifi();
        SectionController.getInstance()
                .close();
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(speedReceiver);
        gpsTracker.stopTracking();
        // The reconnect timer is cancelled last, and any exception is only printed, so teardown is
        // not interrupted.
        try {
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For request code 0, a grant of the first permission lets the tracker refresh its last
     * location. Other request codes are passed to super only.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (gpsTracker != null) {
                        gpsTracker.refreshLastLocation();
                    }
                }
            default:
                break;
        }
    }

    /**
     * Runs on every return to this screen, for example from the options, nozzle or test speed
     * screens. It re-reads the mode, units and stored values and stores a fresh settings string
     * built from preferences. It applies test speed when enabled, and then, off the UI thread,
     * sends the settings that differ from what the device last reported.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // With thirteen buttons this loop covers indices 8 to 11. It hides sections 9 to 12 and
        // their labels until a status message shows them, and the main switch at index 12 stays
        // visible.
        for (int i = 8; i < sectionButtons.size() - 1; i++) {
            sectionButtons.get(i)
                    .setVisibility(View.GONE);
            sectionIndexViews.get(i)
                    .setVisibility(View.GONE);
        }
        controlMode = BscVariant.getAll()[AppSettings.openPreferences()
                .getSectionControlMode()];
        updateLabels();
        refreshModeViews();

        // Storing the string here gives applyLastSettingChanges the current preferences to compare
        // against.
        AppSettings.openPreferences()
                .setDeviceFlashString(
                        buildSettings());

        if (AppSettings.openPreferences()
                .isTestSpeedEnabled()) {
            // The test speed is stored in the base unit. It is shown rounded to 0.1, as
            // updateSpeed does, and passed unconverted to the controller.
            double rawSpeed = AppSettings.openPreferences()
                    .getTestSpeedValue();
            double kph = UnitManager
                    .getInstance(getBaseContext()).speedToDisplay(rawSpeed);
            kph = (double) (Math.round(kph * 10)) / 10;
            speedometerValue.setText(String.valueOf(kph));
            SectionController.getInstance()
                    .setSpeed(rawSpeed);

            testSpeedButton.setTextColor(Color.GREEN);

        } else {
            speedometerValue.setText("0.0");
            testSpeedButton.setTextColor(Color.LTGRAY);
        }

        // onIdle is called after the reload, just as the rate buttons call it after changing the
        // rate.
        SectionController.getInstance()
                .onIdle();

        // Runs 100 ms later, after the current resume work has finished, on its own thread since
        // it waits between the commands it sends.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        applyLastSettingChanges();
                    }
                }).start();
            }
        }, 100);
    }

    /**
     * Builds the single EspListener held in connectionListener and registers it. connectToMachine
     * adds the same object again before each attempt.
     */
    private void setupConnectionListener() {
        connectionListener = new EspListener() {
            @Override
            public void onError(String description) {
            }

            // Hides all twelve section buttons and labels, leaving only the main switch, until the
            // device's SVS status shows the sections it has. It then starts the controller and
            // sends the flash command after a one second wait on this callback's thread.
            @Override
            public void onConnected() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (connectingDialog != null) {
                            connectingDialog.dismiss();
                        }
                        wifiStatusIcon.setBackgroundResource(R.drawable.wifi_connected);
                        for (int i = 0; i < sectionButtons.size() - 1; i++) {
                            sectionButtons
                                    .get(i)
                                    .setVisibility(View.GONE);
                            sectionIndexViews
                                    .get(i)
                                    .setVisibility(View.GONE);
                        }

                        findViewById(R.id.wifi_disconnect_layout)
                                .setVisibility(View.GONE);
                    }
                });
                // start and resetFlash run on the callback thread after the UI changes have been
                // posted, and resetFlash blocks that thread for one second.
                SectionController.getInstance()
                        .start();
                resetFlash();
            }

            // Shows the disconnect overlay and status text. Unless the activity is being
            // destroyed, it also starts a ten second countdown that ends in connectToMachine.
            @Override
            public void onClosed() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        wifiStatusIcon.setBackgroundResource(R.drawable.wifi_disconnected);
                        findViewById(R.id.wifi_disconnect_layout)
                                .setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.wifi_status_textview))
                                .setText(
                                        getString(R.string.disconnected_status_message));
                        if (!destroyed) {
                            startReconnectCountdown();
                        }
                    }
                });
            }

            @Override
            public void onDisconnected() {
                // Only dismisses the connecting dialog; the overlay and icon are changed by
                // onClosed and onReceiveEnded.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (connectingDialog != null) {
                            connectingDialog.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onConnecting() {
            }

            @Override
            public void onReceiveEnded() {
                // Shows the same overlay as onClosed but starts no countdown, so reconnecting is
                // left to the connect button.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        wifiStatusIcon.setBackgroundResource(R.drawable.wifi_disconnected);
                        findViewById(R.id.wifi_disconnect_layout)
                                .setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.wifi_status_textview))
                                .setText(
                                        getString(R.string.disconnected_status_message));
                    }
                });
            }

            @Override
            public Object getKey() {
                return null;
            }

            // Every message goes three ways. A settings reply matching responsePattern is parsed
            // by loadSettings. The message is checked on the UI thread for an SVS section status.
            // It is also passed to SectionController.updateBlock whatever its type.
            @Override
            public void onCommand(final String msg) {
                Matcher matcher = responsePattern.matcher(msg);
                if (matcher.find()) {
                    loadSettings(msg);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleSectionStatus(msg);
                    }
                });
                SectionController.getInstance()
                        .updateBlock(msg);
            }

            @Override
            public void onData(byte[] bytes, int len) {
            }
        };
        EspWifiClient.getInstance()
                .addListener(connectionListener);
    }

    /**
     * Handles a section status made of SVS, one mode digit, a comma and one digit per section. For
     * SVS1,0110 the mode is 1 and four sections show: sections 1 and 4 are off, 2 and 3 are on,
     * and 5 to 12 are hidden. The whole message must match, so any other text is ignored.
     */
    private void handleSectionStatus(String message) {
        Log.i(TAG, message);
        if (message.matches("SVS\\d,\\d*")) {
            message = message.substring(3);

            // After SVS is removed, the first character is the mode digit and the section digits
            // start after the comma at index 1.
            char mode = message.charAt(0);
            String counts = message.substring(2);
            char[] chars = counts.toCharArray();
            // The number of section digits decides how many buttons stay visible. The loops stop
            // at twelve buttons, so any digits past the twelfth are ignored.
            int maxSectionCount = chars.length;
            Button mainswitch;

            TextView maintext;

            // In mode 0 the section tags are left unchanged and only the drawables change:
            // disabled for a 1 and off for a 0. Without the implement switch, the main switch is
            // also turned off, tag and selection included.
            if (mode == '0') {
                mainswitch = sectionButtons
                        .get(sectionButtons.size() - 1);
                maintext = sectionIndexViews
                        .get(sectionIndexViews.size() - 1);
                if (!AppSettings.openPreferences()
                        .isImplementSwitchEnabled()) {
                    mainswitch.setTag(false);
                    mainswitch.setSelected(false);
                    mainswitch.setBackgroundResource(R.drawable.section_main_switch_off);

                }
                for (int i = 0; i < sectionButtons.size() - 1; i++) {
                    Button sectionbutton = sectionButtons.get(i);

                    TextView sectionindex = sectionIndexViews.get(i);

                    if (i >= maxSectionCount) {
                        sectionbutton.setVisibility(View.GONE);
                        sectionindex.setVisibility(View.GONE);
                    } else {

                        sectionbutton.setVisibility(View.VISIBLE);
                        sectionindex.setVisibility(View.VISIBLE);

                        if (chars[i] == '1') {
                            sectionbutton
                                    .setBackgroundResource(
                                            R.drawable.section_switch_disabled);
                        } else {
                            sectionbutton
                                    .setBackgroundResource(
                                            R.drawable.section_switch_off);
                        }
                    }
                }

            } else {
                // For any other mode digit, section tags and selection follow the digits, so the
                // next click toggles from the device's state. Without the implement switch, the
                // main switch is turned on.
                mainswitch = sectionButtons
                        .get(sectionButtons.size() - 1);
                maintext = sectionIndexViews
                        .get(sectionIndexViews.size() - 1);

                if (!AppSettings.openPreferences()
                        .isImplementSwitchEnabled()) {
                    mainswitch.setTag(true);
                    mainswitch.setSelected(true);
                    mainswitch.setBackgroundResource(R.drawable.section_main_switch_on);
                }
                for (int i = 0; i < sectionButtons.size() - 1; i++) {
                    Button sectionbutton = sectionButtons.get(i);

                    TextView sectionindex = sectionIndexViews.get(i);

                    if (i >= maxSectionCount) {
                        sectionbutton.setVisibility(View.GONE);
                        sectionindex.setVisibility(View.GONE);
                    } else {

                        sectionbutton.setVisibility(View.VISIBLE);
                        sectionindex.setVisibility(View.VISIBLE);

                        if (chars[i] == '0') {
                            sectionbutton.setTag(false);
                            sectionbutton.setSelected(false);
                            sectionbutton
                                    .setBackgroundResource(R.drawable.section_switch_off);
                        } else {
                            sectionbutton.setTag(true);
                            sectionbutton.setSelected(true);
                            sectionbutton
                                    .setBackgroundResource(R.drawable.section_switch_on);
                        }
                    }
                }
            }

        }

    }

    /**
     * Blocks the calling thread. An interrupt is printed and the sleep ends early.
     */
    private void sleepMs(int ms) {
        try {
            Thread.sleep(ms);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a settings reply into a new static lastSettings. It then schedules
     * applyLastSettingChanges 100 ms later on the Looper of the calling thread, which new
     * Handler() binds to. Exceptions from parsing are only printed.
     */
    private void loadSettings(final String message) {
        try {
            lastSettings = new SectionSettings();
            lastSettings.fillFrom(message);
            Handler h = new Handler();
            h.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            applyLastSettingChanges();
                        }
                    }, 100);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows 00:10 at once, then rewrites the text on each one second tick with the whole seconds
     * left. The seconds are not zero padded, so 5000 ms left reads 00:5. When the ten seconds end,
     * it calls connectToMachine.
     */
    private void startReconnectCountdown() {
        wifiReconnectText
                .setText(
                        getString(R.string.wifi_reconnect_meaasage_prefix) + " 00:10");
        reconnectTimer = new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
                wifiReconnectText.setText(
                        getString(R.string.wifi_reconnect_meaasage_prefix)
                                + " 00:" + millisUntilFinished / 1000);
            }

            public void onFinish() {
                connectToMachine();
            }
        }.start();
    }

    /**
     * Each call cancels the previous timer and starts a new one, so the timer finishes only after
     * timeoutMs without a call. On finish, the speed is set to 0 on screen and in the controller,
     * and a toast reports it.
     */
    private void startSpeedTimeout() {
        if (speedTimer != null) {
            speedTimer.cancel();
        }
        speedTimer = new CountDownTimer(timeoutMs, 200) {
            public void onTick(long millisUntilFinished) {
                // Wait, not used
            }

            public void onFinish() {
                // No speed message has come in, set speed to 0.0
                updateSpeed(0.0);
                Toast
                        .makeText(
                                getBaseContext(), "0.0km/h", Toast.LENGTH_SHORT).show();
            }
        }.start();
    }

    /**
     * Connects to the network named after the current control mode. Location tracking must start
     * first; otherwise the tracker's alert shows and nothing is tried. If the client is connected
     * or connecting to that network, the controller is just started. Otherwise a progress dialog
     * shows and the link is closed and opened again.
     */
    private void connectToMachine() {
        gpsTracker.refreshLastLocation();
        if (!gpsTracker.startTracking()) {
            gpsTracker.getAlertDialog()
                    .show();
            return;
        }

        ssid = controlMode.getLabel();
        EspWifiClient.getInstance()
                .addListener(connectionListener);

        // In Java && binds tighter than ||, so this reads as (connected and the current network
        // matches) or (connecting and the connected network matches).
        if ((EspWifiClient.getInstance()
                .isConnected()) && EspWifiClient.getInstance()
                .getCurrentSsid()
                .equals(ssid) || (EspWifiClient.getInstance()
                .isConnecting()) && EspWifiClient.getInstance()
                .getConnectedSsid()
                .equals(ssid)) {
            SectionController.getInstance()
                    .start();
        } else {
            // The Thread object is used only as a Runnable: runOnUiThread calls its run on the UI
            // thread and no new thread is started.
            runOnUiThread(
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                connectingDialog = new ProgressDialog(
                                        MainActivity.this, ProgressDialog.THEME_HOLO_DARK);
                                connectingDialog
                                        .setMessage(
                                                getString(R.string.wifi_connecting_caption));
                                connectingDialog.setCancelable(false);
                                connectingDialog.show();

                            } catch (Exception e) {
                                Log.e(
                                        TAG, "Exception: " + e
                                                .getMessage());
                            }
                        }
                    }));

            // Closing first drops any existing link, and the listener is added again before
            // initWifi so that the callbacks of the new connection reach this activity.
            EspWifiClient.getInstance()
                    .closeWifi();
            EspWifiClient.getInstance()
                    .addListener(connectionListener);
            EspWifiClient.getInstance()
                    .initWifi(ssid, "12345678");
        }
    }

    /**
     * Builds the settings the device should have from preferences and serializes them, and
     * onResume stores the result for applyLastSettingChanges. Boolean options become 1 or 0. Max
     * pressure is multiplied by 10 and truncated to an int, so 3.45 becomes 34.
     */
    private String buildSettings() {
        SectionSettings current = new SectionSettings();


        current.sectionCount = AppSettings.openPreferences()
                .getSectionControlNumber(); //sectionNum

        current.flowSensorRate = AppSettings.openPreferences()
                .getBscFlowmeterImpulsePerLiter();


        int invertVal = AppSettings.openPreferences()
                .isSectionsInverted() ? 1 : 0;

        current.invertMode = invertVal; //invert

        current.dynamicFactor = AppSettings.openPreferences()
                .getBscRegulationDynamicPercent();

        invertVal = AppSettings.openPreferences()
                .isMainSectionInverted() ? 1 : 0;

        current.masterInvertMode = invertVal; //invertMaster;
        invertVal = AppSettings.openPreferences()
                .isRegulatorInverted() ? 1 : 0;
        current.invertRegulation = invertVal;

        double maxPressureMultVal = 10.0;
        current.maxPressure = (int) (AppSettings.openPreferences()
                .getMaxPressure() * maxPressureMultVal); //maxPressure

        invertVal = AppSettings.openPreferences()
                .isSwitchSectionsWithMain() ? 1 : 0;

        current.switchSectionMaster = invertVal; //swSecMaster;

        return SectionSettings
                .serialize(current);
    }

    private void refreshModeViews() {
        // Looks up the stored nozzle type's id in the catalog to get its name and colour. The
        // colour string must be one that Color.parseColor accepts, or the call throws.
        Nozzle newNozzle = NozzleCatalog.getInstance(this)
                .getNozzleById(AppSettings.openPreferences()
                        .getNozzleType(getBaseContext())
                        .getId());
        nozzleValue.setText(newNozzle.getName());
        nozzleValue
                .setBackgroundColor(Color.parseColor(newNozzle.getColor()));

        machineWidthValue.setText(
                formatLength(computeActiveWidth()) + "/" + formatLength(AppSettings.openPreferences()
                        .getSectionTotalWidth()));
        nozzleRateEdit
                .setText(
                        String.format("%.1f", UnitManager.getInstance(getBaseContext()).rateToDisplay(AppSettings.openPreferences()
                                .getSprayerAppRate())));
        tankLevelValue.setText(
                formatTankLevel(AppSettings.openPreferences()
                        .getActualTankLiquidLevel()));

        // update control here
        SectionController.getInstance()
                .refreshSections();

        // The mode decides which containers show. The target rate input shows for flow and
        // pressure modes, the plus and minus container only for BSC_PLUS, and neither for plain
        // BSC, where the readouts become placeholders and overwrite the tank level set above.
        switch (controlMode) {
            case BSC: {
                ((LinearLayout) findViewById(R.id.target_rate_container)).setVisibility(
                        View.GONE);
                ((LinearLayout) findViewById(R.id.bsc_plus_inc_dec_button_container)).setVisibility(
                        View.GONE);
                measuredRateValue.setText("-");
                nozzleRateEdit.setText("-");
                pressureValue.setText("-");
                flowValue.setText("-");
                tankLevelValue.setText("-");
                break;
            }
            case BSC_FLOW: {
                ((LinearLayout) findViewById(R.id.target_rate_container)).setVisibility(
                        View.VISIBLE);
                ((LinearLayout) findViewById(R.id.bsc_plus_inc_dec_button_container)).setVisibility(
                        View.GONE);
                measuredRateValue.setText("0.0");
                pressureValue.setText("0.0");
                // Flow mode shows two flow values, so the placeholder uses the same "a/b" form as
                // onFlowChanged.
                flowValue.setText("0.0/0.0");
                break;
            }
            case BSC_PRESS: {
                ((LinearLayout) findViewById(R.id.target_rate_container)).setVisibility(
                        View.VISIBLE);
                ((LinearLayout) findViewById(R.id.bsc_plus_inc_dec_button_container)).setVisibility(
                        View.GONE);
                measuredRateValue.setText("0.0");
                pressureValue.setText("0.0");
                flowValue.setText("0.0");
                break;
            }
            // BSC_PLUS replaces the typed target rate with the plus and minus buttons that send
            // adjustments to the device, so the rate field shows a dash.
            case BSC_PLUS: {
                ((LinearLayout) findViewById(R.id.target_rate_container)).setVisibility(
                        View.GONE);
                ((LinearLayout) findViewById(R.id.bsc_plus_inc_dec_button_container)).setVisibility(
                        View.VISIBLE);
                measuredRateValue.setText("0.0");
                nozzleRateEdit.setText("-");
                pressureValue.setText("0.0");
                flowValue.setText("0.0");
                break;
            }
        }
    }

    /**
     * activeNozzleCount is set from onNozzleCountChanged, so this is the active nozzle count times
     * the nozzle spacing. It is 0 until the first count arrives, so no area builds up before then.
     */
    private float computeActiveWidth() {
        return activeNozzleCount * (float) AppSettings.openPreferences()
                .getDistanceBetweenNozzles();
    }

    /**
     * Converts litres to the display volume unit with the US locale. Volume unit 1 gets two
     * decimals and every other unit gets one.
     */
    private String formatTankLevel(float liters) {
        if (AppSettings.openPreferences()
                .getVolumeUnit() == 1) {
            return String.format(
                    Locale.US, "%.2f", UnitManager.getInstance(getBaseContext())
                            .volumeToDisplay(liters));
        }
        return String.format(
                Locale.US, "%.1f", UnitManager.getInstance(getBaseContext())
                        .volumeToDisplay(liters));
    }

    /**
     * Sets each unit label from UnitManager. The rate unit name is used twice, for the measured
     * rate and for the target rate field.
     */
    private void updateLabels() {
        speedometerUnit
                .setText(
                        UnitManager.getInstance(getApplicationContext())
                                .speedUnitName());
        measuredRateUnit
                .setText(
                        UnitManager.getInstance(getApplicationContext())
                                .rateUnitName());
        machineWidthUnit
                .setText(
                        UnitManager.getInstance(getApplicationContext())
                                .lengthUnitName());
        areaUnit
                .setText(
                        UnitManager.getInstance(getApplicationContext())
                                .areaUnitName());
        pressureUnit
                .setText(
                        UnitManager.getInstance(getApplicationContext())
                                .pressureUnitName());
        flowUnit
                .setText(
                        UnitManager.getInstance(getApplicationContext())
                                .capacityUnitName());
        tankLevelUnit
                .setText(
                        UnitManager.getInstance(getApplicationContext())
                                .volumeUnitName());
        nozzleRateUnit
                .setText(
                        UnitManager.getInstance(getApplicationContext())
                                .rateUnitName());
    }

    /**
     * Start toggles between the start and pause drawables. running follows the new selected state,
     * and that state controls area counting in the speed receiver.
     */
    private void setupButtons() {
        ((Button) findViewById(R.id.exit_button))
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                finish();
                            }
                        });
        ((Button) findViewById(R.id.options_button))
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(
                                        MainActivity.this, OptionsTabActivity.class);
                                startActivity(intent);
                            }
                        });

        ((Button) findViewById(R.id.start_button))
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The state passes through a string and parseBoolean, giving true
                                // exactly when the button has just become selected.
                                String tag = "false";
                                if (view.isSelected()) {
                                    view.setSelected(false);
                                    view.setBackgroundResource(
                                            R.drawable.start_button_image_selector);
                                    tag = "false";

                                } else {
                                    view.setSelected(true);
                                    view.setBackgroundResource(
                                            R.drawable.pause_button_image_selector);
                                    tag = "true";
                                }
                                running = Boolean
                                        .parseBoolean(tag);
                            }
                        });
    }

    private void setupExtras() {

    }

    /**
     * Collects the section buttons and labels in section order, attaches the shared click listener
     * and resets every tag to false. Both lists are cleared first, so a repeated call does not add
     * duplicate entries.
     */
    private void setupViews() {

        sectionButtons.clear();
        Button sec1 = (Button) findViewById(R.id.section_button_1);
        sec1.setOnClickListener(sectionClickListener);
        sectionButtons.add(sec1);

        Button sec2 = (Button) findViewById(R.id.section_button_2);
        sec2.setOnClickListener(sectionClickListener);
        sectionButtons.add(sec2);

        Button sec3 = (Button) findViewById(R.id.section_button_3);
        sec3.setOnClickListener(sectionClickListener);
        sectionButtons.add(sec3);

        Button sec4 = (Button) findViewById(R.id.section_button_4);
        sec4.setOnClickListener(sectionClickListener);
        sectionButtons.add(sec4);

        Button sec5 = (Button) findViewById(R.id.section_button_5);
        sec5.setOnClickListener(sectionClickListener);
        sectionButtons.add(sec5);

        Button sec6 = (Button) findViewById(R.id.section_button_6);
        sec6.setOnClickListener(sectionClickListener);
        sectionButtons.add(sec6);

        Button sec7 = (Button) findViewById(R.id.section_button_7);
        sec7.setOnClickListener(sectionClickListener);
        sectionButtons.add(sec7);

        Button sec8 = (Button) findViewById(R.id.section_button_8);
        sec8.setOnClickListener(sectionClickListener);
        sectionButtons.add(sec8);

        Button sec9 = (Button) findViewById(R.id.section_button_9);
        sec9.setOnClickListener(sectionClickListener);
        sectionButtons.add(sec9);

        Button sec10 = (Button) findViewById(R.id.section_button_10);
        sec10.setOnClickListener(sectionClickListener);
        sectionButtons.add(sec10);

        Button sec11 = (Button) findViewById(R.id.section_button_11);
        sec11.setOnClickListener(sectionClickListener);
        sectionButtons.add(sec11);

        Button sec12 = (Button) findViewById(R.id.section_button_12);
        sec12.setOnClickListener(sectionClickListener);
        sectionButtons.add(sec12);

        // The main switch is added last, and the rest of the class finds it at
        // sectionButtons.size() - 1.
        Button main = (Button) findViewById(R.id.section_button_main);
        main.setOnClickListener(sectionClickListener);
        sectionButtons.add(main);

        // When enabled in settings, the external implement switch is visible but disabled, so it
        // only shows the state set by the switch listener.
        if (AppSettings.openPreferences()
                .isImplementSwitchEnabled()) {
            Button imp = (Button) findViewById(R.id.external_implement_switch);
            imp.setEnabled(false);
            imp.setVisibility(View.VISIBLE);
        } else {
            ((Button) findViewById(R.id.external_implement_switch)).setVisibility(View.GONE);
        }


        // Every tag starts as a Boolean false, so the click listener and the switch listener can
        // read it before the device reports anything.
        for (Button button : sectionButtons) {
            button.setTag(false);
            button.setSelected(false);
        }

        sectionIndexViews.clear();
        TextView sec1tv = (TextView) findViewById(R.id.section_index_1);

        sectionIndexViews.add(sec1tv);

        TextView sec2tv = (TextView) findViewById(R.id.section_index_2);
        sectionIndexViews.add(sec2tv);

        TextView sec3tv = (TextView) findViewById(R.id.section_index_3);
        sectionIndexViews.add(sec3tv);

        TextView sec4tv = (TextView) findViewById(R.id.section_index_4);
        sectionIndexViews.add(sec4tv);

        TextView sec5tv = (TextView) findViewById(R.id.section_index_5);
        sectionIndexViews.add(sec5tv);

        TextView sec6tv = (TextView) findViewById(R.id.section_index_6);
        sectionIndexViews.add(sec6tv);

        TextView sec7tv = (TextView) findViewById(R.id.section_index_7);
        sectionIndexViews.add(sec7tv);

        TextView sec8tv = (TextView) findViewById(R.id.section_index_8);
        sectionIndexViews.add(sec8tv);

        TextView sec9tv = (TextView) findViewById(R.id.section_index_9);
        sectionIndexViews.add(sec9tv);

        TextView sec10tv = (TextView) findViewById(R.id.section_index_10);
        sectionIndexViews.add(sec10tv);
        TextView sec11tv = (TextView) findViewById(R.id.section_index_11);
        sectionIndexViews.add(sec11tv);
        TextView sec12tv = (TextView) findViewById(R.id.section_index_12);
        sectionIndexViews.add(sec12tv);

        ((Button) findViewById(R.id.plus_button))
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The plus and minus buttons send DPV and IPV respectively, and
                                // only while the client reports a connection; clicks while
                                // disconnected do nothing.
                                if (EspWifiClient.getInstance()
                                        .isConnected()) {
                                    EspWifiClient.getInstance()
                                            .transmit("DPV");
                                }
                            }
                        });

        ((Button) findViewById(R.id.minus_button))
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (EspWifiClient.getInstance()
                                        .isConnected()) {
                                    EspWifiClient.getInstance()
                                            .transmit("IPV");
                                }
                            }
                        });
    }

    /**
     * Shows the converted speed rounded to 0.1, so 18.26 becomes 18.3. SectionController.setSpeed
     * gets the speed in km/h, the stored base unit.
     */
    private void updateSpeed(double rawSpeed) {
        double kph = UnitManager
                .getInstance(getBaseContext()).speedToDisplay(rawSpeed);
        kph = (double) (Math.round(kph * 10)) / 10;
        speedometerValue.setText(String.valueOf(kph));
        SectionController.getInstance()
                .setSpeed(rawSpeed);
    }

    /**
     * Hides the soft keyboard using the window token of the focused view. When no view has focus,
     * it does nothing.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);

        View view = activity.getCurrentFocus();

        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
