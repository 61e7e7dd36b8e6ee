/*
 * Drives Android's GPS test provider from one shared instance. startLocationMocking parses
 * latitude/longitude maps into Locations, re-registers the test provider, densifies the route with
 * DDSMath.interpolate and gives it to a single-thread executor whose task publishes one point per
 * second, then keeps repeating the last. Restarting or stopLocationMocking interrupts that task
 * via shutdownAndAwaitTermination; setDefaultMockLocation pushes one fixed point with no task.
 */
package com.melvitro.dds;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class GPSMocking {
	private LocationManager lm;
	private ReactApplicationContext context;
	/**
	 * Created on the first getInstance call; later calls return the same object and so share its
	 * executor.
	 */
	private static GPSMocking instance = null;
	
	private ExecutorService mockGpsProviderExecService;

	private GPSMocking(){
		 
	}
	
	public static GPSMocking getInstance(){
		if(instance == null){
			instance = new GPSMocking();
		}
		return instance;
	}
	
	/*
    * Main Method to start mocking location.
    * 
    * @param ReactApplicationContext context
    * @param ArrayList locations
    * @param Integer defaultSpacing
	*/
	public void startLocationMocking(ReactApplicationContext context, ArrayList locations, Integer defaultSpacing){
		this.context = context;
		lm = (LocationManager) this.context.getSystemService(
			Context.LOCATION_SERVICE);

		// Stops any earlier route first, so one instance runs at most one publishing task.
		if (mockGpsProviderExecService != null) {
			shutdownAndAwaitTermination(mockGpsProviderExecService);
			mockGpsProviderExecService = null;
		}

		List locationList = new ArrayList();
		for (int i = 0; i < locations.size(); i++) {
			Location dummyLocation = new Location(LocationManager.GPS_PROVIDER);
			// Each element must be a HashMap whose latitude and longitude values parse as doubles;
			// otherwise this throws before the provider is touched.
			dummyLocation.setLatitude(Double.valueOf(((HashMap) locations.get(i)).get("latitude").toString()));
			dummyLocation.setLongitude(Double.valueOf(((HashMap) locations.get(i)).get("longitude").toString()));
			locationList.add(dummyLocation);
		}
		

		if (lm != null) {
			try {
				lm.removeTestProvider(LocationManager.GPS_PROVIDER);
			} catch (Exception ex) {
				// there could be an ex if nothing to remove
			}

			try {
				// No network, satellite, cell or cost requirement; altitude, speed and bearing
				// supported; power and accuracy 1, the values of Criteria.POWER_LOW and
				// ACCURACY_FINE.
				lm.addTestProvider(LocationManager.GPS_PROVIDER, false, false, false,
						false, true, true, true, 1, 1);
				lm.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);

                mockGpsProviderExecService = Executors.newSingleThreadExecutor();
                List mockData = DDSMath.interpolate(locationList, defaultSpacing);
                mockGpsProviderExecService.execute(getInterpolatedMockTask(mockData));
            } catch (Exception ex) {
            	// Reached when Android refuses the test-provider calls because this app is not the
            	// selected mock location app, or on any other failure here.
            	Log.e("GPSMocking", "Please set the mock gps app to this app, and restart InterpolateMock. Location not mocked.");
            }
		}
  	}
        
    /*
    * Returns the async task to mock location. 
    *
    * @param List interpolMockData 
    * @return Runnable
    */
	private Runnable getInterpolatedMockTask(final List interpolMockData
	) {
		return new Runnable() {
            private WeakReference<GPSMocking> activityRef = new WeakReference(GPSMocking.this);

            public void run() {
                int count = 0;
                Location locationToSet;

                while (!Thread.interrupted()) {
                    if (interpolMockData == null) break;
                    if (interpolMockData.size() == 0) break;
                    if (count >= interpolMockData.size()) {
                        locationToSet = (Location) interpolMockData.get(interpolMockData.size() - 1);
                    } else {
                        locationToSet = (Location) interpolMockData.get(count);
                        count++;
                    }
                    // Stamps are refreshed on every publish, including repeats of the last point;
                    // the test provider rejects a Location without them.
                    locationToSet.setTime(System.currentTimeMillis());
                    locationToSet.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

                    // count already points past the current entry, so with 100 points speed is
                    // zeroed from index 97 on, permanently for those shared Locations.
                    if (count >= interpolMockData.size() - 2)
                        locationToSet.setSpeed(0);

                    try {
                        // Publish failures are swallowed so one bad tick does not end the route.
                        if (context != null){
                            LocationManager locationManager = (LocationManager) context.getSystemService(
                                Context.LOCATION_SERVICE);
                            if (locationManager != null){
                                locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, locationToSet);
                            }
                        }
                    } catch (Exception ex) {
                    }

                    try {
                        // sleep clears the interrupt flag when it throws, so without the break the
                        // loop's interrupted check would never see the stop.
                        TimeUnit.MILLISECONDS.sleep(1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        };
	}
        
    /*
    * Shuts down and terminates exec service. 
    *
    * @param ExecutorService pool
    */
	private static boolean shutdownAndAwaitTermination(ExecutorService pool) {
        pool.shutdownNow(); // Disable new tasks from being submitted
        try {
            // Wait a while for existing tasks to terminate
            if (!pool.awaitTermination(5, TimeUnit.SECONDS)) {
                // False means the task outlived five seconds; both callers ignore the result and
                // drop the reference anyway.
                return false;
            }
        } catch (InterruptedException ie) {
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }
        return true;
    }

    /**
    * Set the default location of the mock location. 
    *
    * @param ReactApplicationContext context
    * @param Double latitude
    * @param Double longitude
    */
	public void setDefaultMockLocation(ReactApplicationContext context, Double latitude, Double longitude){
        // Re-registers the GPS test provider and pushes one point; every failure, including a
        // refused mock permission, is swallowed. A running route task overwrites this point on its
        // next tick.
        try{
            Location  locationToSet = new Location(LocationManager.GPS_PROVIDER);  
            locationToSet.setLatitude(latitude);  
            locationToSet.setLongitude(longitude);
            locationToSet.setAccuracy(1.0F); 
            locationToSet.setTime(System.currentTimeMillis());  
            locationToSet.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

            lm = (LocationManager) context.getSystemService(
                Context.LOCATION_SERVICE);
            if (lm != null) {
                try {
                    lm.removeTestProvider(LocationManager.GPS_PROVIDER);
                } catch (Exception ex) {
                    // there could be an ex if nothing to remove
                }

                lm.addTestProvider(LocationManager.GPS_PROVIDER, false, false, false,
                        false, true, true, true, 1, 1);
                lm.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
                lm.setTestProviderLocation(LocationManager.GPS_PROVIDER, locationToSet);
            }
        } catch(Exception ex) {}
    }

    /**
    * Stops the call of the async function. 
    *         
    */
	public void stopLocationMocking(){
		// Only the task stops; the test provider stays registered with its last point.
		if (mockGpsProviderExecService != null) {
			shutdownAndAwaitTermination(mockGpsProviderExecService);
			mockGpsProviderExecService = null;
		}     
	}
        
}
