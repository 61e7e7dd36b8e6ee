/*
 * Checks NetInfoModule's connection reports with Settings.Global entries naming a loopback
 * ServerSocket and a MockWebServer as the probe and captive-portal targets. Each test controls
 * whether a probe succeeds by closing the socket or by queueing 500 replies. One test follows
 * getConnectionInfo through a reachable, an unreachable and a no-network state; the other checks
 * that the connectionChange listener emits until it is removed.
 */
package com.torrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.facebook.react.bridge.ReadableMap;
import com.onemobiledriver.TestHost;
import com.onemobiledriver.TestHost.Result;

import java.net.InetAddress;
import java.net.ServerSocket;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetInfoModuleTest {
    private final MockWebServer portal = new MockWebServer();
    private ServerSocket probe;

    @Before
    public void setUp() throws Exception {
        portal.start();
        // Port 0 picks a free port; nothing calls accept, but the OS completes connections into
        // the backlog of 50, so connecting succeeds while the socket is open.
        probe = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Global.putString(settings, "netinfo_probe_host", "127.0.0.1");
        Settings.Global.putInt(settings, "netinfo_probe_port", probe.getLocalPort());
        Settings.Global.putString(settings, "captive_portal_http_url", portal.url("/generate_204").toString());
        Settings.Global.putString(settings, "captive_portal_https_url", portal.url("/gen_204").toString());
        // The portal requests must carry this User-Agent, as checked at the end of the first test.
        Settings.Global.putString(settings, "captive_portal_user_agent", "probe-agent");
    }

    @After
    public void tearDown() throws Exception {
        probe.close();
        portal.shutdown();
    }

    /**
     * Calls by name as the bridge would and waits up to 15 s; a rejected call gives null.
     */
    private static ReadableMap connectionInfo(TestHost host) throws Exception {
        Result result = new Result();
        host.call(NetInfoModule.class, "getConnectionInfo", result);
        return (ReadableMap) result.await(15000).value;
    }

    @Test
    public void connectionInfoFollowsTheProbes() throws Exception {
        TestHost host = TestHost.start();
        Result replaced = new Result();
        // This call is not awaited: the next call, made right after it, makes it reject with
        // NetInfoModule_ERROR, so only the latest pending request is answered.
        host.call(NetInfoModule.class, "getConnectionInfo", replaced);
        ReadableMap connected = connectionInfo(host);
        assertEquals("NetInfoModule_ERROR", replaced.code);
        assertTrue(connected.getBoolean("connected"));
        assertEquals("4g", connected.getString("effectiveType"));
        // While the socket probe succeeds, the portal is never contacted.
        assertEquals(0, portal.getRequestCount());

        // Closing the socket makes the probe fail; the two 500 replies answer the two portal
        // checks.
        probe.close();
        portal.enqueue(new MockResponse().setResponseCode(500));
        portal.enqueue(new MockResponse().setResponseCode(500));
        // after the first call the probes decide, though the device still has an active network
        assertFalse(connectionInfo(host).getBoolean("connected"));
        portal.enqueue(new MockResponse().setResponseCode(500));
        portal.enqueue(new MockResponse().setResponseCode(500));
        ConnectivityManager cm = (ConnectivityManager) host.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the type becomes none.
        shadowOf(cm).setActiveNetworkInfo(null);
        ReadableMap offline = connectionInfo(host);
        assertFalse(offline.getBoolean("connected"));
        assertEquals("none", offline.getString("type"));
        // takeRequest returns requests in arrival order: the first portal request carries the
        // configured agent and the second goes to the HTTPS URL's path.
        assertEquals("probe-agent", portal.takeRequest().getHeader("User-Agent"));
        assertEquals("/gen_204", portal.takeRequest().getPath());
    }

    @Test
    public void listenerEmitsConnectionChangeUntilRemoved() throws Exception {
        TestHost host = TestHost.start();
        NetInfoModule netInfo = host.module(NetInfoModule.class);
        netInfo.addEventListener("connectionChange");
        // At least two events must arrive within 8 s, so the listener emits repeatedly rather than
        // once.
        assertTrue(TestHost.await(() -> host.events("connectionChange").size() >= 2, 8000));
        assertTrue(((ReadableMap) host.events("connectionChange").get(0)).getBoolean("connected"));
        assertTrue(netInfo.isConnected());

        netInfo.removeEventListener("connectionChange");
        // Lets an emission already under way land before counting; no new event may arrive over
        // the next 3 s.
        Thread.sleep(500);
        int emitted = host.events("connectionChange").size();
        Thread.sleep(3000);
        assertEquals(emitted, host.events("connectionChange").size());
    }
}
