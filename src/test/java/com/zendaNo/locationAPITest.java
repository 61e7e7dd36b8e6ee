/*
 * Drives the location module with gps fixes fed through Robolectric's LocationManager shadow, and
 * checks what it emits and keeps: gpsUpdate events, the snapshot from getGPSLocation, the odometer
 * and its mileage file, and the heading in simulator mode. Each fix first moves the main looper's
 * clock six seconds and then idles the looper, so the fix's elapsed-realtime stamp advances and
 * queued listener work has run before the assertions.
 */
package com.zendaNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.facebook.react.bridge.ReadableMap;
import com.onemobiledriver.TestHost;
import com.onemobiledriver.TestHost.Result;
import com.zalvoTra.storageAPI;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class locationAPITest {

    /** A fix from the gps provider, 6 s after the last one on the device clock. */
    public static void fix(TestHost host, double lat, long time, float speed) {
        fix(host, lat, -79.4, time, speed);
    }

    static void fix(TestHost host, double lat, double lng, long time, float speed) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(speed);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) host.context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
        // Without this idle the listener work posted to the main looper would not yet have run
        // when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Passes a bare Result as the promise and reads its value at once, so this works only when
     * getGPSLocation settles before returning.
     */
    private static ReadableMap gpsLocation(TestHost host) throws Exception {
        Result result = new Result();
        host.module(locationAPI.class).getGPSLocation(result);
        return (ReadableMap) result.value;
    }

    @Test
    public void fixesEmitGpsUpdatesAndGetGPSLocationGivesTheLast() throws Exception {
        TestHost host = TestHost.start();
        // Before any fix the snapshot is expected to hold timestamp 1 and zero coordinates.
        ReadableMap none = gpsLocation(host);
        assertEquals(1, none.getInt("timestamp"));
        assertEquals(0, none.getMap("coords").getDouble("latitude"), 0);

        locationAPI location = host.module(locationAPI.class);
        location.setConnectionStatus("true");
        fix(host, 43.1, 1_000_000L, 0);
        assertEquals(1, host.events("gpsUpdate").size());
        ReadableMap first = (ReadableMap) host.events("gpsUpdate").get(0);
        assertEquals(43.1, first.getMap("coords").getDouble("latitude"), 0);
        assertEquals(0, first.getInt("tickNow"));

        // After setEmitFasterForCycles("2"), only two of the next three fixes give an event (three
        // events in all), and the last of them carries tickNow 1.
        location.setEmitFasterForCycles("2");
        fix(host, 43.2, 1_006_000L, 0);
        fix(host, 43.3, 1_012_000L, 0);
        fix(host, 43.4, 1_018_000L, 0);
        assertEquals(3, host.events("gpsUpdate").size());
        assertEquals(1, ((ReadableMap) host.events("gpsUpdate").get(2)).getInt("tickNow"));

        ReadableMap last = gpsLocation(host);
        assertEquals(43.4, last.getMap("coords").getDouble("latitude"), 0);
        assertEquals(1_018_000L, (long) last.getDouble("timestamp"));
    }

    @Test
    public void odometerCountsValidFixesAndPersistsPastAKilometre() throws Exception {
        TestHost host = TestHost.start();
        host.module(locationAPI.class).setConnectionStatus("true");
        // All fixes share one latitude; the expected 1500 m equals 30 m/s times the 50 s between
        // the first two fixes, and each later fix here is expected to add nothing.
        fix(host, 43.1, 0, 30);
        fix(host, 43.1, 50_000, 30);       // 1500 m, saved
        fix(host, 43.1, 100_000, 1);       // below 5 mph
        fix(host, 43.1, 161_000, 30);      // after a gap over 60 s
        fix(host, 43.1, 171_000, 50);      // over 100 mph
        assertEquals(1500, gpsLocation(host).getMap("coords").getInt("odo"));
        assertEquals("1500.0", host.module(storageAPI.class).getItemFromFile("CURRENT_MILEAGE_FILE_NAME"));

        // setCurrentMileage overwrites the stored figure; the next valid fix, 40 s after the last
        // at 30 m/s, adds 1200 m, so the file reads 300 + 1200 = 1500.
        host.module(locationAPI.class).setCurrentMileage("300");
        assertEquals("300.0", host.module(storageAPI.class).getItemFromFile("CURRENT_MILEAGE_FILE_NAME"));
        fix(host, 43.1, 211_000, 30);      // 1200 m more, saved
        assertEquals("1500.0", host.module(storageAPI.class).getItemFromFile("CURRENT_MILEAGE_FILE_NAME"));

        // A second host starts with odo 0 and reports 1500 only after initGPSListener, the figure
        // the first host left in the mileage file.
        TestHost next = TestHost.start();
        assertEquals(0, gpsLocation(next).getMap("coords").getInt("odo"));
        next.module(locationAPI.class).initGPSListener();
        assertEquals(1500, gpsLocation(next).getMap("coords").getInt("odo"));
    }

    @Test
    public void simulatorHeadingFollowsTheRoute() {
        TestHost host = TestHost.start();
        locationAPI location = host.module(locationAPI.class);
        location.setSimulatorFlag(true);
        location.setConnectionStatus("true");
        // Moving only east in longitude at a fixed latitude is expected to give a heading of 90
        // degrees.
        fix(host, 43.1, -79.4, 1_000_000L, 10);
        fix(host, 43.1, -79.3, 1_006_000L, 10);
        assertEquals(90, Math.round(location.calculateHeading()));
    }
}
