/*
 * Runs a live sprayer test in a dialog. It shows the configured nozzle, spacing, application rate
 * and speed, and connects to the Wi-Fi network named after the configured controller variant. On
 * Start it sends the entered speed and rate to SectionController, switches the first section on
 * and times the run. SectionController reports pressure, flow and liquid through flowListener, and
 * Wi-Fi events arrive through connectionListener; both post their view updates with runOnUiThread.
 * Stop reverses the start steps, and onDestroy stops the timer, queues the listener for removal,
 * and idles and closes the controller.
 */
package com.torbevan.boomsectioncontroller.activity;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.torbevan.boomsectioncontroller.R;
import com.torbevan.boomsectioncontroller.control.SectionController;
import com.torbevan.boomsectioncontroller.control.SectionRateListener;
import com.torbevan.boomsectioncontroller.nozzle.Nozzle;
import com.torbevan.boomsectioncontroller.nozzle.NozzleCatalog;
import com.torbevan.boomsectioncontroller.settings.AppSettings;
import com.torbevan.boomsectioncontroller.units.UnitManager;
import com.torbevan.boomsectioncontroller.util.NumberParser;
import com.torbevan.boomsectioncontroller.wifi.BscVariant;
import com.torbevan.boomsectioncontroller.wifi.EspListener;
import com.torbevan.boomsectioncontroller.wifi.EspWifiClient;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Dialog activity for checking the sprayer system.
 */
public class SprayerSystemTestActivity extends BaseDialogActivity {
    EditText appRateEditText;

    TextView pressureTextView;
    TextView capacityTextView;

    TextView consumedTextView;
    TextView durationTextView;

    EditText speedEditText;

    /**
     * Non-null only while a run is being timed; startTimer creates it and stopTimer cancels and
     * clears it.
     */
    private Timer timer = null;
    /**
     * Number of nozzles across the first section, derived in onCreate and passed to
     * SectionController as the section count on Start.
     */
    private int nozzleNumber = 0;

    private String logTag = "SprayerSystemTestActivity";
    private boolean running = false;

    private TextView wifiStatusTextView;

    @Override
    protected void inflateBody() {
        headerText.setText(R.string.system_check_button_name);
        View body = View.inflate(this, R.layout.sprayer_test_activity, null);
        bodyLayout.addView(body);
    }

    // Parses a decimal number, a comma is accepted as separator; 0.0 on failure.
    private double parseEditText(View view){
        double result = 0.0;
        EditText editText = (EditText) view;
        if (editText.getText() != null || editText.getText().equals("") == false){
            try {
                String input = editText.getText().toString();
                if (input != null && input.contains(",")){
                    input = input.replaceFirst(",", ".");
                }

                result = Double.parseDouble(input);
            }catch (NumberFormatException ex){
                Log.e(logTag, "String-Double cast exception. String was: " + editText.getText());
                ex.printStackTrace();
            }
        }

        return result;
    }

    // First section on or off, all further sections off.
    private String buildSectionMask(boolean value){
        // Only the first position can be on; the rest are zeros. With a section count of 4, true
        // gives "1000" and false gives "0000". With a count of 1 or less, the mask is a single
        // character.
        String sectionMask = value ? "1" : "0";
        for (int index = 1; index < AppSettings.openPreferences().getSectionControlNumber(); ++index){
            sectionMask = sectionMask + "0";
        }

        return sectionMask;
    }

    private EspListener connectionListener = new EspListener() {
        @Override
        public void onConnecting() {
            showStatus(R.string.wifi_connecting_caption);
        }

        @Override
        public void onConnected() {
            showStatus(R.string.connected_status_message);

            // On each connection the controller is started and the current speed and rate are sent
            // again, read from the fields at that moment.
            SectionController.getInstance().start();
            // The stored mode is used directly as an index into BscVariant.getAll(), so mode codes
            // must match array positions.
            BscVariant variant = BscVariant.getAll()[AppSettings.openPreferences().getSectionControlMode()];
            sendSettings(variant);
        }

        @Override
        public void onDisconnected() {
            showStatus(R.string.disconnected_status_message);
        }

        @Override
        public void onError(String msg) {
            // Errors and a closed link pause the controller rather than close it; onConnected
            // starts it again.
            SectionController.getInstance().pause();
            showStatus(R.string.disconnected_status_message);
        }

        @Override
        public void onClosed() {
            SectionController.getInstance().pause();
            showStatus(R.string.disconnected_status_message);
        }

        @Override
        public void onCommand(String message) {
            // Status text from the device is handed to SectionController, and any command also
            // marks the link as connected in the status line.
            SectionController.getInstance().onStatusText(message);
            showStatus(R.string.connected_status_message);
        }

        @Override
        public void onReceiveEnded() {

        }

        @Override
        public void onData(byte[] data, int length) {

        }

        @Override
        public Object getKey() {
            return null;
        }
    };

    private void sendSettings(BscVariant variant){
        try{
            // Both fields are parsed on each call and converted to base units. Any exception
            // thrown here is caught and shown as a long toast with the disconnected message
            // instead of propagating.
            SectionController.getInstance().onValuesChanged(UnitManager.getInstance(getBaseContext()).speedToBase(parseEditText(speedEditText)), UnitManager.getInstance(getBaseContext()).rateToBase(parseEditText(appRateEditText)));
        }catch (Exception ex){
            Toast.makeText(getBaseContext(), getString(R.string.disconnected_status_message), Toast.LENGTH_LONG).show();
        }
    }

    private void showStatus(int stringId){
        // Posts the text change to the UI thread so the listener methods can call this from
        // whatever thread delivers them.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                wifiStatusTextView.setText(getString(stringId));
            }
        });
    }

    /**
     * Total liquid reported since the last Start; it is reset to zero when Start is pressed.
     */
    float consumedLiters = 0.0f;

    SectionRateListener flowListener = new SectionRateListener(){

        @Override
        public void onRateChanged(float rate){
        }

        @Override
        public void onNozzleCountChanged(int nozzleCount){
        }

        @Override
        public void onPressureChanged(float pressure){
        }

        @Override
        public void onPressureChanged(final float measuredPressure, final float setPressure){
            SprayerSystemTestActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows measured and set pressure as "measured/set unit", each converted to
                    // the display unit with two decimals, for example "2.50/3.00 <unit>".
                    pressureTextView.setText(String.format("%.2f", UnitManager.getInstance(getBaseContext()).pressureToDisplay(measuredPressure)) + "/" + String.format("%.2f", UnitManager.getInstance(getBaseContext()).pressureToDisplay(setPressure)) + " " + UnitManager.getInstance(getBaseContext()).pressureUnitName());
                }
            });
        }

        @Override
        public void onFlowChanged(final float flow, final float targetFlow){
            SprayerSystemTestActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The target flow is shown only in flow mode, matching the row visibility
                    // chosen in onCreate; the measured flow is shown in every mode.
                    if (AppSettings.openPreferences().getSectionControlMode() == BscVariant.BSC_FLOW.getCode()) {
                        TextView textView = (TextView) findViewById(R.id.capacity_target_value_textview);
                        textView.setText(String.format("%.2f", targetFlow) + " " + UnitManager.getInstance(getBaseContext()).capacityUnitName());
                    }

                    capacityTextView.setText(String.format("%.2f", flow) + " " + UnitManager.getInstance(getBaseContext()).capacityUnitName());
                }
            });
        }

        @Override
        public void onLiquidChanged(float liquid){
            // Each call adds its value to the running total. The sum is updated on the calling
            // thread, and only the text is posted to the UI thread.
            consumedLiters += liquid;
            SprayerSystemTestActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    consumedTextView.setText(String.format("%.2f", UnitManager.getInstance(getBaseContext()).volumeToDisplay(consumedLiters)) + UnitManager.getInstance(getBaseContext()).volumeUnitName());
                }
            });
        }
    };

    // Shows the elapsed seconds as h:mm:ss on the UI thread, then counts one more.
    private void tickTimer(){
        // Worked example: elapsedSeconds 3725 gives hours 1 and minutes 62, shown as 62 % 60 = 2,
        // with seconds 5, so the text is "1:02:05".
        int hours = (int) (elapsedSeconds / (60 * 60));
        long minutes = elapsedSeconds / 60;

        String strHr = Integer.toString(hours);
        final String duration = strHr + String.format(":%02d:%02d", minutes % 60, elapsedSeconds % 60);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                durationTextView.setText(duration);
            }
        });

        // Counting after the display means the first tick, which runs at once, shows 0:00:00, and
        // each later tick shows one second more.
        ++elapsedSeconds;
    }

    private void startTimer(){
        elapsedSeconds = 0;
        if (timer == null) {
            timer = new Timer();
            // Ticks start at once and repeat every 1000 ms on the Timer's own thread, which is why
            // tickTimer posts its text to the UI thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    tickTimer();
                }
            }, 0, 1000);
        }
    }

    private void stopTimer(){
        if (timer != null) {
            // Cancel stops further ticks. Clearing the field lets the next startTimer create a new
            // Timer, since a cancelled Timer cannot be scheduled again.
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    private long elapsedSeconds = 0L;

    @Override
    protected void onDestroy(){
        super.onDestroy();
        stopTimer();

        if (EspWifiClient.getInstance() != null) {
            // Queues removal of connectionListener from the client instead of removing it
            // directly; the controller is then set idle and closed.
            EspWifiClient.getInstance().queueListenerRemoval(connectionListener);
        }

        if (SectionController.getInstance() != null) {
            SectionController.getInstance().onIdle();
            SectionController.getInstance().close();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The window is 90% of the screen width, capped at the sprayer_config_activity_width
        // dimension. A 1000 px screen with a 1200 px dimension gives 900 px; a 2000 px screen
        // gives 1200 px.
        double desiredWidth = size.x * 0.9;
        if (desiredWidth < this.getResources().getDimensionPixelSize(R.dimen.sprayer_config_activity_width)){
            this.getWindow().setLayout((int) desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }else{
            this.getWindow().setLayout(this.getResources().getDimensionPixelSize(R.dimen.sprayer_config_activity_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        TextView nozzleName = (TextView) findViewById(R.id.nozzle_name);
        // The nozzle is looked up in the catalog by the id of the stored nozzle type. Its colour
        // string goes through Color.parseColor, which throws IllegalArgumentException for a format
        // it cannot read.
        Nozzle n = NozzleCatalog.getInstance(this).getNozzleById(AppSettings.openPreferences().getNozzleType(getBaseContext()).getId());
        nozzleName.setText(n.getName());
        nozzleName.setBackgroundColor(Color.parseColor(n.getColor()));

        TextView distanceBetweenNozzle = (TextView) findViewById(R.id.distance_between_nozzles_value_and_unit_textview);
        double distanceBetween = AppSettings.openPreferences().getDistanceBetweenNozzles();
        distanceBetweenNozzle.setText(String.format("%.2f", UnitManager.getInstance(SprayerSystemTestActivity.this).lengthToDisplay(distanceBetween)) + " " + UnitManager.getInstance(SprayerSystemTestActivity.this).lengthUnitName());

        double appRate = AppSettings.openPreferences().getSprayerAppRate();
        double appRateDisplay = UnitManager.getInstance(this).rateToDisplay(appRate);
        appRateEditText = (EditText) findViewById(R.id.apprate_edittext);
        appRateEditText.setText(String.format("%.1f", appRateDisplay));
        TextView tv = (TextView)findViewById(R.id.apprate_unit_textview);
        tv.setText(UnitManager.getInstance(getBaseContext()).rateUnitName());

        speedEditText = (EditText) findViewById(R.id.speed_edittext);
        // The speed field always starts at 10.0 in the display unit, not from stored settings.
        speedEditText.setText("10.0");

        tv = (TextView) findViewById(R.id.speed_unit_textview);
        tv.setText(UnitManager.getInstance(getBaseContext()).speedUnitName());

        pressureTextView = (TextView) findViewById(R.id.pressure_measurement_value_textview);
        pressureTextView.setText("0.0/0.0 " + UnitManager.getInstance(getBaseContext()).pressureUnitName());

        capacityTextView = (TextView) findViewById(R.id.capacity_measurement_value_textview);
        capacityTextView.setText("0.0 " + UnitManager.getInstance(getBaseContext()).capacityUnitName());

        consumedTextView = (TextView) findViewById(R.id.consumed_liquid_measurement_value_textview);
        consumedTextView.setText("0.00 " + UnitManager.getInstance(getBaseContext()).volumeUnitName());

        durationTextView = (TextView) findViewById(R.id.duration_measurement_value_textview);
        durationTextView.setText("0:00:00");

        Button startStopBtn = (Button) findViewById(R.id.start_stop_button);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/TrebuchetMS/trebuc.ttf");
        startStopBtn.setTypeface(tf);
        // The tag, not the localised button text, holds the Start/Stop state that the click
        // handler switches on.
        startStopBtn.setTag("Start");
        startStopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button button = (Button) v;

                String text = (String) button.getTag();
                if (text.equals("Start")){
                    button.setTag("Stop");
                    button.setText(getString(R.string.stop));

                    consumedLiters = 0.0f;
                    consumedTextView.setText(String.format("%.2f", consumedLiters) + UnitManager.getInstance(getBaseContext()).volumeUnitName());

                    // Inputs are locked while running so the speed and rate sent below stay the
                    // values shown.
                    appRateEditText.setEnabled(false);
                    speedEditText.setEnabled(false);

                    // Start order: the controller gets speed, rate, section count and
                    // resetMaster(true) first. The section mask is posted 100 ms later on the UI
                    // thread's looper, so it is sent after these calls.
                    SectionController.getInstance().onValuesChanged(UnitManager.getInstance(getBaseContext()).speedToBase(parseEditText(speedEditText)), UnitManager.getInstance(getBaseContext()).rateToBase(parseEditText(appRateEditText)));
                    SectionController.getInstance().setSectionCount(nozzleNumber);
                    SectionController.getInstance().resetMaster(true);

                    Handler wifiSettingsTransmitter = new Handler();

                    wifiSettingsTransmitter.postDelayed(new Runnable() {
                        public void run() {
                            // The command is "MSS", the section count, a comma and the mask; with
                            // 4 sections this gives "MSS4,1000".
                            String commandString = "MSS" + AppSettings.openPreferences().getSectionControlNumber() + "," + buildSectionMask(true);
                            EspWifiClient.getInstance().transmit(commandString);
                        }
                    }, 100L);

                    startTimer();

                    running = true;
                }else{
                    running = false;

                    appRateEditText.setEnabled(true);
                    speedEditText.setEnabled(true);

                    stopTimer();

                    // Stop order is reversed: the all-off mask is sent at once, and
                    // resetMaster(false) follows 100 ms later.
                    String commandString = "MSS" + AppSettings.openPreferences().getSectionControlNumber() + "," + buildSectionMask(false);
                    EspWifiClient.getInstance().transmit(commandString);

                    Handler wifiSettingsTransmitter = new Handler();

                    wifiSettingsTransmitter.postDelayed(new Runnable() {
                        public void run() {
                            SectionController.getInstance().resetMaster(false);
                        }
                    }, 100L);

                    button.setTag("Start");
                    button.setText(getString(R.string.start_button_name));
                }
            }
        });

        TextView nozzleNumberTextView = (TextView) findViewById(R.id.nozzle_number);
        String sections = AppSettings.openPreferences().getSectionWidths();
        double distance = AppSettings.openPreferences().getDistanceBetweenNozzles();
        BigDecimal bd = new BigDecimal(distance);
        // Rounding the spacing to three decimals keeps a value such as 0.50000001 from turning 3.0
        // / spacing into 5.9999… and being truncated to 5.
        bd = bd.setScale(3, RoundingMode.HALF_UP);
        double distanceSimplified = bd.doubleValue();
        // Only the first entry of the underscore-separated widths is used. It is divided by 1000
        // and by the spacing, then truncated: "3000_3000" with spacing 0.5 gives 6, and with
        // spacing 0.7 gives 4.
        nozzleNumber = (int) ((NumberParser.parseToDouble(sections.split("_")[0]) / 1000.0) / distanceSimplified);
        nozzleNumberTextView.setText(Integer.toString(nozzleNumber));

        wifiStatusTextView = (TextView) findViewById(R.id.wifi_connect_status);
        wifiStatusTextView.setText(getString(R.string.not_connected_status_message));

        // Pressure mode shows the pressure row and hides target capacity, flow mode does the
        // opposite, and any other mode leaves both rows as the layout defines them.
        if (AppSettings.openPreferences().getSectionControlMode() == BscVariant.BSC_PRESS.getCode()){
            TableRow row = findViewById(R.id.pressure_container);
            row.setVisibility(View.VISIBLE);

            row = findViewById(R.id.target_capacity_container);
            row.setVisibility(View.GONE);
        }else if (AppSettings.openPreferences().getSectionControlMode() == BscVariant.BSC_FLOW.getCode()){
            TableRow row = findViewById(R.id.target_capacity_container);
            row.setVisibility(View.VISIBLE);

            row = findViewById(R.id.pressure_container);
            row.setVisibility(View.GONE);
        }

        // The value listener is registered and the entered values are sent before the Wi-Fi
        // listener is added, and onConnected sends them again once a link exists.
        SectionController.getInstance().setValueListener(flowListener);
        BscVariant variant = BscVariant.getAll()[AppSettings.openPreferences().getSectionControlMode()];
        sendSettings(variant);

        EspWifiClient.getInstance().addListener(connectionListener);

        // An existing or pending connection to the variant's network only needs the controller
        // started. Any other state starts a connection to the network named by variant.getLabel().
        if ((EspWifiClient.getInstance().isConnected()
                && EspWifiClient.getInstance().getCurrentSsid().equals(variant.getLabel()))
            || (EspWifiClient.getInstance().isConnecting()
                && EspWifiClient.getInstance().getConnectedSsid().equals(variant.getLabel()))){
            // Already connected or connecting to the variant's network.
            SectionController.getInstance().start();
        }else{
            EspWifiClient.getInstance().initWifi(variant.getLabel(), "12345678");
        }
    }
}
