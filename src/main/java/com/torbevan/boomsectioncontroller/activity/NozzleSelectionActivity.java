/*
 * Dialog for choosing a nozzle: a spinner lists the catalog, and a WebView shows an HTML table of
 * application rates with one row per pressure in the chosen nozzle's flow table and one column per
 * speed in a fixed list. onCreate sizes the window, fills the spinner, restores the saved nozzle
 * and nozzle spacing, shows the spacing and draws the table; every spinner change redraws it. The
 * chosen position is kept in the static selectedIndex and saved to preferences and
 * SprayerConfigFragment.nozzleIndex only when OK is pressed. The add button opens
 * CreateNozzleActivity, and pausing blanks the WebView and finishes the dialog.
 */
package com.torbevan.boomsectioncontroller.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.torbevan.boomsectioncontroller.R;
import com.torbevan.boomsectioncontroller.nozzle.Nozzle;
import com.torbevan.boomsectioncontroller.nozzle.NozzleAdapter;
import com.torbevan.boomsectioncontroller.nozzle.NozzleCatalog;
import com.torbevan.boomsectioncontroller.units.UnitManager;
import com.torbevan.boomsectioncontroller.fragment.SprayerConfigFragment;
import com.torbevan.boomsectioncontroller.settings.AppSettings;

public class NozzleSelectionActivity extends BaseDialogActivity {

    /**
     * Static, so the chosen position outlives this instance; -1 means no choice has been made yet
     * and makes the OK handler skip saving.
     */
    static int selectedIndex = -1;
    private Spinner nozzleSpinner;
    private WebView apprateWebView;
    private TextView spacingText;

    private Button addNozzleButton;

    /**
     * Kept in internal speed units; only the header cells convert them for display, while the rate
     * math below uses the raw values.
     */
    private double[] speeds = new double[]{2.0, 4.0, 6.0, 8.0, 10.0, 12.0, 14.0, 16.0,18.0};

    double nozzleSpacing = 0.0;

    View.OnClickListener addNozzleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(NozzleSelectionActivity.this, CreateNozzleActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    };


    AdapterView.OnItemSelectedListener nozzleSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            NozzleSelectionActivity.selectedIndex = position;
            loadApprateTable(NozzleSelectionActivity.selectedIndex);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }

    };

    private void loadApprateTable(int nozzleIndex) {

        // Worked example: a spacing of 0.5 gives Sp = 50; a flow-table value of 0.001 gives flowLh
        // = 60, and at speed 8 the cell is 60 / (8 * 50) = 0.15 before rateToDisplay converts it.
        // A spacing of 0 makes every cell divide by zero, which in double arithmetic yields
        // Infinity rather than an exception.
        double Sp = nozzleSpacing * 100;

        String pu = UnitManager.getInstance(getBaseContext()).pressureUnitName();
        String su = UnitManager.getInstance(getBaseContext()).speedUnitName();

        // The index is used directly as a catalog position, so it must lie within the list
        // returned by getNozzles.
        Nozzle nozzle = NozzleCatalog.getInstance(getBaseContext()).getNozzles().get(nozzleIndex);
        double[][] flowTable = nozzle.getFlowTable();

        String html = "<div align=\"center\"><table style=\"color:white;font-size:16px\">" +
                "<tr><th></th>";
        for (double currentSpeed : speeds) {
            html += "<th><strong>    " + String.format("%.1f", UnitManager.getInstance(this).speedToDisplay(currentSpeed)) + " " + su + "    </strong></th>";
        }
        html += "</tr></br>";

        float Lha = 0;
        final String endhtml = "</tr>";

        // One table row per flow-table row: column 0 becomes the row label through
        // pressureToDisplay and column 1 feeds every speed cell of that row.
        for (double[] row : flowTable) {
            html = html + "<tr><th><strong> " + String.format("%.1f", UnitManager.getInstance(this).pressureToDisplay(row[0])) + " " + pu + "      </strong></th>";
            double flowLh = row[1] * 60000;
            for(double currentSpeed : speeds) {
                Lha = (float) (flowLh / (currentSpeed * Sp));
                html += "<td style=\"border:0.5px solid grey;text-align:center;font-size:18px\"> " + String.format("%.1f", UnitManager.getInstance(this).rateToDisplay(Lha)) + " </td>";
            }

            html += endhtml;

        }

        html += "</table></div>";

        String pu1 = getResources().getString(R.string.unit_of_apprate_values);

        html += "</br><p align=\"center\" style=\"color:white;font-size:18px;\">" + pu1 + " " + UnitManager.getInstance(getBaseContext()).rateUnitName() + "</p>";

        // The page is loaded as inline HTML with no base URL; the transparent background lets the
        // dialog show behind the white text.
        apprateWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        apprateWebView.setBackgroundColor(getResources().getColor(R.color.transparent));

    }

    private View.OnClickListener okClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (NozzleSelectionActivity.selectedIndex != -1){
                AppSettings.openPreferences().setNozzleType(NozzleSelectionActivity.selectedIndex);
                SprayerConfigFragment.nozzleIndex = NozzleSelectionActivity.selectedIndex;
            }

            NozzleSelectionActivity.this.finish();
        }

    };

    /*
        Overrides
     */

    @Override
    protected void inflateBody() {
        NozzleSelectionActivity.this.headerText.setText(R.string.additional_config_header);
        this.bodyLayout.addView(View.inflate(NozzleSelectionActivity.this, R.layout.nozzle_selection_activity, null));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        Log.i("NozzleSelectionActivity", "onCreate");
        super.onCreate(savedInstanceState);


        // Landscape is requested on every SDK level except exactly O.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O || Build.VERSION.SDK_INT > Build.VERSION_CODES.O)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        double x = size.x;
        // The window is 90% of the screen width, capped at the sprayer_config_activity_width
        // dimension: on a 1000 px screen newValue is 900, and if that dimension were 800 the
        // window would use 800.
        double newValue = x * 0.9;
        if(newValue <  getResources().getDimensionPixelSize(R.dimen.sprayer_config_activity_width))
            getWindow().setLayout((int)(newValue), WindowManager.LayoutParams.WRAP_CONTENT);
        else
            getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.sprayer_config_activity_width),WindowManager.LayoutParams.WRAP_CONTENT);

        apprateWebView =(WebView)findViewById(R.id.nozzle_apprate_table_textview);
        nozzleSpinner = (Spinner) findViewById(R.id.section_nozzle_spinner);
        NozzleAdapter adapter = new NozzleAdapter(this.getBaseContext(), NozzleCatalog.getInstance(this.getBaseContext()).getNozzles());
        // The listener is attached before the adapter and the saved selection, so the position set
        // below can also reach selectedIndex through the listener.
        nozzleSpinner.setOnItemSelectedListener(nozzleSelectedListener);
        nozzleSpinner.setAdapter(adapter);

        // The saved nozzle's id serves both as the spinner position and as the catalog index, so
        // ids must match catalog order.
        int nozzleIndex = AppSettings.openPreferences().getNozzleType(getBaseContext()).getId();
        nozzleSpinner.setSelection(nozzleIndex);

        double nSpacing = AppSettings.openPreferences().getDistanceBetweenNozzles();
        nozzleSpacing = nSpacing;

        String value = String.format("%.2f", UnitManager.getInstance(this).lengthToDisplay(nSpacing));
        this.spacingText = (TextView) findViewById(R.id.distance_between_nozzles_textview);

        this.spacingText.setText(value + " " + UnitManager.getInstance(this).lengthUnitName());

        Button okButton = (Button) findViewById(R.id.ok_button);
        okButton.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/TrebuchetMS/trebuc.ttf"));
        okButton.setOnClickListener(NozzleSelectionActivity.this.okClickListener);

        this.addNozzleButton = (Button) findViewById(R.id.add_nozzle_button);
        this.addNozzleButton.setOnClickListener(this.addNozzleClickListener);

        // Drawn directly as well, so the table appears without waiting for the spinner callback.
        loadApprateTable(nozzleIndex);

    }


    @Override
    protected void onDestroy() {
        Log.i("NozzleSelectionActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        Log.i("NozzleSelectionActivity", "onPause");
        super.onPause();
        // The page is blanked and the reference dropped, and the activity finishes on every pause,
        // so the dialog does not come back when the user returns.
        apprateWebView.loadUrl("javascript:document.open();document.close();");
        apprateWebView = null;

        finish();
        Log.i("NozzleSelectionActivity", "finish called");
    }


}
