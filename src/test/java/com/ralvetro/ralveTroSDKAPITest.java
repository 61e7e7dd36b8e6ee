/*
 * Exercises ralveTroSDKAPI against files at fixed system paths on a RalveTro2: a GPIO value file
 * and a key layout override. One test disables two buttons and checks that the override loses
 * their key lines but keeps another; the other checks that moving the pin value from 0 to 1 emits
 * onEmergencyPinDetected exactly once, with the pin value.
 */
package com.ralvetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReadableMap;
import com.onemobiledriver.TestHost;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** Runs in the board-files namespace (stubs/board-files), on a RalveTro2 without a vendor layout. */
@RunWith(RobolectricTestRunner.class)
public class ralveTroSDKAPITest {
    private static final File COVERT_PIN = new File("/sys/class/gpio/gpio163/value");
    private static final File OVERRIDE = new File("/data/system/devices/keylayout/gpio-keys.kl");

    /**
     * Each test starts with the pin at 0 and no override file, so any override is written by the
     * module under test.
     */
    @Before
    public void setUp() throws Exception {
        ShadowBuild.setModel("RalveTro2");
        FileUtils.writeStringToFile(COVERT_PIN, "0", StandardCharsets.US_ASCII);
        OVERRIDE.delete();
    }

    @Test
    public void buttonsAreDisabledInTheGenericOverride() throws Exception {
        ralveTroSDKAPI sdk = TestHost.start().module(ralveTroSDKAPI.class);
        sdk.disableHomeButton();
        sdk.disableBackButton();
        String layout = FileUtils.readFileToString(OVERRIDE, StandardCharsets.US_ASCII);
        // Neither disabled key has a line left, while the volume-down line stays.
        assertFalse(layout.contains("key 172"));
        assertFalse(layout.contains("key 158"));
        assertTrue(layout.contains("key 114   VOLUME_DOWN"));
    }

    @Test
    public void risingCovertPinEmitsOnce() throws Exception {
        TestHost host = TestHost.start();
        // 1.5 s with the pin at 0 must yield no event, so a low pin alone does not emit.
        Thread.sleep(1500);
        assertTrue(host.events("onEmergencyPinDetected").isEmpty());

        FileUtils.writeStringToFile(COVERT_PIN, "1", StandardCharsets.US_ASCII);
        assertTrue(TestHost.await(() -> !host.events("onEmergencyPinDetected").isEmpty(), 5000));
        // Waits well past the first event with the pin still at 1, to show that the event follows
        // the change and not each read of a high value.
        Thread.sleep(2500);
        assertEquals(1, host.events("onEmergencyPinDetected").size());
        assertEquals(1, ((ReadableMap) host.events("onEmergencyPinDetected").get(0)).getInt("GPIO_COVERT_PIN"));
    }
}
