package com.melretro.ivt.libmslatesdk;

/**
 * Board-independent GPIO calls. GpioRalveTro1 and GpioRalveTro2 each map them to their own lines.
 */
public interface IGpio {
    void SimSelect(int id);
    int GetMeterStatus();
    int GetMeterFault();
    int GetCovertEmerg();
    int GetIgnition();
    int GetSpareIn1();
    int GetSpareIn2();
    int SetLcdPwrCtrl(int val);
    int SetSpareOut1(int val);
    int SetSpareOut2(int val);
    int SetCtrlPowerButton(boolean val);
    int SetCtrlPowerOnOff(int val);
    int SetCtrlPeriphPower(int val);
}
