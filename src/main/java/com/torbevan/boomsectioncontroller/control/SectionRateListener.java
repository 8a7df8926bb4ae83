/*
 * Calls arrive synchronously from the handler's update paths, and onLiquidChanged carries only the
 * increment since the previous accumulation.
 */
package com.torbevan.boomsectioncontroller.control;

import java.util.EventListener;

/**
 * Receives what SectionRateHandler computes and measures.
 */
public interface SectionRateListener extends EventListener {
    void onPressureChanged(float pressure);

    /**
     * setPressure is 0 in the modes that compute no pressure set-point.
     */
    void onPressureChanged(float measuredPressure, float setPressure);

    void onNozzleCountChanged(int nozzleCount);

    void onRateChanged(float rate);

    void onFlowChanged(float flow, float targetFlow);

    void onLiquidChanged(float liquid);
}
