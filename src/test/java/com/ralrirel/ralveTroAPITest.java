/*
 * Checks the ralveTroAPI module's effects on the system: restarting ril-daemon through a setprop
 * call logged to the file named by SETPROP_LOG, a reboot request to PowerManager on a RalveTro2
 * model, flag files in external storage that track GPS and internet state, and default key mapping
 * that depends on a homebutton.inf file.
 */
package com.ralrirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.PowerManager;

import com.onemobiledriver.TestHost;
import com.onemobiledriver.TestHost.Result;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ralveTroAPITest {

    @Test
    public void rebootRILDriverRestartsTheDaemonThroughSetprop() throws Exception {
        // SETPROP_LOG must be set in the environment; the log is deleted first, so its whole
        // content is what this call wrote.
        File setprops = new File(System.getenv("SETPROP_LOG"));
        setprops.delete();
        TestHost.start().module(ralveTroAPI.class).rebootRILDriver();
        assertEquals("ctl.restart ril-daemon\n", FileUtils.readFileToString(setprops, StandardCharsets.UTF_8));
    }

    @Test
    public void rebootRalvetroAsksThePowerManager() {
        // The model is set before the host starts, so the module sees a RalveTro2 from the start.
        ShadowBuild.setModel("RalveTro2");
        TestHost host = TestHost.start();
        host.module(ralveTroAPI.class).rebootRalvetro();
        // Exactly one reboot must be requested.
        assertEquals(1, shadowOf((PowerManager) host.context.getSystemService(Context.POWER_SERVICE)).getTimesRebooted());
    }

    @Test
    public void flagFilesExistWhileGpsOrInternetIsDown() {
        ralveTroAPI tablet = TestHost.start().module(ralveTroAPI.class);
        File noGps = new File(Environment.getExternalStorageDirectory(), "DRVR_NO_GPS");
        File offline = new File(Environment.getExternalStorageDirectory(), "DRVR_IS_OFFLINE");
        // Each flag file exists while its state is false and goes away when it turns true; the two
        // are independent, so GPS coming back leaves the offline flag in place.
        tablet.gpsConnectionStateChanged(false);
        tablet.internetConnectionStateChanged(false);
        assertTrue(noGps.exists());
        assertTrue(offline.exists());
        tablet.gpsConnectionStateChanged(true);
        assertFalse(noGps.exists());
        assertTrue(offline.exists());
        tablet.internetConnectionStateChanged(true);
        assertFalse(offline.exists());
    }

    @Test
    public void defaultKeyMappingFollowsTheHomeButtonFile() throws Exception {
        ShadowBuild.setModel("RalveTro2");
        ralveTroAPI tablet = TestHost.start().module(ralveTroAPI.class);
        // Without homebutton.inf both calls resolve false, and they resolve before returning,
        // since value is read without waiting.
        Result missing = new Result();
        tablet.enableDefaultKeyMapping(missing);
        assertEquals(false, missing.value);
        Result mapped = new Result();
        tablet.isDefaultKeyMapped(mapped);
        assertEquals(false, mapped.value);

        // createNewFile must return true, so the file did not exist before this point; once it
        // does, enabling resolves true.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "homebutton.inf").createNewFile());
        Result found = new Result();
        tablet.enableDefaultKeyMapping(found);
        assertEquals(true, found.value);
    }
}
