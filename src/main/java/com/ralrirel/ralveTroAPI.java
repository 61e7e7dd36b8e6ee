/*
 * A React Native module that, on devices whose model name contains "ralvetro", looks for a
 * home-button marker file, keeps empty marker files on external storage in step with GPS and
 * internet state, and can restart the app, reboot the device or restart the radio daemon.
 * enableDefaultKeyMapping stores the caller's promise in _mPromise and probes eight fixed paths.
 * If none of them opens, on Android N or later it asks for access to removable volumes through the
 * Storage Access Framework. mActivityEventListener then checks the granted tree and settles the
 * stored promise through returnPromise. _isDefaultKeyMapped holds the last outcome, and
 * isDefaultKeyMapped reports it without searching.
 */
package com.ralrirel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ralveTroAPI extends ReactContextBaseJavaModule
{
	private static final String TAG = ralveTroAPI.class.getName();
	/**
	 * Set once in the constructor from Build.MODEL; enableDefaultKeyMapping reads it to skip the
	 * search on other models.
	 */
	private boolean isRalvetro = false;
	/**
	 * Starts true, so isDefaultKeyMapped reports true before any search; it is the value every
	 * stored promise resolves with.
	 */
	private boolean _isDefaultKeyMapped = true;
	protected ReactApplicationContext _context = null;

	/**
	 * The names of empty files created at the external storage root; only their presence carries
	 * state, never their content.
	 */
	public enum DRVR_FILE
	{
		NO_GPS("DRVR_NO_GPS"),
		OFFLINE("DRVR_IS_OFFLINE");

		public String VAL;
		DRVR_FILE(String str)
		{
			VAL = str;
		}
	}

	/**
	 * The same name is used both for the fixed-path probe and for the lookup inside a granted
	 * document tree.
	 */
	protected static final String _hbFile = "homebutton.inf";

	/**
	 * Passed to startActivityForResult and matched in onActivityResult, so results from other
	 * activities are ignored.
	 */
	private int USB_REQUEST_CODE = 56765;

	private boolean _isConnected = false;

	public ralveTroAPI(ReactApplicationContext reactContext)
	{
		super(reactContext);

		String model = Build.MODEL;
		// _context is set only on ralveTro models. enableDefaultKeyMapping checks isRalvetro before it
		// touches _context.
		if (model != null && !model.isEmpty() && model.toLowerCase().contains("ralvetro"))
		{
			isRalvetro = true;
			_context = reactContext;

			_context.addActivityEventListener(mActivityEventListener);
			_mPromise = null;
		}
	}

	@ReactMethod
	public void restartApp()
	{
		Log.d(TAG, "MSLATEAPI =============== restartApp");
		Context context = getReactApplicationContext();
		// The restart task is built from the package's own launch activity and started before the
		// process exits with status 0, so the app comes back in a new process.
		Intent startApp = Intent.makeRestartActivityTask(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent());
		context.startActivity(startApp);
		Runtime.getRuntime().exit(0);
	}

	@ReactMethod
	public void rebootRalvetro()
	{
		Log.d(TAG, "rebootRalvetro!");
		try
		{
			// On other models _context is null, so this line throws; that lands in the catch
			// below, as does the SecurityException raised when the app lacks the reboot
			// permission.
			PowerManager pm = (PowerManager)_context.getSystemService(Context.POWER_SERVICE);
			pm.reboot(null);
		}
		catch(Exception e)
		{
			Log.d(TAG, "ERROR: Permission Denied - Are You Debug?");
			e.printStackTrace();
		}
	}

	@ReactMethod
	public void gpsConnectionStateChanged(boolean isConnected)
	{
		Log.d(TAG, "MSLATEAPI =============== gpsConnectionStateChanged? " + isConnected);
		// The NO_GPS file exists exactly while GPS is reported disconnected. The exists checks
		// make repeated calls with the same value do nothing, and any storage exception is
		// swallowed, so the bridge call never fails.
		File file = new File(Environment.getExternalStorageDirectory(), DRVR_FILE.NO_GPS.VAL);
		try
		{
			if(isConnected)
			{
				if(file.exists())
				{
					Log.d(TAG, "MSLATEAPI =============== DELETE NO_GPS FILE");
					file.delete();
				}
			}
			else
			{
				if(!file.exists())
				{
					Log.d(TAG, "MSLATEAPI =============== CREATE NO_GPS FILE");
					file.createNewFile();
				}
			}
		}
		catch(Exception e) { }
	}

	@ReactMethod
	public void internetConnectionStateChanged(boolean isConnected)
	{
		// This follows the same scheme as the GPS marker: the OFFLINE file exists only while the
		// device is reported offline.
		File file = new File(Environment.getExternalStorageDirectory(), DRVR_FILE.OFFLINE.VAL);
		try
		{
			if(isConnected)
			{
				if(file.exists())
				{
					Log.d(TAG, "MSLATEAPI =============== DELETE OFFLINE FILE");
					file.delete();
				}
			}
			else
			{
				if(!file.exists())
				{
					Log.d(TAG, "MSLATEAPI =============== CREATE OFFLINE FILE");
					file.createNewFile();
				}
			}
		}
		catch(Exception e) { }
	}

	@ReactMethod
	public void rebootRILDriver()
	{
		Log.d(TAG, "rebootRILDriver!");
		try
		{
			// The ctl.restart property asks init to restart the named service; waitFor blocks the
			// calling bridge thread until the command exits.
			Process p = Runtime.getRuntime().exec("setprop ctl.restart ril-daemon");
			p.waitFor();
		}
		catch(IOException | InterruptedException ie)
		{
			Log.d(TAG, "ERROR: RIL restart Denied");
			ie.printStackTrace();
		}
	}

	@Override
	public String getName()
	{
		return "ralveTroAPI";
	}

	@ReactMethod
	public void isDefaultKeyMapped(final Promise promise)
	{
		// Reports the cached result of the last search, or true if no search has run.
		Log.d(TAG, "isDefaultKeyMapped =============== " + _isDefaultKeyMapped);
		promise.resolve(_isDefaultKeyMapped);
	}

	private Promise _mPromise;

	@ReactMethod
	public void enableDefaultKeyMapping(final Promise promise)
	{
		Log.d(TAG, "MSLATEAPI =============== enableDefaultKeyMapping - BEGIN SEARCH");
		// The promise is stored before any branch so that every path, including the SAF path that
		// finishes later in onActivityResult, settles it through returnPromise.
		_mPromise = promise;

		if (!isRalvetro)
		{
			Log.d(TAG, "MSLATEAPI =============== NOT RALVETRO DEVICE");
			_isDefaultKeyMapped = true;
			returnPromise();
			return;
		}

		boolean firstTryResult = false;

		// Probe the known USB and storage mount points for the home button file
		for( int i = 0; i <= 7; i++ )
		{
			try
			{
				// The index picks the path: 0 gives /usb1/, 1 to 4 fall to the format branch (i=3
				// gives "/usb1_3/homebutton.inf"), 5 and 6 give the udisk mounts, and 7 gives the
				// external storage root.
				String filePath = "";

				if(i == 0)
					filePath = "/usb1/".concat(_hbFile);
				else if(i == 5)
					filePath = "/storage/udisk/".concat(_hbFile);
				else if(i == 6)
					filePath = "/storage/udisk1/".concat(_hbFile);
				else if (i == 7)
					filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + _hbFile;
				else
					filePath = String.format(Locale.US, "/usb1_%d/%s", i, _hbFile);

				// Opening a reader tests that the file exists and is readable.
				// FileNotFoundException is an IOException, so a missing file moves on to the next
				// index, and the first success ends the loop.
				FileReader probe = new FileReader(filePath);
				probe.close();

				firstTryResult = true;
				break;
			}
			catch (IOException e) { }
		}

		if (!firstTryResult)
		{
			// Set false before the SAF request, so a cancelled request or a tree without the file
			// resolves false.
			_isDefaultKeyMapped = false;

			// StorageManager.getStorageVolumes and StorageVolume.createAccessIntent need API level
			// 24.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				Log.d(TAG, "MSLATEAPI =============== HB FILE NOT FOUND - INVOKING SAF...");
				boolean isUSBFound = false;

				StorageManager sManager = (StorageManager) _context.getSystemService(Context.STORAGE_SERVICE);

				if (sManager != null)
				{
					List<StorageVolume> sVolumeList = sManager.getStorageVolumes();

					if (sVolumeList != null)
					{
						for (StorageVolume sVolume : sVolumeList)
						{
							if (sVolume != null && sVolume.isRemovable())
							{
								Activity activity = _context.getCurrentActivity();

								if (activity != null)
								{
									Log.d(TAG, "MSLATEAPI =============== USB " + sVolume.toString() + " FOUND - SEARCHING USB...");
									// A null directory asks for the whole volume; the system
									// prompt's result arrives in mActivityEventListener.
									Intent i = sVolume.createAccessIntent(null);
									// One request starts for each removable volume. The first
									// result settles and clears _mPromise, so later results can
									// only change _isDefaultKeyMapped.
									activity.startActivityForResult(i, USB_REQUEST_CODE);
									isUSBFound = true;
								}
							}
						}

						if (!isUSBFound)
						{
							Log.d(TAG, "MSLATEAPI =============== USB NOT FOUND");
							// When there is no removable volume or no current activity, nothing
							// was started, so the promise resolves now with false.
							returnPromise();
						}
					}
					else
					{
						Log.d(TAG, "MSLATEAPI =============== STORAGE VOLUMES IS NULL");
						returnPromise();
					}
				}
				else
				{
					Log.d(TAG, "MSLATEAPI =============== STORAGE MANAGER IS NULL");
					returnPromise();
				}
			}
			else
			{
				Log.d(TAG, "MSLATEAPI =============== HB FILE NOT FOUND ON FIRST TRY.. SDK TOO LOW FOR SAF SERACH");
				returnPromise();
			}
		}
		else
		{
			Log.d(TAG, "MSLATEAPI =============== HB FILE FOUND ON FIRST TRY...");
			_isDefaultKeyMapped = true;
			returnPromise();
		}
	}

	/**
	 * Resolves the stored promise, then clears it, so further calls do nothing until
	 * enableDefaultKeyMapping stores a new one.
	 */
	private void returnPromise()
	{
		if (_mPromise != null)
		{
			Log.d(TAG, "MSLATEAPI =============== RETURN PROMISE: _isDefaultKeyMapped " + _isDefaultKeyMapped);
			_mPromise.resolve(_isDefaultKeyMapped);
			_mPromise = null;
		}
	}

	/**
	 * Registered only in the constructor's ralveTro branch, so on other models no result ever
	 * reaches it.
	 */
	private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener()
	{
		@Override
		public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
		{
			// A result with null data (access cancelled or denied) resolves with the current value.
			if (data != null)
			{
				if (requestCode == USB_REQUEST_CODE)
				{
					Uri treeUri = data.getData();

					// findFile looks only among the direct children of the tree root, so the
					// marker must sit at the top level of the granted volume.
					DocumentFile treeRoot = DocumentFile.fromTreeUri(_context, treeUri);

					if (treeRoot != null)
					{
						DocumentFile hbFile = treeRoot.findFile(_hbFile);

						if (hbFile != null && hbFile.exists())
						{
							Log.d(TAG, "MSLATEAPI =============== SAF: HB FILE FOUND ON USB");
							_isDefaultKeyMapped = true;
						}
						else
						{
							Log.d(TAG, "MSLATEAPI =============== SAF: HB FILE NOT FOUND ON USB");
						}
					}

					// Resolves even when the tree root is null or the file is missing, leaving the
					// false set before the request.
					returnPromise();
				}
			}
			else if (requestCode == USB_REQUEST_CODE)
			{
				returnPromise();
			}
		}
	};
}
