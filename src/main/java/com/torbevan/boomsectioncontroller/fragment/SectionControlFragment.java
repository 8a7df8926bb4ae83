/*
 * Lets the user set how many boom sections are shown (up to twenty layouts) and each section's
 * width, drawing the visible sections with layout weights in proportion to their widths and
 * showing their summed width. onAttach must run before onCreateView, because nearly every method
 * reaches resources, the unit manager and the window through the stored activity. onCreateView
 * builds the view once, fills sectionLayouts, loads the saved widths and registers for unit
 * changes. The spinner, the two apply buttons and section selection then change the shared
 * sectionCount, selectedIndex and width texts, and onSettingsChanged writes the visible widths,
 * their total and the count back to the settings.
 */
package com.torbevan.boomsectioncontroller.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torbevan.boomsectioncontroller.R;
import com.torbevan.boomsectioncontroller.compoundcontrol.SectionControlLayout;
import com.torbevan.boomsectioncontroller.event.UnitEvent;
import com.torbevan.boomsectioncontroller.settings.AppSettings;
import com.torbevan.boomsectioncontroller.units.UnitManager;
import com.torbevan.boomsectioncontroller.userinterface.ChoiceAdapter;

import java.util.ArrayList;

public class SectionControlFragment extends BaseSectionFragment implements SectionControlLayout.SectionListener {
    private TextView sectionIndexText;
    private Activity activity;
    /**
     * Stands in for any section whose width is below 1.0E-7 when weights are computed, so an empty
     * section still gets space.
     */
    private float defaultWidth = 1.0f;
    private View rootView;
    /**
     * Number of leading layouts that are shown, summed and saved; the spinner and the stored
     * setting both overwrite it.
     */
    private int sectionCount = 1;
    private Spinner sectionCountSpinner;
    private LinearLayout sectionsContainer;
    public EditText widthEditText;
    /**
     * Read only to build the initial total text in onCreateView.
     */
    private double vehicleWidth;
    /**
     * The layout whose highlight is currently toggled on; null until the first selection.
     */
    private SectionControlLayout selectedSectionLayout;
    /**
     * Zero-based position in sectionLayouts that the apply button writes to; it is the layout's
     * one-based index minus one.
     */
    private int selectedIndex = 0;
    /**
     * Filled once in onCreateView with twenty layouts, where position i carries index i + 1.
     */
    private ArrayList<SectionControlLayout> sectionLayouts = new ArrayList<>();
    /**
     * On a unit change, relabels all layouts and the width entry box, reloads the stored widths in
     * the new unit, and recomputes the total.
     */
    public final BroadcastReceiver unitChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions are ignored; only the unit-change action relabels and reloads.
            if (intent.getAction().equals(UnitEvent.UNIT_CONFIG_CHANGED.name())) {
                for (int i = 0; i < sectionLayouts.size(); i++) {
                    sectionLayouts.get(i).setUnit(UnitManager.getInstance(activity.getBaseContext()).lengthUnitName());
                }

                ((TextView) rootView.findViewById(R.id.sc_unit_textview)).setText(UnitManager.getInstance(activity.getBaseContext()).lengthUnitName());
                // Reloads from the stored string, so width edits not yet saved by
                // onSettingsChanged are replaced.
                loadSectionWidths(AppSettings.openPreferences().getSectionWidths());
                updateVehicleWidth();
            }
        }
    };

    // The stored widths are underscore-separated and scaled by 1000.
    private void loadSectionWidths(String sectionControlWidthSettings) {
        Log.i("SectionControlFragment2", "sectionControlWidthSettings: " + sectionControlWidthSettings);
        // Stored values use the base unit times 1000: "2500_3000" becomes 2.5 and 3.0 base units,
        // each converted to the display unit before being set.
        String[] widthStrings = sectionControlWidthSettings.split("_");

        // Entry i goes to layout i; layouts beyond the number of entries keep their current text.
        for (int i = 0; i < widthStrings.length; ++i) {
            String value = widthStrings[i];
            Double width = this.parseWidth(value);
            width = UnitManager.getInstance(this.activity.getBaseContext()).lengthToDisplay(width / 1000.0d);
            this.sectionLayouts.get(i).setWidthText(width);
        }

    }

    /**
     * Replaces the first comma with a dot before parsing, so "1,5" gives 1.5; text that still
     * fails to parse is logged and yields 0.0.
     */
    private Double parseWidth(String value) {
        Double parsedValue = 0.0d;
        if (value == null && value.equals("")) {
            return parsedValue;
        } else {
            try {
                String number = value;
                if (value != null && value.contains(",")) {
                    number = value.replaceFirst(",", ".");
                }

                parsedValue = Double.parseDouble(number);
                return parsedValue;
            } catch (NumberFormatException e) {
                Log.e("SectionControlFragment2", "String-Double cast exception. String was: " + value);
                e.printStackTrace();
                return parsedValue;
            }
        }
    }

    /**
     * Only the first comma is replaced, and null is returned unchanged.
     */
    private String normalizeDecimal(String value) {
        if (value != null && value.contains(",")) {
            value = value.replaceFirst(",", ".");
        }

        return value;
    }

    /**
     * Sums only the visible sections and shows one decimal; 1.25 + 2.0 shows "3.3". The initial
     * text set in onCreateView uses two decimals.
     */
    private void updateVehicleWidth() {
        float updatedVehicleWidthValue = 0.0F;

        // Hidden layouts past sectionCount are left out of the total.
        for (int i = 0; i < this.sectionCount; ++i) {
            SectionControlLayout layout = this.sectionLayouts.get(i);
            Double sectionWidth = Double.valueOf(this.normalizeDecimal(layout.getWidthText()));
            updatedVehicleWidthValue = (float) (updatedVehicleWidthValue + sectionWidth);
        }

        TextView widthTextView = (TextView) this.rootView.findViewById(R.id.section_control_vehicle_width_value_textview);
        widthTextView.setText(String.format("%.1f", updatedVehicleWidthValue) + " " + UnitManager.getInstance(this.activity.getBaseContext()).lengthUnitName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built only on the first call; later calls return the cached rootView with
        // its listeners and receiver already in place.
        if (this.rootView == null) {

            this.rootView = inflater.inflate(R.layout.fragment_sectioncontrol2, container, false);
            // The stored total is converted to the display unit and shown with two decimals until
            // updateVehicleWidth rewrites it with one.
            this.vehicleWidth = UnitManager.getInstance(this.activity.getBaseContext()).lengthToDisplay(AppSettings.openPreferences().getSectionTotalWidth());
            String vehicleWidthStr = String.format("%.2f", this.vehicleWidth);



            this.widthEditText = (EditText) this.rootView.findViewById(R.id.sc_selected_sectionwidth_edittext);
            // On focus the caret moves to the end of the text.
            this.widthEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        ((EditText) v).setSelection(((EditText) v).getText().length());
                    }

                }
            });
            this.sectionIndexText = (TextView) this.rootView.findViewById(R.id.sc_selected_section_index);



            TextView vehicleWidthText = (TextView) this.rootView.findViewById(R.id.section_control_vehicle_width_value_textview);
            vehicleWidthText.setText(vehicleWidthStr + " " + UnitManager.getInstance(this.activity.getBaseContext()).lengthUnitName());


            TextView unitTextView = (TextView) this.rootView.findViewById(R.id.sc_unit_textview);
            unitTextView.setText(UnitManager.getInstance(this.activity.getBaseContext()).lengthUnitName());

            Button applyButton = (Button) this.rootView.findViewById(R.id.sc_apply_button);
            applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Writes only to the layout at selectedIndex, which onSectionSelected sets.
                    SectionControlLayout sectionControlLayout = sectionLayouts.get(selectedIndex);
                    sectionControlLayout.setWidthText(parseWidth(widthEditText.getText().toString()));
                    // Hides the soft keyboard after applying.
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    // Weights are recomputed before the total so the bar widths and the summed
                    // label both reflect the new value.
                    updateLayoutWeights();
                    updateVehicleWidth();
                }
            });
            Button applyToAllButton = (Button) this.rootView.findViewById(R.id.sc_apply_to_all_button);
            applyToAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Covers all twenty layouts, so hidden sections also get the value and show it
                    // when the count is raised.
                    for (SectionControlLayout sectionLayout : sectionLayouts) {
                        sectionLayout.setWidthText(parseWidth(widthEditText.getText().toString()));
                    }

                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    updateLayoutWeights();
                    updateVehicleWidth();
                }
            });
            this.sectionCountSpinner = (Spinner) this.rootView.findViewById(R.id.section_number_value_spinner);
            ChoiceAdapter spinnerAdapter = new ChoiceAdapter(this.activity, R.layout.list_item_single_choice, this.activity.getResources().getStringArray(R.array.supported_section_numbers_array));
            this.sectionCountSpinner.setAdapter(spinnerAdapter);
            this.sectionCountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The count is the number parsed from the array entry at the chosen position,
                    // not the position itself.
                    sectionCount = Integer.parseInt(activity.getResources().getStringArray(R.array.supported_section_numbers_array)[position]);
                    updateLayoutWeights();
                    updateVehicleWidth();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Selects the stored count minus one, so a stored 4 selects position 3.
            sectionCountSpinner.setSelection(AppSettings.openPreferences().getSectionControlNumber() - 1, true);

            this.sectionsContainer = (LinearLayout) this.rootView.findViewById(R.id.sections_container);
            this.sectionLayouts.add((SectionControlLayout) this.sectionsContainer.findViewById(R.id.section_control_layout_1));
            this.sectionLayouts.add((SectionControlLayout) this.sectionsContainer.findViewById(R.id.section_control_layout_2));
            this.sectionLayouts.add((SectionControlLayout) this.sectionsContainer.findViewById(R.id.section_control_layout_3));
            this.sectionLayouts.add((SectionControlLayout) this.sectionsContainer.findViewById(R.id.section_control_layout_4));
            this.sectionLayouts.add((SectionControlLayout) this.sectionsContainer.findViewById(R.id.section_control_layout_5));
            this.sectionLayouts.add((SectionControlLayout) this.sectionsContainer.findViewById(R.id.section_control_layout_6));
            this.sectionLayouts.add((SectionControlLayout) this.sectionsContainer.findViewById(R.id.section_control_layout_7));
            this.sectionLayouts.add((SectionControlLayout) this.sectionsContainer.findViewById(R.id.section_control_layout_8));
            this.sectionLayouts.add((SectionControlLayout) this.sectionsContainer.findViewById(R.id.section_control_layout_9));
            this.sectionLayouts.add((SectionControlLayout) this.sectionsContainer.findViewById(R.id.section_control_layout_10));
            this.sectionLayouts.add((SectionControlLayout) this.sectionsContainer.findViewById(R.id.section_control_layout_11));
            this.sectionLayouts.add((SectionControlLayout) this.sectionsContainer.findViewById(R.id.section_control_layout_12));
            this.sectionLayouts.add((SectionControlLayout) this.sectionsContainer.findViewById(R.id.section_control_layout_13));
            this.sectionLayouts.add((SectionControlLayout) this.sectionsContainer.findViewById(R.id.section_control_layout_14));
            this.sectionLayouts.add((SectionControlLayout) this.sectionsContainer.findViewById(R.id.section_control_layout_15));
            this.sectionLayouts.add((SectionControlLayout) this.sectionsContainer.findViewById(R.id.section_control_layout_16));
            this.sectionLayouts.add((SectionControlLayout) this.sectionsContainer.findViewById(R.id.section_control_layout_17));
            this.sectionLayouts.add((SectionControlLayout) this.sectionsContainer.findViewById(R.id.section_control_layout_18));
            this.sectionLayouts.add((SectionControlLayout) this.sectionsContainer.findViewById(R.id.section_control_layout_19));
            this.sectionLayouts.add((SectionControlLayout) this.sectionsContainer.findViewById(R.id.section_control_layout_20));

            // Every layout starts at width 0.0, so any layout the stored string does not reach
            // keeps 0.0 and is weighted with defaultWidth.
            for (int i = 0; i < this.sectionLayouts.size(); ++i) {
                SectionControlLayout sectionLayout = this.sectionLayouts.get(i);
                sectionLayout.setIndex(i + 1);
                sectionLayout.setOnSectionControlListener(this);
                sectionLayout.setUnit(UnitManager.getInstance(this.activity.getBaseContext()).lengthUnitName());
                sectionLayout.setWidthText(0.0);
            }

            // Set directly from settings so the weights below use the stored count.
            this.sectionCount = AppSettings.openPreferences().getSectionControlNumber();

            // Widths must be loaded before updateLayoutWeights, which parses each visible layout's
            // width text.
            this.loadSectionWidths(AppSettings.openPreferences().getSectionWidths());
            this.updateLayoutWeights();
            // Clicks the first layout so section 1 starts as the selection.
            this.sectionLayouts.get(0).performClick();
            // This registration pairs with the unregistration in onDestroy().
            LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(this.unitChangeReceiver, UnitEvent.UNIT_CONFIG_CHANGED.getFilter());
        }

        return this.rootView;
    }

    @Override
    public void onSettingsChanged() {
        String valueString = "";
        float updatedVehicleWidthValue = 0.0F;

        for (int i = 0; i < this.sectionCount; ++i) {
            SectionControlLayout layout = this.sectionLayouts.get(i);
            Double baseValue = UnitManager.getInstance(this.activity.getBaseContext()).lengthToBase(Double.valueOf(this.normalizeDecimal(layout.getWidthText())));
            updatedVehicleWidthValue = (float) (updatedVehicleWidthValue + baseValue);

            // Only entries after the first get a leading underscore, so the string has no leading
            // separator.
            if (i != 0) {
                valueString = valueString + "_" + String.valueOf(baseValue * 1000.0D);
            } else {
                valueString = valueString + String.valueOf(baseValue * 1000.0D);
            }
        }

        AppSettings.openPreferences().setSectionWidths(valueString);
        AppSettings.openPreferences().setSectionTotalWidth(updatedVehicleWidthValue);
        AppSettings.openPreferences().setSectionControlNumber(sectionCount);
    }

    @Override
    public void onSectionSelected(int index, String currentValue) {
        try {
            SectionControlLayout layout = this.sectionLayouts.get(index - 1);
            if (this.selectedSectionLayout != null) {
                this.selectedSectionLayout.toggleHighlight();
            }

            this.selectedSectionLayout = layout;
            // Focus is cleared before the width box requests it below, so the box's focus listener
            // runs and puts the caret at the end.
            View view = this.activity.getCurrentFocus();
            if (view != null) {
                view.clearFocus();
            }

            this.selectedSectionLayout.toggleHighlight();
        } catch (IndexOutOfBoundsException e) {
            Log.e("SectionControlFragment2", e.getMessage());
        }

        // Set even when the lookup above failed, since the catch only logs.
        this.selectedIndex = index - 1;
        if (this.selectedIndex < this.sectionLayouts.size()) {
            this.sectionIndexText.setText(Integer.toString(index));
            this.widthEditText.requestFocus();
            // The edit box is filled with the chosen section's current text, and the caret is then
            // moved past it.
            this.widthEditText.setText(currentValue);
            InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(this.widthEditText, InputMethodManager.SHOW_IMPLICIT);
            this.widthEditText.setSelection(this.widthEditText.getText().length());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for later use by onCreateView, the receiver and the listeners, which all reach the
        // activity through this field.
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Hides layouts past sectionCount and gives each visible one a weight proportional to its
     * width. With widths 2.0, 0 and 3.0, the empty one counts as 1.0, so the sum is 6.0, the
     * factor is 1666.67 and the weights are 3333, 1666 and 5000.
     */
    public void updateLayoutWeights() {
        float width;
        SectionControlLayout layout;
        float sumWidth = 0.0F;

        LinearLayout.LayoutParams params;
        for (int i = 0; i < this.sectionLayouts.size(); ++i) {
            layout = this.sectionLayouts.get(i);
            if (i >= this.sectionCount) {
                // Sections past sectionCount take no space.
                layout.setVisibility(View.GONE);
            } else {
                layout.setVisibility(View.VISIBLE);
                // Visible widths are parsed with Float, after swapping the first comma for a dot.
                width = Float.parseFloat(this.normalizeDecimal(layout.getWidthText()));
                Log.i("SectionControlFragment2", "COUNT - id: " + i + ", width: " + width);
                if (width < 1.0E-7F) {
                    width = this.defaultWidth;
                }

                sumWidth += width;
            }
        }

        // Scale the weights so that the visible sections add up to about 10000.
        float factor = 10000.0F / sumWidth;

        // The second pass reparses each width because only the sum was kept from the first.
        for (int i = 0; i < this.sectionCount; ++i) {
            layout = this.sectionLayouts.get(i);
            params = (LinearLayout.LayoutParams) layout.getLayoutParams();
            width = Float.parseFloat(this.normalizeDecimal(layout.getWidthText()));
            if (width < 1.0E-7F) {
                width = this.defaultWidth;
            }

            Log.i("SectionControlFragment2", "SET - id: " + i + ", width: " + width);
            // The cast truncates, so the weights can total slightly under 10000.
            params.weight = (int) (width * factor);
            layout.setLayoutParams(params);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("SectionControlFragment2", "Invisible");
        // Undoes the registration made in the first onCreateView.
        LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(this.unitChangeReceiver);
    }
}
