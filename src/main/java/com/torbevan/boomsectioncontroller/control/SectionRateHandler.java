/*
 * Turns speed, measured pressure or flow, the section layout and the nozzle selection into an
 * application rate, a set-point for the ValueSender and liquid increments, picking the formula by
 * the section control mode read from settings each time. setSectionCount must run first to build
 * per-section nozzle counts; setNozzleSelection sums the selected ones, then recomputes rates and
 * accumulates liquid, as update does. In the pressure mode the target rate becomes a per-nozzle
 * flow that is inverted through the nozzle flow table to a pressure set-point. In the flow mode
 * the target total flow is sent; in the plus mode only the measured pressure is turned into a
 * rate.
 */
package com.torbevan.boomsectioncontroller.control;

import android.util.Log;

import com.torbevan.boomsectioncontroller.application.BaseApplication;
import com.torbevan.boomsectioncontroller.settings.AppSettings;
import com.torbevan.boomsectioncontroller.util.NumberParser;
import com.torbevan.boomsectioncontroller.wifi.BscVariant;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class SectionRateHandler extends SectionHandlerBase {
    private String tag = "SectionBSCAppRateHandler";
    private float pressure;
    private List<Integer> sectionNozzleCounts;
    /**
     * Per-nozzle flow per minute derived from the rate; -1 until first computed, which
     * accumulateLiquid checks.
     */
    private float ratePerNozzle = -1;
    /**
     * -1 until the first accumulateLiquid call, which only records the time.
     */
    private long lastUpdateTime = -1;
    /**
     * -1 until setNozzleSelection runs; interpolateRate returns 0 while it is not positive.
     */
    private int nozzleCount = -1;
    /**
     * Stays -1 unless the mode is pressure or flow in the constructor or at refresh.
     */
    private float applicationRate = -1;
    /**
     * Static, so one cap is shared by all instances; it limits the pressure set-point that is
     * sent.
     */
    public static double maxPressure = 7;
    private float minRate = 0;
    private boolean running = false;
    /**
     * A negative testSpeed or testApprate means the measured speed or the stored rate is used.
     */
    private double testSpeed = -1;
    private double testApprate = -1;
    private double testFlow = -1;
    double correction = 1;
    /**
     * -1 until setFlow is called; accumulateLiquid can run in the flow mode once it is set.
     */
    private float flowRate = -1;
    private double testRate = -1;
    /**
     * Per-nozzle target flow in the pressure mode, but the total target flow over the selected
     * nozzles in the flow mode.
     */
    private float liquidVolume = 0;
    private double speed = 0;
    /**
     * The last values sent decide whether the next message may be appended.
     */
    private float lastPressureSent = 0;
    private float lastFlowSent = 0;

    public SectionRateHandler(){
        if(AppSettings.openPreferences().getSectionControlMode() == BscVariant.BSC_PRESS.getCode() || AppSettings.openPreferences().getSectionControlMode() == BscVariant.BSC_FLOW.getCode()) {
            applicationRate = AppSettings.openPreferences().getSprayerAppRate();
        }
        // The density level feeds a quadratic: level 2 gives -0.3084 + 1.2916 + 0.432 = 1.4152.
        // Rates read from the nozzle table are divided by it and target rates are multiplied by
        // it.
        double densityLevel = AppSettings.openPreferences().getDensityLevel();
        // Complex correction based on density adjustments
        correction = -0.0771 * densityLevel * densityLevel + densityLevel * 0.6458 + 0.432;
    }

    @Override
    public void setSpeed(double speed) {
        // Only stores the speed; rates follow at the next update or nozzle selection.
        this.speed = speed;
    }

    /**
     * The system test's speed and target rate, used in place of the measured speed and the stored
     * rate.
     */
    public void setTestValues(double testSpeed, double testApprate) {
        this.testSpeed = testSpeed;
        this.testApprate = testApprate;
    }

    /**
     * Reads the nozzle flow at the given pressure from the flow table and turns it into an
     * application rate for speed1. Example: rows (1,0.5), (2,0.7), (3,0.85) and pressure 2.5 give
     * 0.7 + 0.15 * 0.5 = 0.775.
     */
    private float interpolateRate(float pressure, double speed1){
        float rate = 0;

        // Without nozzles or while not running the rate is 0.
        if(nozzleCount > 0 && running) {
        double distance = AppSettings.openPreferences().getDistanceBetweenNozzles() * 100d;

        double x0 = 0; double y0 = 0;
        double x = -1; double y = 0;

        double[][] flowTable = AppSettings.openPreferences().getNozzleType(BaseApplication.getAppContext()).getFlowTable();

        // x0,y0 ends as the last row below the pressure and x,y as the first row above it; a row
        // equal to the pressure is neither. Below the first row x0,y0 stay 0,0, so the line runs
        // from the origin.
        for (int i=0; i< flowTable.length;i++) {

            if(flowTable[i][0] < pressure) {
                x0 = flowTable[i][0];
                y0 = flowTable[i][1];
            }
            if(x < 0 && flowTable[i][0] > pressure){
                x = flowTable[i][0];
                y = flowTable[i][1];
            }
        }

        double value;
        // With no row above the pressure, the slope of the last two rows is applied from x0,y0;
        // this needs at least two rows.
        if(x < 0) {
            double xp1 = flowTable[flowTable.length-1][0];
            double xp2 = flowTable[flowTable.length-2][0];
            double yp1 = flowTable[flowTable.length-1][1];
            double yp2 = flowTable[flowTable.length-2][1];

            value = (yp1 - yp2) / (xp1 - xp2) * (pressure - x0) + y0;
        } else {
            // f(m) = (y-y0 / x-x0) * (mx - x0) + y0;
            value = (y - y0) / (x - x0) * (pressure - x0) + y0;
        }
        // Example: flow 0.775, speed 8 and distance 50 give 0.775 * 60000 / 400 = 116.25 before
        // the correction.
        rate = (float) (value * 60000 / (speed1 * (distance)));
        rate /= correction;
    }
        return rate;
    }

    @Override
    public void setPressure(float pressure) {
        // Only stores and accumulates; the rate is not recomputed until update or a nozzle
        // selection.
        this.pressure = pressure;
        accumulateLiquid();
    }

    /**
     * Flow mode only: the target flow for all selected nozzles, e.g. apprate 100, speed 8,
     * distance 50 and 20 nozzles give about 1.333, which is sent and stored.
     */
    private void updateLiquidVolume(double apprate, double currentSpeedValue){
        if(AppSettings.openPreferences().getSectionControlMode() == BscVariant.BSC_FLOW.getCode()){
            double distance = AppSettings.openPreferences().getDistanceBetweenNozzles() * 100d;

            float volume = (float) (apprate * currentSpeedValue * (distance) / 60000 * nozzleCount);

            sendFlowValue(volume);
            liquidVolume = volume;
        }
    }

    private void sendPressureValue(float pressureValue){
        if(valueSender != null){
            // Values below 0.17 are raised to 0.165 before sending.
            if(pressureValue < 0.17)
                pressureValue = 0.165F;
            // allowAppend is true only when the value moves by more than 0.5 from the previous one
            // sent, which is compared after clamping.
            boolean allowAppend = Math.abs(lastPressureSent - pressureValue) > 0.5F;

            lastPressureSent = pressureValue;

            StringBuilder msg = new StringBuilder();
            // Sent as hundredths truncated and zero-padded to four digits: 2.5 becomes SPV0250,
            // and the clamped 0.165 becomes SPV0016.
            int intPressure = (int)(pressureValue * 100);

            msg.append("SPV").append(String.format("%04d", intPressure));
            valueSender.sendPressureValue(msg.toString(), allowAppend);
        }

    }

    /**
     * Recomputes rate, flows and set-point for the current mode; the mode is read from settings
     * again for each branch.
     */
    private void updateRates() {

        float pressure = this.pressure;

        double distance = AppSettings.openPreferences().getDistanceBetweenNozzles() * 100d;

        // Plus mode: the rate comes from the measured pressure, and no set-point is sent.
        if(AppSettings.openPreferences().getSectionControlMode() == BscVariant.BSC_PLUS.getCode()) {
            float rate = interpolateRate(pressure, speed);

            // Interpolating or extrapolating the table can give a negative rate, which is reported
            // as 0.
            if(rate < 0)
                rate = 0;

            if(AppSettings.openPreferences().getSectionControlMode() == BscVariant.BSC_PRESS.getCode()){
                float rate0 = interpolateRate(0, speed);

                if(rate0 < 0)
                    rate0 = 0;

                if(rateListener != null) {
                    rateListener.onPressureChanged(rate0);
                    liquidVolume = (float) (rate0 * speed * distance / 60000);
                }
            }

            if(rateListener != null) {
                rateListener.onRateChanged(rate);
                // No set-point exists in this mode, so 0 is reported with the measured pressure.
                rateListener.onPressureChanged(pressure, 0);
                ratePerNozzle = (float) (rate * speed * (distance)/ 60000);
                rateListener.onFlowChanged(ratePerNozzle * nozzleCount, liquidVolume * nozzleCount);
            }

            // Computed again outside the listener check so accumulateLiquid has a per-nozzle flow
            // even with no listener.
            ratePerNozzle = (float) (rate * speed * (AppSettings.openPreferences().getDistanceBetweenNozzles() * 100d)/ 60000);
        } else if(AppSettings.openPreferences().getSectionControlMode() == BscVariant.BSC_PRESS.getCode()) {

            // The test target replaces the stored rate; either one is multiplied by the density
            // correction.
            double apprate = testApprate < 0 ? applicationRate * correction : testApprate * correction;

            Log.i(tag, "apprate: " + String.format("%.3f", apprate)
                            + " ; testApprate:" + String.format("%.3f", testApprate)
                            + " ; applicationRate:" + String.format("%.3f", applicationRate)
            );

            // The test speed overwrites the speed field itself, so it stays until the next
            // setSpeed.
            if(testSpeed >= 0)
                speed = testSpeed;
            double currentSpeedValue = speed;
            Log.i(tag, "currentSpeedValue: " + String.format("%.3f", currentSpeedValue)
                            + " ; testSpeed:" + String.format("%.3f", testSpeed)

            );

            // Per-nozzle flow for the target rate: 116.25 at speed 8 and distance 50 gives 116.25
            // * 8 * 50 / 60000 = 0.775.
            double flow = apprate * (currentSpeedValue) * distance / 60000;

            double[][] flowTable = AppSettings.openPreferences().getNozzleType(BaseApplication.getAppContext()).getFlowTable();

            // The same bracketing as interpolateRate, but over the flow column to solve for
            // pressure; a flow below the first row interpolates from zero pressure.
            double x0 = 0;
            double y0 = 0;
            double x = 0;
            double y = -1;

            // Find the table points around the target flow
            for (int i=0; i< flowTable.length; i++) {

                if(flowTable[i][1] < flow) {
                    x0 = flowTable[i][0];
                    y0 = flowTable[i][1];
                }

                if(y < 0 && flowTable[i][1] > flow){
                    x = flowTable[i][0];
                    y = flowTable[i][1];
                }
            }

            double setPressure = 0;
            // Beyond the last row the inverse slope of the last two rows is applied from x0,y0.
            if(y < 0) {
                double xp1 = flowTable[flowTable.length-1][0];
                double xp2 = flowTable[flowTable.length-2][0];
                double yp1 = flowTable[flowTable.length-1][1];
                double yp2 = flowTable[flowTable.length-2][1];

                setPressure = (xp1 -xp2) / (yp1 - yp2) * (flow - y0) + x0;
            } else {
                // Example: flow 0.775 between (2,0.7) and (3,0.85) gives 2 + (1 / 0.15) * 0.075 =
                // 2.5.
                setPressure = (x - x0) / (y - y0) * (flow - y0) + x0;
            }

            float measuredPressure = this.pressure;

            float reportedSetPressure = (float) setPressure;



            Log.i(tag, "measured pressure: " + String.format("%.3f", measuredPressure) + " ; set pressure:" + String.format("%.3f", setPressure));
            // The set-point sent is capped at maxPressure (7 by default); reportedSetPressure still
            // reports the uncapped value.
            sendPressureValue((float) (setPressure > maxPressure ? maxPressure : setPressure));

            // The reported rate comes from the measured pressure, not from the set-point.
            float rate = interpolateRate(pressure, speed);

            if(rate < 0)
                rate = 0;

            ratePerNozzle = (float) (rate * speed * (distance)/ 60000);

                // Uses the stored applicationRate without the correction or the test rate.
                liquidVolume = (float) (applicationRate * (speed) * (distance)/ 60000);


            if(rateListener != null) {
                rateListener.onRateChanged(rate);
                rateListener.onFlowChanged(ratePerNozzle * nozzleCount, liquidVolume * nozzleCount);
                // The listener gets the measured pressure and the uncapped set-point.
                rateListener.onPressureChanged(measuredPressure, reportedSetPressure);
            }

        } else if(AppSettings.openPreferences().getSectionControlMode() == BscVariant.BSC_FLOW.getCode()) {

            // As in the pressure mode, the test speed overwrites the speed field.
            if(testSpeed >= 0)
                speed = testSpeed;
            double currentSpeedValue = speed;

            // The measured total flow is split evenly over the selected nozzles; with none
            // selected no nozzle sprays.
            float per = nozzleCount > 0 ? flowRate / nozzleCount : 0;

            // Example: flowRate 12 over 24 nozzles gives 0.5 each; at speed 10 and distance 50,
            // 0.5 * 60000 / 500 = 60.
            float rate = (float) (per * 60000d / (currentSpeedValue * (distance)));

            if(rateListener!=null) {
                rateListener.onRateChanged(rate);
                rateListener.onPressureChanged(pressure, 0);
            }

            // A negative test rate falls back to the stored rate, and either one is then
            // corrected.
            double apprate = testApprate;

            if(apprate < 0)
                apprate = applicationRate;

            apprate*= correction;

            // Sets liquidVolume to the total target flow and sends it as the flow set-point.
            updateLiquidVolume(apprate, currentSpeedValue);

            if(rateListener!=null) {
                // Measured total flow and target total flow, neither multiplied by the nozzle
                // count here.
                rateListener.onFlowChanged(flowRate, liquidVolume);
            }
        }
    }

    private void sendFlowValue(float flowValue){
        if(valueSender != null){
            // Values below 0.1 are sent as 0.02.
            if(flowValue < .1) {
                flowValue = 0.02F;
            }

            // Flow messages may be appended only after a change of more than 2.5.
            boolean allowAppend = Math.abs(lastFlowSent - flowValue) > 2.5F;
            lastFlowSent = flowValue;

            StringBuilder msg = new StringBuilder();

            // Five-digit hundredths: 12.5 becomes SFV01250 and the floor 0.02 becomes SFV00002.
            msg.append("SFV").append(String.format("%05d", (int)(flowValue * 100)));
            valueSender.sendFlowValue(msg.toString(), allowAppend);
        }
    }

    /**
     * Reports the liquid added since the previous call, not a running total. The time stamp moves
     * on every call, so time spent stopped or before any rate is known is never counted later.
     */
    private void accumulateLiquid(){
        float timeDiff;
        long nowTime = System.currentTimeMillis();
        float liquid = 0;

        if(lastUpdateTime > -1 && (ratePerNozzle > -1 || flowRate > -1) && running) {
            if(AppSettings.openPreferences().getSectionControlMode() == BscVariant.BSC_PLUS.getCode() || AppSettings.openPreferences().getSectionControlMode() == BscVariant.BSC_PRESS.getCode()) {
                // Milliseconds become minutes: 30000 ms is 0.5, so 0.6 per nozzle times 20 nozzles
                // gives 6.
                timeDiff = ((float) (nowTime - lastUpdateTime)) / 1000 / 60;
                liquid = ratePerNozzle * nozzleCount * timeDiff;

                Log.i(tag, "timeDiff: " + String.format("%.3f", timeDiff) + " ;lpmin:" + String.format("%.3f", ratePerNozzle) + " ;nozzleNumber:" + Integer.toString(nozzleCount) + " ;liquid:" + String.format("%.3f", liquid));
            } else if(AppSettings.openPreferences().getSectionControlMode() == BscVariant.BSC_FLOW.getCode()){
                timeDiff = ((float) (nowTime - lastUpdateTime)) / 1000 / 60;
                // The flow mode uses the measured total flow directly.
                liquid = (flowRate * timeDiff);
            }

            if(rateListener != null)
                rateListener.onLiquidChanged(liquid);
        }

        lastUpdateTime = nowTime;
    }

    @Override
    public void setSectionCount(int sectionCount) {
        // The widths setting is split on '_' and must hold at least sectionCount entries.
        String widths = AppSettings.openPreferences().getSectionWidths();

        double distanceBetweenNozzles = AppSettings.openPreferences().getDistanceBetweenNozzles();

        BigDecimal bd = new BigDecimal(distanceBetweenNozzles);
        // The spacing is rounded HALF_UP to three decimals before dividing, so 0.3333333 becomes
        // 0.333.
        bd = bd.setScale(3, RoundingMode.HALF_UP);
        double distance = bd.doubleValue();

        String[] sectionWidths = widths.split("_");

        sectionNozzleCounts = new ArrayList<>();
        // The list is pre-filled so set(i) can address every section.
        for(int n=0; n<sectionCount; n++)
            sectionNozzleCounts.add(0);

        for(int i=0; i < sectionCount; i++){

            Double width = NumberParser.parseToDouble(sectionWidths[i]);
            width = width / 1000d;

            // Truncated toward zero: a width of 3000 with spacing 0.5 gives 6 nozzles, and 2900
            // gives 5.
            int nozzles = (int) (width / distance);
            sectionNozzleCounts.set(i, nozzles);
        }
    }

    @Override
    public void setEnabled(boolean running) {
        // While false, interpolateRate returns 0 and no liquid accumulates; nothing is recomputed
        // here.
        this.running = running;
    }

    /**
     * Needs setSectionCount first, and nozzles may be no longer than that list. Only entries equal
     * to 1 select a section.
     */
    @Override
    public void setNozzleSelection(int[] nozzles) {
        // Resetting first keeps repeated calls from adding up.
        nozzleCount = 0;
        for(int i=0; i< nozzles.length; i++){
            if(nozzles[i] == 1) {
                int count = sectionNozzleCounts.get(i);
                nozzleCount += count;
            }
        }

        if(rateListener != null)
            rateListener.onNozzleCountChanged(nozzleCount);

        // Rates are recomputed for the new count before accumulating, so the interval since the
        // last stamp is charged at the new count.
        updateRates();

        accumulateLiquid();
    }

    @Override
    public void refresh(){
        // Reloads the stored target rate in the pressure and flow modes only.
        if(AppSettings.openPreferences().getSectionControlMode() == BscVariant.BSC_PRESS.getCode() || AppSettings.openPreferences().getSectionControlMode() == BscVariant.BSC_FLOW.getCode()) {
            applicationRate = AppSettings.openPreferences().getSprayerAppRate();
        }
    }

    @Override
    public void setFlow(float flowRate) {
        // Stores the measured total flow and charges the interval since the last stamp.
        this.flowRate = flowRate;
        accumulateLiquid();
    }

    @Override
    public void update() {
        // Runs the same pair as setNozzleSelection without changing the nozzle count.
        updateRates();
        accumulateLiquid();
    }
}
