/*
 * Checks a server for a different Android OS build, downloads the update package to external
 * storage and installs it through the recovery system, all exposed to React Native as the module
 * osUpgradeAPI. startOSUpgradeCheck starts a worker thread that reads a build.prop-style file from
 * the first URL given to setUpgradeData. It compares that file's incremental version with the
 * device's and, if they differ, streams the package from the second URL to disk. JavaScript polls
 * isUpgradeReady, which also drives the progress toasts and stall detection in
 * outputDownloadStatus. It also polls cancelUITimer, which turns true when the check has nothing
 * to do, fails or stalls. Status, progress and the error log are plain fields written by the
 * worker thread and read by bridge calls.
 */
package com.cylaZa;

import android.os.Build;
import android.os.Environment;
import android.os.RecoverySystem;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.io.FileUtils;

public class osUpgradeAPI extends ReactContextBaseJavaModule {

    private static final String TAG = osUpgradeAPI.class
            .getName();

    /**
     * Set only by setUpgradeData; left empty, the URL constructor in OpenUrl throws and the check
     * ends with status 4.
     */
    private String _url_build_prop = "";
    private String _url_os_package = "";
    /**
     * Gate read by checkForUpgrades; startOSUpgradeCheck sets it true before checking it, so a
     * started check always proceeds.
     */
    private boolean vehicleInfoReady = false;
    /**
     * True only after downloadOSPackage finishes without an IOException; reset at the start of
     * each worker run and returned to JavaScript by isUpgradeReady.
     */
    protected boolean _upgradeReady = false;
    /**
     * Algorithm for the MessageDigest wrapped around every stream OpenUrl returns.
     */
    protected final String _CheckSumAlgorithm = "MD5";
    /**
     * File name placed directly under the external storage root by getDownloadLocation.
     */
    private String _downloadLocation = "latest_os_update.zip";

    protected ReactApplicationContext _context = null;

    private ScheduledExecutorService _scheduler = Executors.newScheduledThreadPool(1);

    private boolean _cancelUITimer = false;
    private int _downloadStatus = 0; //1 = up to date; 3 = downloading; 4 = error; 5 = no server version; -1 = stopped
    /**
     * Countdown of isUpgradeReady polls between progress reports: set to 4 after a report and
     * decremented on each poll, re-entering the progress branch at 0; -1 parks it after a terminal
     * status.
     */
    private int _downloadStatusCounter = 0;
    /**
     * Content length of the last successful OpenUrl response; the build-prop fetch sets it first
     * and the package fetch overwrites it before downloadOSPackage divides by it.
     */
    private long _downloadTotalFileSize = 0;

    /**
     * Percent of the package written so far, updated per buffer on the worker thread and read by
     * outputDownloadStatus.
     */
    private int _currentDownloadProgress = 0;
    /**
     * Snapshot taken at each stall comparison; an unchanged value at the next comparison means no
     * bytes arrived in between.
     */
    private int _lastDownloadProgress = 0;

    /**
     * Counts progress-branch runs since the last stall comparison; the comparison happens once it
     * has reached 2.
     */
    private int _downloadProgressCheckCounter = 0;

    /**
     * Accumulated failure text returned by getError; cleared only when a new check starts.
     */
    private String _errorLog = "";
    private String _lastToastMsg = "";

    final Runnable _upgradeTask = new Runnable() {
        public void run() {
            checkForUpgrades();
        }
    };

    public osUpgradeAPI(ReactApplicationContext reactContext) {
        super(reactContext);
        _context = reactContext;
        _upgradeReady = false;
    }

    @ReactMethod
    public void startOSUpgradeCheck() {
        vehicleInfoReady = true;
        _cancelUITimer = false;

        // Reset the polling state so a previous run's stopped status, stall snapshot and errors do
        // not affect this run; _downloadStatusCounter is left as it was.
        _downloadStatus = 0;
        _lastDownloadProgress = 0;
        _downloadProgressCheckCounter = 0;
        _currentDownloadProgress = 0;
        _errorLog = "";
        _lastToastMsg = "";

        if(vehicleInfoReady) {
            outputToastMsg("OS OTA: Checking Server Version...");
            checkForUpgrades();
        }
    }

    /**
     * Each call first advances the status display in outputDownloadStatus, so toast timing and
     * stall detection depend on how often JavaScript polls.
     */
    @ReactMethod
    public void isUpgradeReady(Promise promise) {
        Log.d(TAG, "osUpgradeAPI = isUpgradeReady " + _upgradeReady);
        outputDownloadStatus();
        promise.resolve(_upgradeReady);
    }

    /**
     * Becomes true on up-to-date, failed fetches, a missing server version or a detected stall,
     * and stays false through a successful download.
     */
    @ReactMethod
    public void cancelUITimer(Promise promise) {
        Log.d(TAG, "osUpgradeAPI = _cancelUITimer " + _cancelUITimer);
        promise.resolve(_cancelUITimer);
    }

    /**
     * Must be called before startOSUpgradeCheck; both values are read only when the worker thread
     * runs.
     */
    @ReactMethod
    public void setUpgradeData(String buildPropUrl, String osPackageUrl) {
        _url_build_prop = buildPropUrl;
        _url_os_package = osPackageUrl;
    }

    /**
     * A new thread per call keeps network I/O off the bridge thread; exceptions not handled inside
     * are only printed.
     */
    private void checkForUpgrades() {
        if(vehicleInfoReady) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        startUpgradeCheckThread();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Each early return sets a distinct _downloadStatus and sets _cancelUITimer so polling stops;
     * the download path leaves _cancelUITimer false and signals through _upgradeReady instead.
     */
    void startUpgradeCheckThread(){
        InputStream buildPropStream = null;
        DigestInputStream package_stream = null;
        _upgradeReady = false;

        try {
            Log.d(TAG, "osUpgradeAPI = get build props from url "+_url_build_prop);
            buildPropStream = OpenUrl(_url_build_prop);
            if (buildPropStream == null) {
                Log.d(TAG, "osUpgradeAPI = get build props failed from url "+_url_build_prop);
                _downloadStatus = 4;
                writeToErrorLog("OS OTA: build props URL failed: "+_url_build_prop, true);
                _cancelUITimer = true;
                return;
            }
            String server_version = getServerOSBuildVersion(buildPropStream);
            Log.d(TAG, "osUpgradeAPI = serverOSBuildVersion: "+server_version);

            String buildIncremental = Build.VERSION.INCREMENTAL;
            Log.d(TAG, "osUpgradeAPI = currentOSBuildVersion: "+buildIncremental);
            buildPropStream.close();

            // Any difference, newer or older, triggers a download: server 5021 against device 5020
            // downloads, while 5021 against 5021 sets status 1.
            if (server_version.equals(buildIncremental)) {
                _downloadStatus = 1;
                _cancelUITimer = true;
                return;
            } else {
                // Empty means the key was absent or had nothing after '='; it is tested only after
                // the equality check.
                if (server_version.isEmpty()) {
                    writeToErrorLog("OS OTA: no OS version found on the server, stopping...", true);
                    _downloadStatus = 5;
                    _cancelUITimer = true;
                    return;

                } else {
                    Log.d(TAG, "osUpgradeAPI = begin downloading OS ");
                    package_stream = OpenUrl(_url_os_package);
                    if (package_stream == null) {
                        _downloadStatus = 4;
                        writeToErrorLog("OS OTA: package URL failed: "+_url_os_package, true);
                        _cancelUITimer = true;
                        return;
                    }

                    // Status 3 makes the next isUpgradeReady poll enter the progress branch of
                    // outputDownloadStatus.
                    _downloadStatus = 3;
                    boolean result = downloadOSPackage(package_stream);
                    if (result) {
                        _upgradeReady = true;
                        Log.d(TAG, "osUpgradeAPI = package downloaded!");
                    }
                    package_stream.close();
                }
            }
        } catch (UnsupportedEncodingException e) {
            // UnsupportedEncodingException is an IOException subclass, so it has to be caught
            // before the general handler below.
            _downloadStatus = 4;
            writeToErrorLog("OS OTA: Main Func UnsupportedEncodingException", true);
            _cancelUITimer = true;
            e.printStackTrace();
        } catch (IOException e) {
            // OpenUrl, getServerOSBuildVersion and downloadOSPackage handle their own
            // IOExceptions, so this is reached mainly by failures while closing the streams.
            _downloadStatus = 4;
            writeToErrorLog("OS OTA: Main Func IOException", true);
            _cancelUITimer = true;
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void installOSPackage() {
        // The download is copied to this path, and the copy, not the original, is verified and
        // installed.
        String PACKAGE_PATH = "/cache/update.zip";

        outputToastMsg("OS OTA: begin installing OS package...verifying and installing...");

        try {
            File fromFile = new File(getDownloadLocation());
            File toFile = new File(PACKAGE_PATH);
            FileUtils.copyFile(fromFile,  toFile);

            Log.d(TAG, "OS OTA: begin installing OS package...verifying...");
            // With a null listener and null certificate zip, verifyPackage checks the signature
            // against the device's default system keys; a bad signature throws
            // GeneralSecurityException and skips installation.
            RecoverySystem.verifyPackage(toFile, null, null);
            Log.d(TAG, "OS OTA: package verified!");
            // On success this reboots the device into recovery to apply the package.
            RecoverySystem.installPackage(_context, toFile);
        } catch (IOException e) {
            e.printStackTrace();
            // Install failures are logged without the upgrade data and do not change
            // _downloadStatus.
            writeToErrorLog("OS OTA: installOSPackage IOException", false);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            writeToErrorLog("OS OTA: installOSPackage GeneralSecurityException", false);
        }

    }

    /**
     * Returns the text after the first '=' on the first line containing the key:
     * 'ro.build.version.incremental=5021' gives '5021', while a line ending at '=' or a missing
     * key gives empty. A read error leaves the result empty, because assignment is followed at
     * once by break.
     */
    private static String getServerOSBuildVersion(InputStream buildPropStream) {
        String server_version = "";
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(buildPropStream));
            String line  = null;
            while ((line = br.readLine()) != null) {
                if (line.indexOf("ro.build.version.incremental") != -1) {
                    String[] parts = line.split("=");
                    server_version = parts.length > 1 ? parts[1] : "";
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return server_version;
    }

    /**
     * Returns a stream only for HTTP 200; any other status code, a failed connection or an
     * unavailable digest algorithm yields null, which callers turn into status 4.
     */
    private DigestInputStream OpenUrl(String _url)
    {
        DigestInputStream is = null;
        String msg;
        HttpURLConnection connection;

        try {
            URL url = new URL(_url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            int httpCode = connection.getResponseCode();
            switch (httpCode) {
                case HttpURLConnection.HTTP_OK:
                    InputStream responseStream =  connection.getInputStream();
                    if(responseStream != null) {
                        try {
                            MessageDigest md = MessageDigest.getInstance(_CheckSumAlgorithm);
                            is = new DigestInputStream(responseStream, md);
                            _downloadTotalFileSize = connection.getContentLength();
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }

                    }
                    break;
                case HttpURLConnection.HTTP_NOT_MODIFIED:
                    Log.d(TAG, "osUpgradeAPI = Not modified!!");
                    writeToErrorLog("OS OTA: Not modified!!", false);
                    break;
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    Log.d(TAG, "osUpgradeAPI = Bad request!!");
                    writeToErrorLog("OS OTA: Bad request!!", false);
                    break;
                case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
                    Log.d(TAG, "osUpgradeAPI = Not implemented!!");
                    writeToErrorLog("OS OTA: Not implemented!!", false);
                    break;
                default:
                    msg = String.format("OS OTA: Error code: %d", connection.getResponseCode());
                    Log.d(TAG, "osUpgradeAPI = "+msg);
                    writeToErrorLog(msg, false);
            }
        } catch (IOException e) {
            e.printStackTrace();
            writeToErrorLog("OS OTA: OpenUrl Unknown Error", false);
            return null;
        }

        return is;
    }

    /**
     * Writes the stream to getDownloadLocation, replacing any earlier file, and returns false on
     * an I/O error so _upgradeReady stays false.
     */
    private boolean downloadOSPackage(DigestInputStream is)
    {
        try {
            File file = new File(getDownloadLocation());
            if(!file.exists())
            {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }

            FileOutputStream fos = new FileOutputStream(file);

            int read;
            byte[] buffer = new byte[1024];
            long downloadSize = 0;

            // read returns -1 at end of stream, ending the loop; progress is recomputed after
            // every buffer of up to 1024 bytes.
            while ((read = is.read(buffer)) > 0) {
                downloadSize += read;
                // Example: 512000 of 1024000 bytes gives 50. A stored total of 0 makes the double
                // division infinite, which the int cast turns into Integer.MAX_VALUE, so the
                // over-100 check in outputDownloadStatus stops the process.
                _currentDownloadProgress = (int)(((double) downloadSize / _downloadTotalFileSize) * 100);
                fos.write(buffer, 0, read);
            }

            fos.close();

        } catch (IOException e) {
            e.printStackTrace();
            writeToErrorLog("OS OTA: downloadProduct IOException", false);
            return false;
        }

        return true;
    }

    /**
     * Resolved on every call, so downloadOSPackage and installOSPackage agree on the path while
     * external storage stays the same.
     */
    public String getDownloadLocation() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + _downloadLocation;
    }

    /**
     * Messages are separated by a space; with append_upgrade_data the URLs and current polling
     * state follow the message.
     */
    private void writeToErrorLog(String error_msg, boolean append_upgrade_data) {
        _errorLog += error_msg + " ";
        if (append_upgrade_data) {
            _errorLog += "== OS UPGRADE DATA: BUILD PROP URL: "+_url_build_prop+" PACKAGE URL: "+_url_os_package;

            _errorLog += "downloadStatus: " + _downloadStatus;
            _errorLog += " _currentDownloadProgress: " + _currentDownloadProgress;
            _errorLog += " _downloadProgressCheckCounter: " + _downloadProgressCheckCounter;
            _errorLog += " _currentDownloadProgress: " + _currentDownloadProgress;
            _errorLog += " _lastToastMsg: " + _lastToastMsg;
        }
    }

    @ReactMethod
    public void getError(Promise promise) {
        Log.d(TAG, "osUpgradeAPI = _errorLog "+_errorLog);
        promise.resolve(_errorLog);
    }

    /**
     * Terminal statuses 1, 4 and 5 each show one toast and set the counter to -1 so nothing more
     * is shown; status 3, or a counter that has counted down to 0, runs the progress branch.
     */
    public void outputDownloadStatus() {
        Log.d(TAG, "osUpgradeAPI = _downloadStatus: "+_downloadStatus+" _downloadStatusCounter: "+_downloadStatusCounter+" _downloadProgressCheckCounter: "+_downloadProgressCheckCounter+" _currentDownloadProgress: "+_currentDownloadProgress);

        boolean downloadOK = true;
        // show status of download, if included
        if (_downloadStatus == 1) {
            Log.d(TAG, "osUpgradeAPI = OS OTA: Current OS version is up to date");
            outputToastMsg("OS OTA: Current OS version is up to date");
            // Status becomes 0 rather than -1, but the -1 counter still keeps the progress branch
            // from running again.
            _downloadStatus = 0;
            _downloadStatusCounter = -1;
        }
        else if (_downloadStatus == 4) {
            Log.d(TAG, "osUpgradeAPI = OTA Process is stopping...something is not configured properly... please check settings and try again...");
            outputToastMsg("OTA Process is stopping...something is not configured properly... please check settings and try again...");
            _downloadStatus = -1;
            _downloadStatusCounter = -1;
        }
        else if (_downloadStatus == 5) {
            Log.d(TAG, "osUpgradeAPI = Server OS info not found");
            outputToastMsg("OS OTA: no OS version found on the server, stopping...");
            _downloadStatus = -1;
            _downloadStatusCounter = -1;
        }
        else if (_downloadStatus == 3 || _downloadStatusCounter == 0) {
            // The branch runs once every four polls after the first report, and every third run
            // compares, so snapshots are twelve polls apart; no change between them stops the
            // process.
            if (_downloadProgressCheckCounter >= 2) {
                if (_lastDownloadProgress == _currentDownloadProgress) {
                    Log.d(TAG, "osUpgradeAPI = _lastDownloadProgress equals _currentDownloadProgress - possible network loss, OTA stopping...");
                    writeToErrorLog("_lastDownloadProgress = _currentDownloadProgress - possible network loss", true);
                    downloadOK = false;
                }
                _downloadProgressCheckCounter = 0;
                _lastDownloadProgress = _currentDownloadProgress;
            } else {
                _downloadProgressCheckCounter += 1;
            }

            // A stream longer than the reported length or a zero total pushes the percentage past
            // 100.
            if(_currentDownloadProgress> 100) {
                Log.d(TAG, "osUpgradeAPI = _currentDownloadProgress > 100 - there is a problem, OTA stopping... last _currentDownloadProgress: " + _currentDownloadProgress);
                writeToErrorLog("_currentDownloadProgress > 100", true);
                downloadOK = false;
            }

            if(downloadOK) {
                outputToastMsg("OS OTA: Downloading... " + _currentDownloadProgress + "%");
                // Clearing status 3 hands control to the countdown, so the next report comes when
                // the counter is back at 0.
                _downloadStatus = 0;
                _downloadStatusCounter = 4;
            } else {
                Log.d(TAG, "osUpgradeAPI = OS OTA Process is stopping...please try again...");
                outputToastMsg("OS OTA Process is stopping...please try again...");
                // Only the polling stops; the worker thread is not interrupted and may still
                // finish and set _upgradeReady.
                _cancelUITimer = true;
                _downloadStatus = -1;
                _downloadStatusCounter = -1;
            }
        }

        // Negative values mean stopped and are left alone, so the counter never drops below -1.
        if (_downloadStatusCounter > 0) {
            _downloadStatusCounter -= 1;
        }

    }

    /**
     * Null messages are ignored; the last message shown is kept for writeToErrorLog's upgrade
     * data.
     */
    public void outputToastMsg(String toast_msg) {
        if (toast_msg != null) {
            _lastToastMsg = toast_msg;
            Toast.makeText(_context, toast_msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Name under which JavaScript finds this module in NativeModules.
     */
    @Override
    public String getName() {
        return "osUpgradeAPI";
    }
}
