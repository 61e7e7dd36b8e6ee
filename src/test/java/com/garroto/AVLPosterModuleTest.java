/*
 * Runs the AVL path end to end. APIHandler points the REST client at a MockWebServer under /api,
 * locationAPI receives two fixes through locationAPITest.fix, and AVLPosterModule posts them. The
 * first post gets 500 and must end up in the DBManager store. The second fix's post succeeds and
 * triggers a resend of the stored order, after which the store must be empty. The test opens its
 * own DBManager on the host context to watch the stored rows.
 */
package com.garroto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.garroto.data.AVLData;
import com.garroto.db.DBManager;
import com.onemobiledriver.TestHost;
import com.valvora.APIHandler;
import com.zendaNo.locationAPI;
import com.zendaNo.locationAPITest;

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

    @Test
    public void fixPostsAvlAndFailedPostIsStoredAndSentAgain() throws Exception {
        // Replies are consumed in order: 500 for the first fix, 200 for the second fix, 200 for
        // the resend of the first.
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

        // Latitude 43.1 at time 1_000_000; the second fix below is 5000 ms later at 43.2.
        locationAPITest.fix(host, 43.1, 1_000_000L, 10);
        RecordedRequest failed = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/avl", failed.getPath());
        assertEquals("Bearer t", failed.getHeader("Authorization"));
        String firstBody = failed.getBody().readUtf8();
        // The body is a data envelope of type avl whose attributes begin with vehicleId and lat;
        // only this prefix is checked, so the order of the later attributes may change.
        assertTrue(firstBody, firstBody.startsWith("{\"data\":{\"type\":\"avl\",\"attributes\":{\"vehicleId\":\"V7\",\"lat\":43.1"));
        DBManager db = new DBManager(host.context).open();
        // The failure callback stores the row asynchronously, so the store is polled until it is
        // non-empty.
        assertTrue(TestHost.await(() -> !db.fetch(new Stack<AVLData>()).isEmpty(), 5000));

        locationAPITest.fix(host, 43.2, 1_005_000L, 10);
        assertTrue(server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8().contains("\"lat\":43.2"));
        // The resent body equals the first post exactly, so the stored order is rebuilt into the
        // same envelope.
        assertEquals(firstBody, server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8());
        // Polled because the row is deleted inside the success callback.
        assertTrue(TestHost.await(() -> db.fetch(new Stack<AVLData>()).isEmpty(), 5000));
    }
}
