/*
 * Checks Gpio on two boards by writing and reading /sys/class/gpio/gpioN/value files. The board is
 * chosen from Build's model or id, and each board uses its own line numbers for inputs and
 * outputs. SimSelect goes through setprop on one board and through /etc/sim.conf on the other. On
 * a board that is neither, reads give -1 and Factory gives no Gpio.
 */
package com.melretro.ivt.libmslatesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** Runs in the board-files namespace (stubs/board-files). */
@RunWith(RobolectricTestRunner.class)
public class GpioTest {

    /**
     * Writes the value file of one line, e.g. gpio 163 maps to /sys/class/gpio/gpio163/value.
     */
    static void writeValue(int gpio, String value) throws Exception {
        FileUtils.writeStringToFile(new File("/sys/class/gpio/gpio" + gpio + "/value"), value, StandardCharsets.US_ASCII);
    }

    static String readValue(int gpio) throws Exception {
        return FileUtils.readFileToString(new File("/sys/class/gpio/gpio" + gpio + "/value"), StandardCharsets.US_ASCII);
    }

    @Test
    public void ralveTro2ReadsInputsWritesOutputsAndSelectsSimThroughSetprop() throws Exception {
        // The model is set before the Gpio is constructed, so the new instance uses the ralveTro2
        // lines.
        ShadowBuild.setModel("RalveTro2");
        Gpio gpio = new Gpio();
        // Inputs are set through the files before the getters read them: on this board 163 feeds
        // covert emergency and 134 ignition.
        writeValue(163, "1");
        writeValue(134, "0");
        assertEquals(1, gpio.GetCovertEmerg());
        assertEquals(0, gpio.GetIgnition());
        assertEquals(0, gpio.SetSpareOut1(1));
        assertEquals("1", readValue(126));
        // On this board SetLcdPwrCtrl returns -1.
        assertEquals(-1, gpio.SetLcdPwrCtrl(1));

        // SETPROP_LOG names the file where setprop calls are recorded; it is deleted first so only
        // this call's lines remain.
        File setprops = new File(System.getenv("SETPROP_LOG"));
        setprops.delete();
        gpio.SimSelect(2);
        String recorded = FileUtils.readFileToString(setprops, StandardCharsets.UTF_8);
        // Selecting SIM 2 sets a persist property and then restarts ril-daemon, one recorded
        // setprop call per line.
        assertEquals("persist.dds.gpio.def.simsel 2\nctl.restart ril-daemon\n", recorded);
    }

    @Test
    public void ralveTro1UsesItsOwnLinesAndSimConf() throws Exception {
        ShadowBuild.setId("RALVETRO_2.0-1.0.7");
        Gpio gpio = new Gpio();
        writeValue(99, "1");
        assertEquals(1, gpio.GetIgnition());
        assertEquals(0, gpio.SetCtrlPowerButton(true));
        assertEquals("1", readValue(168));
        assertEquals(0, gpio.SetLcdPwrCtrl(0));
        assertEquals("0", readValue(167));

        gpio.SimSelect(2);
        // Here the SIM choice is written to /etc/sim.conf as "DefaultSimCard    2" rather than
        // through setprop.
        assertEquals("DefaultSimCard    2", FileUtils.readFileToString(new File("/etc/sim.conf"), StandardCharsets.US_ASCII));
    }

    @Test
    public void otherBoardsHaveNoGpio() {
        // Neither model nor id is set here, so no board is detected.
        assertEquals(-1, new Gpio().GetCovertEmerg());
        assertTrue(Factory.createGpio() == null);
    }
}
