/*
 * Checks systemInfoAPI's device identifiers: getIMEINumber resolves the ANDROID_ID secure setting
 * while it is set and the telephony IMEI once it is null, and getIPAddress resolves either null or
 * an IPv4 address that is not loopback and belongs to a local network interface.
 */
package com.tortetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.onemobiledriver.TestHost;
import com.onemobiledriver.TestHost.Result;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class systemInfoAPITest {

    @Test
    public void imeiNumberIsAndroidIdElseTheImei() {
        TestHost host = TestHost.start();
        systemInfoAPI info = host.module(systemInfoAPI.class);
        Settings.Secure.putString(host.context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        Result androidId = new Result();
        // Resolves before returning, since the value is read at once.
        info.getIMEINumber(androidId);
        assertEquals("a1b2c3", androidId.value);

        // Clearing ANDROID_ID is what makes the IMEI in slot 0 the answer.
        Settings.Secure.putString(host.context.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        shadowOf((TelephonyManager) host.context.getSystemService(Context.TELEPHONY_SERVICE)).setImei(0, "356938035643809");
        Result imei = new Result();
        info.getIMEINumber(imei);
        assertEquals("356938035643809", imei.value);
    }

    @Test
    public void ipAddressIsANonLoopbackIpv4AddressOfThisMachine() throws Exception {
        Result result = new Result();
        // Runs against the real network interfaces of the machine, so the answer depends on where
        // the test runs.
        TestHost.start().module(systemInfoAPI.class).getIPAddress(result);
        assertTrue(result.settled);
        // Null is accepted for a machine with no suitable address.
        if (result.value != null) {
            InetAddress address = InetAddress.getByName((String) result.value);
            assertTrue(address instanceof Inet4Address);
            assertFalse(address.isLoopbackAddress());
            assertNotNull(NetworkInterface.getByInetAddress(address));
        }
    }
}
