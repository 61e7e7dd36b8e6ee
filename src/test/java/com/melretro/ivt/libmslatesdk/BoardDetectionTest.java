/*
 * Checks how the board helpers read Build. The id decides isRalveTro1 and, through its trailing
 * software version, isSupportGpioKeyChange; the model decides isRalveTro2. Factory.createGpio
 * returns GpioRalveTro1, GpioRalveTro2 or null to match. Version compares dotted numbers part by
 * part.
 */
package com.melretro.ivt.libmslatesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class BoardDetectionTest {

    @Test
    public void ralveTro1IdSelectsItsGpioAndKeyChangeBySoftwareVersion() {
        ShadowBuild.setId("RALVETRO_2.0-1.0.7");
        assertTrue(Utils.isRalveTro1());
        assertTrue(Utils.isSupportGpioKeyChange());
        assertTrue(Factory.createGpio() instanceof GpioRalveTro1);

        // Lower case works for the id, but version 1.0.5 is too low for key change while 1.0.7
        // above is enough.
        ShadowBuild.setId("ralvetro_2.0-1.0.5");
        assertFalse(Utils.isSupportGpioKeyChange());

        // The key-change check follows the version suffix even when the id is not ralveTro1.
        ShadowBuild.setId("ralvetro1x2.0-1.0.7");
        assertFalse(Utils.isRalveTro1());
        assertTrue(Utils.isSupportGpioKeyChange());

        // An id with no version suffix gives no key change.
        ShadowBuild.setId("ralvetro1x2.0");
        assertFalse(Utils.isSupportGpioKeyChange());
    }

    @Test
    public void ralveTro2IsTakenFromTheModel() {
        ShadowBuild.setId("ralvetro2x2.0-1.0.7");
        assertFalse(Utils.isRalveTro1());
        assertNull(Factory.createGpio());

        ShadowBuild.setModel("RalveTro2 Tablet");
        assertTrue(Utils.isRalveTro2());
        assertTrue(Factory.createGpio() instanceof GpioRalveTro2);
    }

    @Test
    public void versionsCompareNumericallyPartByPart() {
        // Compared as numbers, 10 > 6 in the third part, though "10" sorts before "6" as text.
        assertEquals(1, new Version("1.0.10").compareTo(new Version("1.0.6")));
        // 1.2 is less than 1.10 because 2 < 10.
        assertEquals(-1, new Version("1.2").compareTo(new Version("1.10")));
        // Missing trailing parts count as zero, so equals holds across different lengths.
        assertEquals(new Version("1.0"), new Version("1.0.0"));
    }
}
