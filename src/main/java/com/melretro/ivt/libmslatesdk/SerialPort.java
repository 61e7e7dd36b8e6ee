/*
 * Opens a serial device through the native ralvetro_serialport library. The returned file
 * descriptor is wrapped in one input stream and one output stream, which share it. The constructor
 * throws IOException when the native open gives null. Closing goes through the native close, not
 * through the streams.
 */
package com.melretro.ivt.libmslatesdk;

import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

    static {
        // Runs once when the class is initialised, so a missing library fails the first use of
        // SerialPort.
        System.loadLibrary("ralvetro_serialport");
    }

    private FileInputStream inputStream;
    private FileOutputStream outputStream;
    private FileDescriptor mFd;

    /*
     * Do not remove or rename the field mFd: it is used by native method close();
     */

    public SerialPort(String path, int baudRate, int flags, boolean flowcontrol) throws IOException {
        // path, baudRate, flags and flowcontrol are passed to the native open unchanged.
        mFd = open(path, baudRate, flags, flowcontrol);
        if (mFd == null) {
            Log.e("SerialPort","native open returns null");
            throw new IOException();
        }

        // Both streams wrap the same descriptor, so reads and writes go to one device.
        inputStream = new FileInputStream(mFd);
        outputStream = new FileOutputStream(mFd);
    }

    // Getters
    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    // JNI
    private native FileDescriptor open(String path, int baudRate, int flags, boolean flowcontrol);

    public native void close();
}
