/*
 * Checks an update server for a newer build of this app, downloads the package while computing its
 * MD5 on the fly, and hands it to the platform installer; it also exposes map-intent and
 * speakerphone helpers to React Native. JavaScript calls setUpgradeData first, then
 * startUpgradeCheck, which runs startUpgradeCheckThread on a new thread: it queries the server,
 * parses the reply with getPackageCheckSums, decides whether to download, and streams the file
 * through OpenUrl and downloadProduct. The worker thread and the JavaScript side share the status
 * fields: the worker writes them, and every isUpgradeReady or cancelUITimer poll runs
 * outputDownloadStatus, which turns them into toasts and detects stalled downloads. Once
 * isUpgradeReady resolves true, promptUserToInstall installs the downloaded file.
 */
package com.valviren;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.io.IOUtils;

/**
 * React Native module registered under the name returned by getName; its fields are written by the
 * background check thread and read by the polling methods without synchronization.
 */
public class upgradeAPI extends ReactContextBaseJavaModule {

    private static final String TAG = upgradeAPI.class.getName();
    private static final int UPGRADE_NOTIFICATION = 2;
    protected boolean _upgradeReady = false;
    private boolean vehicleInfoReady = false;
    private long _upgradeCheckInterval = 3600 * 1000;
    protected final String _CheckSumAlgorithm = "MD5";
    private long _lastModified = 0;
    /**
     * File name relative to the app's files directory, joined by getDownloadLocation; replaced by
     * setUpgradeData.
     */
    private String _downloadLocation = "DRVR.apk";
    /**
     * Checksum the server compares against; it is sent as the md5 parameter, replaced after a
     * verified download, and set to "UPDATE_FAILED" when the local file's version differs from the
     * installed one.
     */
    private String _currentApplicationCheckSum = "";

    private String _set = "";
    private String _urlString = "";
    private String _idApplication = "";
    private String _currentVersion = ""; // the currently installed version that app should check for new updates
    private String _vehicleId = "";
    protected ReactApplicationContext _context = null;

    // UI TIMER Properties
    private ScheduledExecutorService _scheduler = Executors.newScheduledThreadPool(1);
    private boolean _cancelUITimer = false;
    private int _downloadStatus = 0; // 0 = still checking; -1 = stopped; 1 = app is up to date; 2 = upgrade ready; 3 = downloading; 4 = error
    /**
     * Countdown of polls between progress toasts: outputDownloadStatus sets it to 4 and decrements
     * it in the same call, so the progress branch runs again on the fourth poll; -1 marks a
     * finished check and disables that branch.
     */
    private int _downloadStatusCounter = 0;
    /**
     * Content-Length of the download, used as the divisor for the percentage.
     */
    private long _downloadTotalFileSize = 0;
    /**
     * Percentage written by the download thread and read by outputDownloadStatus.
     */
    private int _currentDownloadProgress = 0;
    /**
     * Progress seen at the last stall check; if it equals the current value, the download is
     * treated as halted.
     */
    private int _lastDownloadProgress = 0;
    private int _downloadProgressCheckCounter = 0;
    /**
     * Accumulated error text, space-separated, returned to JavaScript by getError and cleared by
     * startUpgradeCheck.
     */
    private String _errorLog = "";
    private String _lastToastMsg = "";

    // ---------------------------------------------------------------------------------
    public upgradeAPI(ReactApplicationContext context) {
        super(context);
        _context = context;
        _upgradeReady = false;

    }


    @Override
    public String getName() {
        return "upgradeAPI";
    }


    /**
     * Opens the URI in the named package; an empty package name does nothing.
     */
    @ReactMethod
    public void sendMapIntent(String packageName, String uriString) {
        Log.d(TAG,"sendMapIntent =============== packageName: "+packageName+" uriString:"+ uriString);
        if(!packageName.isEmpty())
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage( packageName );
            try {
                _context.startActivity(intent);
            }
            catch (Exception e)
            {
                // startActivity throws ActivityNotFoundException when the package cannot handle
                // the URI; here that is only logged.
                Log.d(TAG,"ERROR: sendMapIntent Failed");
                e.printStackTrace();
            }
        }
    }

    @ReactMethod
    public void startUpgradeCheck() {
        vehicleInfoReady = true;
        // set to default
        _cancelUITimer = false;
        _downloadStatus = 0;
        _lastDownloadProgress = 0;
        _downloadProgressCheckCounter = 0;
        _currentDownloadProgress = 0;
        _errorLog = "";
        _lastToastMsg = "";


        if (vehicleInfoReady) {
            outputToastMsg("OTA: Checking Server Version...");
            checkForUpgrades();
        }
    }


    @ReactMethod
    public void turnOnSpeakerPhone() {
        Log.d(TAG, "UpgradeAPI = turnOnSpeakerPhone");
        try {
            AudioManager audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setSpeakerphoneOn(true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void turnOffSpeakerPhone() {
        Log.d(TAG,"UpgradeAPI = turnOffSpeakerPhone");
        try {
            AudioManager audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
            // 100 is AudioManager.ADJUST_UNMUTE, and flags 0 suppress any volume UI, so each of
            // the six streams is unmuted without changing its level.
            audioManager.setMode(AudioManager.MODE_RINGTONE);
            audioManager.setSpeakerphoneOn(false);
            audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, 100, 0);
            audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, 100, 0);
            audioManager.adjustStreamVolume(AudioManager.STREAM_RING, 100, 0);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, 100, 0);
            audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, 100, 0);
            audioManager.adjustStreamVolume(AudioManager.STREAM_ACCESSIBILITY, 100, 0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void isUpgradeReady(Promise promise) {

        Log.d(TAG,"UpgradeAPI = isUpgradeReady " + _upgradeReady);
        outputDownloadStatus();
        promise.resolve(_upgradeReady);
    }

    @ReactMethod
    public void getChecksum(Promise promise) {
        promise.resolve(_currentApplicationCheckSum);
    }

    @ReactMethod
    public void cancelUITimer(Promise promise) {
        Log.d(TAG,"UpgradeAPI = _cancelUITimer " + _cancelUITimer);
        outputDownloadStatus();
        promise.resolve(_cancelUITimer);
    }

    @ReactMethod
    public void getError(Promise promise) {
        Log.d(TAG,"UpgradeAPI = _errorLog " + _errorLog);
        promise.resolve(_errorLog);
    }

    @ReactMethod
    public void setUpgradeData(String location, String lastKnownCheckSum, String set, String url, String id, String version, String vehicleId) {
        _downloadLocation = location;
        _currentApplicationCheckSum = lastKnownCheckSum;
        _set = set;
        _urlString = url;
        _idApplication = id;
        _currentVersion = version;
        _vehicleId = vehicleId;
    }


    /**
     * Streams the package into a full-install PackageInstaller session, closes both streams and
     * commits. Offset 0 and length -1 open the entry with an unknown size, and the commit result
     * goes to a PendingIntent built from an empty Intent.
     */
    public static void installPackage(Context context, InputStream in) throws IOException {
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.Session session = packageInstaller.openSession(packageInstaller.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)));

        OutputStream out = session.openWrite("USB_TRANSFER", 0, -1);
        IOUtils.copy(in, out);
        in.close();
        out.close();

        Intent intent = new Intent();

        session.commit(PendingIntent.getActivity(context, 0,intent, 0).getIntentSender());
    }

    @ReactMethod
    public void promptUserToInstall() {
        File downloadedApk = new File(getDownloadLocation());

        boolean isRalvetro = false;

        // The null or empty test must come before toLowerCase, which would fail on null.
        if(!(Build.MODEL == null || Build.MODEL.isEmpty()) && Build.MODEL.toLowerCase().contains("ralvetro"))
        {
            isRalvetro = true;
        }

        if( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && isRalvetro)
        {
            try
            {
                installPackage(_context,new FileInputStream(downloadedApk));
            } catch (IOException e)
            {
                writeToErrorLog("promptUserToInstall IOException", false);
            }
        }
        else
        {
            try {
                File file = new File(getDownloadLocation());
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The file sits in app-private storage, so it is shared through a FileProvider
                // content URI, and the read-permission flag lets the installer open it.
                Uri contentUri = FileProvider.getUriForFile(_context,"com.onemobiledriver.provider", file);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setDataAndType(contentUri, "application/vnd.android.package-archive");

                _context.startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }




    /**
     * Returns 1 when the file is missing or its versionName differs from the installed one, and 0
     * otherwise, including when the archive cannot be parsed or anything throws. Example:
     * installed "1.2" and a file built as "1.3" with a new modification time gives 1.
     */
    private int compareVersion(String aFilename) {
        // get application version
        if (null!=aFilename && null!=_context)
        {
            try
            {
                PackageManager lPackageManager = _context.getPackageManager();
                if (null!=lPackageManager)
                {
                    PackageInfo lPackageInfo = lPackageManager.getPackageInfo(_context.getPackageName(), 0);
                    if (null!=lPackageInfo)
                    {
                        String lVersion = lPackageInfo.versionName;
                        if (null!=lVersion)
                        {
                            File lFile = new File(aFilename);
                            if (!lFile.exists())
                            {
                                // force upgrade if file does not exist
                                return 1;
                            }
                            // _lastModified makes each version of the file parsed only once; a
                            // second call on an unchanged file returns 0 even if the versions
                            // differ, so the check after a download depends on the rewrite
                            // changing the modification time.
                            if (lFile.exists() && lFile.lastModified() != _lastModified)
                            {
                                _lastModified = lFile.lastModified();
                                // get downloaded file version
                                PackageInfo lDlPackageInfo = lPackageManager.getPackageArchiveInfo(aFilename, 0);
                                if (null!=lDlPackageInfo)
                                {
                                    String lDlVersion = lDlPackageInfo.versionName;
                                    if (null!=lDlVersion)
                                    {
                                        return (!lVersion.equals(lDlVersion)) ? 1 : 0;
                                    }
                                }
                            }
                            else
                            {
                                // file unchanged since the last check
                                return 0;
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
        return 0;
    }

    // Check for upgrades
    private void checkForUpgrades() {
        if (vehicleInfoReady) {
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

    final Runnable _upgradeTask = new Runnable() {
        @Override
        public void run() {
            checkForUpgrades();
        }
    };

    /**
     * Runs on the worker thread: it compares the local file, identifies the device, asks the
     * server for the expected value, downloads if needed and leaves the outcome in
     * _downloadStatus, _upgradeReady and _cancelUITimer.
     */
    void startUpgradeCheckThread() {
        _upgradeReady = false;

        // check if application is uptodate
        boolean lVersionDiffers = 0 != compareVersion(getDownloadLocation());
        // With the checksum replaced by this marker, a real server checksum no longer matches, so
        // the checksum comparison below asks for a download.
        if (lVersionDiffers) {
            _currentApplicationCheckSum = "UPDATE_FAILED";
        }

        // prepare url
        String urlParameters = "";


        // getImei(0) is used on O and later and getDeviceId before that; any exception, such as a
        // SecurityException when phone-state permission is missing, switches to the MAC fallback.
        boolean lImeiFound = true;
        String imei = "";
        try {

            TelephonyManager mngr = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                imei = mngr.getImei(0);
            }
            else
            {
                imei = mngr.getDeviceId();
            }
        } catch(Exception e)
        {
            lImeiFound = false;
            imei = "imei_not_found";
        }


        // fall back to the wlan0 MAC address when no IMEI is available
        if(!lImeiFound) {
            try {

                // Each byte becomes two uppercase hex digits: bytes 0x0A and 0x1B give "0A:1B:",
                // then the trailing colon is removed, and removing the remaining colons gives
                // "0A1B".
                for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (intf.getName().equals("wlan0")) {
                        byte[] mac = intf.getHardwareAddress();
                        if (mac == null)
                        {
                            imei = "mac_not_found";

                        }
                        StringBuilder buf = new StringBuilder();
                        for (int idx=0; idx<mac.length; idx++)
                            buf.append(String.format("%02X:", mac[idx]));
                        if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
                        imei = buf.toString();
                        imei = imei.replace(":", ""); // replace colons
                    }
                }
            } catch (Exception ex) { } // for now eat exceptions

        }




        // imei,md5,version,vehicleId
        try
        {

            // Appended to both the info URL and the download URL; if encoding fails, it stays
            // empty and the request goes out without these parameters.
            urlParameters = String.format(
                    "&imei=%s&md5=%s&version=%s&vehicleId=%s",
                    URLEncoder.encode(imei, "UTF-8"),
                    URLEncoder.encode(_currentApplicationCheckSum, "UTF-8"),
                    URLEncoder.encode(_currentVersion, "UTF-8"),
                    URLEncoder.encode(_vehicleId, "UTF-8")
            );
        }
        catch (Exception e)
        {

        }

        try {
            // get available apk info
            String getApkInfoUrl = String.format(
                    "%s?set=%s",
                    _urlString,
                    URLEncoder.encode(_set, "UTF-8")
            ) + urlParameters;
            Log.d(TAG, "UpgradeAPI = get available apk info from url " + getApkInfoUrl);
            InputStream lInputStream = OpenUrl(getApkInfoUrl);
            // OpenUrl returns null for any non-200 reply or connection failure; that ends the
            // check with status 4 and stops polling.
            if (null==lInputStream)
            {
                _downloadStatus = 4;
                writeToErrorLog("URL Failed: " + getApkInfoUrl, true);

                _cancelUITimer = true;
                return;
            }
            // Maps each application id in the reply to its checksum or version string.
            Hashtable<String, String> packageCheckSums = getPackageCheckSums(lInputStream);
            lInputStream.close();

            // check if update needed and download product if necessary
            String lExpectedApkCheckSum = packageCheckSums.get(_idApplication);
            String downloadUrl = "";
            boolean lDownloadNeeded = false;
            boolean lVersionIDMissing = false;
            boolean lVersionMismatch = false;

            // check the version
            if (lExpectedApkCheckSum != null && lExpectedApkCheckSum.indexOf('.') != -1) {
                // the server supplied a version number instead of a checksum
                String lExpectedVersion = lExpectedApkCheckSum;
                lVersionIDMissing = true;
                lExpectedApkCheckSum = null;

                String[] partsURL = lExpectedVersion.split("\\.");
                String[] partsCV = _currentVersion.split("\\.");

                int i = 0;
                if (partsURL.length == partsCV.length){
                    for (i = 0; i < partsURL.length; i++) {
                        if (Integer.parseInt(partsURL[i]) != Integer.parseInt(partsCV[i])) {
                            break;
                        }
                    }
                }
                if (i < partsURL.length) {
                    lVersionMismatch = true;
                }
            }

            // download when the server version differs from the current one or the server checksum differs
            lDownloadNeeded = (lVersionIDMissing && lVersionMismatch)
                    || (lExpectedApkCheckSum != null && !lExpectedApkCheckSum.equals(_currentApplicationCheckSum));

            if (lDownloadNeeded)
            {
                // download the apk
                downloadUrl = String.format(
                        "%s?set=%s&id=%s&md5=%s&version=%s",
                        _urlString,
                        URLEncoder.encode(_set, "UTF-8"),
                        URLEncoder.encode(_idApplication, "UTF-8"),
                        URLEncoder.encode(_currentApplicationCheckSum, "UTF-8"),
                        URLEncoder.encode(_currentVersion, "UTF-8")
                ) + urlParameters;

                // Status 3 makes the next poll show download progress.
                _downloadStatus = 3;

                Log.d(TAG, "UpgradeAPI = download available apk info from url " + downloadUrl);
                DigestInputStream lDigestInputStream = OpenUrl(downloadUrl);
                if (null != lDigestInputStream) {
                    // On a checksum mismatch or IO error, no status is set here; the progress then
                    // stops changing, and the stall check in outputDownloadStatus ends the
                    // polling.
                    if (downloadProduct(lDigestInputStream, lExpectedApkCheckSum)) {
                        // update _currentApplicationCheckSum (the version path has no checksum)
                        if (null != lExpectedApkCheckSum) _currentApplicationCheckSum = lExpectedApkCheckSum;
                        // recompare version with the downloaded file
                        Log.d(TAG, "UpgradeAPI = downloaded! checking version numbers..");
                        // Only a file whose version differs from the installed app is offered for
                        // installation; a download of the same version ends the check as up to
                        // date.
                        if (0 != compareVersion(getDownloadLocation())) {
                            Log.d(TAG, "UpgradeAPI = version number mismatch! installing..");
                            _downloadStatus = 2;
                            _upgradeReady = true;
                        } else {
                            _downloadStatus = 1;
                            _cancelUITimer = true;
                            Log.d(TAG, "UpgradeAPI = version number matches! terminating..");
                        }
                    }
                    lDigestInputStream.close();
                }
            }
            else {
                _downloadStatus = 1;
                _cancelUITimer = true;
            }
        } catch (UnsupportedEncodingException e1) {
            _downloadStatus = 4;
            writeToErrorLog("Main Func UnsupportedEncodingException", true);

            _cancelUITimer = true;
            e1.printStackTrace();
        } catch (IOException e1) {
            _downloadStatus = 4;
            writeToErrorLog("Main Func IOException", true);
            _cancelUITimer = true;
            e1.printStackTrace();
        }

    }


    /**
     * Each line is split on single spaces: three or more tokens map the first to the third, so
     * "app  abc" with two spaces stores app to abc; two tokens map the first to the second. A
     * later line with the same id overwrites an earlier one, and a read error returns the entries
     * gathered so far.
     */
    private static Hashtable<String, String> getPackageCheckSums(InputStream aMD5SumsFileInputStream) {
        Hashtable<String, String> lP = new Hashtable<String, String>();

        BufferedReader lBr = null;
        String lStringLine = null;
        try {
            lBr = new BufferedReader(new InputStreamReader(aMD5SumsFileInputStream));
            while ((lStringLine = lBr.readLine()) != null) {
                String[] lSplitNames = lStringLine.split(" ");
                if (lSplitNames.length > 2)
                    lP.put(lSplitNames[0], lSplitNames[2]);
                else if (lSplitNames.length > 1) {
                    lP.put(lSplitNames[0], lSplitNames[1]);
                }
                // lines without a value are skipped
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return lP;
    }

    /**
     * Sends a GET request and, only on 200, wraps the body in a DigestInputStream so every byte
     * read also updates an MD5 digest, and records Content-Length (-1 when unknown). Every other
     * reply code or IO error is logged to the error log, and null is returned.
     */
    private  DigestInputStream OpenUrl(String aUrlString) {

        DigestInputStream lInputStream = null;
        try {
            URL lUrl = new URL(aUrlString);

            HttpURLConnection httpConn = (HttpURLConnection) lUrl.openConnection();
            httpConn.setRequestMethod("GET");
            httpConn.connect();


            if (HttpURLConnection.HTTP_OK  == httpConn.getResponseCode()) {
                // opens input stream from the HTTP connection
                InputStream inputStream = httpConn.getInputStream();
                if (null != inputStream) {
                    MessageDigest lMessageDigest;
                    try {
                        lMessageDigest = MessageDigest.getInstance("MD5");
                        // creates an input stream for digest computation
                        lInputStream = new DigestInputStream(
                                inputStream, lMessageDigest);
                        _downloadTotalFileSize = httpConn.getContentLength();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                }
            }
            else if (HttpURLConnection.HTTP_BAD_REQUEST  == httpConn.getResponseCode())
            {
                Log.d(TAG, "UpgradeAPI = Bad request!!");
                writeToErrorLog("Bad request!!", false);
            }
            else if (HttpURLConnection.HTTP_NOT_MODIFIED  == httpConn.getResponseCode())
            {
                Log.d(TAG, "UpgradeAPI = Not modified!!");
                writeToErrorLog("Not modified!!", false);
            }
            else if (HttpURLConnection.HTTP_NOT_IMPLEMENTED  == httpConn.getResponseCode())
            {
                Log.d(TAG, "UpgradeAPI = Not implemented!!");
                writeToErrorLog("Not implemented!!", false);
            }
            else
            {
                String errCode = String.format("Error code: %d", httpConn.getResponseCode());
                Log.d(TAG, "UpgradeAPI = " + errCode);
                writeToErrorLog(errCode, false);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            writeToErrorLog("OpenUrl Unknown Error",false);
        }
        return lInputStream;
    }

    /**
     * Overwrites the download file with the stream's bytes, creating parent directories first,
     * then compares the lowercase hex MD5 with the expected value. A null expected value, as in
     * the version path, skips the check; a mismatch deletes the file and returns false.
     */
    private boolean downloadProduct(DigestInputStream aDigestInputStream, String aExpectedMessageDigest) {
        try {
            // opens an output stream to save into file
            File lDlFile = new File(getDownloadLocation());
            if(!lDlFile.exists()){
                lDlFile.getParentFile().mkdirs();
                lDlFile.createNewFile();
            }
            FileOutputStream lOutputStream = new FileOutputStream(lDlFile);
            int bytesRead = -1;
            byte[] buffer = new byte[1024];
            long totalBytesRead = 0;
            while ((bytesRead = aDigestInputStream.read(buffer)) > 0) {
                totalBytesRead += bytesRead;
                // setting the progress bar
                _currentDownloadProgress = (int) ((double) totalBytesRead / (double) _downloadTotalFileSize * 100);

                lOutputStream.write(buffer, 0, bytesRead);
            }

            lOutputStream.close();

            // The digest covers exactly the bytes read through this stream, because OpenUrl
            // creates a new stream and MessageDigest for each request.
            byte[] lMd5BinaryMessageDigest = aDigestInputStream.getMessageDigest()
                    .digest();
            String lMd5HexMessageDigest = BytesToHex(lMd5BinaryMessageDigest);
            if (null != aExpectedMessageDigest && !lMd5HexMessageDigest.equals(aExpectedMessageDigest)) {
                lDlFile.delete();
                writeToErrorLog("downloadProduct wrong checksum, Files Deleted", false);
                return false;
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            writeToErrorLog("downloadProduct IOException",false);
        }
        return false;
    }

    /**
     * For example, "<filesDir>/DRVR.apk" with the default name.
     */
    public String getDownloadLocation() {
        return _context.getFilesDir().getAbsolutePath() + "/" + _downloadLocation;
    }


    /**
     * Adding 0x100 forces a leading digit that substring(1) removes, so byte 0x0A gives 266, which
     * is "10a" in hex, and then "0a". Output is lowercase, so the server checksum must be
     * lowercase too.
     */
    private static String BytesToHex(byte[] arrayBytes) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < arrayBytes.length; i++) {
            stringBuffer.append(Integer.toString((arrayBytes[i] & 0xff) + 0x100, 16).substring(1));
        }

        return stringBuffer.toString();
    }

    private void writeToErrorLog(String msg, boolean showUpgradeData) {

        // Messages accumulate until startUpgradeCheck clears them; the detailed form adds the
        // server settings, counters and last toast.
        _errorLog += msg + " ";
        if (showUpgradeData) {
            _errorLog += "== UPGRADE DATA: URL: " + _urlString + " UPGRADE SET: " + _set + " UPGRADE ID: " + _idApplication;

            _errorLog += " _downloadStatus: " + _downloadStatus +
                    " _downloadStatusCounter: " + _downloadStatusCounter +
                    " _downloadProgressCheckCounter: " + _downloadProgressCheckCounter +
                    " _currentDownloadProgress: " + _currentDownloadProgress;

            _errorLog += " _lastToastMsg" + _lastToastMsg;
        }
    }


    /**
     * Turns the worker's status into a toast on each poll and resets it: statuses 1 and 2 become
     * 0, status 4 becomes -1, and each sets the counter to -1 so nothing more is shown.
     */
    public void outputDownloadStatus() {
        Log.d(TAG,"UpgradeAPI = _downloadStatus: " + _downloadStatus +
                " _downloadStatusCounter: " + _downloadStatusCounter +
                " _downloadProgressCheckCounter: " + _downloadProgressCheckCounter +
                " _currentDownloadProgress: " + _currentDownloadProgress);
        if (_downloadStatus == 1)
        {
            Log.d(TAG, "UpgradeAPI = OTA: Current version is up to date");
            outputToastMsg("OTA: Current version is up to date");
            _downloadStatus = 0;
            _downloadStatusCounter = -1;
        }
        else if (_downloadStatus == 2)
        {
            Log.d(TAG, "UpgradeAPI = Current version outdated, installing new version...");
            outputToastMsg("OTA: Current version outdated, installing new version...");
            _downloadStatus = 0;
            _downloadStatusCounter = -1;
        }
        else if (_downloadStatus == 4)
        {
            Log.d(TAG, "UpgradeAPI = OTA Process is stopping...something is not configured properly... please check settings and try again...");
            outputToastMsg("OTA Process is stopping...something is not configured properly... please check settings and try again...");
            _downloadStatus = -1;
            _downloadStatusCounter = -1;
        }
        else if ((_downloadStatus == 3) || (_downloadStatusCounter == 0))
        {
            boolean keepGoing = true;
            // Progress is compared on every third pass through this branch: the counter goes 0,
            // then 1, then 2, and on the pass at 2 it compares and resets to 0.
            if (_downloadProgressCheckCounter >= 2)
            {
                // check to see if the progress is not halted
                if (_lastDownloadProgress == _currentDownloadProgress)
                {
                    Log.d(TAG, "UpgradeAPI = _lastDownloadProgress equals _currentDownloadProgress - possible network loss, OTA stopping...");
                    keepGoing = false;
                    writeToErrorLog("_lastDownloadProgress = _currentDownloadProgress - possible network loss", true);
                }
                _downloadProgressCheckCounter = 0;
                _lastDownloadProgress = _currentDownloadProgress;
            }
            else
            {
                _downloadProgressCheckCounter++;
            }
            // More than 100 means more bytes arrived than Content-Length reported.
            if (_currentDownloadProgress > 100)
            {
                Log.d(TAG, "UpgradeAPI = _currentDownloadProgress > 100 - there is a problem, OTA stopping... last _currentDownloadProgress: " +  _currentDownloadProgress);
                keepGoing = false;
                writeToErrorLog("_currentDownloadProgress > 100", true);
            }
            if (keepGoing)
            {
                outputToastMsg("OTA: Downloading... " + _currentDownloadProgress + "%");
                _downloadStatus = 0;
                _downloadStatusCounter = 4;
            }
            else
            {
                Log.d(TAG, "UpgradeAPI = OTA Process is stopping...please try again...");
                outputToastMsg("OTA Process is stopping...please try again...");
                _cancelUITimer = true;
                _downloadStatus = -1;
                _downloadStatusCounter = -1;
            }
        }

        // Counts down the polls until the next progress branch; -1 stays unchanged.
        if (_downloadStatusCounter > 0)
        {
            _downloadStatusCounter--;
        }
    }


    public void outputToastMsg(String message) {
        // A null message is ignored; others are remembered for the detailed error log before being
        // shown as a long toast.
        if (message == null) return;
        _lastToastMsg = message;
        Toast.makeText(_context, message, Toast.LENGTH_LONG).show();
    }

}
