/*
 * Screen for creating or editing a nozzle inside the base dialog: it reads an optional nozzle id
 * from the launching intent, picks the create or edit header from it, inflates its form into the
 * dialog body and lets the cancel button close the screen.
 */
package com.torbevan.boomsectioncontroller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torbevan.boomsectioncontroller.R;
import com.torbevan.boomsectioncontroller.util.Placeholder;

import java.util.ArrayList;
import java.util.List;

public class CreateNozzleActivity extends BaseDialogActivity {

    private static final double[] presetSizes = new double[]{1.0,1.5,2.0,3.0,4.0,5.0,6.0,7.0};

    Placeholder nozzle = null;

    private boolean isEditMode = false;
    private int nozzleId = -1;

    private List<Placeholder> nozzles = new ArrayList<>();


    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CreateNozzleActivity.this.finish();
        }
    };


    @Override
    protected void inflateBody() {

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 is both the default when the extra is missing and the marker for create mode; any
            // other id switches to edit mode below.
            nozzleId =  intent.getIntExtra("isoNozzleId", -1);
        }

        if (nozzleId != -1) {
            isEditMode = true;
        }

        if (isEditMode) {
            this.headerText.setText(R.string.edit_nozzle);
        } else {
            this.headerText.setText(R.string.create_nozzle);
        }

        this.bodyLayout.addView(View.inflate(this, R.layout.create_nozzle_activity, null));
        // Looked up only after the form has been added to bodyLayout, since the button lives in
        // that inflated layout.
        findViewById(R.id.cancel_button).setOnClickListener(cancelClickListener);

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
