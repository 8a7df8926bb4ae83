package com.torbevan.boomsectioncontroller.control;

import java.util.EventListener;

/**
 * In SectionRateHandler, onSpeedChanged receives the computed application rate, and onFlowChanged
 * receives the measured pressure first.
 */
public interface SectionRateListener extends EventListener {
    void onPressureChanged(float pressure);

    void onFlowChanged(float pwmValue, float flow);

    void onNozzleCountChanged(int nozzleCount);

    void onSpeedChanged(float speed);

    void onRateChanged(float rate, float liquid);

    void onLiquidChanged(float liquid);
}
