/*
 * Walks upgradeAPI's over-the-air update through a MockWebServer that serves version lists and APK
 * bytes in queued order. The main test builds a real APK with aapt, then runs checks in turn: a
 * listed checksum leads to a download that is verified and marked ready; the same checksum again
 * reports up to date; a download that misses its listed checksum is deleted and sets an error; a
 * listed version in place of a checksum downloads again. Other tests cover the install prompt on
 * an ordinary device and on a RalveTro2, plus the map intent and speakerphone calls.
 */
package com.valviren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.onemobiledriver.TestHost.Result.settle;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.onemobiledriver.TestHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class upgradeAPITest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** An APK of this app with a higher versionName, made by aapt. */
    private byte[] newerApk() throws Exception {
        // aapt runs as an external process, so it must be on PATH with the framework resources at
        // the given path; a zero exit code is asserted.
        File manifest = folder.newFile("AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.onemobiledriver\" android:versionCode=\"2\" android:versionName=\"2.0.0\"/>").getBytes(StandardCharsets.UTF_8));
        File apk = new File(folder.getRoot(), "new.apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return Files.readAllBytes(apk.toPath());
    }

    @Test
    public void checkDownloadsTheNewApkAndChecksItsMd5() throws Exception {
        byte[] apk = newerApk();
        // Lower-case hex MD5 padded to 32 digits, the form the version line carries.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
        // Replies are used in request order; the first lists DRVR with the APK's checksum plus an
        // unrelated line that the check has to skip.
        server.enqueue(new MockResponse().setBody("DRVR " + md5 + "\nOTHER abc\n"));
        MockResponse download = new MockResponse().setChunkedBody(new Buffer().write(apk), apk.length);
        // the last chunk ("0\r\n") comes 3 s after the bytes, so the worker waits at 100%
        download.throttleBody(download.getBody().size() - 3, 3, TimeUnit.SECONDS).addHeader("Content-Length", apk.length);
        server.enqueue(download);
        // For the second check: the same checksum as the file already downloaded, so nothing is
        // fetched.
        server.enqueue(new MockResponse().setBody("DRVR " + md5 + "\n"));
        // For the third check: a checksum the download that follows cannot match.
        server.enqueue(new MockResponse().setBody("DRVR 0123456789abcdef0123456789abcdef\n"));
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        server.start();
        TestHost host = TestHost.start();
        // The IMEI shows up in the first request's query string.
        shadowOf((TelephonyManager) host.context.getSystemService(Context.TELEPHONY_SERVICE)).setImei(0, "356938035643809");
        upgradeAPI upgrade = host.module(upgradeAPI.class);
        // These values reappear in the asserted queries: prod as set, DRVR as id, 1.0.0 as version
        // and V7 as vehicleId.
        upgrade.setUpgradeData("ota/DRVR.apk", "", "prod", server.url("/ota").toString(), "DRVR", "1.0.0", "V7");

        upgrade.startUpgradeCheck();
        assertEquals("OTA: Checking Server Version...", ShadowToast.getTextOfLatestToast());
        File downloaded = new File(host.context.getFilesDir(), "ota/DRVR.apk");
        assertTrue(TestHost.await(() -> downloaded.length() == apk.length, 10000));
        // All bytes are on disk but the chunked body has not ended, so the upgrade is not ready
        // yet and the toast reads 100%.
        assertEquals(false, settle(upgrade::isUpgradeReady));
        assertEquals("OTA: Downloading... 100%", ShadowToast.getTextOfLatestToast());
        // cancelUITimer resolves false while the download is still running.
        assertEquals(false, settle(upgrade::cancelUITimer));
        // The field is read directly; it turns true once the body ends and the checksum matches.
        assertTrue(TestHost.await(() -> upgrade._upgradeReady, 10000));
        assertEquals(true, settle(upgrade::isUpgradeReady));
        assertEquals("OTA: Current version outdated, installing new version...", ShadowToast.getTextOfLatestToast());
        assertEquals(md5, settle(upgrade::getChecksum));
        // The first request reports md5=UPDATE_FAILED with the IMEI and vehicle id; the second,
        // the download, carries id=DRVR instead.
        assertTrue(server.takeRequest().getPath().equals("/ota?set=prod&imei=356938035643809&md5=UPDATE_FAILED&version=1.0.0&vehicleId=V7"));
        assertTrue(server.takeRequest().getPath().startsWith("/ota?set=prod&id=DRVR&md5=UPDATE_FAILED&version=1.0.0"));
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));

        upgrade.startUpgradeCheck();
        // Three requests so far; the sleep lets the module handle the reply before cancelUITimer
        // is read.
        assertTrue(TestHost.await(() -> server.getRequestCount() == 3, 10000));
        Thread.sleep(300);
        // Now true, with the up-to-date toast, since no download followed the matching checksum.
        assertEquals(true, settle(upgrade::cancelUITimer));
        assertEquals("OTA: Current version is up to date", ShadowToast.getTextOfLatestToast());

        upgrade.startUpgradeCheck();
        // getError stays empty until the mismatched download has been handled.
        assertTrue(TestHost.await(() -> !((String) settle(upgrade::getError)).isEmpty(), 10000));
        assertEquals("downloadProduct wrong checksum, Files Deleted ", settle(upgrade::getError));
        // A failed checksum removes the file and clears readiness.
        assertFalse(downloaded.exists());
        assertFalse((Boolean) settle(upgrade::isUpgradeReady));

        // the server names a version in place of a checksum: a different version is downloaded
        server.enqueue(new MockResponse().setBody("DRVR 2.0.0\n"));
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        upgrade.startUpgradeCheck();
        // Readiness comes back after the failure of the previous round.
        assertTrue(TestHost.await(() -> upgrade._upgradeReady, 10000));
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void promptUserToInstallViewsTheApkThroughTheFileProvider() {
        TestHost.start().module(upgradeAPI.class).promptUserToInstall();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // On an ordinary model the APK is opened through a content URI under the app's provider
        // authority, with the APK MIME type.
        assertEquals("content://com.onemobiledriver.provider/files/DRVR.apk", intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    @Test
    public void promptUserToInstallOnARalveTroCommitsAnInstallerSession() throws Exception {
        // Set before start, so the module sees a RalveTro2.
        ShadowBuild.setModel("RalveTro2");
        TestHost host = TestHost.start();
        File apk = new File(host.context.getFilesDir(), "DRVR.apk");
        // Any bytes serve here; only the installer session is inspected.
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        host.module(upgradeAPI.class).promptUserToInstall();

        PackageInstaller installer = host.context.getPackageManager().getPackageInstaller();
        assertEquals(1, installer.getAllSessions().size());
        Object session = Shadow.extract(installer.openSession(installer.getAllSessions().get(0).getSessionId()));
        // A non-null statusReceiver on the shadow session shows that commit was called with a
        // receiver.
        assertNotNull(ReflectionHelpers.getField(session, "statusReceiver"));
    }

    @Test
    public void mapIntentAndSpeakerPhone() {
        TestHost host = TestHost.start();
        upgradeAPI upgrade = host.module(upgradeAPI.class);
        // An empty package name starts no activity.
        upgrade.sendMapIntent("", "geo:43.1,-79.4");
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        upgrade.sendMapIntent("com.maps.app", "geo:43.1,-79.4");
        Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("com.maps.app", map.getPackage());
        assertEquals("geo:43.1,-79.4", map.getDataString());

        AudioManager audio = (AudioManager) host.context.getSystemService(Context.AUDIO_SERVICE);
        upgrade.turnOnSpeakerPhone();
        // Speakerphone on sets in-call mode; turning it off sets ringtone mode rather than normal.
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        upgrade.turnOffSpeakerPhone();
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
    }
}
