/*
 * Each case writes one index to all eight unit preferences, then asks UnitManager for names and
 * conversions. Base values are metric, and display values are in the unit at that index. Index 0
 * checks the full name lists, indices 1 to 3 check conversions both ways, and index 5 lies past
 * every list.
 */
package com.torbevan.boomsectioncontroller;

import static org.junit.Assert.assertEquals;

import com.torbevan.boomsectioncontroller.settings.AppSettings;
import com.torbevan.boomsectioncontroller.units.UnitManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** UnitManager's names and conversions for each unit list, at the stored unit index. */
@RunWith(RobolectricTestRunner.class)
public class UnitsTest {

    @Before
    @After
    public void reset() throws Exception {
        Singletons.reset();
    }

    /**
     * One index serves every list, so an index such as 3 is valid only for length, the one list
     * with four entries.
     */
    private static UnitManager units(int index) {
        AppSettings s = AppSettings.openPreferences();
        s.setLengthUnit(index);
        s.setSpeedUnit(index);
        s.setAreaUnit(index);
        s.setPressureUnit(index);
        s.setApplicationRateUnit(index);
        s.setVolumeUnit(index);
        s.setLiquidDensityUnit(index);
        s.setLiquidCapacityUnit(index);
        // units(2) and units(3) are called later in the same test without a reset, and the new
        // index is expected to take effect.
        return UnitManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void namesOfEachList() {
        UnitManager u = units(0);
        assertEquals("[Meter (m), Feet (ft), Inch (in), Yard (yd)]", Arrays.toString(u.lengthUnitNames()));
        assertEquals("[Kilometer per hour (km/h), Mile per hour (mph)]", Arrays.toString(u.speedUnitNames()));
        assertEquals("[Hectare (ha), Square miles (sq mi), Acre (ac)]", Arrays.toString(u.areaUnitNames()));
        assertEquals("[Bar (bar), Pound per square inch (psi)]", Arrays.toString(u.pressureUnitNames()));
        assertEquals("[Liter per hectare (l/ha), Gallon per acre (GPA)]", Arrays.toString(u.rateUnitNames()));
        assertEquals("[Kilogram per liter (kg/l), Pound per gallon (lb/gal)]", Arrays.toString(u.densityUnitNames()));
        assertEquals("[Liter per minute (l/min), Gallon per minute (GPM)]", Arrays.toString(u.capacityUnitNames()));
        assertEquals("Gallon (gal)", u.volumeUnitNames()[1]);
    }

    @Test
    public void otherUnitsOfEachListConvertBothWays() {
        // At index 1, 100 m gives 328.084 ft, 100 km/h gives 62.137 mph, 10 bar gives 145.038 psi,
        // 100 l/ha gives 10.691 GPA, 100 l gives 26.417 gal and 1.2 kg/l gives 10.015 lb/gal.
        UnitManager u = units(1);
        assertEquals("ft mph sq mi psi GPA gal lb/gal GPM", String.join(" ", u.lengthUnitName(), u.speedUnitName(),
                u.areaUnitName(), u.pressureUnitName(), u.rateUnitName(), u.volumeUnitName(), u.densityUnitName(),
                u.capacityUnitName()));
        assertEquals(328.084, u.lengthToDisplay(100), 1e-3);
        // The way back from display is checked either from a given display value or as a round
        // trip. Area has no toBase check, and capacity has no conversion check here.
        assertEquals(100, u.lengthToBase(328.08399), 1e-6);
        assertEquals(62.137, u.speedToDisplay(100), 1e-3);
        assertEquals(100, u.speedToBase(62.1371), 1e-6);
        assertEquals(0.386, u.areaToDisplay(100), 1e-3);
        assertEquals(145.038, u.pressureToDisplay(10), 1e-3);
        assertEquals(10, u.pressureToBase(u.pressureToDisplay(10)), 1e-9);
        assertEquals(10.691, u.rateToDisplay(100), 1e-3);
        assertEquals(100, u.rateToBase(u.rateToDisplay(100)), 1e-9);
        assertEquals(26.417, u.volumeToDisplay(100), 1e-3);
        // The volume round trip is allowed an error of 1e-4, while the other round trips must
        // match to 1e-9.
        assertEquals(100, u.volumeToBase(u.volumeToDisplay(100)), 1e-4);
        assertEquals(10.015, u.densityToDisplay(1.2), 1e-3);
        assertEquals(1.2, u.densityToBase(u.densityToDisplay(1.2)), 1e-9);
        // Index 2 selects inch and acre, and index 3 selects yard; only the lists that have
        // entries at those indices are checked.
        u = units(2);
        assertEquals(3937.07, u.lengthToDisplay(100), 1e-6);
        assertEquals(100, u.lengthToBase(3937.07), 1e-6);
        assertEquals(247.105, u.areaToDisplay(100), 1e-3);
        u = units(3);
        assertEquals(109.4, u.lengthToDisplay(100), 1e-9);
        assertEquals(100, u.lengthToBase(109.4), 1e-9);
    }

    @Test
    public void indexOutOfRangeGivesEmptyNameAndMinusOne() {
        // Index 5 is past every list, so each name is empty, their concatenation is empty, and
        // each conversion returns exactly -1.
        UnitManager u = units(5);
        assertEquals("", u.lengthUnitName() + u.speedUnitName() + u.areaUnitName() + u.pressureUnitName()
                + u.rateUnitName() + u.volumeUnitName() + u.densityUnitName() + u.capacityUnitName());
        double[] values = {u.lengthToDisplay(3), u.lengthToBase(3), u.speedToDisplay(3), u.speedToBase(3),
                u.areaToDisplay(3), u.pressureToDisplay(3), u.pressureToBase(3), u.rateToDisplay(3),
                u.rateToBase(3), u.volumeToDisplay(3), u.volumeToBase(3), u.densityToDisplay(3), u.densityToBase(3)};
        for (double v : values) assertEquals(-1, v, 0);
    }
}
