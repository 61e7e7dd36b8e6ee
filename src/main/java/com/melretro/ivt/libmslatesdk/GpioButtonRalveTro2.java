/*
 * Maps the RalveTro2's six IGpioButton keys to scan codes 172, 158, 580, 28, 115 and 114. Enabling
 * a key writes HOME, BACK, APP_SWITCH, ENTER, VOLUME_UP or VOLUME_DOWN, and disabling it writes
 * DISABLED. Every edit goes through helpers inherited from GpioButton, using the InputManager
 * given to the constructor. mapApplicationKeys applies a whole table in one call.
 * restoreDefaultKeyMap applies the inherited actionFlags table, then sets scan code 116 and
 * reloads input devices.
 */
package com.melretro.ivt.libmslatesdk;

import android.hardware.input.InputManager;

import java.util.HashMap;

/**
 * Key layout control for the RalveTro2. Each per-key call edits one scan-code line of
 * Vendor_0001_Product_0001.kl, setting its key label to DISABLED or to the named key.
 */
public class GpioButtonRalveTro2 extends GpioButton {

    /**
     * Table handed unchanged to updateKeyMaps by mapApplicationKeys. Keys are scan codes as
     * strings, plus one ACTION entry. Scan code 28, used by key 4, has no entry here.
     */
    private static final HashMap<String, String> applicationKeyMap = new HashMap<String, String>() {{
        put("ACTION", "-m");
        put("172", "A");
        put("158", "B");
        put("139", "C");
        put("116", "D");
        put("115", "E");
        put("114", "F");
        put("580", "G");
    }};

    GpioButtonRalveTro2(InputManager inputManager) {
        super(inputManager);
    }

    @Override
    public void disableGpioKey1() {
        updateKeyMapLine(this.inputManager, "/system/usr/keylayout/Vendor_0001_Product_0001.kl", "172", "DISABLED");
    }

    @Override
    public void enableGpioKey1() {
        updateKeyMapLine(this.inputManager, "/system/usr/keylayout/Vendor_0001_Product_0001.kl", "172", "HOME");
    }

    @Override
    public void disableGpioKey2() {
        updateKeyMapLine(this.inputManager, "/system/usr/keylayout/Vendor_0001_Product_0001.kl", "158", "DISABLED");
    }

    @Override
    public void enableGpioKey2() {
        updateKeyMapLine(this.inputManager, "/system/usr/keylayout/Vendor_0001_Product_0001.kl", "158", "BACK");
    }

    @Override
    public void disableGpioKey3() {
        updateKeyMapLine(this.inputManager, "/system/usr/keylayout/Vendor_0001_Product_0001.kl", "580", "DISABLED");
    }

    @Override
    public void enableGpioKey3() {
        updateKeyMapLine(this.inputManager, "/system/usr/keylayout/Vendor_0001_Product_0001.kl", "580", "APP_SWITCH");
    }

    @Override
    public void disableGpioKey4() {
        // Key 4 is the only key whose scan code is outside applicationKeyMap.
        updateKeyMapLine(this.inputManager, "/system/usr/keylayout/Vendor_0001_Product_0001.kl", "28", "DISABLED");
    }

    @Override
    public void enableGpioKey4() {
        updateKeyMapLine(this.inputManager, "/system/usr/keylayout/Vendor_0001_Product_0001.kl", "28", "ENTER");
    }

    @Override
    public void disableGpioKey5() {
        updateKeyMapLine(this.inputManager, "/system/usr/keylayout/Vendor_0001_Product_0001.kl", "115", "DISABLED");
    }

    @Override
    public void enableGpioKey5() {
        updateKeyMapLine(this.inputManager, "/system/usr/keylayout/Vendor_0001_Product_0001.kl", "115", "VOLUME_UP");
    }

    @Override
    public void disableGpioKey6() {
        updateKeyMapLine(this.inputManager, "/system/usr/keylayout/Vendor_0001_Product_0001.kl", "114", "DISABLED");
    }

    @Override
    public void enableGpioKey6() {
        updateKeyMapLine(this.inputManager, "/system/usr/keylayout/Vendor_0001_Product_0001.kl", "114", "VOLUME_DOWN");
    }

    @Override
    public void mapApplicationKeys() {
        updateKeyMaps(this.inputManager, GpioButtonRalveTro2.applicationKeyMap);
    }

    @Override
    public void restoreDefaultKeyMap() {
        // actionFlags is inherited, and this step must run before the single-line edit of 116
        // below.
        updateKeyMaps(this.inputManager, actionFlags);
        try {
            // Waits 100 ms between the full-table update and the single-line edit. Any Exception,
            // including an interrupt of this sleep, ends the method silently and skips the reload.
            Thread.sleep(100);
            // Unlike the per-key methods, this edit is followed by an explicit reloadInputDevices
            // call.
            updateKeyMapLineOnly(this.inputManager, "/system/usr/keylayout/Vendor_0001_Product_0001.kl", "116", "DEL");
            reloadInputDevices(this.inputManager);
        } catch (Exception e) { }
    }
}
