/*
 * Drives OptionsTabActivity and its three pages (sprayer at 0, sections at 1, units at 2), plus
 * the nozzle selection and speed test screens, under Robolectric, then reads AppSettings to see
 * what was stored. Values are typed in display units and checked in the units the settings keep:
 * metres, millimetres for section widths and km/h for speed. page switches the pager and idles the
 * looper so the fragment's view exists before it is touched. select and text change widgets as a
 * user would, and back or OK is what saves a page's values.
 */
package com.torbevan.boomsectioncontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torbevan.boomsectioncontroller.activity.MainActivity;
import com.torbevan.boomsectioncontroller.activity.NozzleSelectionActivity;
import com.torbevan.boomsectioncontroller.activity.OptionsTabActivity;
import com.torbevan.boomsectioncontroller.activity.SpeedTestActivity;
import com.torbevan.boomsectioncontroller.fragment.SprayerConfigFragment;
import com.torbevan.boomsectioncontroller.settings.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The settings screens, opened and joined as the app does. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    /**
     * A fresh settings object after each reset; it is read after the screens act, to see what they
     * saved.
     */
    private AppSettings s;

    @Before
    @After
    public void reset() throws Exception {
        Singletons.reset();
        // nozzleIndex is static on the fragment and survives between tests in one JVM, so it is
        // set back to -1 by hand; otherwise a nozzle picked in one test would carry into the next.
        SprayerConfigFragment.nozzleIndex = -1;
        s = AppSettings.openPreferences();
    }

    @Test
    public void backSavesEveryTab() {
        // Changes are made on two pages before back, and both pages' values must be saved before
        // the activity finishes.
        OptionsTabActivity a = options();
        ((CheckBox) page(a, 0).findViewById(R.id.invert_main_section_checkbox)).setChecked(true);
        View sections = page(a, 1);
        // A width of 2 is applied to every section and stored as 2000 mm, so the stored width list
        // starts with 2000.
        text(sections, R.id.sc_selected_sectionwidth_edittext, "2");
        sections.findViewById(R.id.sc_apply_to_all_button).performClick();
        a.findViewById(R.id.back_btn).performClick();
        assertTrue(s.isMainSectionInverted());
        assertTrue(s.getSectionWidths().startsWith("2000"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void backSavesTheTabsShownAfterARecreation() {
        ActivityController<OptionsTabActivity> options = Robolectric.buildActivity(OptionsTabActivity.class).setup();
        // recreate rebuilds the activity and its fragments; the rebuilt pages must still be the
        // ones saved on back.
        options.recreate();
        idle();
        OptionsTabActivity a = options.get();
        ((CheckBox) a.findViewById(R.id.invert_main_section_checkbox)).setChecked(true);
        a.onBackPressed();
        assertTrue(s.isMainSectionInverted());
    }

    @Test
    public void typedValuesSurviveTheFirstMoveToAnotherTab() {
        s.setSectionControlMode(2);
        OptionsTabActivity a = options();
        View sprayer = page(a, 0);
        text(sprayer, R.id.applicationrate_edittext, "175");
        text(sprayer, R.id.tankliquidlevel_edittext, "640");
        // Moving to page 1 for the first time creates that page; the values typed on page 0 must
        // still be saved by the back that follows.
        page(a, 1);
        a.onBackPressed();
        assertEquals(175, s.getSprayerAppRate(), 1e-3);
        assertEquals(640, s.getActualTankLiquidLevel(), 1e-3);
    }

    @Test
    public void controlModeShowsItsRowsAndIsStored() {
        View sprayer = page(options(), 0);
        // Before any mode is chosen the density row is hidden; mode 2 shows the density and max
        // pressure rows and hides the impulse row.
        assertEquals(View.GONE, sprayer.findViewById(R.id.density_container).getVisibility());
        select(sprayer, R.id.control_mode_spinner, 2);
        // The spinner choice is stored at once, without waiting for back.
        assertEquals(2, s.getSectionControlMode());
        assertEquals(View.VISIBLE, sprayer.findViewById(R.id.density_container).getVisibility());
        assertEquals(View.VISIBLE, sprayer.findViewById(R.id.max_pressure_container).getVisibility());
        assertEquals(View.GONE, sprayer.findViewById(R.id.impluse_container).getVisibility());
    }

    @Test
    public void sprayerStoresDisplayValuesInBaseUnits() {
        // Each typed number equals one base value: 3.2808 ft is 1 m, 8.3454 is density 1.0, and
        // 6.2137 mph is 10 km/h.
        s.setLengthUnit(1);
        s.setLiquidDensityUnit(1);
        s.setSpeedUnit(1);
        // Repeated for modes 1 to 3, each with a new activity. Density is checked only below mode
        // 3 and min speed only above mode 1, following which rows each mode saves.
        for (int mode = 1; mode <= 3; mode++) {
            s.setSectionControlMode(mode);
            OptionsTabActivity a = options();
            View sprayer = page(a, 0);
            text(sprayer, R.id.distance_between_nozzles_edittext, "3.2808");
            text(sprayer, R.id.density_edittext, "8.3454");
            text(sprayer, R.id.min_speed_edittext, "6.2137");
            if (mode == 2) { // the system test button stores the details first
                sprayer.findViewById(R.id.sprayer_system_test_button).performClick();
                // The value is already stored before back, which shows the button saved the
                // details first.
                assertEquals(1.0, s.getDensityLevel(), 1e-4);
            }
            a.onBackPressed();
            assertEquals(1.0, s.getDistanceBetweenNozzles(), 1e-4);
            if (mode < 3) assertEquals(1.0, s.getDensityLevel(), 1e-4);
            if (mode > 1) assertEquals(10.0, s.getRegulationMinSpeed(), 1e-4);
        }
    }

    @Test
    public void sectionTabSetsCountWidthsAndStoresMillimetres() {
        s.setLengthUnit(1);
        s.setSectionControlNumber(4);
        // Widths are millimetres joined by underscores: 1524, 3048, 4572 and 6096 mm are 5, 10, 15
        // and 20 ft, so section 2 shows 10.
        s.setSectionWidths("1524_3048_4572_6096");
        OptionsTabActivity a = options();
        View v = page(a, 1);
        assertEquals("10", ((TextView) v.findViewById(R.id.section_control_layout_2)
                .findViewById(R.id.section_control_width_edittext)).getText().toString());
        // Position 5 means 6 sections: layout 6 becomes visible and layout 7 stays gone.
        select(v, R.id.section_number_value_spinner, 5);
        assertEquals(View.VISIBLE, v.findViewById(R.id.section_control_layout_6).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.section_control_layout_7).getVisibility());
        // Clicking a section selects it, and apply sets that section alone.
        v.findViewById(R.id.section_control_layout_2).performClick();
        text(v, R.id.sc_selected_sectionwidth_edittext, "12");
        v.findViewById(R.id.sc_apply_button).performClick();
        // 5 + 12 + 15 + 20 = 52, so the two new sections add no width until apply to all sets all
        // six to 10 ft, giving 60.
        assertEquals("52.0 ft", read(v, R.id.section_control_vehicle_width_value_textview));
        text(v, R.id.sc_selected_sectionwidth_edittext, "10");
        v.findViewById(R.id.sc_apply_to_all_button).performClick();
        assertEquals("60.0 ft", read(v, R.id.section_control_vehicle_width_value_textview));
        a.onBackPressed();
        String[] widths = s.getSectionWidths().split("_");
        assertEquals(6, widths.length);
        // Each 10 ft is stored as 3048 mm, and six of them total 18.288 m.
        for (String w : widths) assertEquals(3048, Double.parseDouble(w), 1e-3);
        assertEquals(18.288, s.getSectionTotalWidth(), 1e-3);
        assertEquals(6, s.getSectionControlNumber());
    }

    @Test
    public void unitsTabStoresEachUnitAndOtherTabsConvert() {
        s.setSectionControlMode(2);
        s.setSectionControlNumber(1);
        s.setSectionWidths("3048");
        OptionsTabActivity a = options();
        View units = page(a, 2);
        // The spinners follow the order of the getters below, so after step i the first i + 1
        // units read 1 and the rest still read 0.
        int[] spinners = {R.id.unit_length_spinner, R.id.unit_speed_spinner, R.id.unit_area_spinner,
                R.id.unit_application_rate_spinner, R.id.unit_pressure_spinner, R.id.unit_volume_spinner,
                R.id.unit_liquid_density_spinner, R.id.unit_capacity_spinner};
        for (int i = 0; i < spinners.length; i++) {
            select(units, spinners[i], 1);
            int[] stored = {s.getLengthUnit(), s.getSpeedUnit(), s.getAreaUnit(), s.getApplicationRateUnit(),
                    s.getPressureUnit(), s.getVolumeUnit(), s.getLiquidDensityUnit(), s.getLiquidCapacityUnit()};
            for (int j = 0; j < stored.length; j++) assertEquals(j <= i ? 1 : 0, stored[j]);
        }
        View sprayer = page(a, 0);
        assertEquals("ft", read(sprayer, R.id.distance_between_nozzles_unit_textview));
        // 0.5 m nozzle spacing converted to feet shows as 1.64.
        assertEquals("1.64", read(sprayer, R.id.distance_between_nozzles_edittext));
        assertEquals("psi", read(sprayer, R.id.max_pressure_unit_textview));
        View section = page(a, 1).findViewById(R.id.section_control_layout_1);
        assertEquals("ft", read(section, R.id.section_control_unit_textview));
        // The 3048 mm stored before the unit change shows as 10 in feet.
        assertEquals("10", read(section, R.id.section_control_width_edittext));
        a.onBackPressed();
        assertEquals(8.0, s.getMaxPressure(), 0.01);
    }

    @Test
    public void lengthUnitChangeRelabelsTheWidthEntryBox() {
        OptionsTabActivity a = options();
        View sections = page(a, 1);
        // The sections page was built before the length unit changed, yet its width entry label
        // must read ft afterwards.
        select(page(a, 2), R.id.unit_length_spinner, 1);
        assertEquals("ft", read(sections, R.id.sc_unit_textview));
    }

    @Test
    public void nozzlePickShowsRateTableAndReachesSprayerTab() {
        s.setSpeedUnit(1);
        s.setPressureUnit(1);
        s.setApplicationRateUnit(1);
        s.setLengthUnit(1);
        ActivityController<OptionsTabActivity> options = Robolectric.buildActivity(OptionsTabActivity.class).setup();
        View sprayer = page(options.get(), 0);
        // Paused as it would be when another activity opens over it, so the later resume can
        // refresh the sprayer page.
        options.pause();
        NozzleSelectionActivity n = Robolectric.buildActivity(NozzleSelectionActivity.class).setup().get();
        assertEquals("1.64 ft", read(n.getWindow().getDecorView(), R.id.distance_between_nozzles_textview));
        // Position 2 is the nozzle checked below as ISO-02 with id 2.
        select(n.getWindow().getDecorView(), R.id.section_nozzle_spinner, 2);
        String html = shadowOf((android.webkit.WebView) n.findViewById(R.id.nozzle_apprate_table_textview))
                .getLastLoadDataWithBaseURL().data;
        // ISO-02 at 3 bar (43.5 psi), 0.79 l/min, 50 cm: 2, 4, 6 km/h give 474, 237, 158 l/ha (x 0.1069 GPA).
        assertTrue(html.contains("3.7 mph"));
        // Splits the cells that follow the 43.5 psi row heading; removing everything up to the
        // last '>' in each cell leaves the number.
        String[] cells = html.substring(html.indexOf("43.5 psi")).split("</td>");
        for (int i = 0; i < 3; i++) {
            assertEquals(new String[]{"50.7", "25.3", "16.9"}[i], cells[i].replaceAll("(?s).*>", "").trim());
        }
        n.findViewById(R.id.ok_button).performClick();
        // The pick is saved on OK, before the options screen resumes.
        assertEquals(2, s.getNozzleType(n).getId());
        options.resume();
        // The spinner text is padded with two spaces on each side.
        assertEquals("  ISO-02  ", read(sprayer, R.id.section_nozzle_spinner));
    }

    @Test
    public void speedTestStoresValueAndMainScreenShowsIt() {
        s.setSpeedUnit(1);
        SpeedTestActivity t = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        ((CheckBox) t.findViewById(R.id.test_speed_enable)).setChecked(true);
        // 12,5 uses a comma decimal and is read in mph.
        text(t.getWindow().getDecorView(), R.id.test_speed_edittext, "12,5");
        t.findViewById(R.id.ok_button).performClick();
        assertTrue(s.isTestSpeedEnabled());
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the test speed enabled, the main screen shows it in the speed field.
        assertEquals("12.5", ((TextView) m.findViewById(R.id.speedometer_textview)).getText().toString());
        // Stored in km/h: 12.5 / 0.621371 is about 20.12.
        assertEquals(12.5 / 0.621371, s.getTestSpeedValue(), 1e-4);
        t = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        // Reopening converts the stored value back and shows it with a dot.
        assertEquals("12.5", read(t.getWindow().getDecorView(), R.id.test_speed_edittext));
        // An empty box stores 0.
        text(t.getWindow().getDecorView(), R.id.test_speed_edittext, "");
        t.findViewById(R.id.ok_button).performClick();
        assertEquals(0.0, s.getTestSpeedValue(), 0);
    }

    private static OptionsTabActivity options() {
        return Robolectric.buildActivity(OptionsTabActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View page(Activity a, int i) {
        ViewPager pager = a.findViewById(R.id.viewpager);
        pager.setCurrentItem(i);
        idle();
        // Relies on the adapter's getItem returning the fragment the pager already shows; a new
        // fragment would have no view yet.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView();
    }

    private static void select(View root, int id, int position) {
        ((Spinner) root.findViewById(id)).setSelection(position);
        idle();
    }

    /**
     * No idle is needed here; the text is read when the page saves.
     */
    private static void text(View root, int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }

    private static String read(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
