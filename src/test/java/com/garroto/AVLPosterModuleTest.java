package com.garroto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.garroto.data.AVLData;
import com.garroto.db.DBManager;
import com.onemobiledriver.TestHost;
import com.valvora.APIHandler;
import com.zendaNo.locationAPI;

import java.time.Duration;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AVLPosterModuleTest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** A fix from the gps provider, 6 s after the last one on the device clock. */
    private static void fix(TestHost host, double lat, long time) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(-79.4);
        location.setSpeed(10f);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) host.context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
    }

    @Test
    public void fixPostsAvlAndFailedPostIsStoredAndSentAgain() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("{}"));
        server.enqueue(new MockResponse().setBody("{}"));
        server.start();
        TestHost host = TestHost.start();
        WritableMap options = Arguments.createMap();
        options.putString("baseURL", server.url("/api").toString());
        options.putString("authorization", "Bearer t");
        host.call(APIHandler.class, "setupRestClient", options);
        locationAPI location = host.module(locationAPI.class);
        location.setVehicleId("V7");
        location.setFrequencyMilliSec("0");
        location.setConnectionStatus("true");

        fix(host, 43.1, 1_000_000L);
        TestHost.await(() -> false, 200);
        RecordedRequest failed = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/avl", failed.getPath());
        assertEquals("Bearer t", failed.getHeader("Authorization"));
        String firstBody = failed.getBody().readUtf8();
        assertTrue(firstBody, firstBody.startsWith("{\"data\":{\"type\":\"avl\",\"attributes\":{\"vehicleId\":\"V7\",\"lat\":43.1"));
        DBManager db = new DBManager(host.context).open();
        assertTrue(TestHost.await(() -> !db.fetch(new Stack<AVLData>()).isEmpty(), 5000));

        fix(host, 43.2, 1_005_000L);
        TestHost.await(() -> false, 200);
        assertTrue(server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8().contains("\"lat\":43.2"));
        assertEquals(firstBody, server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8());
        assertTrue(TestHost.await(() -> db.fetch(new Stack<AVLData>()).isEmpty(), 5000));
    }
}
