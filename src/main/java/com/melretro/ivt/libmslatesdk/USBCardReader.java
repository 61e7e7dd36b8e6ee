/*
 * Links a native card reader library to a Java callback. registerCcrMonitor works per instance,
 * while unregisterCcrMonitor and isDwiCcrDriverPresent are static. Byte arrays handed to
 * sigCcrDataAvailableCallback are decoded as UTF-8 and passed to the callback given at
 * construction.
 */
package com.melretro.ivt.libmslatesdk;

import java.io.UnsupportedEncodingException;

/**
 *
 * CCR object
 *
 */
public class USBCardReader {

    static {
        // c++_shared is loaded before ralvetro_usbcardreader. A thrown Exception is only printed.
        try {
            System.loadLibrary("c++_shared");
            System.loadLibrary("ralvetro_usbcardreader");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface IUSBCardReaderCallback {
        void onNewCcrData(String data);
    }

    private final IUSBCardReaderCallback callback;

    /**
     * Private, and not called from Java code in this class.
     */
    private void sigCcrDataAvailableCallback(byte[] c) {
        try {
            // With a null callback the data is dropped. A null array or a decoding failure is
            // swallowed without output.
            if (callback != null)
                callback.onNewCcrData(new String(c, "UTF-8"));
        } catch (UnsupportedEncodingException | NullPointerException ignored) { }
    }

    public static native boolean isDwiCcrDriverPresent();
    public static native void unregisterCcrMonitor();

    public native void registerCcrMonitor();

    public USBCardReader(IUSBCardReaderCallback _callback) {
        this.callback = _callback;
    }
}
