/*
 * Declares board button control: disable and enable for six keys, applying an application key
 * table, and restoring the default layout.
 */
package com.melretro.ivt.libmslatesdk;

public interface IGpioButton {
    void disableGpioKey1();
    void enableGpioKey1();
    void disableGpioKey2();
    void enableGpioKey2();
    void disableGpioKey3();
    void enableGpioKey3();
    void disableGpioKey4();
    void enableGpioKey4();
    void disableGpioKey5();
    void enableGpioKey5();
    void disableGpioKey6();
    void enableGpioKey6();
    void mapApplicationKeys();
    void restoreDefaultKeyMap();
}
