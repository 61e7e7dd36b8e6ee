/*
 * Runs a React Native native module that wakes every two seconds on a background scheduler to
 * record app health and send status emails. After a short startup delay, and only while monitoring
 * is enabled, each pass does four things: it logs gaps between UI heartbeats, appends buffered
 * Sentry and API-error text to files on external storage, periodically sends an email through
 * MailUploader, and emits an onHeartBeat event back to JavaScript. JavaScript calls the setters
 * and logging methods, which fill shared fields. The monitor pass reads those fields, writes them
 * out and resets them.
 */
package com.garnoVik;

import android.os.Environment;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class monitorAPI extends ReactContextBaseJavaModule {
    private static final String TAG = monitorAPI.class.getName();
    protected ReactApplicationContext _context = null;
    /**
     * The monitor only starts an email while this is false; the constructor resets it to false for
     * each new module instance.
     */
    public static boolean _emailingStatus = false;

    private ScheduledExecutorService _scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Also the unit for the counters below: each count equals one pass of this many seconds.
     */
    private int MONITOR_INTERVAL_SECONDS = 2;

    /**
     * Set by onAppHeartBeat and cleared by each monitor pass, so a pass that finds it false knows
     * no heartbeat arrived in the last interval.
     */
    private boolean _lastUIRequestWasReceived = true;
    private int _lastUIReceiveCounter = 0;
    /**
     * Seconds to skip before monitoring starts: passes see 15, 13, …, 1, so the first eight passes
     * (t=0 to t=14 s) return early and work begins at t=16 s.
     */
    private int _startDelayCounter = 15;
    private int EMAIL_SERVICE_INTERVAL = 5;
    /**
     * Counts enabled passes; the email check runs when it exceeds EMAIL_SERVICE_INTERVAL, i.e. on
     * every seventh pass (six increments from 0 to 6, then a check), about every 14 seconds.
     */
    private int _emailServiceCounter = 0;

    private String _hardwareId = "";
    private String _vehicleId = "";
    private String _avlmServerURL = "";
    private String _avlmServerName = "";
    private String _badgeNum = "";
    private String _apkVersion = "";
    private boolean _isMonitorEnabled = false;
    private String _sentryLogs = "";
    private String _sendEmailType = "";
    private String _apiErrorLogs = "";

    final Runnable _monitorTask = new Runnable() {
        public void run() {
            runMonitorTaskThread();
        }
    };

    /**
     * Scheduling starts immediately with no initial delay, so the module begins ticking as soon as
     * React Native constructs it.
     */
    public monitorAPI(ReactApplicationContext reactContext) {
        super(reactContext);
        _context = reactContext;
        _emailingStatus = false;
        // Start main monitor task
        _scheduler.scheduleAtFixedRate(_monitorTask, 0, MONITOR_INTERVAL_SECONDS * 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Each tick runs in a new thread, so the scheduler never blocks; a slow pass can overlap the
     * next one, which is why writeToFile is synchronized.
     */
    private void runMonitorTaskThread() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    monitorThreadTasks();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    void monitorThreadTasks() {

        String toWrite = "";

        // Decrements by the interval rather than by one, so the counter is measured in seconds.
        if(_startDelayCounter > 0) {
            _startDelayCounter = _startDelayCounter - MONITOR_INTERVAL_SECONDS;
            return;
        }

        if(_isMonitorEnabled == false) {
            return;
        }

        /***************************************************
         UI STATS LOGGING AND CHECK
         **************************************************/

        if(_lastUIRequestWasReceived == true) {
            // A heartbeat has arrived; if passes were missed first, the gap is logged in seconds,
            // e.g. three missed passes give "…: 6s".
            if(_lastUIReceiveCounter > 0) {
                toWrite = getCurrentISOTime() + ": " + _lastUIReceiveCounter * MONITOR_INTERVAL_SECONDS + "s";
                writeToFile(MailUploader.FILE_NAME.UI_STATS.DIR, toWrite);
            }
            _lastUIReceiveCounter = 0;
            // Clears the flag so the next pass expects a fresh onAppHeartBeat call.
            _lastUIRequestWasReceived = false;
        } else {
            _lastUIReceiveCounter++;
        }

        /***************************************************
         SENTRY LOGS STATS LOGGING AND CHECK
         **************************************************/

        if(_sentryLogs.isEmpty() == false){
            // The whole buffer goes out as one append, and writeToFile adds a single trailing
            // newline; Sentry entries carry no separator of their own.
            writeToFile(MailUploader.FILE_NAME.SENTRY_LOGS.DIR, _sentryLogs);
            _sentryLogs = "";
        }

        // Each API-error entry already ends in "\n", so with writeToFile's newline an empty line
        // follows each flush; getNumOfLinesFromFile skips empty lines, so the count still equals
        // the number of entries.
        if(_apiErrorLogs.isEmpty() == false){
            writeToFile(MailUploader.FILE_NAME.API_ERROR_LOGS.DIR, _apiErrorLogs);
            _apiErrorLogs = "";
        }

        /***************************************************
         EMAIL LOGIC - check for email files
         **************************************************/

        if(_emailServiceCounter > EMAIL_SERVICE_INTERVAL) {
            _emailServiceCounter = 0;
            // When an email is already in progress, the check is skipped; a queued _sendEmailType
            // stays set and is retried at the next check.
            if(_emailingStatus == false) {
                /* SEND THE EMAIL - IF EMAIL TYPE WAS PASSED DO NOT CHECK FILES */
                if (!_sendEmailType.isEmpty()){
                    // An explicit request from sendEmail or sendOTAEmail takes precedence over
                    // marker files and is cleared once handed to MailUploader.
                    MailUploader mailUp = new MailUploader(_context);
                    mailUp.sendEmail(buildSubjectLine(_sendEmailType), buildBodyText(), _sendEmailType);
                    _sendEmailType = "";
                } else {
                    /* CHECK WHICH EMAIL TYPE FILE EXISTS */
                    File signonFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + MailUploader.EMAIL_TYPE.SIGN_ON.VAL);
                    // Marker files on external storage are named by the email-type values; they
                    // are checked in the order sign-on, then sign-off, then OTA failure, and only
                    // the first found is sent.
                    File signoffFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + MailUploader.EMAIL_TYPE.SIGN_OFF.VAL);
                    File otaFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + MailUploader.EMAIL_TYPE.OTA_FAILED.VAL);
                    String theEmailType = "";
                    if(signonFile.exists() == true){
                        theEmailType = MailUploader.EMAIL_TYPE.SIGN_ON.VAL;
                    } else if (signoffFile.exists() == true){
                        theEmailType = MailUploader.EMAIL_TYPE.SIGN_OFF.VAL;
                    } else if (otaFile.exists() == true){
                        theEmailType = MailUploader.EMAIL_TYPE.OTA_FAILED.VAL;
                    }

                    if(!theEmailType.isEmpty()) {
                        MailUploader mailUp = new MailUploader(_context);
                        mailUp.sendEmail(buildSubjectLine(theEmailType), buildBodyText(), theEmailType);
                    }
                }
            }
        } else {
            _emailServiceCounter++;
        }

        // Emitted on every enabled pass after the startup delay. Both Exception and Error are
        // caught, so a failure to reach the JS bridge is only logged and does not end the pass.
        try {
            WritableMap data = Arguments.createMap();
            data.putInt("onHeartBeat", 1);
            _context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("onHeartBeat", data);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        } catch (Error e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Synchronized on the instance so appends from overlapping monitor threads and from
     * sendOTAEmail do not interleave. Each call opens the file in append mode, writes one
     * newline-terminated record and closes it in finally. Null arguments are ignored silently.
     */
    synchronized void writeToFile(String filename, String toPut){
        if(filename == null || toPut == null){
            return;
        }

        BufferedWriter bw = null ;
        try {
            // Returns without writing when storage is not mounted, so the record is dropped rather
            // than queued.
            if (!isExternalStorageWritable()) {
                return ;
            }

            String filenameLong = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + filename;
            File file = new File(filenameLong) ;
            bw = new BufferedWriter(new FileWriter(file, true)) ;
            bw.write(toPut + "\n") ;
            bw.flush();
        }
        catch(FileNotFoundException e){
            Log.d(TAG, "monitorAPI writeToFile FileNotFoundException =============== " + e.getLocalizedMessage());
        }
        catch(IOException e){
            Log.d(TAG, "monitorAPI writeToFile IOException =============== " + e.getLocalizedMessage());
        }
        finally {
            if(bw != null) {
                try {
                    bw.close();
                }
                catch (Exception e) {
                    Log.d(TAG, "monitorAPI writeToFile Exception =============== " + e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only mounts and every other state return false.
     */
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Produces UTC time to the second with a literal Z. A new formatter is built per call because
     * SimpleDateFormat must not be shared across the concurrent monitor threads.
     */
    private static String getCurrentISOTime() {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);
        return df.format(new Date());
    }

    /**
     * Counts non-empty lines and returns the count as text for the email body; returns "0" for a
     * null name, unmounted storage, a missing file or a read error.
     */
    private String getNumOfLinesFromFile(String filename)
    {
        if(filename == null) {
            return "0";
        }

        BufferedReader bfr = null;

        try
        {
            if (!isExternalStorageWritable()) {
                return "0";
            }

            int i = 0;

            String filenameLong = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + filename;
            File file = new File(filenameLong);

            if (!file.exists()) {
                return "0";
            }

            bfr = new BufferedReader(new FileReader(file));
            String line;
            while ((line = bfr.readLine()) != null) {
                if (line.length() > 0) {
                    i++;
                }
            }
            return String.valueOf(i);
        }

        catch(FileNotFoundException e){
            Log.d(TAG, "monitorAPI getNumOfLinesFromFile FileNotFoundException =============== " + e.getLocalizedMessage());
        }
        catch(IOException e){
            Log.d(TAG, "monitorAPI getNumOfLinesFromFile IOException =============== " + e.getLocalizedMessage());
        }
        finally {
            if(bfr != null) {
                try {
                    bfr.close();
                }
                catch (Exception e) {
                    Log.d(TAG, "monitorAPI getNumOfLinesFromFile Exception =============== " + e.getLocalizedMessage());
                }
            }
        }

        return "0";
    }

    /**
     * Entries are concatenated with no separator and are kept only while monitoring is enabled;
     * they reach disk on the next monitor pass.
     */
    @ReactMethod
    public void writeSentryLogToFile(String msg){
        if(_isMonitorEnabled == true) {
            String toPut = "AT " + getCurrentISOTime() + ": " + msg;
            _sentryLogs = _sentryLogs + toPut;
        }
    }

    @ReactMethod
    public void writeRebootReasonToSentryLogToFile(String msg){
        String toPut = "APP LAUNCH AT " + getCurrentISOTime() + ": " + msg ;
        _sentryLogs = _sentryLogs + toPut;
    }

    @ReactMethod
    public void writeErrorLogToFile(String msg){
        if(_isMonitorEnabled == true) {
            String toPut = getCurrentISOTime() + ": " + msg;
            // Each entry ends in a newline so the flushed file holds one error per line for
            // counting.
            _apiErrorLogs = _apiErrorLogs + toPut + "\n";
        }
    }

    @ReactMethod
    public void onAppHeartBeat(){
        _lastUIRequestWasReceived = true;
    }

    @ReactMethod
    public void setBadgeNum(String msg){
        _badgeNum = msg;
    }

    @ReactMethod
    public void setHardwareId(String msg){
        _hardwareId = msg;
    }

    @ReactMethod
    public void setVehicleId(String msg){
        _vehicleId = msg;
    }

    @ReactMethod
    public void setAvlmServerURL(String msg){
        _avlmServerURL = msg;
        setAvlmServerName();
    }

    @ReactMethod
    public void setApkVersion(String msg){
        _apkVersion = msg;
    }

    @ReactMethod
    public void setMonitorStatus(boolean monitorEnable){
        if(_isMonitorEnabled == false && monitorEnable == true) {
            _lastUIReceiveCounter = 0;
            _lastUIRequestWasReceived = true;
        }
        _isMonitorEnabled = monitorEnable;
    }

    private void setAvlmServerName(){
        // Takes the second dot-separated part, e.g. "api.example.com" becomes "EXAMPLE"; with two
        // or fewer parts the whole URL is used unchanged.
        String[] temp = _avlmServerURL.split("\\.");
        if (temp.length > 2) {
            _avlmServerName = temp[1].toUpperCase();
        } else {
            _avlmServerName = _avlmServerURL;
        }
    }

    private String buildBodyText(){
        String badgestr = "";
        // Counts come from the files on disk, so errors still sitting in the in-memory buffers are
        // not included.
        String bottomBul = "API Errors #: " + getNumOfLinesFromFile(MailUploader.FILE_NAME.API_ERROR_LOGS.DIR);
        String middleBul = "UI Delays #: " + getNumOfLinesFromFile(MailUploader.FILE_NAME.UI_STATS.DIR);

        String vehBod = "Vehicle ID: " + _vehicleId;
        String urlBod = "AVLM Server URL: " + _avlmServerURL;
        String versionBod = "Version: " + _apkVersion;
        // Driver ID is omitted when no badge is set, leaving the body ending in the separator.
        if (!_badgeNum.isEmpty()) {
            badgestr = "Driver ID: " + _badgeNum;
        }

        return  bottomBul + " ===== " + middleBul + " ===== " + versionBod + " ===== " + urlBod + " ===== " + vehBod + " ===== " + badgestr;
    }

    private String buildSubjectLine(String subtype){
        String dateStr = getCurrentISOTime();
        // Fields are joined with dashes; any field left unset yields consecutive dashes.
        return _avlmServerName + "-" + _hardwareId + "-" + _vehicleId + "-" + _badgeNum + "-" + subtype + "-" + dateStr + "-" + _apkVersion;
    }

    @ReactMethod
    public void sendOTAEmail(String error_txt){
        if(_isMonitorEnabled == true) {
            // The OTA error is written to its log file at once, and the email is queued; resetting
            // the counter means it goes out on the seventh following pass, about 14 seconds later.
            writeToFile(MailUploader.FILE_NAME.OTA_LOG.DIR, error_txt);
            _sendEmailType = MailUploader.EMAIL_TYPE.OTA_FAILED.VAL;
            _emailServiceCounter = 0;
        }
    }

    @ReactMethod
    public void sendEmail(String email_type){
        if(_isMonitorEnabled == true) {
            // Resets the counter, so the email goes out about 14 seconds after the call; a later
            // call before then replaces the queued type.
            _sendEmailType = email_type;
            _emailServiceCounter = 0;
        }
    }

    @Override
    public String getName() {
        return "monitorAPI";
    }
}
