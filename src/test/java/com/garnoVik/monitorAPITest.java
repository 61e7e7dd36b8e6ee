/*
 * Checks that monitorAPI's periodic pass, monitorThreadTasks, writes the sentry, API error and UI
 * stats logs and emits onHeartBeat events only after setMonitorStatus(true). Log contents are
 * matched with regular expressions because every line carries a timestamp ending in Z.
 */
package com.garnoVik;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.onemobiledriver.TestHost;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class monitorAPITest {

    /**
     * Reads a log by its file name under the external storage root, where MailUploader also looks
     * for it.
     */
    private static String log(MailUploader.FILE_NAME name) throws Exception {
        return FileUtils.readFileToString(new File(Environment.getExternalStorageDirectory(), name.DIR), StandardCharsets.UTF_8);
    }

    @Test
    public void passesWriteLogsAndBeatOnlyWhileEnabled() throws Exception {
        TestHost host = TestHost.start();
        monitorAPI monitor = host.module(monitorAPI.class);
        // Ten passes with monitoring off must leave the sentry log absent and emit no heartbeat.
        // Yet the reason given here is expected later at the head of the sentry log.
        monitor.writeRebootReasonToSentryLogToFile("watchdog");
        for (int pass = 0; pass < 10; pass++) {
            monitor.monitorThreadTasks();
        }
        assertFalse(new File(Environment.getExternalStorageDirectory(), MailUploader.FILE_NAME.SENTRY_LOGS.DIR).exists());
        assertTrue(host.events("onHeartBeat").isEmpty());

        monitor.setMonitorStatus(true);
        monitor.writeSentryLogToFile("crash A");
        monitor.writeErrorLogToFile("GET /trips 500");
        monitor.monitorThreadTasks();
        monitor.monitorThreadTasks();
        monitor.monitorThreadTasks();
        monitor.onAppHeartBeat();
        monitor.monitorThreadTasks();

        // The newline after "watchdog" is optional in the pattern, so both "...: watchdog\nAT ..."
        // and "...: watchdogAT ..." match.
        assertTrue(log(MailUploader.FILE_NAME.SENTRY_LOGS).matches("APP LAUNCH AT \\S+Z: watchdog\n?AT \\S+Z: crash A\n"));
        // Each error entry ends in a blank line, so one error gives exactly two trailing newlines.
        assertTrue(log(MailUploader.FILE_NAME.API_ERROR_LOGS).matches("\\S+Z: GET /trips 500\n\n"));
        // One or more lines, each a timestamp and a whole number of seconds, e.g. "...Z: 3s".
        assertTrue(log(MailUploader.FILE_NAME.UI_STATS).matches("(\\S+Z: \\d+s\n)+"));
        // At least four heartbeats are required from the four passes and onAppHeartBeat together,
        // not an exact count.
        assertTrue(host.events("onHeartBeat").size() >= 4);
    }
}
