/*
 * Drives SimulatorModule through a TestHost and reads its effect back as the GPS provider's last
 * known fix. One test replays routes: a one-point route gives no fix, a two-point route starts at
 * its first point and then moves toward the second, and stopping freezes the fix. The other checks
 * that a default mock location is applied only when both coordinates are given.
 */
package com.melvitro.dds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.onemobiledriver.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimulatorModuleTest {

    /**
     * Builds a route point under the latitude and longitude keys; the second test shows that a map
     * missing latitude sets nothing.
     */
    private static WritableMap point(double latitude, double longitude) {
        WritableMap point = Arguments.createMap();
        point.putDouble("latitude", latitude);
        point.putDouble("longitude", longitude);
        return point;
    }

    /**
     * Stays null until something has set a GPS location, which the null assertions rely on.
     */
    private static Location last(TestHost host) {
        LocationManager lm = (LocationManager) host.context.getSystemService(Context.LOCATION_SERVICE);
        return lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    @Test
    public void routeIsReplayedOnTheGpsTestProviderUntilStopped() throws Exception {
        TestHost host = TestHost.start();
        SimulatorModule simulator = host.module(SimulatorModule.class);
        WritableArray single = Arguments.createArray();
        single.pushMap(point(43.0, -79.0));
        // A single point with an interval of 10: after 1.2 s nothing has been set, so one point
        // alone is not replayed.
        simulator.setMockLocations(single, 10);
        Thread.sleep(1200);
        assertNull(last(host));

        WritableArray route = Arguments.createArray();
        route.pushMap(point(43.0, -79.0));
        route.pushMap(point(43.0009, -79.0));
        simulator.setMockLocations(route, 10);
        // await idles the main looper between checks, so fixes posted there get delivered while it
        // polls.
        assertTrue(TestHost.await(() -> last(host) != null, 3000));
        assertEquals(43.0, last(host).getLatitude(), 0);
        // The second point is 43.0009; the first latitude seen above 43.0 must still be under
        // 43.0002, so the replay steps between points rather than jumping to the end.
        assertTrue(TestHost.await(() -> last(host).getLatitude() > 43.0, 3000));
        assertTrue(last(host).getLatitude() < 43.0002);

        simulator.stopMockLocations();
        // The latitude read right after stopping must still be the last fix 2.2 s later.
        double stopped = last(host).getLatitude();
        Thread.sleep(2200);
        assertEquals(stopped, last(host).getLatitude(), 0);
    }

    @Test
    public void defaultMockLocationNeedsLatitudeAndLongitude() {
        TestHost host = TestHost.start();
        SimulatorModule simulator = host.module(SimulatorModule.class);
        WritableMap noLatitude = Arguments.createMap();
        noLatitude.putDouble("longitude", -79.0);
        // With longitude only, nothing is set and the GPS fix stays null.
        simulator.setDefaultMockLocation(noLatitude);
        assertNull(last(host));

        simulator.setDefaultMockLocation(point(44.5, -78.25));
        assertEquals(44.5, last(host).getLatitude(), 0);
        assertEquals(-78.25, last(host).getLongitude(), 0);
    }
}
