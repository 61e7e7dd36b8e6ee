package com.onemobiledriver;

import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Robolectric's LocationManager leaves test providers to a service it does not have: here a
 * location set on a test provider is a fix of that provider, as on a device.
 */
@Implements(LocationManager.class)
public class TestProviderShadow extends ShadowLocationManager {

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        simulateLocation(provider, location);
    }
}
