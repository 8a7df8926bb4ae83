/*
 * Gives dialog-style activities a shared frame. It locks the screen to landscape except on API 26,
 * sets the shared dialog layout, puts a bundled font on the header, and then lets the subclass
 * fill the body through inflateBody. Header and body are hidden while the activity is paused and
 * shown again on resume.
 */
package com.torbevan.boomsectioncontroller.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.torbevan.boomsectioncontroller.R;

public abstract class BaseDialogActivity extends AppCompatActivity{

    protected LinearLayout bodyLayout;
    protected TextView headerText;

    protected abstract void inflateBody();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O){
            // Orientation is left unlocked on API 26.
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        setContentView(R.layout.default_dialog_activity);

        headerText = (TextView) findViewById(R.id.dialog_activity_text_header);
        bodyLayout = findViewById(R.id.dialog_activity_body);

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Impact/impact.ttf");
        headerText.setTypeface(tf);

        // Called last, so subclasses can rely on headerText and bodyLayout being set. Views a
        // subclass adds here can be found with findViewById once super.onCreate returns.
        inflateBody();
    }

    @Override
    protected void onPause () {
        super.onPause();

        LinearLayout headerLayout = (LinearLayout) findViewById(R.id.dialog_activity_header);
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.dialog_activity_body);
        // Hides the body and header while the activity is not in the foreground; onResume makes
        // both visible again.
        rootLayout.setVisibility(View.INVISIBLE);
        headerLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onResume () {
        super.onResume();

        LinearLayout headerLayout = (LinearLayout) findViewById(R.id.dialog_activity_header);
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.dialog_activity_body);
        rootLayout.setVisibility(View.VISIBLE);
        headerLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart () {
        super.onStart();
    }

    @Override
    public void onStop () {
        super.onStop();
    }
}
