package com.ralrirel;

import static org.junit.Assert.assertEquals;

import com.onemobiledriver.TestHost;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ralveTroAPITest {

    @Test
    public void rebootRILDriverRestartsTheDaemonThroughSetprop() throws Exception {
        File setprops = new File(System.getenv("SETPROP_LOG"));
        setprops.delete();
        TestHost.start().module(ralveTroAPI.class).rebootRILDriver();
        assertEquals("ctl.restart ril-daemon\n", FileUtils.readFileToString(setprops, StandardCharsets.UTF_8));
    }
}
