/*
 * Process-wide facade that pairs each unit list with the unit index the user chose in the
 * settings. Each conversion or name method reads that index again from preferences at call time,
 * so a newly stored unit takes effect on the next call without rebuilding anything. The lists are
 * built once, with the manager itself as their context. A value passed to a ToDisplay method is
 * taken in index 0 of its list, and a ToBase method returns it in that unit.
 */
package com.torbevan.boomsectioncontroller.units;

import android.content.Context;
import android.content.ContextWrapper;

import com.torbevan.boomsectioncontroller.settings.AppSettings;

public class UnitManager extends ContextWrapper {

    /**
     * Created by the first getInstance call. The context given then is kept as the base, and later
     * arguments are ignored.
     */
    private static UnitManager instance = null;

    /**
     * Field initializers run before the constructor body, so the settings singleton, and with it
     * the preferences file, must be available when the manager is first built.
     */
    private AppSettings settings = AppSettings.openPreferences();

    /**
     * These initializers run after super(base) returns, so the manager already wraps its base
     * context when the lists call getResources() through it.
     */
    private LengthUnits lengthUnits = new LengthUnits(this);
    private SpeedUnits speedUnits = new SpeedUnits(this);
    private AreaUnits areaUnits = new AreaUnits(this);
    private PressureUnits pressureUnits = new PressureUnits(this);
    private RateUnits rateUnits = new RateUnits(this);
    private VolumeUnits volumeUnits = new VolumeUnits( this);
    private DensityUnits densityUnits = new DensityUnits( this );
    private CapacityUnits capacityUnits = new CapacityUnits( this );

    private UnitManager(Context base) {
        super(base);

    }

    public static UnitManager getInstance( Context context ) {
        if (instance==null) {
            instance=new UnitManager(context);
        }
        return instance;
    }

    public String lengthUnitName() {
        return lengthUnits.unitName(settings.getLengthUnit());
    }

    public double lengthToDisplay(double meter) {
        return lengthUnits.toDisplayUnit(meter, settings.getLengthUnit());
    }

    public double lengthToBase(double v) { return lengthUnits.toBaseUnit( v, settings.getLengthUnit()); }

    public String[] lengthUnitNames() {
        return lengthUnits.unitNames();
    }

    public String speedUnitName() {
        return speedUnits.unitName(settings.getSpeedUnit());
    }

    public double speedToDisplay( double v ) { return speedUnits.toDisplayUnit(v, settings.getSpeedUnit()); }

    public double speedToBase( double v ) { return speedUnits.toBaseUnit(v, settings.getSpeedUnit()); }

    public String[] speedUnitNames() {
        return speedUnits.unitNames();
    }

    public String areaUnitName() {
        return areaUnits.unitName(settings.getAreaUnit());
    }

    public double areaToDisplay( double v ) { return areaUnits.toDisplayUnit(v, settings.getAreaUnit()); }

    public String[] areaUnitNames() {
        return areaUnits.unitNames();
    }

    public String pressureUnitName() {
        return pressureUnits.unitName(settings.getPressureUnit());
    }

    public double pressureToDisplay( double v ) { return pressureUnits.toDisplayUnit(v, settings.getPressureUnit()); }

    public double pressureToBase( double v ) { return pressureUnits.toBaseUnit(v, settings.getPressureUnit()); }

    public String[] pressureUnitNames() {
        return pressureUnits.unitNames();
    }

    public String rateUnitName() {
        return rateUnits.unitName(settings.getApplicationRateUnit());
    }

    public double rateToBase(double v) {
        return rateUnits.toBaseUnit(v, settings.getApplicationRateUnit());
    }

    public double rateToDisplay(double v) {
        return rateUnits.toDisplayUnit(v, settings.getApplicationRateUnit());
    }

    public String[] rateUnitNames() {
        return rateUnits.unitNames();
    }

    public String volumeUnitName() {
        return volumeUnits.unitName(settings.getVolumeUnit());
    }

    /**
     * The result is narrowed to float before being returned as double, so it carries only float
     * precision, unlike volumeToDisplay.
     */
    public double volumeToBase(double v) { return (float) volumeUnits.toBaseUnit(v,settings.getVolumeUnit()); }
    public double volumeToDisplay( double v ) {
        return volumeUnits.toDisplayUnit(v, settings.getVolumeUnit());
    }

    public String[] volumeUnitNames() {
        return volumeUnits.unitNames();
    }

    /**
     * The density unit index comes from getLiquidDensityUnit.
     */
    public String densityUnitName() {
        return densityUnits.unitName(settings.getLiquidDensityUnit());}

    public double densityToDisplay( double v ) { return densityUnits.toDisplayUnit(v, settings.getLiquidDensityUnit());}

    public double densityToBase( double v ) { return densityUnits.toBaseUnit(v, settings.getLiquidDensityUnit());}

    public String[] densityUnitNames() {
        return densityUnits.unitNames();
    }

    /**
     * Capacity offers only names and no conversions.
     */
    public String capacityUnitName() {
        return capacityUnits.unitName(settings.getLiquidCapacityUnit());
    }

    public String[] capacityUnitNames() {
        return capacityUnits.unitNames();
    }



}
