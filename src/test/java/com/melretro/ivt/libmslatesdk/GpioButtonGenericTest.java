/*
 * Checks how GpioButtonGeneric edits the key layout override file and the gpio-keys unbind file.
 * Disabling key 1 writes an override without the key 172 line and writes "gpio-keys" to unbind.
 * Enabling it adds "key 172 HOME" once, even when called twice. Mapping application keys rewrites
 * the override, and restoring the default map deletes it.
 */
package com.melretro.ivt.libmslatesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in the board-files namespace (stubs/board-files). */
@RunWith(RobolectricTestRunner.class)
public class GpioButtonGenericTest {
    static final File OVERRIDE = new File("/data/system/devices/keylayout/gpio-keys.kl");
    private static final File UNBIND = new File("/sys/bus/platform/drivers/gpio-keys/unbind");

    @Before
    public void setUp() throws Exception {
        // Each test starts with no override, so the class must seed one, and with an empty unbind
        // file, so the written driver name can be compared exactly.
        OVERRIDE.delete();
        FileUtils.writeStringToFile(UNBIND, "", StandardCharsets.US_ASCII);
    }

    private static String override() throws Exception {
        return FileUtils.readFileToString(OVERRIDE, StandardCharsets.US_ASCII);
    }

    @Test
    public void keysAreDisabledAndEnabledInTheOverrideSeededFromGeneric() throws Exception {
        GpioButtonGeneric buttons = new GpioButtonGeneric(null);
        buttons.disableGpioKey1();
        assertFalse(override().contains("key 172"));
        // The rest of the layout, such as key 158 BACK, is kept from the generic file.
        assertTrue(override().contains("key 158   BACK\n"));
        assertEquals("gpio-keys", FileUtils.readFileToString(UNBIND, StandardCharsets.US_ASCII));

        buttons.enableGpioKey1();
        // Called twice on purpose: the expected ending has a single HOME line, so a repeat must
        // not add another.
        buttons.enableGpioKey1();
        assertTrue(override().endsWith("key 580   APP_SWITCH\nkey 172 HOME\n"));
    }

    @Test
    public void applicationKeysReplaceTheOverrideAndRestoreDeletesIt() throws Exception {
        GpioButtonGeneric buttons = new GpioButtonGeneric(null);
        buttons.mapApplicationKeys();
        // In this mapping, key 172 is assigned A.
        assertTrue(override().contains("key 172 A\n"));
        buttons.restoreDefaultKeyMap();
        assertFalse(OVERRIDE.exists());
    }
}
