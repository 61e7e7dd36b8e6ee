/*
 * Turns GPS fixes into a running odometer, periodic position reports and JavaScript events, as a
 * React Native native module. JavaScript first sets the vehicle id, report interval and flags,
 * then starts listening through initGPSListener, or through the first "true" passed to
 * setConnectionStatus. Each fix moves the last fix into _previousLocation and adds the distance
 * covered to the odometer, which storageAPI saves every 1000 m. The fix is then sent to
 * AVLPosterModule at the report interval and emitted as "gpsUpdate" to JavaScript at a throttled
 * rate. getGPSLocation hands the latest fix, or a zero-filled placeholder, to a promise.
 */
package com.zendaNo;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.garroto.AVLPosterModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zalvoTra.storageAPI;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@ReactModule(name = "locationAPI")
public class locationAPI extends ReactContextBaseJavaModule {
    private static final String TAG = locationAPI.class.getName();
    private LocationManager mLocationManager = null;
    private LocationListener mLocationListener; // Declare LocationListener at the class level
    private Location _currentLocation = null;
    private Location _previousLocation = null;
    protected ReactApplicationContext _context = null;
    private String _vehicleId = "";
    /**
     * Report interval in milliseconds, 10000 by default; onLocationChanged doubles it while
     * _isConnected is exactly "false".
     */
    private int _frequencyMilliSec = 1 * 10 * 1000;
    private long _lastReportedTimeStamp = 0;
    /**
     * Kept as the string JavaScript sent; only the exact value "false" counts as offline, so any
     * other text counts as connected.
     */
    private String _isConnected = "false";
    /**
     * Makes only the first "true" status rebuild the GPS listener; later calls just record the
     * status.
     */
    private boolean _isFirstConnected = true;
    /**
     * Two fixes whose timestamps differ by more than this add no distance.
     */
    private long MileageTimeToleranceInMillSec = 60 * 1000;
    /**
     * 5 mph, converted in updateOdometer to about 2.235 m/s as the lowest speed that adds
     * distance.
     */
    private double _mileageSpeedToleranceInMPH = 5;
    /**
     * Divided by 1000 to give a distance multiplier: 1000 leaves distances unchanged, and 1020
     * would add 2%.
     */
    private double _gpsOdometerCompensation = 1000; //((_gpsOdometerCompensation/1000) * speedinMeterPerSec* elapsedTimeInSecond) ===> meters
    private double _mileagePersistenceToleranceInMeter = 1 * 1000; //will log mileage every x m

    /**
     * Odometer value at the last save. It starts at 0 and fetchPersistedOdo does not change it, so
     * after loading, say, 5000 m, the first counted fix saves again.
     */
    private double _lastMileagePersisted = 0;
    private double _currentMileageInMeter = 0;
    /**
     * Storage key used both to read the odometer back and to save it.
     */
    private String CURRENT_MILEAGE_FILE_NAME = "CURRENT_MILEAGE_FILE_NAME";

    private boolean _isSimulator = false;

    private long _lastEmitTime = 0;
    /**
     * Minimum gap between throttled gpsUpdate events, compared against _lastEmitTime on wall-clock
     * time.
     */
    private int EmitTimeInMillSec = 20 * 1000; //allow 20sec interval for EmitGPStoJS

    protected PowerManager.WakeLock mWakeLock = null;
    /**
     * Number of coming fixes that are emitted with no throttle. The listener counts it down once
     * per fix, and while it is positive events carry tickNow 1.
     */
    private int _emitFasterForCycles = 0;

    @ReactMethod
    public void setConnectionStatus(String status){
        Log.e(TAG, "=========> setConnectionStatus " + status);
        // Resets the listener before the new status is stored; a null status would throw here.
        if(_isFirstConnected && status.equals("true")){
            Log.e(TAG, "=========> setConnectionStatus - first internet connection detected - resetLocationLIstener");
            _isFirstConnected = false;
            // init/reset GPS listener here
            resetLocationListener();
        }
        _isConnected = status;
    }

    /**
     * The context is kept to reach system services, the sibling storageAPI and AVLPosterModule
     * modules, and the JavaScript event emitter.
     */
    public locationAPI(ReactApplicationContext context) {
        super(context);
        this._context = context;
    }

    @ReactMethod
    public void setFrequencyMilliSec(String seconds){
        Log.e(TAG, "=========> setFrequencyMilliSec " + seconds);
        try{
            // The value is taken as milliseconds whatever the parameter name says; text that fails
            // to parse leaves the previous interval in place.
            _frequencyMilliSec = Integer.parseInt(seconds);
        }
        catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage());
        }
    }

    @ReactMethod
    public void setVehicleId(String vehicleId){
        Log.e(TAG, "=========> setVehicleId " + vehicleId);
        this._vehicleId = vehicleId;
    }

    @ReactMethod
    public void setSimulatorFlag(boolean isSimulator){
        Log.e(TAG, "=========> setSimulatorFlag " + isSimulator);
        this._isSimulator = isSimulator;
    }

    @ReactMethod
    public void setEmitFasterForCycles(String cycles){
        Log.e(TAG, "=========> setEmitFasterForCycles " + cycles);
        try{
            // As with the interval, text that fails to parse leaves the current count unchanged.
            _emitFasterForCycles = Integer.parseInt(cycles);
        }
        catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage());
        }
    }

    @ReactMethod
    public void initGPSListener(){
        // The lock is created and acquired only while the field is null, so repeated init or reset
        // calls do not stack acquisitions. It holds no timeout, and ACQUIRE_CAUSES_WAKEUP turns
        // the screen on when it is acquired.
        if( mWakeLock == null ) {
            Log.e(TAG, "=========> wakeLock is Null");
            PowerManager mgr = (PowerManager) _context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = mgr.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ON_AFTER_RELEASE
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TempWakeLock");

            mWakeLock.acquire();
        }

        try {
            Log.e(TAG, "=========> initGPSListener");
            // A non-null manager marks the listener as registered. resetLocationListener clears it
            // to force a rebuild, which also reloads the saved odometer over the in-memory value.
            if (mLocationManager == null) {
                Log.e(TAG, "=========> initGPSListener - initializing");

                fetchPersistedOdo();

                mLocationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
                mLocationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        Log.e(TAG, "=========> mLocationListener: onLocationChanged: " + location.getLatitude() + ", " +location.getLongitude());

                        //check the time of receipt & time of recording
                        _previousLocation = _currentLocation;
                        _currentLocation = location;
                        updateOdometer();
                        // For example, 10000 ms becomes 20000 ms while offline.
                        int frequencyUsed = _frequencyMilliSec;
                        if (_isConnected.equals("false")){
                            frequencyUsed = _frequencyMilliSec*2;
                        }
                        Log.e(TAG, "=========> mLocationListener: onLocationChanged: _isConnected " + _isConnected + " frequency: " + frequencyUsed);
                        long currentTimeInMillSecond = System.currentTimeMillis();
                        long timeDiffInMillSec = currentTimeInMillSecond - _lastReportedTimeStamp;

                        // if GPS recording frequency has met
                        if(_lastReportedTimeStamp == 0 || timeDiffInMillSec >= frequencyUsed) {
                            _lastReportedTimeStamp = currentTimeInMillSecond;
                            postAVLMessage(currentTimeInMillSecond);
                        }

                        // In fast mode every fix is emitted and _lastEmitTime is left alone. With
                        // 3 cycles, the next three fixes emit with tickNow 1, because emitGPStoJS
                        // reads the counter before the decrement.
                        if(_emitFasterForCycles > 0) {
                            Log.e(TAG, "=========> mLocationListener: onLocationChanged: _emitFasterForCycles " + _emitFasterForCycles);
                            emitGPStoJS();
                            _emitFasterForCycles --;
                        }
                        else {
                            long emitTimeDiffInMillSec = currentTimeInMillSecond - _lastEmitTime;
                            // With fixes about 5 s apart, this lets roughly every fourth fix
                            // through.
                            if (_lastEmitTime == 0 || emitTimeDiffInMillSec >= EmitTimeInMillSec) {
                                _lastEmitTime = currentTimeInMillSecond;
                                emitGPStoJS();
                            }
                        }
                    }

                    @Override
                    public void onStatusChanged(String s, int i, Bundle b) {
                        Log.e(TAG, "=========> mLocationListener: onStatusChanged: " + s + " status: " + i);
                    }

                    @Override
                    public void onProviderEnabled(String s) {
                        Log.e(TAG, "=========> mLocationListener: onStatusChanged: " + s);
                    }

                    @Override
                    public void onProviderDisabled(String s) {
                        Log.e(TAG, "=========> mLocationListener: onStatusChanged: " + s);
                    }
                };

                // the LocationManager will alert every 5 seconds
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 0.0F, mLocationListener);
            }

        }
        catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage());
        }
    }

    @ReactMethod
    public void getGPSLocation(Promise promise){
        Log.e(TAG, "=========> getGPSLocation");
        if( _currentLocation != null ) {
            Log.e(TAG, "=========> getGPSLocation: " + _currentLocation.getLatitude() + ", " + _currentLocation.getLongitude());

            WritableMap coordMap = new WritableNativeMap();
            coordMap.putDouble("latitude", _currentLocation.getLatitude());
            coordMap.putDouble("longitude", _currentLocation.getLongitude());
            coordMap.putDouble("accuracy", _currentLocation.getAccuracy());
            coordMap.putDouble("heading", _currentLocation.getBearing());
            coordMap.putDouble("speed", _currentLocation.getSpeed());
            // Rounds to the nearest meter, then narrows to int for the map.
            long mileageInMeter = Math.round(_currentMileageInMeter);
            coordMap.putInt("odo", (int) mileageInMeter);  //Mileage in meters

            WritableMap message = new WritableNativeMap();
            message.putMap("coords", coordMap);
            message.putDouble("timestamp", _currentLocation.getTime());
            promise.resolve(message);
        }
        else{
            WritableMap coordMap = new WritableNativeMap();
            coordMap.putDouble("latitude", 0);
            coordMap.putDouble("longitude", 0);
            coordMap.putDouble("accuracy", 0);
            coordMap.putDouble("heading", 0);
            coordMap.putDouble("speed", 0);
            long mileageInMeter = Math.round(_currentMileageInMeter);
            coordMap.putInt("odo", (int) mileageInMeter);  //Mileage in meters

            WritableMap message = new WritableNativeMap();
            message.putMap("coords", coordMap);
            message.putDouble("timestamp", 1);
            promise.resolve(message);
        }
    }

    /**
     * A missing or unparsable saved value is caught and logged, leaving the in-memory odometer as
     * it was; text such as "12345.6" replaces it.
     */
    public void fetchPersistedOdo(){
        Log.e(TAG, "=========> fetchPersistedOdo");
        try {
            storageAPI storage = _context.getNativeModule(storageAPI.class);
            String savedOdo = storage.getItemFromFile(CURRENT_MILEAGE_FILE_NAME);

            Log.e(TAG, "=========> fetchPersistedOdo savedOdo: " + savedOdo);
            _currentMileageInMeter = Double.parseDouble(savedOdo);
        }
        catch (Exception ex) {
            Log.e(TAG, "fetchPersistedOdo Failed! " + ex.getLocalizedMessage());
        }
    }

    @ReactMethod
    public void postAVLMessage(long timestamp){
        Log.e(TAG, "=========> postAVLMessage");
        WritableMap message = new WritableNativeMap();
        message.putDouble("lat", _currentLocation.getLatitude());
        message.putDouble("lng", _currentLocation.getLongitude());
        if(_isSimulator){
            message.putInt("heading", Math.round(calculateHeading()) );
        }else {
            message.putInt("heading", Math.round(_currentLocation.getBearing()));
        }
        message.putInt("speed", Math.round(_currentLocation.getSpeed()));
        message.putString("timestamp", convertEpochToISOTimeStamp(timestamp));
        message.putString("vehicleId", _vehicleId);
        long mileageInMeter = Math.round(_currentMileageInMeter);
        message.putInt("odo", (int) mileageInMeter);  //Mileage in meters

        AVLPosterModule avlPoster = _context.getNativeModule(AVLPosterModule.class);
        avlPoster.onGPSUpdate(message, false, Long.toString(_currentLocation.getTime() / 1000));
    }

    /**
     * Computes a bearing from the previous fix to the current one on raw latitude and longitude
     * differences, returning 0 without two fixes. atan2 gives the direction back toward the
     * previous fix, and adding 180 reverses it. Moving due north: atan2(0, negative) = 180, and
     * (180+180)%360 = 0. Moving due east: atan2(negative, 0) = -90, which becomes 90.
     */
    public float calculateHeading(){
        float heading = 0;
        if(_previousLocation != null &&
                _currentLocation != null) {
            double curLat = _currentLocation.getLatitude();
            double curLng = _currentLocation.getLongitude();
            double prevLat = _previousLocation.getLatitude();
            double prevLng = _previousLocation.getLongitude();
            float phi = (float) (Math.atan2(prevLng - curLng, prevLat - curLat) * 180 / Math.PI);
            Log.e(TAG, "=========> calculated heading  before flip " + phi);
            heading = (phi + 180) % 360;
            Log.e(TAG, "=========> calculated heading after flip " + heading);
            return heading;
        }
        return heading;
    }

    /**
     * Sends the same shape as getGPSLocation to JavaScript as "gpsUpdate", though the placeholder
     * timestamp here is 0, not 1. A failed emit, for example before the JavaScript side is ready,
     * is logged and dropped.
     */
    public void emitGPStoJS(){
        Log.e(TAG, "=========> emitGPStoJS");
        WritableMap message = new WritableNativeMap();
        if( _currentLocation != null ) {
            Log.e(TAG, "=========> emitGPStoJS: " + _currentLocation.getLatitude() + ", " + _currentLocation.getLongitude());

            WritableMap coordMap = new WritableNativeMap();
            coordMap.putDouble("latitude", _currentLocation.getLatitude());
            coordMap.putDouble("longitude", _currentLocation.getLongitude());
            coordMap.putDouble("accuracy", _currentLocation.getAccuracy());
            coordMap.putDouble("heading", _currentLocation.getBearing());
            coordMap.putDouble("speed", _currentLocation.getSpeed());
            long mileageInMeter = Math.round(_currentMileageInMeter);
            coordMap.putInt("odo", (int) mileageInMeter);  //Mileage in meters
            message.putMap("coords", coordMap);
            message.putDouble("timestamp", _currentLocation.getTime());
        }else{
            WritableMap coordMap = new WritableNativeMap();
            coordMap.putDouble("latitude", 0);
            coordMap.putDouble("longitude", 0);
            coordMap.putDouble("accuracy", 0);
            coordMap.putDouble("heading", 0);
            coordMap.putDouble("speed", 0);
            long mileageInMeter = Math.round(_currentMileageInMeter);
            coordMap.putInt("odo", (int) mileageInMeter);  //Mileage in meters
            message.putMap("coords", coordMap);
            message.putDouble("timestamp", 0);
        }
        if(_emitFasterForCycles > 0) {
            message.putInt("tickNow", 1);
        }
        else{
            message.putInt("tickNow", 0);
        }

        try {
            _context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("gpsUpdate", message);
        }
        catch (Exception e) {
            Log.e(TAG, "Event Emitter Error: " + e.getLocalizedMessage());
        }
    }

    /**
     * For example, 0 formats as "1970-01-01T00:00:00.000Z"; the literal 'Z' is correct only
     * because the zone is set to UTC.
     */
    public String convertEpochToISOTimeStamp(long epoch){
        Date date = new Date(epoch);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC")); // Specify your time zone (UTC or GMT)
        return sdf.format(date);
    }

    @ReactMethod
    public void resetLocationListener() {
        Log.e(TAG, "=========> resetLocationListener");
        if (mLocationManager != null && mLocationListener != null) {
            Log.e(TAG, "=========> removing LocationListener");
            mLocationManager.removeUpdates(mLocationListener);
            mLocationManager = null;
        }
        initGPSListener();
    }

    @ReactMethod
    public void setCurrentMileage(String mileage){
        Log.e(TAG, "=========> setCurrentMileage " + mileage);
        try{
            _currentMileageInMeter = Double.parseDouble(mileage);
            storageAPI storage = _context.getNativeModule(storageAPI.class);
            storage.saveItemToFile(CURRENT_MILEAGE_FILE_NAME, String.valueOf(_currentMileageInMeter));
            _lastMileagePersisted = _currentMileageInMeter;
            Log.e(TAG, "=========> setCurrentMileage saved ");
        }
        catch (Exception ex) {
            Log.e(TAG, "setCurrentMileage Failed! " + ex.getLocalizedMessage());
        }
    }

    /**
     * Adds speed × elapsed seconds × compensation/1000, using the current fix's speed and both
     * fixes' own timestamps. For example, 20 m/s over fixes 5000 ms apart adds 20 × 5 × 1.0 = 100
     * m. Gaps below 0 or above 60 s, and speeds under about 2.235 m/s or over 44.704 m/s, add
     * nothing.
     */
    public void updateOdometer(){
        Log.e(TAG, "=========> updateOdometer");
        if(_currentLocation != null &&
                _previousLocation != null) {
            long deltaTimeInMillSec = _currentLocation.getTime() - _previousLocation.getTime();
            if(deltaTimeInMillSec <= MileageTimeToleranceInMillSec && deltaTimeInMillSec >= 0){
                double currentSpeed = _currentLocation.getSpeed();
                // ignore speeds below the tolerance or above 100 MPH (44.704 m/s)
                if ((currentSpeed < (_mileageSpeedToleranceInMPH * 0.44704)) || (currentSpeed > 44.704)) {
                    return;
                }
                //_gpsOdometerCompensation/1000  gives in multiplier in meter
                double newMileageInMeter = currentSpeed * (deltaTimeInMillSec / 1000.0) * (_gpsOdometerCompensation / 1000);//in meter
                _currentMileageInMeter += newMileageInMeter;

                Log.e(TAG, "=========> updateOdometer  _currentMileageInMeter:" + _currentMileageInMeter);

                //persist if difference exceeds the persistence threshold
                if( _currentMileageInMeter >= (_lastMileagePersisted + (_mileagePersistenceToleranceInMeter))){
                    Log.e(TAG, "=========> updateOdometer: PERSIST! " + _currentMileageInMeter + " >= _lastMileagePersisted " + _lastMileagePersisted);
                    storageAPI storage = _context.getNativeModule(storageAPI.class);
                    storage.saveItemToFile(CURRENT_MILEAGE_FILE_NAME, String.valueOf(_currentMileageInMeter));
                    _lastMileagePersisted = _currentMileageInMeter;
                }
            }
        }
    }

    @Override
    public String getName() { return "locationAPI"; }
}
