/*
 * Decides one master on/off from the latest active flag, speed, mode, ready flag and optional
 * switch. It re-evaluates after setSpeed, setMode, setActive and reset, and after setSwitch when a
 * switch is in use. updateMasterState recomputes from all stored inputs and notifies the listener
 * when the result differs from the previous one; the first evaluation always counts as a
 * difference. setSwitch reports a switch flip separately, before the master re-evaluation.
 */
package com.torbevan.boomsectioncontroller.control;

import android.util.Log;

/**
 * Combines activity, speed, mode, ready state and an optional switch into one master on/off,
 * and reports only changes.
 */
public class MasterStateHandler {
    private String tag = "MasterBSCHandler";
    private int mode = 0;
    private boolean switchOn = false;
    /**
     * Null until the first setSwitch on a handler that uses a switch, so that first call always
     * reports the switch state.
     */
    private Boolean lastSwitchOn = null;
    private boolean active = false;
    private boolean masterState = false;
    /**
     * Updated on every change even with no listener attached, so a listener set later hears
     * nothing until the state flips again.
     */
    private Boolean lastMasterState = null;
    private double speed = 0;
    private boolean ready = true;
    private double threshold = 0;
    private boolean modeCheckEnabled = false;
    private boolean usesSwitch = false;
    private boolean requireReady = false;

    public MasterStateHandler(double threshold, boolean modeCheckEnabled, boolean usesSwitch, boolean requireReady) {
        this.threshold = threshold;
        this.modeCheckEnabled = modeCheckEnabled;
        this.usesSwitch = usesSwitch;
        this.requireReady = requireReady;
    }

    private void updateMasterState(){
        if (active) {
            // A threshold of 0.01 or less turns off the speed check.
            boolean belowThreshold  = threshold > 0.01 && speed < threshold;
            // With the mode check enabled, mode 0 forces the master off whatever the other inputs
            // are.
            boolean isManualMode    = modeCheckEnabled && mode == 0;
            boolean readyStateIssue = requireReady && !ready;
            // Example: threshold 1.5 and speed 1.0 make belowThreshold true, so the state is off
            // even while active and ready.
            masterState =  !(belowThreshold || isManualMode || readyStateIssue);
        } else {
            masterState = false;
        }

        if(usesSwitch){
            // Applied after the other checks, so an off switch wins over every other input.
            masterState = masterState && switchOn;
        }

        if(lastMasterState == null || lastMasterState != masterState) {
            if(listener != null) {
                Log.d(tag, "INTERNAL MASTER STATE:" + masterState);
                listener.onMasterStateChanged(masterState);
            }
            lastMasterState = masterState;
        }
    }

    public void reset(){
        this.ready = true;
        updateMasterState();
    }

    public void setSpeed(double speed){
        this.speed = speed;
        updateMasterState();
    }

    public void setMode(int mode){
        this.mode = mode;
        updateMasterState();
    }

    private MasterStateListener listener;

    public void setListener(MasterStateListener listener){
        this.listener = listener;
    }

    public void setActive(boolean active) {
        this.active = active;
        updateMasterState();
    }

    public void setThreshold(double threshold){
        // Does not re-evaluate; the new threshold first counts at the next setter that calls
        // updateMasterState.
        this.threshold = threshold;
    }

    public void setSwitch(int value){
        // The whole call is ignored when the handler was built without a switch; only a value of
        // exactly 1 means on.
        if (usesSwitch){
            this.switchOn = value == 1;
            if(lastSwitchOn == null || lastSwitchOn != switchOn) {
                if (listener != null) {
                    listener.onSwitchChanged(switchOn);
                }
                lastSwitchOn = switchOn;
            }
            updateMasterState();
        }
    }

    /**
     * False until the first evaluation, while lastMasterState is still null.
     */
    public boolean getMasterState() {
        return lastMasterState != null && lastMasterState;
    }
}
