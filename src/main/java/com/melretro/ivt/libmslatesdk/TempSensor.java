/*
 * Opens /dev/tempsensor through the native ralvetro_tempsensor library. The descriptor is wrapped
 * in an input stream, and read returns one byte per call as a reading. The constructor throws
 * IOException when the native open gives null.
 */
package com.melretro.ivt.libmslatesdk;

import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TempSensor {

    static {
        System.loadLibrary("ralvetro_tempsensor");
    }

    private FileInputStream inputStream;
    private FileDescriptor fileDescriptor;

    public TempSensor() throws IOException {
        fileDescriptor = open("/dev/tempsensor");
        if (fileDescriptor == null) {
            Log.e("TempSensor","native open returns null");
            throw new IOException();
        }

        inputStream = new FileInputStream(fileDescriptor);
    }

    // Getters
    public InputStream getInputStream() {
        return inputStream;
    }

    public int read() throws IOException {
        byte buffer[] = new byte[4];

        // Asks for at most one byte, even though the buffer holds four.
        int res = inputStream.read(buffer,0, 1);
        if (res == 1) {
            // The byte is signed, so results range from -128 to 127; for example, 0xC8 returns
            // -56.
            return buffer[0];
        }
        else {
            // Reached when read gives -1 at end of stream, or 0.
            return -1;
        }
    }

    // JNI
    private native FileDescriptor open(String path);

    public native void close();
}
