/*
 * Common shape for section handlers: subclasses take speed, pressure, flow, section count and
 * nozzle selection, and report through the package-visible rateListener and valueSender fields.
 */
package com.torbevan.boomsectioncontroller.control;

public abstract class SectionHandlerBase {

    SectionRateListener rateListener;
    ValueSender valueSender;

    public abstract void setPressure(float pressure);

    public abstract void setSpeed(double speed);

    public abstract void setSectionCount(int sectionCount);

    /**
     * Drops both the listener and the sender, so later updates compute values but report and send
     * nothing.
     */
    public void clear(){
        valueSender = null;
        rateListener = null;
    }

    public void setRateListener(SectionRateListener rateListener) {
        this.rateListener = rateListener;
    }

    public void setValueSender(ValueSender valueSender) {
        this.valueSender = valueSender;
    }

    public abstract void setEnabled(boolean running);

    public abstract void setNozzleSelection(int[] nozzles);

    public void refresh() {}

    public abstract void setFlow(float flowRate);

    public abstract void update();
}
