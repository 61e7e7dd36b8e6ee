/*
 * Implements IGpio for the RalveTro1 board. Each getter reads one fixed GPIO line with
 * readGpioValue, and each setter writes one with writeGpioValue; both helpers are inherited from
 * Gpio, and their result is returned as is. SIM choice is instead written to /etc/sim.conf. The
 * class keeps no fields of its own.
 */
package com.melretro.ivt.libmslatesdk;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * RalveTro1 GPIO mapping. Each input and output uses a fixed line number read or written through the
 * Gpio base helpers.
 */
public class GpioRalveTro1 extends Gpio {
    @Override
    public void SimSelect(int idx) {
        // The file is never created here; if it is missing, the method logs and returns.
        File sim_conf = new File("/etc/sim.conf");
        if (!sim_conf.exists()) {
            Log.e("DWIGpio", "cannot open " + "/etc/sim.conf");
            return;
        }

        FileOutputStream conf_stream = null;
        try {
            // Opening without append truncates the file, so it ends up holding only the new line.
            // If the open fails, conf_stream stays null and the write below is skipped.
            conf_stream = new FileOutputStream(sim_conf);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // For example, idx 2 gives "DefaultSimCard    2", with four spaces and no trailing
        // newline. The bytes use the platform default charset.
        String sim_str = "DefaultSimCard    " + idx;
        byte[] byBuffer = sim_str.getBytes();
        if (conf_stream != null) {
            try {
                conf_stream.write(byBuffer);
                conf_stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int GetMeterStatus() {
        return readGpioValue(70);
    }

    @Override
    public int GetMeterFault() {
        return readGpioValue(71);
    }

    @Override
    public int GetCovertEmerg() {
        return readGpioValue(72);
    }

    @Override
    public int GetIgnition() {
        return readGpioValue(99);
    }

    @Override
    public int GetSpareIn1() {
        return readGpioValue(73);
    }

    @Override
    public int GetSpareIn2() {
        return readGpioValue(74);
    }

    /**
     * Touches no line and always returns 0.
     */
    public int SystemShutdown(int ctl) {
        return 0;
    }

    @Override
    public int SetLcdPwrCtrl(int ctl) {
        return writeGpioValue(167, ctl);
    }

    @Override
    public int SetSpareOut1(int ctl) {
        return writeGpioValue(192, ctl);
    }

    @Override
    public int SetSpareOut2(int ctl) {
        return writeGpioValue(193, ctl);
    }

    @Override
    public int SetCtrlPowerButton(boolean ctl) {
        if (ctl)
            return writeGpioValue(168, 1);
        else
            return writeGpioValue(168, 0);
    }

    @Override
    public int SetCtrlPowerOnOff(int ctl) {
        return writeGpioValue(183, ctl);
    }

    @Override
    public int SetCtrlPeriphPower(int ctl) {
        return writeGpioValue(194, ctl);
    }
}
