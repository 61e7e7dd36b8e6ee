package com.melvitro.dds;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;

/**
 * Exposed to JavaScript as "SimulatorModule". All instances share the GPSMocking singleton, so a
 * stop reaches a route started through any of them.
 */
public class SimulatorModule extends ReactContextBaseJavaModule {
	private GPSMocking gpsMockingInstance;

	public SimulatorModule(ReactApplicationContext reactContext) {
        super(reactContext);
        gpsMockingInstance = GPSMocking.getInstance();
    }

    /**
    * Starts mocking along the given locations, interpolated with the given spacing
    *
    * @param ReadableArray locations ([{latitude: xxx , longitude: xxx}, {latitude: xxx , longitude: xxx}])
    * @param Integer defaultSpacing (Distance btw interpolated points)
    */
    @ReactMethod
	public void setMockLocations(ReadableArray locations, Integer defaultSpacing) {
		// Interpolation needs at least one segment. With fewer than two points the call is
		// silently ignored and any running route continues.
		if(locations.size() > 1){
			gpsMockingInstance.startLocationMocking(this.getReactApplicationContext(), locations.toArrayList(), defaultSpacing);
		}
    }
    
    /**
    * Set the default location of the mock location. 
    *
    * @param ReadableMap location ({latitude: xxx , longitude: xxx})
    */
    @ReactMethod
    public void setDefaultMockLocation(ReadableMap location) {
		// Missing keys, null values or non-numeric text are swallowed and change nothing.
		try{
			if( location.hasKey("latitude") && location.hasKey("longitude") ){
				HashMap hashMap = location.toHashMap();
				Double latitude = Double.valueOf(hashMap.get("latitude").toString());
				Double longitude = Double.valueOf(hashMap.get("longitude").toString());

				gpsMockingInstance.setDefaultMockLocation(this.getReactApplicationContext(), latitude, longitude);
			}
		}catch(Exception ex){}
	}

    /**
    * Stops the call of the async function. 
    *         
    */
	@ReactMethod
	public void stopMockLocations() {
		try{
			gpsMockingInstance.stopLocationMocking();
		}catch(Exception ex){}
	}
    
    @Override
    public String getName() {
        return "SimulatorModule";
    }
}
