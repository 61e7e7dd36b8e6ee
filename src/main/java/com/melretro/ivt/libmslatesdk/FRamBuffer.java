/*
 * Wraps the native ralvetro_frambuffer store and exposes a single table, "MDTInfoType", as an int
 * window and a string window whose values sit at row id, column 0. getInstance builds the one
 * instance, and its constructor initializes the native side and stores both window handles in the
 * static WindowHandles holder. A caller must size a window with FRamSetDataRowNumber before the
 * bulk getters return anything, because they loop over the stored row counts. Each FRam method
 * rejects other table names and makes its native calls while synchronized on the instance.
 */
package com.melretro.ivt.libmslatesdk;

import android.util.Log;

import java.util.HashMap;

public class FRamBuffer {
	/**
	 * Cleared by the static loader when either library fails to load, and the constructor then
	 * returns at once.
	 */
	private static boolean enabled = true;
	/**
	 * Becomes true only when nativeInitialize returns 0. It gates the single-value reads and
	 * saves, the clear call and the row-count call.
	 */
	private static boolean initialized = false;
	private static FRamBuffer instance = null;

	public static final String FRAM_DATA_TYPE_INT = "type_int";
	public static final String FRAM_DATA_TYPE_STRING = "type_string";
	public static final String FRAM_DATA_TYPE_SHORT = "type_short";
	public static final String FRAM_DATA_TYPE_LONG = "type_long";
	public static final String FRAM_DATA_TYPE_BLOB = "type_blob";

	/**
	 * Static, so the handles and row counts are shared by any FRamBuffer instance and outlive it.
	 * All of them start at 0 until the constructor and FRamSetDataRowNumber fill them.
	 */
	private static final class WindowHandles {
		static int intWindow;
		static int stringWindow;
		/**
		 * Row counts change only in FRamSetDataRowNumber, and while one is 0 or less the matching
		 * bulk getter returns null.
		 */
		static int intRowCount;
		static int stringRowCount;
	}

	static {
		// c++_shared is loaded before ralvetro_frambuffer so its symbols are present when the second
		// library links.
		try {
			System.loadLibrary("c++_shared");
			System.loadLibrary("ralvetro_frambuffer");
		} catch (Exception | UnsatisfiedLinkError e) {
			//does not load the library if not useable; the buffer then stays disabled and uninitialized
			//all calls to this classes functions should be checked
			enabled = false;
		}
	}

	/**
	 * The first call always constructs the instance and returns it, even if native setup failed.
	 * Later calls log an error and return the same instance when setup succeeded, or return null
	 * when it failed.
	 */
	public static FRamBuffer getInstance() {
	    /* Check again if this class already initialized
		 * or failed to be initialized properly.
		 * The class tries to intialize itself only when
		 * first getInstance() is called.*/
	    if ((instance == null) && !initialized) {
	    	instance = new FRamBuffer();
	    } else if (initialized) {
            Log.e("FRAM", "FRamBuffer, another class try to access FRamBuff");
	    } else {
	        return null;
	    }
		return instance;
	}

	private FRamBuffer() {
	    if (!enabled)
	        return;

		// Any nonzero result leaves initialized false and the window handles at 0.
		if (FRamBuffer.nativeInitialize() != 0) {
			return;
		} else {
		    initialized = true;
		}
		//should probably check each - for now assume they will work or will not work.
		WindowHandles.intWindow = FRamBuffer.nativeGetWindowPtr("MDTInfoType", 0);
		WindowHandles.stringWindow = FRamBuffer.nativeGetWindowPtr("MDTInfoType", 1);
	}

	public HashMap<Integer, String> FRamGetAllStrings(String table) {
		if (!(table.equals("MDTInfoType"))) {
			return null;
		}
		synchronized (this) {
			// Row counts are only set on an initialized buffer, so this also returns null before
			// setup succeeds.
			if (WindowHandles.stringRowCount <= 0)
				return null;
			HashMap<Integer, String> retMap = new HashMap<Integer, String>();
			for (int ii = 0; ii < WindowHandles.stringRowCount; ii++) {
				String currString = FRamBuffer.nativeGetString(WindowHandles.stringWindow, ii, 0);
				// Null rows are skipped, so the keys are row indices that can have gaps: with a
				// count of 3 and row 1 null, the map holds keys 0 and 2.
				if (currString != null) {
					retMap.put(ii, currString);
				}
			}
			return retMap;
		}
	}

	public HashMap<Integer, Integer> FRamGetAllIntVals(String table) {
		if (!(table.equals("MDTInfoType"))) {
			return null;
		}
		synchronized (this) {
			if (WindowHandles.intRowCount <= 0)
				return null;
			HashMap<Integer, Integer> retMap = new HashMap<Integer, Integer>();
			for (int ii = 0; ii < WindowHandles.intRowCount; ii++) {
				int currInt = FRamBuffer.nativeGetInt(WindowHandles.intWindow, ii, 0);
				// A value of -1 is taken as empty and left out, so a stored -1 never appears in
				// the map.
				if (currInt != -1) {
					retMap.put(ii, currInt);
				}
			}
			return retMap;
		}
	}

	public int FRamReadIntVal(String table, int id) {
		// A rejected call returns 0, the same value as a stored 0.
		if (!initialized || !(table.equals("MDTInfoType"))) {
			return 0;
		}
		synchronized (this) {
            /*get int using row = id, col = 0 */
            return FRamBuffer.nativeGetInt(WindowHandles.intWindow, id, 0);
		}
	}

	public String FRamReadStringVal(String table, int id) {
		if (!initialized || !(table.equals("MDTInfoType"))) {
			return null;
		}
		synchronized (this) {
			/*get String using row = id col = 0 */
            return FRamBuffer.nativeGetString(WindowHandles.stringWindow, id, 0);
		}
	}

	public boolean FRamSaveIntVal(String table, int id, int val) {
		if (!initialized || !(table.equals("MDTInfoType"))) {
			return false;
		}
		synchronized (this) {
			/* put int to row = id col = 0*/
			return FRamBuffer.nativePutInt(WindowHandles.intWindow, val, id, 0);
		}
	}

	public boolean FRamSaveStringVal(String table, int id, String str) {
		if (!initialized || !(table.equals("MDTInfoType"))) {
			return false;
		}
		synchronized (this) {
			/*put String to row = id col = 0*/
			return FRamBuffer.nativePutString(WindowHandles.stringWindow, str, id, 0);
		}
	}

	public boolean FRamClearAllData(String table) {
		if (!initialized || !(table.equals("MDTInfoType"))) {
			return false;
		}
		synchronized (this) {
			FRamBuffer.nativeClear(WindowHandles.stringWindow, -1);
			// Both windows are cleared, and true is returned whatever the native calls report.
			FRamBuffer.nativeClear(WindowHandles.intWindow, -1);
		}
		return true;
	}

	/**
	 * Only the string and int types are accepted. Any other type name, including the short, long
	 * and blob constants, returns false, as does an uninitialized buffer.
	 */
	public boolean FRamSetDataRowNumber(String table, String typeName, int size) {
		if (!initialized || !(table.equals("MDTInfoType"))) {
			return false;
		}
		synchronized (this) {
			if (typeName.equals(FRAM_DATA_TYPE_STRING)) {
				WindowHandles.stringRowCount = size;
				int rows = FRamBuffer.nativeGetNumRows(WindowHandles.stringWindow);
				// The count is stored first, and the native window is rebuilt only when its row
				// count differs. With 10 rows now, a size of 10 makes no native call and a size of
				// 12 rebuilds it with 12 rows.
				if (WindowHandles.stringRowCount != rows) {
					FRamBuffer.nativeInitalizeWindow(WindowHandles.stringWindow, WindowHandles.stringRowCount);
				}
				return true;
			}
			if (typeName.equals(FRAM_DATA_TYPE_INT)) {
				WindowHandles.intRowCount = size;
				int rows = FRamBuffer.nativeGetNumRows(WindowHandles.intWindow);
				if (WindowHandles.intRowCount != rows) {
					FRamBuffer.nativeInitalizeWindow(WindowHandles.intWindow, WindowHandles.intRowCount);
				}
				return true;
			}
		}
		return false;
	}
	
	private static native int nativeInitialize();
	/**
	 * Window handles come back as an int and are passed unchanged as the first argument of the
	 * get, put, clear and row calls.
	 */
	public static native int nativeGetWindowPtr(String table, int windowNum);
	public static native int nativeGetInt(int windowPtr, int row, int col);
	public static native String nativeGetString(int windowPtr, int row, int col);
	public static native short nativeGetShort(int windowPtr, int row, int col);
	public static native long nativeGetLong(int windowPtr, int row, int col);
	public static native double nativeGetDouble(int windowPtr, int row, int col);
	public static native byte[] nativeGetBlob(int windowPtr, int row, int col);
	public static native int nativeGetType(int windowPtr, int row, int col);
	public static native boolean nativeIsDataValid(int windowPtr, int row, int col);

	public static native boolean nativePutInt(int windowPtr, int value, int row, int col);
	public static native boolean nativePutString(int windowPtr, String str, int row, int col);
	public static native boolean nativePutShort(int windowPtr, short value, int row, int col);
	public static native boolean nativePutLong(int windowPtr, long value, int row, int col);
	public static native boolean nativePutDouble(int windowPtr, double value, int row, int col);
	public static native boolean nativePutBlob(int windowPtr, byte[] value, int row, int col);
	public static native boolean nativePutNull(int windowPtr, int row, int col);
	
	public static native void nativeClear(int windowPtr, int ii);
	public static native int nativeGetNumRows(int windowPtr);
	public static native boolean nativeInitalizeWindow(int windowPtr, int rows);
	public static native int nativeCreate(String name, int slot);
}
