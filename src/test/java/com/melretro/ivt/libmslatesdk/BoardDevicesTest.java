/*
 * Exercises the board device classes against the files and libraries behind them: FRamBuffer keeps
 * rows of ints and strings per table, SerialPort runs on a pseudo-terminal, TempSensor reads
 * /dev/tempsensor, and USBCardReader watches the device file named by RALVETRO_CCR_DEVICE. Each
 * test feeds the device side first and then reads through the class under test.
 */
package com.melretro.ivt.libmslatesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The board's native libraries (stand-ins from stubs/native) and its device files. */
@RunWith(RobolectricTestRunner.class)
public class BoardDevicesTest {

    @Test
    public void framBufferKeepsIntsAndStringsPerRow() {
        FRamBuffer fram = FRamBuffer.getInstance();
        // Row counts are set per data type: INT and STRING are accepted for this table, while LONG
        // is refused with false.
        assertTrue(fram.FRamSetDataRowNumber("MDTInfoType", FRamBuffer.FRAM_DATA_TYPE_INT, 4));
        assertTrue(fram.FRamSetDataRowNumber("MDTInfoType", FRamBuffer.FRAM_DATA_TYPE_STRING, 3));
        assertFalse(fram.FRamSetDataRowNumber("MDTInfoType", FRamBuffer.FRAM_DATA_TYPE_LONG, 3));

        assertTrue(fram.FRamSaveIntVal("MDTInfoType", 2, 77));
        assertTrue(fram.FRamSaveStringVal("MDTInfoType", 1, "trip 9"));
        // Saving into a table whose rows were never set returns false.
        assertFalse(fram.FRamSaveIntVal("OtherTable", 2, 1));
        assertEquals(77, fram.FRamReadIntVal("MDTInfoType", 2));
        // A row that was never written reads as -1.
        assertEquals(-1, fram.FRamReadIntVal("MDTInfoType", 0));
        assertEquals("trip 9", fram.FRamReadStringVal("MDTInfoType", 1));
        // Only written rows appear in the map, giving one entry, 2 mapped to 77.
        HashMap<Integer, Integer> ints = fram.FRamGetAllIntVals("MDTInfoType");
        assertEquals(1, ints.size());
        assertEquals(Integer.valueOf(77), ints.get(2));

        assertTrue(fram.FRamClearAllData("MDTInfoType"));
        // After clearing, a string row reads null and the int map is empty.
        assertNull(fram.FRamReadStringVal("MDTInfoType", 1));
        assertTrue(fram.FRamGetAllIntVals("MDTInfoType").isEmpty());
    }

    @Test
    public void serialPortReadsWhatThePseudoTerminalSends() throws Exception {
        // script runs the command on a new pseudo-terminal. tty prints that terminal's /dev path,
        // sleep keeps it open for 20 seconds, -q silences script's own messages, and /dev/null
        // discards the session record.
        Process terminal = new ProcessBuilder("script", "-q", "-c", "tty; sleep 20", "/dev/null").start();
        try {
            BufferedReader lines = new BufferedReader(new InputStreamReader(terminal.getInputStream()));
            String path = "";
            // Skips output until a line starting with /dev/ appears.
            while (!path.startsWith("/dev/")) {
                path = lines.readLine().trim();
            }
            SerialPort port = new SerialPort(path, 115200, 0, false);
            OutputStream master = terminal.getOutputStream();
            // Bytes written to script's input go to the terminal's master side and arrive at the
            // device the port has open.
            master.write('Z');
            master.flush();
            assertEquals('Z', port.getInputStream().read());
            port.close();
        } finally {
            terminal.destroy();
        }
    }

    @Test
    public void tempSensorReadsAByteOfTheDevice() throws Exception {
        // Writes the single byte 41; the stream is closed before the sensor opens the file.
        try (FileOutputStream device = new FileOutputStream("/dev/tempsensor")) {
            device.write(41);
        }
        TempSensor sensor = new TempSensor();
        assertEquals(41, sensor.read());
        // After the one byte, the next read returns -1.
        assertEquals(-1, sensor.read());
        sensor.close();
    }

    @Test
    public void cardReaderHandsCardDataToTheCallback() throws Exception {
        // The device path comes from the environment; if the variable is unset, new File(null)
        // throws NullPointerException.
        File device = new File(System.getenv("RALVETRO_CCR_DEVICE"));
        device.delete();
        // Driver presence follows whether that file exists: false after deletion, true after
        // creation.
        assertFalse(USBCardReader.isDwiCcrDriverPresent());
        assertTrue(device.createNewFile());
        assertTrue(USBCardReader.isDwiCcrDriverPresent());

        LinkedBlockingQueue<String> cards = new LinkedBlockingQueue<>();
        // The callback puts each card string on the queue, and LinkedBlockingQueue lets it do so
        // from another thread.
        USBCardReader reader = new USBCardReader(cards::add);
        reader.registerCcrMonitor();
        // Opened in append mode, so the written data is added to the file the monitor watches
        // rather than replacing it.
        try (FileOutputStream swipe = new FileOutputStream(device, true)) {
            swipe.write("%B4111^DRIVER/A?".getBytes("UTF-8"));
        }
        // Waits up to 5 seconds; poll returns null on timeout, which fails the comparison.
        assertEquals("%B4111^DRIVER/A?", cards.poll(5, TimeUnit.SECONDS));
        // Unregistering is static, while registration went through the instance.
        USBCardReader.unregisterCcrMonitor();
    }
}
