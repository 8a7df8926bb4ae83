/*
 * Settings page for measurement units: eight spinners, one per quantity (length, speed, area,
 * pressure, application rate, volume, capacity, liquid density), each filled with names from
 * UnitManager and preset from AppSettings. Choosing an entry stores its position as that
 * quantity's unit and sends a UNIT_CONFIG_CHANGED local broadcast so listening screens can
 * refresh. The view tree is built once and reused, so spinners and their listeners are wired a
 * single time per fragment instance. As a BaseSectionFragment it is also reached by the hosting
 * activity's settings-changed notification.
 */
package com.torbevan.boomsectioncontroller.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torbevan.boomsectioncontroller.R;
import com.torbevan.boomsectioncontroller.event.UnitEvent;
import com.torbevan.boomsectioncontroller.units.UnitManager;
import com.torbevan.boomsectioncontroller.settings.AppSettings;
import com.torbevan.boomsectioncontroller.userinterface.ChoiceAdapter;

public class UnitConfigFragment extends BaseSectionFragment {

    /**
     * Cached view: built on the first onCreateView and returned unchanged afterwards.
     */
    private View rootView;

    /*
        UI event listeners
     */

    AdapterView.OnItemSelectedListener pressureListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The spinner position is stored directly as the unit setting, so the order of the
            // names from UnitManager must match the indexes AppSettings uses; the same holds for
            // every listener below.
            AppSettings.openPreferences().setPressureUnit(position);
            // Every selection event stores and broadcasts, even when the chosen position equals
            // the stored one; there is no change check.
            notifyUnitsChanged();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }

    };

    AdapterView.OnItemSelectedListener applicationRateListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            AppSettings.openPreferences().setApplicationRateUnit(position);
            notifyUnitsChanged();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }

    };

    AdapterView.OnItemSelectedListener capacityListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            AppSettings.openPreferences().setLiquidCapacityUnit(position);
            notifyUnitsChanged();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }

    };

    AdapterView.OnItemSelectedListener liquidDensityListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            AppSettings.openPreferences().setLiquidDensityUnit(position);
            notifyUnitsChanged();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }

    };

    AdapterView.OnItemSelectedListener volumeListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            AppSettings.openPreferences().setVolumeUnit(position);
            notifyUnitsChanged();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }

    };

    AdapterView.OnItemSelectedListener lengthListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            AppSettings.openPreferences().setLengthUnit(position);
            notifyUnitsChanged();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }

    };

    AdapterView.OnItemSelectedListener speedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            AppSettings.openPreferences().setSpeedUnit(position);
            notifyUnitsChanged();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }

    };

    AdapterView.OnItemSelectedListener areaListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            AppSettings.openPreferences().setAreaUnit(position);
            notifyUnitsChanged();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }

    };

    /**
     * Sends a UNIT_CONFIG_CHANGED intent through LocalBroadcastManager, which delivers only to
     * receivers registered in this app process; getContext is passed on, so this must run while
     * the fragment is attached.
     */
    private void notifyUnitsChanged() {

        // application broadcast notification of settings change
        Intent intent = UnitEvent.UNIT_CONFIG_CHANGED.getIntent();
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

    }


    /*
        Overrides
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view tree and its spinners are created only once per fragment instance; later calls
        // return the same view, with the spinners keeping their current selections and listeners.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_units, container, false);

            // spinner is reused for the volume, capacity and density spinners, which need no later
            // reference.
            Spinner spinner;
            ChoiceAdapter adapter;

            // Each spinner is given its adapter and listener before its stored selection is
            // applied, so the position exists in the adapter when setSelection runs.
            Spinner lengthSpinner = (Spinner) rootView.findViewById(R.id.unit_length_spinner);
            // ChoiceAdapter shows the unit names with the list_item_single_choice row layout;
            // UnitManager is fetched again for each spinner.
            adapter = new ChoiceAdapter(this.getContext(), R.layout.list_item_single_choice, UnitManager.getInstance(this.getContext()).lengthUnitNames());
            lengthSpinner.setAdapter(adapter);
            lengthSpinner.setOnItemSelectedListener(lengthListener);

            Spinner speedSpinner = (Spinner) rootView.findViewById(R.id.unit_speed_spinner);
            adapter = new ChoiceAdapter(this.getContext(), R.layout.list_item_single_choice, UnitManager.getInstance(getContext()).speedUnitNames());
            speedSpinner.setAdapter(adapter);
            speedSpinner.setOnItemSelectedListener(speedListener);

            Spinner areaSpinner = (Spinner) rootView.findViewById(R.id.unit_area_spinner);
            adapter = new ChoiceAdapter(this.getContext(), R.layout.list_item_single_choice, UnitManager.getInstance(getContext()).areaUnitNames());
            areaSpinner.setAdapter(adapter);
            areaSpinner.setOnItemSelectedListener(areaListener);

            ((TextView) rootView.findViewById(R.id.unit_length_textview)).
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Impact/impact.ttf"));
            ((TextView) rootView.findViewById(R.id.unit_speed_textview)).
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Impact/impact.ttf"));
            ((TextView) rootView.findViewById(R.id.unit_area_textview)).
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Impact/impact.ttf"));
            ((TextView) rootView.findViewById(R.id.unit_application_rate_textview)).
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Impact/impact.ttf"));
            ((TextView) rootView.findViewById(R.id.unit_pressure_textview)).
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Impact/impact.ttf"));
            ((TextView) rootView.findViewById(R.id.unit_volume_textview)).
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Impact/impact.ttf"));
            ((TextView) rootView.findViewById(R.id.unit_liquid_density_textview)).
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Impact/impact.ttf"));
            ((TextView) rootView.findViewById(R.id.unit_capacity_textview)).
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Impact/impact.ttf"));

            // Because the listeners are already attached, restoring the stored positions can fire
            // them, writing the same value back and sending a broadcast for each spinner.
            lengthSpinner.setSelection(AppSettings.openPreferences().getLengthUnit(), true);
            speedSpinner.setSelection(AppSettings.openPreferences().getSpeedUnit(), true);
            areaSpinner.setSelection(AppSettings.openPreferences().getAreaUnit(), true);


            Spinner pressureSpinner = (Spinner) rootView.findViewById(R.id.unit_pressure_spinner);
            adapter = new ChoiceAdapter(this.getContext(), R.layout.list_item_single_choice, UnitManager.getInstance(getContext()).pressureUnitNames());
            pressureSpinner.setAdapter(adapter);
            pressureSpinner.setOnItemSelectedListener(pressureListener);

            Spinner rateSpinner = (Spinner) rootView.findViewById(R.id.unit_application_rate_spinner);
            adapter = new ChoiceAdapter(this.getContext(), R.layout.list_item_single_choice, UnitManager.getInstance(getContext()).rateUnitNames());
            rateSpinner.setAdapter(adapter);
            rateSpinner.setOnItemSelectedListener(applicationRateListener);

            pressureSpinner.setSelection(AppSettings.openPreferences().getPressureUnit(), true);
            rateSpinner.setSelection(AppSettings.openPreferences().getApplicationRateUnit(), true);


            // The last three spinners each get adapter, listener and selection one after another
            // rather than in a group.
            spinner = (Spinner) rootView.findViewById(R.id.unit_volume_spinner);
            adapter = new ChoiceAdapter(this.getContext(), R.layout.list_item_single_choice, UnitManager.getInstance(getContext()).volumeUnitNames());
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(volumeListener);

            spinner.setSelection(AppSettings.openPreferences().getVolumeUnit(), true);


            spinner = (Spinner) rootView.findViewById(R.id.unit_capacity_spinner);
            adapter = new ChoiceAdapter(this.getContext(), R.layout.list_item_single_choice, UnitManager.getInstance(getContext()).capacityUnitNames());
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(capacityListener);

            spinner.setSelection(AppSettings.openPreferences().getLiquidCapacityUnit(), true);


            spinner = (Spinner) rootView.findViewById(R.id.unit_liquid_density_spinner);
            adapter = new ChoiceAdapter(this.getContext(), R.layout.list_item_single_choice, UnitManager.getInstance(getContext()).densityUnitNames());
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(liquidDensityListener);

            spinner.setSelection(AppSettings.openPreferences().getLiquidDensityUnit(), true);

        }

        return rootView;
    }

}
