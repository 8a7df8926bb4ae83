/*
 * Edits the test speed setting in a dialog. onCreate fills a checkbox and a text field from
 * AppSettings, showing the stored speed converted to the display unit. The OK button writes both
 * back, converting the typed speed to the base unit, and then closes the dialog. inflateBody
 * supplies the title and body layout that the base class asks for; these must exist before
 * onCreate looks up its views.
 */
package com.torbevan.boomsectioncontroller.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.torbevan.boomsectioncontroller.R;
import com.torbevan.boomsectioncontroller.settings.AppSettings;
import com.torbevan.boomsectioncontroller.units.UnitManager;

/**
 * Dialog activity for test speed configuration.
 */
public class SpeedTestActivity extends BaseDialogActivity{
    private CheckBox enableCheckBox;
    private TextView unitTextView;
    private EditText speedEditText;

    // Parses a decimal number, a comma is accepted as separator; 0.0 on failure.
    private double parseEditText(View view){
        double result = 0.0;
        EditText editText = (EditText) view;
        if (editText != null){
            if (editText.getText() != null && editText.getText().equals("") == false){
                try {
                    String input = editText.getText().toString();
                    if (input != null && input.contains(",")){
                        // Only the first comma is replaced, so "12,5" becomes 12.5, while
                        // "1,234,5" fails to parse and yields 0.0.
                        input = input.replaceFirst(",", ".");
                    }

                    result = Double.parseDouble(input);
                }catch (NumberFormatException ex){
                    Log.e("SizeAndAlignment", "String-Double cast exception. String was: " + editText.getText());
                    ex.printStackTrace();
                }
            }
        }

        return result;
    }

    private View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AppSettings.openPreferences().setTestSpeedState(enableCheckBox.isChecked());
            // Empty or unparseable input saves speedToBase(0.0). The value is stored in base
            // units, the inverse of the conversion used when the field is filled.
            AppSettings.openPreferences().setTestSpeedValue(UnitManager.getInstance(getApplicationContext()).speedToBase(parseEditText(speedEditText)));

            finish();
        }
    };

    @Override
    protected void inflateBody() {
        headerText.setText(R.string.test_speed_configuration);
        View body = View.inflate(this, R.layout.test_speed_activity, null);
        bodyLayout.addView(body);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("SpeedTestActivity", "onCreate");
        // super.onCreate sets the content view and calls inflateBody, so the body views looked up
        // below exist only after this call.
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O){
            // Orientation is left unlocked on API 26.
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        enableCheckBox = (CheckBox) findViewById(R.id.test_speed_enable);
        enableCheckBox.setChecked(AppSettings.openPreferences().isTestSpeedEnabled());

        unitTextView = (TextView) findViewById(R.id.test_speed_unit_textview);
        unitTextView.setText(UnitManager.getInstance(getApplicationContext()).speedUnitName());

        speedEditText = (EditText) findViewById(R.id.test_speed_edittext);
        float speed = AppSettings.openPreferences().getTestSpeedValue();
        // String.format uses the default locale, so the prefilled text may contain a comma as
        // decimal separator, which parseEditText accepts.
        speedEditText.setText(String.format("%.1f", UnitManager.getInstance(getApplicationContext()).speedToDisplay(speed)));

        Button okBtn = (Button) findViewById(R.id.ok_button);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/TrebuchetMS/trebuc.ttf");
        okBtn.setTypeface(tf);
        // In this dialog, settings are written only from this button; leaving the dialog another
        // way keeps the stored values unchanged.
        okBtn.setOnClickListener(okClickListener);
    }
}
