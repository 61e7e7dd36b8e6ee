/*
 * Implements IGpio for the RalveTro2 board with its own GPIO line numbers, using the readGpioValue
 * and writeGpioValue helpers inherited from Gpio. SIM selection sets a persistent system property
 * through shell commands and then restarts the radio daemon. SetLcdPwrCtrl has no line on this
 * board and returns -1.
 */
package com.melretro.ivt.libmslatesdk;

import java.io.IOException;

/**
 * RalveTro2 GPIO mapping, using different line numbers from GpioRalveTro1 for the same IGpio calls.
 */
public class GpioRalveTro2 extends Gpio {
    @Override
    public void SimSelect(int idx) {
        Process process;
        try {
            // Each command is waited for before the next one starts, so the property is set, then
            // synced, then the daemon restarts. Exit codes are not checked.
            process = Runtime.getRuntime().exec("setprop persist.dds.gpio.def.simsel " + idx);
            process.waitFor();
            process = Runtime.getRuntime().exec("sync");
            process.waitFor();
            // Restarting through the init ctl.restart property comes last, after the new value is
            // stored.
            process = Runtime.getRuntime().exec("setprop ctl.restart ril-daemon");
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int GetMeterStatus() {
        return readGpioValue(149);
    }

    @Override
    public int GetMeterFault() {
        return readGpioValue(162);
    }

    @Override
    public int GetCovertEmerg() {
        return readGpioValue(163);
    }

    @Override
    public int GetIgnition() {
        return readGpioValue(134);
    }

    @Override
    public int GetSpareIn1() {
        return readGpioValue(135);
    }

    @Override
    public int GetSpareIn2() {
        return readGpioValue(136);
    }

    @Override
    public int SetLcdPwrCtrl(int ctl) {
        // No line is written, and callers always get -1.
        return -1;
    }

    @Override
    public int SetSpareOut1(int ctl) {
        return writeGpioValue(126, ctl);
    }

    @Override
    public int SetSpareOut2(int ctl) {
        return writeGpioValue(127, ctl);
    }

    @Override
    public int SetCtrlPowerButton(boolean ctl) {
        if (ctl)
            return writeGpioValue(124, 1);
        else
            return writeGpioValue(124, 0);
    }

    @Override
    public int SetCtrlPowerOnOff(int ctl) {
        return writeGpioValue(121, ctl);
    }

    @Override
    public int SetCtrlPeriphPower(int ctl) {
        return writeGpioValue(133, ctl);
    }
}
