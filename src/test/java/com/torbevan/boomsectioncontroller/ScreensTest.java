/*
 * Each test writes preferences through AppSettings first, then builds one activity with
 * Robolectric's setup(), which runs it from create through resume so the screen reads those
 * preferences while starting, and finally reads back one view. Singletons.reset runs around every
 * test, so each test reads its settings through a new AppSettings and no controller or Wi-Fi
 * thread carries over. The system-test case also calls AppHost.prepare, which reads the section
 * control mode already stored.
 */
package com.torbevan.boomsectioncontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.torbevan.boomsectioncontroller.activity.CreateNozzleActivity;
import com.torbevan.boomsectioncontroller.activity.MainActivity;
import com.torbevan.boomsectioncontroller.activity.NozzleSelectionActivity;
import com.torbevan.boomsectioncontroller.activity.OptionsTabActivity;
import com.torbevan.boomsectioncontroller.activity.SpeedTestActivity;
import com.torbevan.boomsectioncontroller.activity.SprayerSystemTestActivity;
import com.torbevan.boomsectioncontroller.nozzle.Nozzle;
import com.torbevan.boomsectioncontroller.settings.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import controller.AppHost;

/** Each screen opened as the app opens it, checking one thing that the screen's code put there. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Runs both before and after each test: before, so that leftovers of another test class are
     * gone; after, so that this test's Wi-Fi threads and scheduler stop before the next
     * Application is built.
     */
    @Before
    @After
    public void reset() throws Exception {
        Singletons.reset();
    }

    @Test
    public void mainScreenShowsUnitLabels() {
        // Index 1 is the second entry of each unit list, mph and psi as UnitsTest shows. The area
        // unit is left unset, and the first area entry, ha, is expected.
        AppSettings.openPreferences().setSpeedUnit(1);
        AppSettings.openPreferences().setPressureUnit(1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("mph", text(activity, R.id.speedometer_unit_textview));
        assertEquals("psi", text(activity, R.id.main_activity_pressure_unit_textview));
        assertEquals("ha", text(activity, R.id.main_activity_area_unit_textview));
    }

    @Test
    public void optionsShowThreeTabsAndBuildEachPage() {
        OptionsTabActivity activity = Robolectric.buildActivity(OptionsTabActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        ViewPager pager = activity.findViewById(R.id.viewpager);
        for (int i = 0; i < 3; i++) {
            pager.setCurrentItem(i);
            // Idling the main looper lets the pager's pending fragment transaction run; until then
            // the page fragment has no view and the assertion would see null.
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView());
        }
    }

    @Test
    public void nozzleSelectionShowsSavedNozzle() {
        // The stored nozzle type is an index, and 5 is expected to select the nozzle named ISO-04.
        // The spinner's items are Nozzle objects, hence the cast.
        AppSettings.openPreferences().setNozzleType(5);
        NozzleSelectionActivity activity = Robolectric.buildActivity(NozzleSelectionActivity.class).setup().get();
        android.widget.Spinner spinner = activity.findViewById(R.id.section_nozzle_spinner);
        assertEquals("ISO-04", ((Nozzle) spinner.getSelectedItem()).getName());
    }

    @Test
    public void createNozzleHeaderFollowsMode() {
        CreateNozzleActivity create = Robolectric.buildActivity(CreateNozzleActivity.class).setup().get();
        assertEquals("Create nozzle", text(create, R.id.dialog_activity_text_header));
        // With the isoNozzleId extra the header reads Edit nozzle; the same activity built with no
        // intent reads Create nozzle.
        Intent edit = new Intent().putExtra("isoNozzleId", 3);
        CreateNozzleActivity editing = Robolectric.buildActivity(CreateNozzleActivity.class, edit).setup().get();
        assertEquals("Edit nozzle", text(editing, R.id.dialog_activity_text_header));
    }

    @Test
    public void speedTestShowsStoredValue() {
        AppSettings.openPreferences().setTestSpeedValue(12.5);
        SpeedTestActivity activity = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        // The stored double 12.5 is expected back as exactly the text 12.5.
        assertEquals("12.5", ((EditText) activity.findViewById(R.id.test_speed_edittext)).getText().toString());
    }

    @Test
    public void systemTestShowsNozzleNameAndCount() {
        AppSettings.openPreferences().setNozzleType(2);
        // Widths are stored as one string with the sections joined by underscores, here two
        // sections of 3000.
        AppSettings.openPreferences().setSectionWidths("3000_3000");
        AppSettings.openPreferences().setDistanceBetweenNozzles(0.5f);
        // on the controller's network, so the join does not wait 30 s in the shared AsyncTask queue
        AppHost.prepare();
        SprayerSystemTestActivity activity = Robolectric.buildActivity(SprayerSystemTestActivity.class).setup().get();
        assertEquals("ISO-02", text(activity, R.id.nozzle_name));
        assertEquals("6", text(activity, R.id.nozzle_number));
    }

    /**
     * Casts the found view to TextView, so an id that is missing or not a text view fails the test
     * with an exception rather than an assertion message.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
