/*
 * Links the app to a section-control board over an ESP Wi‑Fi client, turning incoming status
 * messages into rate-handler and master-state updates and sending setpoint and master-state
 * commands back out. updateBlock parses messages prefixed SVS, PSV, FSV and ISS and feeds
 * SectionRateHandler and MasterStateHandler, whose callbacks in turn emit commands through
 * sendCommand. A Timer started by start() ticks every 300 ms after a 3 s delay, pushing speed into
 * the master state, syncing the rate handler's enabled flag, resending master state and calling
 * update(). All output passes through sendCommand, gated by the enabled flag, a minimum interval
 * and a duplicate window. close() stops the timer, sends zero setpoints and RMS0, and clears the
 * singleton.
 */
package com.torbevan.boomsectioncontroller.control;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torbevan.boomsectioncontroller.settings.AppSettings;
import com.torbevan.boomsectioncontroller.wifi.BscVariant;
import com.torbevan.boomsectioncontroller.wifi.EspWifiClient;

import java.util.Timer;
import java.util.TimerTask;

public class SectionController {
    public final static String TAG = SectionController.class.getCanonicalName();

    /**
     * Timer period for onTimerTick; the first tick fires 3000 ms after startScheduler.
     */
    private final int updateIntervalMs = 300;
    /**
     * Minimum gap after the last counted transmission; a forced send ignores it.
     */
    private static int minIntervalMs = 10;
    /**
     * Identical pressure or flow text is dropped if resent within this window, e.g. the same text
     * 200 ms later is skipped, 350 ms later is sent.
     */
    private static int duplicateWindowMs = 300;

    private Timer timer = null;
    /**
     * Guards timer creation, cancellation and the whole tick body, so start, stop and a tick never
     * interleave.
     */
    private Object lock = new Object();
    /**
     * Set by close so a later startScheduler call cannot create a new timer.
     */
    private boolean stopping = false;

    private static SectionController instance = null;
    /**
     * Gates every outgoing command; set by start and pause and toggled briefly inside close.
     */
    private boolean enabled = false;
    private SectionRateHandler controller;
    private MasterStateHandler masterState;
    private double speed = 0;
    private int sectionCount;

    private EnabledListener switchListener = null;
    private SectionRateListener valueListener = null;

    /**
     * Last handled message per prefix, so an identical repeat of SVS, PSV or FSV is ignored.
     */
    String lastSectionMessage = "";
    String lastPressureMessage = "";
    String lastFlowMessage = "";

    /**
     * Its parity selects the ticks on which master state is resent.
     */
    private long tickCount = 0;
    /**
     * Updated only when sendCommand sets transmitted, which the SECTION case and the zero-setpoint
     * branches never do.
     */
    private long lastCommandTime = 0;
    private long lastPressureTime = 0;
    private long lastFlowTime = 0;
    private long lastStatusTime = 0;
    private String lastPressureCommand = "";
    private String lastFlowCommand = "";
    private String lastSectionCommand = "";

    private enum CommandType {
        SECTION,
        PRESSURE,
        FLOW,
        DEFAULT
    }

    private SectionController() {
        stopping = false;
        lastCommandTime = 0;
        lastPressureTime = 0;
        lastFlowTime = 0;
        lastStatusTime = 0;
        lastPressureCommand = "";
        lastFlowCommand = "";
        lastSectionCommand = "";

        // Preference values are read once, when the singleton is built.
        masterState = new MasterStateHandler(AppSettings.openPreferences().getRegulationMinSpeed(),
                AppSettings.openPreferences().isAutoMasterDisabled(),
                AppSettings.openPreferences().isImplementSwitchEnabled(),
                AppSettings.openPreferences().isReverseMovementEnabled());
        // Master-state changes become RMS commands; implement switch changes go only to
        // switchListener when one is set.
        masterState.setListener(new MasterStateListener() {
            @Override
            public void onMasterStateChanged(boolean enabled) {
                SectionController.this.onMasterStateChanged(enabled);
            }

            @Override
            public void onSwitchChanged(boolean enabled) {
                if (switchListener != null)
                    switchListener.onEnabledChanged(enabled);
            }
        });

        controller = new SectionRateHandler();
        // Each rate callback is forwarded to valueListener; with no listener set the values are
        // dropped.
        controller.setRateListener(new SectionRateListener() {
            @Override
            public void onPressureChanged(float value) {
                if (valueListener != null)
                    valueListener.onPressureChanged(value);
            }

            @Override
            public void onPressureChanged(float measuredPressure, float setPressure) {
                if (valueListener != null)
                    valueListener.onPressureChanged(measuredPressure, setPressure);
            }

            @Override
            public void onNozzleCountChanged(int number) {
                if (valueListener != null)
                    valueListener.onNozzleCountChanged(number);
            }

            @Override
            public void onRateChanged(float rate) {
                if (valueListener != null)
                    valueListener.onRateChanged(rate);
            }

            @Override
            public void onFlowChanged(float flow, float targetFlow) {
                if (valueListener != null)
                    valueListener.onFlowChanged(flow, targetFlow);
            }

            @Override
            public void onLiquidChanged(float value) {
                if (valueListener != null)
                    valueListener.onLiquidChanged(value);
            }
        });
        // Rate handler output is routed through sendCommand with its type, so the duplicate window
        // and master gating apply.
        controller.setValueSender(new ValueSender() {
            @Override
            public void sendPressureValue(String command, boolean forceTransmit) {
                sendCommand(command, CommandType.PRESSURE, forceTransmit);
            }

            @Override
            public void sendFlowValue(String command, boolean forceTransmit) {
                sendCommand(command, CommandType.FLOW, forceTransmit);
            }
        });
        controller.setSectionCount(AppSettings.openPreferences().getSectionControlNumber());
    }

    /**
     * Lazily built and not synchronized; because close sets instance to null, the next call builds
     * a fresh controller from current preferences.
     */
    public static SectionController getInstance() {
        if (instance == null)
            instance = new SectionController();
        return instance;
    }

    private void sendCommand(String text, CommandType type, boolean forceTransmit) {
        boolean transmitted = false;

        Log.i(TAG, "sendCommandToController, command: " + text);
        // Sends only when enabled, a client exists, and either more than minIntervalMs has passed
        // or the send is forced.
        if (enabled &&
                ((System.currentTimeMillis() - lastCommandTime > minIntervalMs) || forceTransmit) &&
                EspWifiClient.getInstance() != null) {

            switch (type) {
                case PRESSURE:
                    // With master off, a zero setpoint replaces the requested value, bypassing the
                    // duplicate check and not counting as transmitted.
                    if (masterState.getMasterState()) {
                        // skip identical commands repeated within the duplicate window
                        if (lastPressureCommand.equals(text) &&
                                (System.currentTimeMillis() - lastPressureTime) <= duplicateWindowMs)
                            break;

                        // Text and time are recorded before and after transmit so the next
                        // identical request within the window is skipped.
                        lastPressureCommand = text;
                        EspWifiClient.getInstance().transmit(text);
                        lastPressureTime = System.currentTimeMillis();
                        transmitted = true;
                    } else {
                        EspWifiClient.getInstance().transmit("SPV0000");
                    }
                    break;
                case FLOW:
                    if (masterState.getMasterState()) {
                        if (lastFlowCommand.equals(text) &&
                                (System.currentTimeMillis() - lastFlowTime) <= duplicateWindowMs)
                            break;

                        lastFlowCommand = text;
                        EspWifiClient.getInstance().transmit(text);
                        lastFlowTime = System.currentTimeMillis();
                        transmitted = true;
                    } else {
                        EspWifiClient.getInstance().transmit("SFV0000");
                    }
                    break;
                // Section commands always go out but do not reset the minimum-interval clock.
                case SECTION:
                    EspWifiClient.getInstance().transmit(text);
                    break;
                default:
                    EspWifiClient.getInstance().transmit(text);
                    transmitted = true;
                    break;
            }
        }

        if (transmitted)
            lastCommandTime = System.currentTimeMillis();
    }

    /**
     * Posts to the main looper, so the zero setpoint is sent on the UI thread after delayMs and is
     * forced past the interval check.
     */
    private void scheduleRefresh(int delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The stored mode is used as an index into getAll(), so it must lie within that
                // array.
                BscVariant variant = BscVariant.getAll()[AppSettings.openPreferences().getSectionControlMode()];
                if (variant == BscVariant.BSC_PRESS)
                    sendCommand("SPV0000", CommandType.PRESSURE, true);
                else if (variant == BscVariant.BSC_FLOW)
                    sendCommand("SFV0000", CommandType.FLOW, true);
            }
        }, delayMs);
    }

    /**
     * RMS1 or RMS0 is forced out at once; on disable, a zero setpoint follows 100 ms later.
     */
    private void onMasterStateChanged(boolean enabled) {
        String command = "RMS0";
        if (enabled)
            command = "RMS1";

        Log.i(TAG, "onRequestContollerMasterStateChange, : " + enabled);

        sendCommand(command, CommandType.SECTION, true);

        if (!enabled) {
            scheduleRefresh(100);
        }
    }

    private void startScheduler() {
        synchronized (lock) {
            // Repeated start calls do not stack timers, since a new one is made only when none
            // exists.
            if (timer == null && !stopping) {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        onTimerTick();
                    }
                }, 3000, updateIntervalMs);
                Log.i(TAG, "Scheduler started. Timer instance: " + timer.toString());
            }
        }
    }

    private void stopScheduler() {
        synchronized (lock) {
            if (timer != null) {
                Log.i(TAG, "Scheduler stopped. Timer instance: " + timer.toString());
                // Cancel and purge stop future ticks; clearing the field lets startScheduler build
                // a new timer unless stopping is set.
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }
    }

    /**
     * Runs on the Timer thread. Speed is applied before master state is read, so enabling follows
     * the latest speed.
     */
    private void onTimerTick() {
        synchronized (lock) {
            masterState.setSpeed(speed);

            controller.setEnabled(masterState.getMasterState());

            // master state is resent on every second tick
            if (tickCount % 2 == 1) {
                String command = "RMS0";
                if (masterState.getMasterState())
                    command = "RMS1";

                Log.i(TAG, "MASTER bscUpdate, : " + command);
                sendCommand(command, CommandType.SECTION, false);
            }

            // Checked because close sets controller to null.
            if (controller != null)
                controller.update();

            tickCount++;
        }
    }

    /**
     * Stored for the next tick and also pushed to the rate handler immediately.
     */
    public void setSpeed(double speed) {
        this.speed = speed;

        if (controller != null)
            controller.setSpeed(this.speed);
    }

    public void setSectionCount(int number) {
        sectionCount = number;
    }

    public void onValuesChanged(double testSpeed, double testRate) {
        if (controller != null) controller.setTestValues(testSpeed, testRate);
    }

    public void setValueListener(SectionRateListener listener) {
        valueListener = listener;
    }

    public void setSwitchListener(EnabledListener listener) {
        switchListener = listener;
    }

    /**
     * Each prefix is handled independently; a message that fails parsing is logged and does not
     * update its last-message field.
     */
    public void updateBlock(String message) {
        Log.i(TAG, "updateBlock, message: " + message);

        if (message.startsWith("SVS")) {
            if (!message.equals(lastSectionMessage)) { try {
                // Index 3 holds the on/off state, index 4 is skipped and nozzle flags start at
                // index 5.
                String state = message.substring(3, 4);
                String data = message.substring(5);
                // Sized from preferences and zeroed; flags beyond its length throw, are caught,
                // and are neither set nor counted.
                int[] block = new int[AppSettings.openPreferences().getSectionControlNumber()];
                for (int i = 0; i < block.length; i++)
                    block[i] = 0;

                // State '0' disables the rate handler with all nozzles off and leaves the master
                // mode unchanged.
                if (state.charAt(0) == '0') {
                    if (controller != null) {
                        controller.setEnabled(false);
                        controller.setNozzleSelection(block);
                    }
                } else {
                    int num = 0;
                    char nozzleData[] = data.toCharArray();
                    // Example with four sections and data "1101": block becomes {1,1,0,1} and num
                    // is 3, which is passed to setMode.
                    for (int i = 0; i < nozzleData.length; i++)
                        if (nozzleData[i] == '1') {
                            try {
                                block[i] = 1;
                                num++;
                            } catch(IndexOutOfBoundsException ex) {
                            }
                        }

                    masterState.setMode(num);

                    if (controller != null) {
                        controller.setEnabled(true);
                        controller.setNozzleSelection(block);
                    }


                } 
                // Stored only after a successful parse, so a message that failed is processed
                // again if repeated.
                lastSectionMessage = message;
            } catch (Exception ex) {
                Log.e(TAG, "message: " + ex.getMessage());
            }
            }
        }

        if (message.startsWith("PSV") && !message.equals(lastPressureMessage)) {
            try {
                // Digits from index 4 are hundredths; "0250" gives 250 / 100.0 = 2.5 bar.
                // Non-numeric text throws and is logged.
                double pressure = Integer.valueOf(message.substring(4)) / 100.0;
                Log.i(TAG, "Pressure: " + String.valueOf(pressure) + " bar");
                if (controller != null)
                    controller.setPressure((float)pressure);
                lastPressureMessage = message;
            } catch (Exception ex) {
                Log.e(TAG, "PSV input format exception: " + ex.getMessage() + " original message: " + message);
            }
        }

        if (message.startsWith("FSV") && !message.equals(lastFlowMessage)) {
            try {
                // Same scaling as pressure; "1200" gives 12.0 l/m.
                double flow = Integer.valueOf(message.substring(4)) / 100.0;
                Log.i(TAG, "Flow: " + String.valueOf(flow) + " l/m");
                if (controller != null)
                    controller.setFlow((float)flow);
                lastFlowMessage = message;
            } catch (Exception ex) {
                Log.e(TAG, "FSV input format exception: " + ex.getMessage() + " original message: " + message);
            }
        }

        // No duplicate check here, so every switch message reaches setSwitch.
        if (message.startsWith("ISS")) {
            try {
                int state = Integer.valueOf(message.substring(4));
                Log.i(TAG, "Implement switch status: " + String.valueOf(state));
                masterState.setSwitch(state);
            }
            catch (Exception ex) {
                Log.e(TAG, "ISS input format exception: " + ex.getMessage() + " original message: " + message);
            }
        }
    }

    public void onStatusText(String text) {
        updateBlock(text);
    }

    /**
     * The rate handler follows the resulting master state, which may differ from the argument.
     */
    public void setMasterEnabled(boolean enabled) {
        masterState.setActive(enabled);

        if (controller != null) controller.setEnabled(masterState.getMasterState());
    }

    public void notifyReady() {
        if (controller != null) controller.refresh();

    }

    /**
     * Master state is reset to mode 1 and threshold 0 before activation; the rate handler then
     * takes the argument directly.
     */
    public void resetMaster(boolean enabled) {
        masterState.setMode(1);
        masterState.reset();
        masterState.setThreshold(0);
        masterState.setActive(enabled);

        sendCommand(enabled ? "RMS1" : "RMS0",
                CommandType.SECTION, true);

        if (controller != null)
            controller.setEnabled(enabled);
    }

    /**
     * stopping is set before stopScheduler so no new timer can start during shutdown.
     */
    public void close() {
        stopping = true;
        stopScheduler();

        try {
            // The calling thread blocks 50 ms before the final commands are sent.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (EspWifiClient.getInstance() != null) {
            // sendCommand drops everything while disabled, so enabled is raised just for this send
            // and lowered right after.
            enabled = true;
            BscVariant variant = BscVariant.getAll()[AppSettings.openPreferences().getSectionControlMode()];
            if (variant == BscVariant.BSC_PRESS) {
                sendCommand("SPV0000", CommandType.PRESSURE, true);
            } else if (variant == BscVariant.BSC_FLOW) {
                sendCommand("SFV0000", CommandType.FLOW, true);
            }
            enabled = false;

            // new Handler() binds to the calling thread's looper, so close must run on a looper
            // thread; RMS0 goes out 50 ms after the zero setpoint.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    enabled = true;
                    sendCommand("RMS0", CommandType.SECTION, true);
                    enabled = false;
                }
            }, 50);

        }

        // The rate handler is cleared and released and the singleton reset, while the delayed
        // runnable still holds this instance.
        if (controller != null)
            controller.clear();

        controller = null;
        instance = null;
    }

    public void onIdle() {
        notifyReady();
    }

    /**
     * The timer starts before sending is enabled; its first tick is 3 s away.
     */
    public void start() {
        startScheduler();
        enabled = true;
    }

    /**
     * Only blocks output; the timer keeps ticking and updating state.
     */
    public void pause() {
        enabled = false;
    }

    /**
     * A stored count of zero is ignored, leaving the previous count in place.
     */
    public void refreshSections() {
        if (AppSettings.openPreferences().getSectionControlNumber() != 0)
            controller.setSectionCount(AppSettings.openPreferences().getSectionControlNumber());
    }
}
