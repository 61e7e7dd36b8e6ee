/*
 * Exercises the storage module through a started TestHost, settling each promise-style call with
 * settle and comparing what it resolves to. One test checks that setItem and getItem keep a single
 * value per key and report missing keys and null values. The other checks which settings screen
 * sendPermission opens when the SDK level reads as Android 11.
 */
package com.zalvoTra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static com.onemobiledriver.TestHost.Result.settle;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.onemobiledriver.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class storageAPITest {

    @Test
    public void itemsAreKeptInFilesByKey() {
        storageAPI storage = TestHost.start().module(storageAPI.class);
        assertEquals(true, settle(p -> storage.setItem("badge", "B-17", p)));
        // The second write to the same key must also resolve true, and the read below must see
        // B-18, so a write replaces the stored value rather than failing or appending.
        assertEquals(true, settle(p -> storage.setItem("badge", "B-18", p)));
        assertEquals("B-18", settle(p -> storage.getItem("badge", p)));
        assertEquals("FILENOTFOUND", settle(p -> storage.getItem("unknown", p)));
        // A null value is expected to resolve false rather than throw.
        assertEquals(false, settle(p -> storage.setItem("badge", null, p)));
    }

    @Test
    public void sendPermissionOpensAllFilesAccessSettings() {
        storageAPI storage = TestHost.start().module(storageAPI.class);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to R so the all-files-access branch is taken, and the finally puts the
        // old level back even if the call throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            storage.sendPermission();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.getAction());
        assertEquals("package:com.onemobiledriver", intent.getDataString());
    }
}
