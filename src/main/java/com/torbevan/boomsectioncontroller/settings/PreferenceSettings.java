/*
 * Stores the sprayer and unit configuration in one private Android SharedPreferences file and
 * reads it back with a fixed default for each key. The constructor fills in-memory defaults and
 * then opens the file. Every getter and setter shown then goes straight to that file. Each setter
 * opens an editor, writes one key and calls commit(), which writes synchronously, so the value is
 * stored before the call returns. Two values are derived rather than read as stored:
 * getRegulationMaxSpeed comes from the dynamic percent, and getSectionWidths builds an even split
 * when no widths are stored. getNozzleType turns a stored index into an entry of the nozzle
 * catalog.
 */
package com.torbevan.boomsectioncontroller.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.torbevan.boomsectioncontroller.application.BaseApplication;
import com.torbevan.boomsectioncontroller.nozzle.Nozzle;
import com.torbevan.boomsectioncontroller.nozzle.NozzleCatalog;

public abstract class PreferenceSettings {

    private static AppSettings instance;

    /**
     * Name of the preferences file passed to getSharedPreferences; changing it points every
     * accessor at a different file, so values stored under the old name are no longer seen.
     */
    protected final String preferencesName = "USER_SETTINGS";

    private boolean loaded = false;
    /**
     * Assigned by openPreferences at the end of the constructor; every accessor dereferences it.
     */
    protected SharedPreferences preferences;
    private String appName;

    private float sectionTotalWidth;
    private int regulationMode;
    private String deviceName;
    private String deviceAddress;
    private boolean testFlag;
    private double initialValue;
    private String sectionWidths;
    private int speedUnit;
    private int areaUnit;
    private int lengthUnit;
    private String bssidLabel;
    private int defaultVolumeUnit;

    private String sprayerLabel;
    private String unitLabel;
    private String tankLabel;
    private String masterTag;
    private String flashLabel;
    private String extraLabel;

    private int sectionCountDefault;
    private boolean implementSwitchFlag;
    private boolean autoMasterFlag;
    private boolean sectionsInvertedFlag;
    private boolean regulatorInvertedFlag;
    private boolean reverseFlag;
    private boolean implementFlag;

    /**
     * Holds 8.0, the same number getMaxPressure falls back to, but getMaxPressure reads the file,
     * not this field.
     */
    protected double defaultMaxPressure;
    private boolean switchWithMain;

    private long lastUpdateTime;
    private long lastTimestamp;

    private boolean autoFlag;

    /**
     * Sets field defaults only. The last step opens preferences through
     * BaseApplication.getAppContext(), which must already be available when the first instance is
     * created.
     */
    public PreferenceSettings() {
        deviceName = "";
        deviceAddress = "";
        sectionCountDefault = 8;
        testFlag = false;
        implementSwitchFlag = false;
        regulationMode = 0;
        bssidLabel = "";
        sprayerLabel = "";
        autoMasterFlag = false;
        unitLabel = "";
        sectionsInvertedFlag = false;
        tankLabel = "";
        sectionWidths = "";
        regulatorInvertedFlag = false;
        reverseFlag = false;
        implementFlag = false;
        lastUpdateTime = -1L;
        lastTimestamp = -1L;
        masterTag = "";
        switchWithMain = true;
        flashLabel = "";
        appName = "MachineryGuide";
        extraLabel = "";
        defaultMaxPressure = 8.0;
        autoFlag = false;
        initialValue = 0.0;
        defaultVolumeUnit = 0;
        // Runs after the field defaults, and needs BaseApplication's context to exist.
        openPreferences();
    }

    public int getAreaUnit() {
        return preferences.getInt("AREA_UNIT",0);
    }

    /**
     * The key string must match the one in setDistanceBetweenNozzles character for character. The
     * value is stored as a float and widened to double, and is 0.5 when absent.
     */
    public double getDistanceBetweenNozzles() {
        return preferences.getFloat("DISTANCE_BETWEEEN_NOZZLES",0.5f);
    }

    public int getLengthUnit() {
        return preferences.getInt("LENGTH_UNIT",0);
    }

    public int getSpeedUnit() {
        return preferences.getInt("SPEED_UNIT", 0);
    }

    public String getDeviceFlashString() {
        return preferences.getString("DEVICE_FLASH_STRING", "");
    }

    public String getBssid() {
        return preferences.getString("BSSID", "");
    }

    public boolean isSectionsInverted() {
        return preferences.getBoolean("IS_BSC_SECTIONS_INVERTED",false);
    }

    public int getSectionControlMode() {
        return preferences.getInt("SECTION_CONTROL_MODE_INT",0);
    }

    /**
     * Defaults to 0. getSectionWidths divides by this count and loops over it, so 0 yields an
     * empty widths string.
     */
    public int getSectionControlNumber() {
        return preferences.getInt("SECTION_CONTROL_NUMBER", 0);
    }

    public int getPressureUnit() {
        return preferences.getInt("PRESSURE_UNIT", 0);
    }

    public int getApplicationRateUnit() {
        return preferences.getInt("APPLICATIONRATE_UNIT", 0);
    }

    public int getVolumeUnit() {
        return preferences.getInt("VOLUME_UNIT", 0);
    }

    public boolean isMainSectionInverted() {
        return preferences.getBoolean("IS_BSC_MAIN_SECTION_INVERTED", false);
    }

    public void setManualPressure(float pressure) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("MANUAL_PRESSURE_VALUE", pressure);
        editor.commit();
    }

    public void setDensityLevel(float level) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("DENSITY_LEVEL", level);
        editor.commit();
    }

    public int getLiquidDensityUnit() {
        // The key must match setLiquidDensityUnit character for character, or reads fall back to
        // 0.
        return preferences.getInt("LIQUID_DESNITY_UNIT", 0);
    }

    public int getBscRegulationDynamicPercent() {
        return preferences.getInt("BSC_REGULATION_DYNAMIC_IN_PERCENT", 40);
    }

    public int getLiquidCapacityUnit() {
        return preferences.getInt("LIQUID_CAPACITY_UNIT", 0);
    }

    public int getBscFlowmeterImpulsePerLiter() {
        return preferences.getInt("BSC_FLOWMETER_IMPULSE_PER_LITER", 0);
    }

    /**
     * Not stored: derived from the dynamic percent as percent * 2.9 + 10, truncated. The default
     * 40 gives 126, 0 gives 10 and 100 gives 300.
     */
    public int getRegulationMaxSpeed() {
        return (int) (getBscRegulationDynamicPercent() * 2.9f + 10);
    }

    public double getMaxPressure() {
        return preferences.getFloat("MAX_PRESSURE_VALUE", 8.0f);
    }

    /**
     * The stored value is a position in the list that getNozzles returns, and that list's get()
     * selects the entry by it. It must lie within that list, and the default 0 picks the first
     * entry.
     */
    public Nozzle getNozzleType(Context  context) {
        int value = preferences.getInt("NOZZLE_TYPE", 0);
        return NozzleCatalog.getInstance(context).getNozzles().get(value);
    }

    public double getRegulationMinSpeed() {
        return preferences.getFloat("REGULATION_MIN_SPEED", 2.0f);
    }

    public float getActualTankLiquidLevel() {
        return preferences.getFloat("ACTUAL_TANK_LIQUID_LEVEL", 0);
    }

    public float getDensityLevel() {
        return preferences.getFloat("DENSITY_LEVEL", 1);
    }

    /**
     * Also caches the read value in the field; the default total is 18.0.
     */
    public float getSectionTotalWidth() {
        sectionTotalWidth = preferences.getFloat("SECTION_CONTROL_SECTION_TOTAL_WIDTH", 18.0f);
        return sectionTotalWidth;
    }

    public String getSectionWidths() {
        // A stored non-empty string is returned exactly as saved, with no check against the
        // section count or the total width.
        sectionWidths = preferences.getString("SECTION_CONTROL_SECTION_WIDTHS", "");
        if (sectionWidths.equals("")) {
            // Nothing stored: split the total width evenly, joined with "_"
            int w = (int) (getSectionTotalWidth() * 1000 / getSectionControlNumber());
            String s = "";
            // The section count is read again from preferences on every pass, so it is fetched
            // count + 1 times.
            for (int i = 0; i < getSectionControlNumber(); i++) {
                // The first part is written without a separator. Each later pass rebuilds the
                // string as the previous text, "_" and the next part, for example
                // "2250_2250_2250".
                s = (i == 0 ? new StringBuilder() : new StringBuilder().append(s).append("_"))
                        .append(Integer.toString(w)).toString();
            }
            // The generated string is not saved. The field stays empty, so the split is rebuilt on
            // every call until setSectionWidths stores a value.
            return s;
        } else {
            return sectionWidths;
        }
    }

    public float getSprayerAppRate() {
        return preferences.getFloat("SPRAYER_APP_RATE", 0f);
    }

    public float getInitialTankLevel() {
        return preferences.getFloat("INITIAL_TANK_LIQUID_LEVEL",0.0f);
    }

    public boolean isTestSpeedEnabled() {
        return preferences.getBoolean("TEST_SPEED_STATE",false);
    }

    public boolean isReverseMovementEnabled() {
        return preferences.getBoolean("IS_REVERSE_MOVEMENT_ENABLED",false);
    }

    public boolean isImplementSwitchEnabled() {
        return preferences.getBoolean("IS_BSC_IMPLEMENT_SWITCH_ENABLED", false);
    }

    public float getTestSpeedValue() {
        return preferences.getFloat("TEST_SPEED_VALUE", 0.0f);
    }

    public boolean isAutoMasterDisabled() {
        return preferences.getBoolean("AUTO_MASTER_DISABLED", false);
    }

    public boolean isRegulatorInverted() {
        return preferences.getBoolean("IS_BSC_REGULATOR_INVERTED", false);
    }

    public boolean isSwitchSectionsWithMain() {
        return preferences.getBoolean("SWITCH_SECTIONS_WITH_MAIN",true);
    }

    /**
     * Set---------------------------------------------------------------------------------------------------------------------
     **/

    private void openPreferences() {
        // MODE_PRIVATE keeps the file readable only by this app. getAppContext() must return a
        // context here, or construction fails.
        preferences = BaseApplication.getAppContext().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    public void setDistanceBetweenNozzles(float d) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("DISTANCE_BETWEEEN_NOZZLES",d);
        editor.commit();
    }

    /**
     * Also copies the unit into a field, but getLengthUnit reads the file, not the field; the same
     * holds for the area and speed setters.
     */
    public void setLengthUnit(int i) {
        lengthUnit = i;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("LENGTH_UNIT",i);
        editor.commit();
    }

    public void setLiquidDensityUnit(int i) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("LIQUID_DESNITY_UNIT", i);
        editor.commit();
    }

    public void setLiquidCapacityUnit( int i) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("LIQUID_CAPACITY_UNIT", i);
        editor.commit();
    }

    public void setPressureUnit(int i) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("PRESSURE_UNIT",i);
        editor.commit();
    }

    public void setApplicationRateUnit(int i) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("APPLICATIONRATE_UNIT",i);
        editor.commit();
    }

    public void setVolumeUnit(int i) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("VOLUME_UNIT",i);
        editor.commit();
    }

    public void setAreaUnit(int i) {
        areaUnit = i;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("AREA_UNIT",i);
        editor.commit();
    }

    public void setSpeedUnit(int i) {
        speedUnit = i;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("SPEED_UNIT", i);
        editor.commit();
    }

    public void setSectionControlNumber(int i) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("SECTION_CONTROL_NUMBER", i);
        editor.commit();
    }

    public void setNozzleType(int i) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("NOZZLE_TYPE", i);
        editor.commit();
    }

    public void setDeviceFlashString(String s) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("DEVICE_FLASH_STRING", s);
        editor.commit();
    }

    public void setBssid(String s) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("BSSID", s);
        editor.commit();
    }

    public void setInitialTankLiquidLevel(float level) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("INITIAL_TANK_LIQUID_LEVEL", level);
        editor.commit();
    }

    public void setActualTankLiquidLevel(float level) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("ACTUAL_TANK_LIQUID_LEVEL", level);
        editor.commit();
    }

    public void setSwitchSectionsWithMain( boolean b ) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("SWITCH_SECTIONS_WITH_MAIN", b);
        editor.commit();
    }

    public void setRegulatorInverted(boolean b) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("IS_BSC_REGULATOR_INVERTED", b);
        editor.commit();
    }

    public void setImplementSwitchEnabled(boolean b) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("IS_BSC_IMPLEMENT_SWITCH_ENABLED", b);
        editor.commit();
    }

    public void setSectionsInverted(boolean b) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("IS_BSC_SECTIONS_INVERTED", b);
        editor.commit();
    }

    public void setMainSectionInverted(boolean b) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("IS_BSC_MAIN_SECTION_INVERTED", b);
        editor.commit();
    }

    public void setSectionControlMode(int i) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("SECTION_CONTROL_MODE_INT", i);
        editor.commit();
    }

    public void setMaxPressure(float pressure) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("MAX_PRESSURE_VALUE",pressure);
        editor.commit();
    }

    public void setRegulationMinSpeed(float speed) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("REGULATION_MIN_SPEED",speed);
        editor.commit();
    }

    public void setBscFlowmeterImpulsePerLiter(int impulse) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("BSC_FLOWMETER_IMPULSE_PER_LITER",impulse);
        editor.commit();
    }

    public void setBscRegulationDynamicPercent(int percent) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("BSC_REGULATION_DYNAMIC_IN_PERCENT",percent);
        editor.commit();
    }

    public void setSprayerAppRate(float value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("SPRAYER_APP_RATE",value);
        editor.commit();
    }

    /**
     * Storing an empty string makes getSectionWidths return to the generated even split.
     */
    public void setSectionWidths(String width) {
        sectionWidths = width;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("SECTION_CONTROL_SECTION_WIDTHS",sectionWidths);
        editor.commit();
    }

    /**
     * Only affects the section widths while no explicit widths string is stored, because
     * getSectionWidths uses the total only in that case.
     */
    public void setSectionTotalWidth(float totalWidth) {
        sectionTotalWidth = totalWidth;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("SECTION_CONTROL_SECTION_TOTAL_WIDTH",sectionTotalWidth);
        editor.commit();
    }

    public void setTestSpeedState( boolean state ) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("TEST_SPEED_STATE", state);
        editor.commit();
    }

    /**
     * The double is narrowed to float before storing, so getTestSpeedValue returns it with float
     * precision.
     */
    public void setTestSpeedValue( double value ) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("TEST_SPEED_VALUE", (float) value);
        editor.commit();
    }

}
