/*
 * Gives React Native JavaScript a simple key-value store backed by text files in a folder on
 * external storage, plus a way to open the system screen for all-files access. setItem and getItem
 * hand off to saveItemToFile and getItemFromFile. Both resolve the folder under the external
 * storage root and map each key to a file named key plus .txt. A write replaces the whole file
 * with the value and a newline, and a read returns the last non-empty line. Both require the
 * storage state to be mounted, and they report problems as false or as a sentinel string rather
 * than by rejecting.
 */
package com.zalvoTra;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

@ReactModule(name = "storageAPI")
public class storageAPI extends ReactContextBaseJavaModule {

    private static final String TAG = storageAPI.class.getName();
    protected ReactApplicationContext _context = null;

    /**
     * Folder under the external storage root that holds one file per key.
     */
    private String FOLDER = "DRVRLocalStorage";
    /**
     * Returned by getItemFromFile when the folder or key file is missing or reading fails; a
     * stored value equal to this string reads back the same way.
     */
    private String FILE_NOT_FOUND = "FILENOTFOUND";

    public storageAPI(ReactApplicationContext context) {
        super(context);
        _context = context;
    }

    @ReactMethod
    public void sendPermission(){
        // The all-files-access settings screen exists from API 30 on; on older versions this
        // method does nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            // NEW_TASK is needed because the activity is started from the application context
            // rather than from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.fromParts("package", _context.getPackageName(), null);
            intent.setData(uri);
            _context.startActivity(intent);
        }
    }

    public boolean saveItemToFile(String key,String val) {
        if(key == null || val == null)
            return false;

        BufferedWriter writer = null;
        try {
            if(isExternalStorageWritable()){
                File pathFile = new File(Environment.getExternalStorageDirectory(), FOLDER);

                if(!pathFile.exists()){
                    Log.d(TAG, "storageAPI =============== saveItemToFile path not found, creating..");
                    // The result of mkdirs is not checked; if the folder still does not exist,
                    // createNewFile below throws IOException and the method returns false.
                    pathFile.mkdirs();
                }

                File keyFile = new File(pathFile,key+".txt");
                // Deleting first and then opening in append mode means the new file holds exactly
                // val followed by one newline, with no earlier content.
                if(keyFile.exists()){
                    Log.d(TAG, "storageAPI =============== saveItemToFile file found! deleting...");
                    keyFile.delete();
                }

                keyFile.createNewFile();
                writer = new BufferedWriter(new FileWriter(keyFile, true));

                // getItemFromFile skips the empty tail left by this newline. A value with embedded
                // newlines reads back as only its last non-empty line, so a\nb returns b.
                writer.write(val + "\n");
                writer.flush();

                return true;
            }
            else{
                return false;
            }
        } catch (FileNotFoundException e) {
            Log.d(TAG, "storageAPI saveItemToFile FileNotFoundException =============== " + e.getLocalizedMessage());
            return false;
        } catch (IOException e) {
            Log.d(TAG, "storageAPI saveItemToFile IOException =============== " + e.getLocalizedMessage());
            return false;
        }
        finally {
            // Runs after the return value is chosen; a failure to close is only logged and does
            // not change that value.
            if (writer != null) {
                try {
                    Log.d(TAG, "storageAPI saveItemToFile success");
                    writer.close();
                } catch (Exception e) {
                    Log.d(TAG, "storageAPI saveItemToFile Exception =============== " + e.getLocalizedMessage());
                }
            }
        }
    }

    // Checks if a volume containing external storage is available
    // for read and write.
    private boolean isExternalStorageWritable() {
        // Used for both reads and writes. Any state other than mounted, including mounted
        // read-only, counts as unavailable.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public String getItemFromFile(String key) {
        if(key == null)
            return "";

        BufferedReader reader = null;
        try {
            if(isExternalStorageWritable()){
                File pathFile = new File(Environment.getExternalStorageDirectory(), FOLDER);
                if(!pathFile.exists()){
                    Log.d(TAG, "storageAPI getItemFromFile =============== pathNotFound");
                    return FILE_NOT_FOUND;
                }
                else{
                    File keyFile = new File(pathFile,key+".txt");
                    if(keyFile.exists()){
                        reader = new BufferedReader(new FileReader(keyFile));
                        String nextLine;
                        // Starts empty, so a file that is empty or holds only blank lines returns
                        // an empty string.
                        String currentLatest = "";
                        // the stored value is the last non-empty line
                        while ((nextLine = reader.readLine()) != null) {
                            if(nextLine.length() > 0)
                                currentLatest = nextLine;
                        }
                        return currentLatest;
                    }
                    else{
                        Log.d(TAG, "storageAPI getItemFromFile keyFile " + keyFile + " notFound");
                        return FILE_NOT_FOUND;
                    }
                }
            }
            else{
                return "";
            }
        } catch (FileNotFoundException e) {
            Log.d(TAG, "storageAPI getItemFromFile FileNotFoundException =============== " + e.getLocalizedMessage());
            return FILE_NOT_FOUND;
        } catch (IOException e) {
            Log.d(TAG, "storageAPI getItemFromFile IOException =============== " + e.getLocalizedMessage());
            return FILE_NOT_FOUND;
        }
        finally {
            if (reader != null) {
                try {
                    Log.d(TAG, "storageAPI getItemFromFile success");
                    reader.close();
                } catch (Exception e) {
                    Log.d(TAG, "storageAPI getItemFromFile Exception =============== " + e.getLocalizedMessage());
                }
            }
        }
    }

    @ReactMethod
    public void getItem(String key, Promise promise) {
        // The promise is resolved and never rejected, with the stored value, an empty string or
        // FILE_NOT_FOUND.
        String currentLatest = getItemFromFile(key);
        Log.d(TAG, "storageAPI getItem key = " + key + " val = " + currentLatest);

        promise.resolve(currentLatest);
    }

    @ReactMethod
    public void setItem(String key, String val, Promise promise) {
        Log.d(TAG, "storageAPI setItem key = " + key + " val = " + val);
        // Resolves a boolean that is true only when the file was written; it is false for a null
        // key or value, unavailable storage or an I/O error.
        boolean success = saveItemToFile(key,val);

        promise.resolve(success);
    }

    @Override
    public String getName() {
        // Must match the name in the @ReactModule annotation, and JavaScript reaches the module by
        // it.
        return "storageAPI";
    }
}
