/*
 * Builds a sprayer settings screen: values are loaded from AppSettings, shown in the display units
 * of UnitManager, and written back in base units. onCreateView inflates and fills the layout once.
 * The control-mode spinner stores the chosen mode and calls applyControlMode, which shows or hides
 * field groups and, for the pressure and flow modes, binds the dynamic-percent field.
 * onSettingsChanged saves the fields of the current mode, so for those two modes applyControlMode
 * must run first. A local broadcast receiver, registered in onCreateView and unregistered in
 * onDestroy, refreshes values and unit labels after a unit change.
 */
package com.torbevan.boomsectioncontroller.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torbevan.boomsectioncontroller.R;
import com.torbevan.boomsectioncontroller.activity.NozzleSelectionActivity;
import com.torbevan.boomsectioncontroller.activity.SprayerSystemTestActivity;
import com.torbevan.boomsectioncontroller.wifi.BscVariant;
import com.torbevan.boomsectioncontroller.event.UnitEvent;
import com.torbevan.boomsectioncontroller.nozzle.NozzleCatalog;
import com.torbevan.boomsectioncontroller.settings.AppSettings;
import com.torbevan.boomsectioncontroller.units.UnitManager;
import com.torbevan.boomsectioncontroller.userinterface.ChoiceAdapter;

/**
 * Settings fragment whose view is built on the first onCreateView call and reused afterwards.
 * Every read and write goes through AppSettings.openPreferences(), and UnitManager converts
 * between stored base units and the units shown.
 */
public class SprayerConfigFragment extends BaseSectionFragment{

    /**
     * Inflated layout, cached so that a second onCreateView returns the same views with their
     * listeners and entered text. Every findViewById lookup in this class goes through it.
     */
    private View rootView;
    private TextView nozzleLabel;
    private EditText distanceEditText;
    private EditText applicationRateEditText;
    private EditText tankLevelEditText;
    private EditText densityEditText;
    private EditText pressureEditText;
    private EditText minSpeedEditText;
    private EditText maxPressureEditText;
    private TextView distanceUnitTextView;
    private TextView maxPressureUnitTextView;
    /**
     * Catalog position of a nozzle for onResume to show on the label. -1 means none, and the label
     * then keeps the type loaded from settings in onCreateView. Static, so its value is shared by
     * all instances and outlives any one of them.
     */
    public static int nozzleIndex = -1;
    /**
     * Nozzle spacing in base length units, -1 until onCreateView loads it. The key listener on the
     * distance field and the unit-change receiver both rewrite it.
     */
    public static double nozzleDistance = -1;
    private CheckBox externalImplementCheckBox,
                     invertMainCheckBox,
                     invertSectionsCheckBox,
                     invertRegulatorCheckBox,
                     switchingValvesCheckBox;
    /**
     * Shown only in BSC_PRESS and BSC_FLOW; applyControlMode hides it in the other two modes.
     */
    Button sprayerTestButton;
    /**
     * Current BscVariant. It decides both which containers applyControlMode shows and which fields
     * onSettingsChanged saves.
     */
    BscVariant controlMode;
    /**
     * Position picked through nozzleSelectedListener. -1 means no pick, and onSettingsChanged then
     * leaves the stored nozzle type alone.
     */
    int selectedNozzleIndex = -1;
    /**
     * Bound only by the BSC_PRESS and BSC_FLOW branches of applyControlMode, which are also the
     * only modes whose save path reads it. It stays null until one of those branches has run.
     */
    private EditText dynamicEditText = null;
    /**
     * Clamps the field once it loses focus, so a value typed and then left is corrected before it
     * is read. Attached to the dynamic-percent field.
     */
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (!hasFocus) {
                clampToRange(view);
            }
        }
    };

    // Keeps the value of the field between 1 and 340
    private void clampToRange(View view) {
        EditText editText = (EditText) view;
        // An empty field becomes "1" first, so the parse below always has text to work on.
        if (editText.getText().length() == 0) {
            editText.setText("1");
        }
        // The text must be a whole number for Integer.parseInt to succeed. Examples: "500" becomes
        // "340", "0" becomes "1", and "25" stays as typed.
        int value = Integer.parseInt(editText.getText().toString());
        if (value > 340) {
            editText.setText("340");
        }
        else if (value < 1) {
            editText.setText("1");
        }
    }

    /**
     * Stores the chosen position in selectedNozzleIndex without saving it. The save happens in
     * onSettingsChanged, and only for the BSC_PLUS and BSC_PRESS modes.
     */
    AdapterView.OnItemSelectedListener nozzleSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            selectedNozzleIndex = i;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    @Override
    public void onResume() {
        super.onResume();
        Log.i("SprayerConfigFragment", "onResume...");
        // Runs each time the fragment resumes, so a nozzleIndex other than -1 repaints the label
        // with that catalog entry's name and color.
        if (nozzleIndex != -1) {
            // Pads the name with two spaces on each side, the same padding onCreateView uses for
            // the stored nozzle type.
            nozzleLabel.setText("  " + NozzleCatalog.getInstance(getContext()).getNozzles().get(nozzleIndex).getName() + "  ");
            // Color.parseColor throws IllegalArgumentException if the catalog color string is not
            // in a format it accepts.
            nozzleLabel.setBackgroundColor(Color.parseColor(NozzleCatalog.getInstance(getContext()).getNozzles().get(nozzleIndex).getColor()));
        }
    }

    // Refreshes the displayed values and unit names when the unit configuration changes
    public final BroadcastReceiver unitChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            // The action is compared with the enum constant's name, so only the unit-change event
            // triggers the refresh. Values are re-read from settings in base units, not from the
            // fields, so any unsaved edits in these fields are replaced by the stored values.
            if (intent.getAction().equals(UnitEvent.UNIT_CONFIG_CHANGED.name())) {

                // Updates both a local variable and the static nozzleDistance with the stored base
                // value before converting it for display.
                double nozzleDistance = SprayerConfigFragment.nozzleDistance = AppSettings.openPreferences().getDistanceBetweenNozzles();
                // Lengths get two decimals while the other values get one. String.format follows
                // the default locale, so a locale with a decimal comma shows, for example, "0,50",
                // which readValue turns back into 0.5.
                String nozzleDistanceString = String.format("%.2f", UnitManager.getInstance(getContext()).lengthToDisplay(nozzleDistance));
                distanceUnitTextView.setText(UnitManager.getInstance(getContext()).lengthUnitName());
                distanceEditText.setText(nozzleDistanceString);

                double tankLiquidLevelBase = AppSettings.openPreferences().getActualTankLiquidLevel();
                double tankLiquidLevelDisplay = UnitManager.getInstance(getContext()).volumeToDisplay(tankLiquidLevelBase);

                tankLevelEditText.setText(String.format("%.1f", tankLiquidLevelDisplay));
                ((TextView) rootView.findViewById(R.id.tankliquidlevel_unit_textview)).setText(UnitManager.getInstance(getContext()).volumeUnitName());

                double densityLevelBase = AppSettings.openPreferences().getDensityLevel();
                double densityLevelDisplay = UnitManager.getInstance(getContext()).densityToDisplay(densityLevelBase);

                densityEditText.setText(String.format("%.1f", densityLevelDisplay));
                ((TextView) rootView.findViewById(R.id.density_unit_textview)).setText(UnitManager.getInstance(getContext()).densityUnitName());

                double minSpeedBase = AppSettings.openPreferences().getRegulationMinSpeed();
                double minSpeedDisplay = UnitManager.getInstance(getContext()).speedToDisplay(minSpeedBase);

                minSpeedEditText.setText(String.format("%.1f", minSpeedDisplay));
                ((TextView) rootView.findViewById(R.id.min_speed_unit_textview)).setText(UnitManager.getInstance(getContext()).speedUnitName());

                double appRateBase = AppSettings.openPreferences().getSprayerAppRate();
                double appRateDisplay = UnitManager.getInstance(getContext()).rateToDisplay(appRateBase);

                applicationRateEditText.setText(String.format("%.1f", appRateDisplay));
                ((TextView) rootView.findViewById(R.id.applicationrate_unit_textview)).setText(UnitManager.getInstance(getContext()).rateUnitName());

                // Max pressure keeps its unit label in a field, unlike the volume, density, speed
                // and rate labels, which are looked up in rootView on every refresh.
                double maxPressureDisplay = UnitManager.getInstance(getContext()).pressureToDisplay(AppSettings.openPreferences().getMaxPressure());
                maxPressureEditText.setText(String.format("%.1f", maxPressureDisplay));
                maxPressureUnitTextView.setText(UnitManager.getInstance(getContext()).pressureUnitName());
            }
        }
    };

    /**
     * Parses an EditText as a double for saving, and a null view gives 0. Only the first comma
     * becomes a point, so "2,5" reads as 2.5. Text that still fails to parse, such as empty text
     * or "1,2,3", is logged and also gives 0, which callers then store like any other value.
     */
    private double readValue(View view) {
        EditText editText = (EditText) view;
        double value = 0;
        if (editText != null && editText.getText() != null && !editText.getText().equals("")) {
            try {
                String text = editText.getText().toString();
                if (text != null && text.contains(",")) {
                    text = text.replaceFirst(",", ".");
                }
                value = Double.parseDouble(text);
            } catch (NumberFormatException e) {
                Log.e("SizeAndAlignment", "String-Double cast exception. String was: " + editText.getText());
                e.printStackTrace();
            }
        }
        return value;
    }

    // Shows only the settings that belong to the selected control mode
    private void applyControlMode() {
        // onCreateView sets controlMode from settings before the first call; a null value here
        // would throw.
        switch (controlMode) {
            // Plain section mode: only the invert-main, invert-sections and module groups are
            // shown. All nozzle, liquid, speed, rate, regulator and pressure inputs and the test
            // button are hidden.
            case BSC:
                ((RelativeLayout) rootView.findViewById(R.id.invert_main_container)).setVisibility(View.VISIBLE);
                ((RelativeLayout) rootView.findViewById(R.id.invert_sections_container)).setVisibility(View.VISIBLE);
                ((RelativeLayout) rootView.findViewById(R.id.module_config_container)).setVisibility(View.VISIBLE);

                sprayerTestButton.setVisibility(View.GONE);
                ((ImageView) rootView.findViewById(R.id.separator3)).setVisibility(View.GONE);
                ((RelativeLayout) rootView.findViewById(R.id.nozzle_container)).setVisibility(View.GONE);
                ((RelativeLayout) rootView.findViewById(R.id.nozzledistance_container)).setVisibility(View.GONE);
                ((RelativeLayout) rootView.findViewById(R.id.tankliquidlevel_container)).setVisibility(View.GONE);
                ((RelativeLayout) rootView.findViewById(R.id.density_container)).setVisibility(View.GONE);
                ((RelativeLayout) rootView.findViewById(R.id.min_speed_container)).setVisibility(View.GONE);
                ((RelativeLayout) rootView.findViewById(R.id.applicationrate_container)).setVisibility(View.GONE);
                ((RelativeLayout) rootView.findViewById(R.id.apprate_input_field_container)).setVisibility(View.GONE);
                ((RelativeLayout) rootView.findViewById(R.id.dynamic_container)).setVisibility(View.GONE);
                ((RelativeLayout) rootView.findViewById(R.id.impluse_container)).setVisibility(View.GONE);
                ((RelativeLayout) rootView.findViewById(R.id.invert_regulator_container)).setVisibility(View.GONE);
                ((RelativeLayout) rootView.findViewById(R.id.max_pressure_container)).setVisibility(View.GONE);
                break;
            // Adds regulator inversion and the nozzle, spacing, tank and density inputs to the BSC
            // set. The test button and the speed, rate, dynamic, impulse and max-pressure fields
            // stay hidden.
            case BSC_PLUS:
                ((RelativeLayout) rootView.findViewById(R.id.invert_main_container)).setVisibility(View.VISIBLE);
                ((RelativeLayout) rootView.findViewById(R.id.invert_sections_container)).setVisibility(View.VISIBLE);
                ((RelativeLayout) rootView.findViewById(R.id.invert_regulator_container)).setVisibility(View.VISIBLE);
                ((RelativeLayout) rootView.findViewById(R.id.module_config_container)).setVisibility(View.VISIBLE);

                ((RelativeLayout) rootView.findViewById(R.id.nozzle_container)).setVisibility(View.VISIBLE);
                ((RelativeLayout) rootView.findViewById(R.id.nozzledistance_container)).setVisibility(View.VISIBLE);
                ((RelativeLayout) rootView.findViewById(R.id.tankliquidlevel_container)).setVisibility(View.VISIBLE);
                ((RelativeLayout) rootView.findViewById(R.id.density_container)).setVisibility(View.VISIBLE);
                ((RelativeLayout) rootView.findViewById(R.id.max_pressure_container)).setVisibility(View.GONE);

                sprayerTestButton.setVisibility(View.GONE);
                ((ImageView) rootView.findViewById(R.id.separator3)).setVisibility(View.GONE);
                ((RelativeLayout) rootView.findViewById(R.id.min_speed_container)).setVisibility(View.GONE);
                ((RelativeLayout) rootView.findViewById(R.id.applicationrate_container)).setVisibility(View.GONE);
                ((RelativeLayout) rootView.findViewById(R.id.apprate_input_field_container)).setVisibility(View.GONE);
                ((RelativeLayout) rootView.findViewById(R.id.dynamic_container)).setVisibility(View.GONE);
                ((RelativeLayout) rootView.findViewById(R.id.impluse_container)).setVisibility(View.GONE);
                break;
            // Pressure regulation mode shows nozzle, spacing, tank, density, min speed, the rate
            // group, max pressure, dynamic percent and the test button. It hides the separate rate
            // input and the impulse field.
            case BSC_PRESS:
                ((RelativeLayout) rootView.findViewById(R.id.nozzle_container)).setVisibility(View.VISIBLE);
                ((RelativeLayout) rootView.findViewById(R.id.nozzledistance_container)).setVisibility(View.VISIBLE);
                ((RelativeLayout) rootView.findViewById(R.id.tankliquidlevel_container)).setVisibility(View.VISIBLE);
                ((RelativeLayout) rootView.findViewById(R.id.density_container)).setVisibility(View.VISIBLE);
                ((RelativeLayout) rootView.findViewById(R.id.min_speed_container)).setVisibility(View.VISIBLE);
                ((RelativeLayout) rootView.findViewById(R.id.applicationrate_container)).setVisibility(View.VISIBLE);
                ((RelativeLayout) rootView.findViewById(R.id.apprate_input_field_container)).setVisibility(View.GONE);
                ((RelativeLayout) rootView.findViewById(R.id.max_pressure_container)).setVisibility(View.VISIBLE);

                ((ImageView) rootView.findViewById(R.id.separator3)).setVisibility(View.VISIBLE);
                sprayerTestButton.setVisibility(View.VISIBLE);

                // Saves the rate currently in the field, converted to base units, as a side effect
                // of entering this mode. A mode change therefore keeps what was typed even before
                // onSettingsChanged runs.
                AppSettings.openPreferences().setSprayerAppRate((float) UnitManager.getInstance(getContext()).rateToBase(readValue(applicationRateEditText)));

                ((RelativeLayout) rootView.findViewById(R.id.module_config_container)).setVisibility(View.VISIBLE);
                ((RelativeLayout) rootView.findViewById(R.id.dynamic_container)).setVisibility(View.VISIBLE);
                ((RelativeLayout) rootView.findViewById(R.id.invert_main_container)).setVisibility(View.VISIBLE);
                ((RelativeLayout) rootView.findViewById(R.id.invert_sections_container)).setVisibility(View.VISIBLE);
                ((RelativeLayout) rootView.findViewById(R.id.invert_regulator_container)).setVisibility(View.VISIBLE);

                // Bound and reloaded each time this mode is applied, so the field shows the stored
                // percent again and any unsaved text in it is dropped.
                dynamicEditText = (EditText) rootView.findViewById(R.id.dynamic_edittext);
                dynamicEditText.setOnFocusChangeListener(focusListener);
                dynamicEditText.setText(Integer.toString(AppSettings.openPreferences().getBscRegulationDynamicPercent()));
                ((RelativeLayout) rootView.findViewById(R.id.impluse_container)).setVisibility(View.GONE);
                break;
            // Flow mode is like BSC_PRESS, but it shows the rate input and the impulse field and
            // hides the nozzle and density groups.
            case BSC_FLOW:
                ((RelativeLayout) rootView.findViewById(R.id.applicationrate_container)).setVisibility(View.VISIBLE);
                ((RelativeLayout) rootView.findViewById(R.id.apprate_input_field_container)).setVisibility(View.VISIBLE);
                ((RelativeLayout) rootView.findViewById(R.id.nozzledistance_container)).setVisibility(View.VISIBLE);
                ((RelativeLayout) rootView.findViewById(R.id.tankliquidlevel_container)).setVisibility(View.VISIBLE);
                ((RelativeLayout) rootView.findViewById(R.id.impluse_container)).setVisibility(View.VISIBLE);
                ((RelativeLayout) rootView.findViewById(R.id.max_pressure_container)).setVisibility(View.VISIBLE);
                ((RelativeLayout) rootView.findViewById(R.id.min_speed_container)).setVisibility(View.VISIBLE);
                ((RelativeLayout) rootView.findViewById(R.id.nozzle_container)).setVisibility(View.GONE);
                ((RelativeLayout) rootView.findViewById(R.id.density_container)).setVisibility(View.GONE);


                ((ImageView) rootView.findViewById(R.id.separator3)).setVisibility(View.VISIBLE);
                sprayerTestButton.setVisibility(View.VISIBLE);

                // As in BSC_PRESS, entering the mode stores the rate field's current value in base
                // units.
                AppSettings.openPreferences().setSprayerAppRate((float) UnitManager.getInstance(getContext()).rateToBase(readValue(applicationRateEditText)));

                ((RelativeLayout) rootView.findViewById(R.id.module_config_container)).setVisibility(View.VISIBLE);
                ((RelativeLayout) rootView.findViewById(R.id.dynamic_container)).setVisibility(View.VISIBLE);
                ((RelativeLayout) rootView.findViewById(R.id.invert_main_container)).setVisibility(View.VISIBLE);
                ((RelativeLayout) rootView.findViewById(R.id.invert_sections_container)).setVisibility(View.VISIBLE);
                ((RelativeLayout) rootView.findViewById(R.id.invert_regulator_container)).setVisibility(View.VISIBLE);

                dynamicEditText = (EditText) rootView.findViewById(R.id.dynamic_edittext);
                dynamicEditText.setOnFocusChangeListener(focusListener);
                // The impulse field is then filled from settings. It is looked up by id rather
                // than kept in a field, and onSettingsChanged reads it the same way.
                dynamicEditText.setText(Integer.toString(AppSettings.openPreferences().getBscRegulationDynamicPercent()));

                ((EditText) rootView.findViewById(R.id.flowmeter_impulse_edittext)).setText(Integer.toString(AppSettings.openPreferences().getBscFlowmeterImpulsePerLiter()));
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fills and wires the layout only on the first call. Later calls reuse rootView, so the
        // listeners, the receiver registration and the field references below are set up once per
        // instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_sprayer, container, false);

            super.onCreate(savedInstanceState);

            nozzleLabel = (TextView) rootView.findViewById(R.id.section_nozzle_spinner);
            // Until a catalog pick is made, the label shows the nozzle type stored in settings.
            nozzleLabel.setText("  " + AppSettings.openPreferences().getNozzleType(getContext()).getName() + "  ");
            nozzleLabel.setBackgroundColor(Color.parseColor(AppSettings.openPreferences().getNozzleType(getContext()).getColor()));
            nozzleLabel.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Impact/impact.ttf"));
            nozzleLabel.setShadowLayer(3, 0, 0, Color.BLACK);
            // Tapping the label opens the nozzle chooser. No result comes back through this call;
            // the label changes only when onResume finds nozzleIndex set.
            nozzleLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), NozzleSelectionActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });

            nozzleDistance = AppSettings.openPreferences().getDistanceBetweenNozzles();
            String nozzleDistanceString = String.format("%.2f", UnitManager.getInstance(getContext()).lengthToDisplay(nozzleDistance));

            distanceUnitTextView = (TextView) rootView.findViewById(R.id.distance_between_nozzles_unit_textview);
            distanceUnitTextView.setText(UnitManager.getInstance(getContext()).lengthUnitName());
            distanceEditText = (EditText) rootView.findViewById(R.id.distance_between_nozzles_edittext);
            distanceEditText.setText(nozzleDistanceString);
            // Runs on key events in the distance field and recomputes the static nozzleDistance in
            // base units from the field's current text. Returning false lets the EditText handle
            // the key as usual.
            distanceEditText.setOnKeyListener(new TextView.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent keyEvent) {
                    nozzleDistance = UnitManager.getInstance(getContext()).lengthToBase(readValue(distanceEditText));
                    return false;
                }
             });

            // Tank level, density, min speed and rate all follow one pattern: read the base value
            // from settings, convert it for display, show one decimal, and set the unit name
            // beside it.
            double tankLiquidLevelBase = AppSettings.openPreferences().getActualTankLiquidLevel();
            double tankLiquidLevelDisplay = UnitManager.getInstance(getContext()).volumeToDisplay(tankLiquidLevelBase);

            tankLevelEditText = (EditText) rootView.findViewById(R.id.tankliquidlevel_edittext);
            tankLevelEditText.setText(String.format("%.1f", tankLiquidLevelDisplay));

            ((TextView) rootView.findViewById(R.id.tankliquidlevel_unit_textview)).setText(UnitManager.getInstance(getContext()).volumeUnitName());

            sprayerTestButton = (Button) rootView.findViewById(R.id.sprayer_system_test_button);
            sprayerTestButton.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/TrebuchetMS/trebuc.ttf"));
            // Writes density, spacing and actual tank level straight from the fields before
            // opening the test screen, so the test uses the values on screen even if
            // onSettingsChanged has not run.
            sprayerTestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Saving detail values
                    AppSettings.openPreferences().setDensityLevel((float) UnitManager.getInstance(getContext()).densityToBase(readValue(densityEditText)));
                    AppSettings.openPreferences().setDistanceBetweenNozzles((float) UnitManager.getInstance(getContext()).lengthToBase(readValue(distanceEditText)));
                    AppSettings.openPreferences().setActualTankLiquidLevel((float) UnitManager.getInstance(getContext()).volumeToBase(readValue(tankLevelEditText)));
                    Intent intent = new Intent(getContext(), SprayerSystemTestActivity.class);
                    startActivity(intent);
                }
            });

            double densityBase = AppSettings.openPreferences().getDensityLevel();
            double densityDisplay = UnitManager.getInstance(getContext()).densityToDisplay(densityBase);

            densityEditText = (EditText) rootView.findViewById(R.id.density_edittext);
            densityEditText.setText(String.format("%.1f", densityDisplay));

            ((TextView) rootView.findViewById(R.id.density_unit_textview)).setText(UnitManager.getInstance(getContext()).densityUnitName());

            double minSpeedBase = AppSettings.openPreferences().getRegulationMinSpeed();
            double minSpeedDisplay = UnitManager.getInstance(getContext()).speedToDisplay(minSpeedBase);

            minSpeedEditText = (EditText) rootView.findViewById(R.id.min_speed_edittext);
            minSpeedEditText.setText(String.format("%.1f", minSpeedDisplay));

            ((TextView) rootView.findViewById(R.id.min_speed_unit_textview)).setText(UnitManager.getInstance(getContext()).speedUnitName());


            double appRateBase = AppSettings.openPreferences().getSprayerAppRate();
            double appRateDisplay = UnitManager.getInstance(getContext()).rateToDisplay(appRateBase);

            applicationRateEditText = (EditText) rootView.findViewById(R.id.applicationrate_edittext);
            applicationRateEditText.setText(String.format("%.1f", appRateDisplay));

            ((TextView) rootView.findViewById(R.id.applicationrate_unit_textview)).setText(UnitManager.getInstance(getContext()).rateUnitName());

            // The stored mode number is used as an index into BscVariant.getAll(), so it must lie
            // within that array. controlMode must be set here because the spinner selection and
            // applyControlMode below both use it.
            controlMode = BscVariant.getAll()[AppSettings.openPreferences().getSectionControlMode()];
            Log.i("SprayerConfigFragment", "sectionControlMode: " + controlMode);

            externalImplementCheckBox = (CheckBox) rootView.findViewById(R.id.external_implement_switch_checkbox);
            externalImplementCheckBox.setChecked(AppSettings.openPreferences().isImplementSwitchEnabled());

            invertMainCheckBox = (CheckBox) rootView.findViewById(R.id.invert_main_section_checkbox);
            invertMainCheckBox.setChecked(AppSettings.openPreferences().isMainSectionInverted());

            invertSectionsCheckBox = (CheckBox) rootView.findViewById(R.id.invert_sections_checkbox);
            invertSectionsCheckBox.setChecked(AppSettings.openPreferences().isSectionsInverted());

            invertRegulatorCheckBox = (CheckBox) rootView.findViewById(R.id.invert_regulator_checkbox);
            invertRegulatorCheckBox.setChecked(AppSettings.openPreferences().isRegulatorInverted());

            switchingValvesCheckBox = (CheckBox) rootView.findViewById(R.id.switching_section_valves_while_switching_master_checkbox);
            switchingValvesCheckBox.setChecked(AppSettings.openPreferences().isSwitchSectionsWithMain());

            double maxPressureBase = AppSettings.openPreferences().getMaxPressure();
            double maxPressureDisplay = UnitManager.getInstance(getContext()).pressureToDisplay(maxPressureBase);

            maxPressureEditText = (EditText) rootView.findViewById(R.id.max_pressure_edittext);
            maxPressureEditText.setText(String.format("%.1f", maxPressureDisplay));

            maxPressureUnitTextView = (TextView) rootView.findViewById(R.id.max_pressure_unit_textview);
            maxPressureUnitTextView.setText(UnitManager.getInstance(getContext()).pressureUnitName());

            TextView controlModeTextView = (TextView) rootView.findViewById(R.id.control_mode_textview);
            final Spinner controlModeSpinner = (Spinner) rootView.findViewById(R.id.control_mode_spinner);

            // The spinner lists the BscVariant labels in the order getLabels returns them. The
            // listener maps a position back through getAll(), so both must use the same order.
            controlModeSpinner.setAdapter(new ChoiceAdapter(getContext(),
                    R.layout.list_item_single_choice,
                    BscVariant.getLabels(getContext())));

            controlModeTextView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Impact/impact.ttf"));
            // Selecting by getCode() relies on each variant's code being equal to its position in
            // the label list and in getAll().
            controlModeSpinner.setSelection(controlMode.getCode());
            controlModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Each selection stores the position as the new mode, replaces controlMode and
                    // reapplies visibility at once. The other fields are not saved here, apart
                    // from the rate that applyControlMode itself writes.
                    AppSettings.openPreferences().setSectionControlMode(i);
                    controlMode = BscVariant.getAll()[i];
                    applyControlMode();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {}
            });

            // Applies the loaded mode directly once, so the right groups are visible on first
            // display.
            applyControlMode();

            // Registered last, after every field the receiver writes to has been assigned.
            // onDestroy removes it.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(unitChangeReceiver, UnitEvent.UNIT_CONFIG_CHANGED.getFilter());
        }
        return rootView;
    }

    /**
     * Writes the fields of the current mode back to settings, converting each from display to base
     * units. BSC saves four check boxes and returns, leaving regulator inversion and max pressure
     * untouched. The other three modes break to the shared block at the end, and any other mode
     * returns without saving.
     */
    @Override
    public void onSettingsChanged() {
        switch (controlMode) {
            case BSC:
                AppSettings.openPreferences().setImplementSwitchEnabled(externalImplementCheckBox.isChecked());
                AppSettings.openPreferences().setMainSectionInverted(invertMainCheckBox.isChecked());
                AppSettings.openPreferences().setSectionsInverted(invertSectionsCheckBox.isChecked());
                AppSettings.openPreferences().setSwitchSectionsWithMain(switchingValvesCheckBox.isChecked());
                return;
            case BSC_PLUS:
                // A nozzle picked in the spinner listener replaces the stored type; -1 keeps the
                // current one.
                if(selectedNozzleIndex != -1) {
                    AppSettings.openPreferences().setNozzleType(selectedNozzleIndex);
                }
                AppSettings.openPreferences().setDensityLevel((float) UnitManager.getInstance(getContext()).densityToBase(readValue(densityEditText)));
                AppSettings.openPreferences().setDistanceBetweenNozzles((float) UnitManager.getInstance(getContext()).lengthToBase(readValue(distanceEditText)));
                // The tank field is stored as both the initial and the actual level, so each save
                // resets the actual level to the amount entered.
                AppSettings.openPreferences().setInitialTankLiquidLevel((float) UnitManager.getInstance(getContext()).volumeToBase(readValue(tankLevelEditText)));
                AppSettings.openPreferences().setActualTankLiquidLevel((float) UnitManager.getInstance(getContext()).volumeToBase(readValue(tankLevelEditText)));
            break;
            case BSC_PRESS:
                if(selectedNozzleIndex != -1) {
                    AppSettings.openPreferences().setNozzleType(selectedNozzleIndex);
                }
                AppSettings.openPreferences().setManualPressure((float) UnitManager.getInstance(getContext()).pressureToBase(readValue(pressureEditText)));
                AppSettings.openPreferences().setSprayerAppRate((float) UnitManager.getInstance(getContext()).rateToBase(readValue(applicationRateEditText)));
                AppSettings.openPreferences().setInitialTankLiquidLevel((float) UnitManager.getInstance(getContext()).volumeToBase(readValue(tankLevelEditText)));
                AppSettings.openPreferences().setActualTankLiquidLevel((float) UnitManager.getInstance(getContext()).volumeToBase(readValue(tankLevelEditText)));
                AppSettings.openPreferences().setDensityLevel((float) UnitManager.getInstance(getContext()).densityToBase(readValue(densityEditText)));
                AppSettings.openPreferences().setRegulationMinSpeed((float) UnitManager.getInstance(getContext()).speedToBase(readValue(minSpeedEditText)));
                AppSettings.openPreferences().setDistanceBetweenNozzles((float) UnitManager.getInstance(getContext()).lengthToBase(readValue(distanceEditText)));
                // Clamps first so the stored percent always lies between 1 and 340, even if the
                // field still has focus and its focus listener has not run. This needs
                // dynamicEditText to have been bound by applyControlMode. The double read back is
                // then cast to int.
                clampToRange(dynamicEditText);
                AppSettings.openPreferences().setBscRegulationDynamicPercent((int)readValue(dynamicEditText));
            break;
            case BSC_FLOW:
                AppSettings.openPreferences().setSprayerAppRate((float) UnitManager.getInstance(getContext()).rateToBase(readValue(applicationRateEditText)));
                AppSettings.openPreferences().setInitialTankLiquidLevel((float) UnitManager.getInstance(getContext()).volumeToBase(readValue(tankLevelEditText)));
                AppSettings.openPreferences().setActualTankLiquidLevel((float) UnitManager.getInstance(getContext()).volumeToBase(readValue(tankLevelEditText)));
                AppSettings.openPreferences().setDistanceBetweenNozzles((float) UnitManager.getInstance(getContext()).lengthToBase(readValue(distanceEditText)));
                AppSettings.openPreferences().setRegulationMinSpeed((float) UnitManager.getInstance(getContext()).speedToBase(readValue(minSpeedEditText)));
                clampToRange(dynamicEditText);
                AppSettings.openPreferences().setBscRegulationDynamicPercent((int)readValue(dynamicEditText));
                // The impulse count is read as a double and cast to int, so "12.7" is stored as
                // 12, and an unparsable field stores 0.
                AppSettings.openPreferences().setBscFlowmeterImpulsePerLiter((int)readValue(rootView.findViewById(R.id.flowmeter_impulse_edittext)));
                break;
            default:
                return;
        }
        // Shared by BSC_PLUS, BSC_PRESS and BSC_FLOW. All five check boxes and max pressure are
        // saved, including values whose containers are hidden in that mode, such as max pressure
        // in BSC_PLUS.
        AppSettings.openPreferences().setImplementSwitchEnabled(externalImplementCheckBox.isChecked());
        AppSettings.openPreferences().setMainSectionInverted(invertMainCheckBox.isChecked());
        AppSettings.openPreferences().setSectionsInverted(invertSectionsCheckBox.isChecked());
        AppSettings.openPreferences().setRegulatorInverted(invertRegulatorCheckBox.isChecked());
        AppSettings.openPreferences().setMaxPressure((float) UnitManager.getInstance(getContext()).pressureToBase(readValue(maxPressureEditText)));
        AppSettings.openPreferences().setSwitchSectionsWithMain(switchingValvesCheckBox.isChecked());
    }

    /**
     * Only forwards to the base class; all view setup is in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the receiver that onCreateView registered once for this instance, so no further
        // unit events reach its views.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(unitChangeReceiver);
    }
}
