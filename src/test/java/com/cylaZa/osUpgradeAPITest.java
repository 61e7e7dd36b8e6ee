/*
 * Checks osUpgradeAPI's upgrade check against a MockWebServer that serves build property files and
 * a package. The device's incremental version is set to 100. A server file naming 101 leads to a
 * download saved as latest_os_update.zip. One naming 100 leaves no upgrade ready and an empty
 * error. A 404 on the property file yields an error message, and a 404 on the package ends with a
 * stop toast. Checks finish in the background, so the test polls with TestHost.await and reads
 * promise results through settle.
 */
package com.cylaZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.onemobiledriver.TestHost.Result.settle;

import android.os.Environment;

import com.onemobiledriver.TestHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class osUpgradeAPITest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void newerServerVersionDownloadsThePackageElseStops() throws Exception {
        // The local build is 100, so a server value of 101 counts as newer and 100 does not.
        ShadowBuild.setVersionIncremental("100");
        // The first three checks below consume these four replies in request order: props naming
        // 101, the package, props naming 100, then a 404 for the third props request.
        server.enqueue(new MockResponse().setBody("ro.build.id=X\nro.build.version.incremental=101\n"));
        server.enqueue(new MockResponse().setBody("OS-PACKAGE"));
        server.enqueue(new MockResponse().setBody("ro.build.version.incremental=100\n"));
        server.enqueue(new MockResponse().setResponseCode(404));
        server.start();
        osUpgradeAPI upgrade = TestHost.start().module(osUpgradeAPI.class);
        upgrade.setUpgradeData(server.url("/build.prop").toString(), server.url("/update.zip").toString());

        upgrade.startOSUpgradeCheck();
        // _upgradeReady is read directly and polled for up to 10000 ms, because the download
        // completes on another thread.
        assertTrue(TestHost.await(() -> upgrade._upgradeReady, 10000));
        assertEquals(true, settle(upgrade::isUpgradeReady));
        File downloaded = new File(Environment.getExternalStorageDirectory(), "latest_os_update.zip");
        assertEquals("OS-PACKAGE", new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));

        upgrade.startOSUpgradeCheck();
        // Second check, with the equal version 100; cancelUITimer resolving true is taken as the
        // sign that the check has ended.
        assertTrue(TestHost.await(() -> (Boolean) settle(upgrade::cancelUITimer), 10000));
        assertEquals(false, settle(upgrade::isUpgradeReady));
        // An equal version is not an error: the error string stays empty while no upgrade is
        // ready.
        assertEquals("", settle(upgrade::getError));

        upgrade.startOSUpgradeCheck();
        assertTrue(TestHost.await(() -> !((String) settle(upgrade::getError)).isEmpty(), 10000));
        // Only the prefix up to the props URL is compared, so any text after the URL may vary.
        assertTrue((String) settle(upgrade::getError), ((String) settle(upgrade::getError))
                .startsWith("OS OTA: Error code: 404 OS OTA: build props URL failed: " + server.url("/build.prop")));
        assertEquals(true, settle(upgrade::cancelUITimer));

        // Fourth check: a newer props file whose package request gets 404, ending with no upgrade
        // ready and the toast checked below.
        server.enqueue(new MockResponse().setBody("ro.build.version.incremental=101\n"));
        server.enqueue(new MockResponse().setResponseCode(404));
        upgrade.startOSUpgradeCheck();
        assertTrue(TestHost.await(() -> (Boolean) settle(upgrade::cancelUITimer), 10000));
        assertEquals(false, settle(upgrade::isUpgradeReady));
        assertEquals("OTA Process is stopping...something is not configured properly... please check settings and try again...",
                ShadowToast.getTextOfLatestToast());
    }
}
