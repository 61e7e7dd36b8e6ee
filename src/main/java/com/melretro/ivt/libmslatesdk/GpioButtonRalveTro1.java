/*
 * Remaps the six hardware keys on the hardware that Factory checks with Utils.isRalveTro1(), by
 * rewriting lines of /system/usr/keylayout/gpio-keys.kl through GpioButton's static reflection
 * helpers on the InputManager. Each enable or disable call changes one scancode with
 * updateKeyMapLine, which reloads input devices and syncs after every edit. mapApplicationKeys and
 * restoreDefaultKeyMap instead make four edits with updateKeyMapLineOnly and reload once at the
 * end.
 */
package com.melretro.ivt.libmslatesdk;

import android.hardware.input.InputManager;

import java.util.HashMap;

public class GpioButtonRalveTro1 extends GpioButton {
	
	GpioButtonRalveTro1(InputManager inputManager)
	{
		super(inputManager);
	}
	
	public static final String MIN_SUPPORT_VERSION = "1.0.6";
	private final String tag = "GpioButtonMSlate1";
    /**
     * Maps scancodes to single-letter names. The letters for 114, 115, 158 and 580 match the ones
     * GpioButtonGeneric writes for those scancodes.
     */
    static final HashMap<String, String> keyCodes = new HashMap<String, String>()
    {

		private static final long serialVersionUID = 1L;

		{
			put("ACTION", "-m");
			put("102", "A");
			put("158", "B");
			put("139", "C");
			put("28", "D");
			put("115", "E");
			put("114", "F");
			put("580", "G");			
		}
    };
    
    /**
     * Each key pair toggles one scancode between DISABLED and its default name: key 1 is 102
     * (HOME), 2 is 158 (BACK), 3 is 139 (MENU), 4 is 28 (ENTER), 5 is 115 (VOLUME_UP) and 6 is 114
     * (VOLUME_DOWN).
     */
    @Override
    public void disableGpioKey1()
    {
    	updateKeyMapLine(inputManager, "/system/usr/keylayout/gpio-keys.kl", "102", "DISABLED");	
    }
    
    @Override
    public void enableGpioKey1()
    {
    	updateKeyMapLine(inputManager, "/system/usr/keylayout/gpio-keys.kl", "102", "HOME");	
    }
    
    @Override
    public void disableGpioKey2()
    {
    	updateKeyMapLine(inputManager, "/system/usr/keylayout/gpio-keys.kl", "158", "DISABLED");	
    }
    
    @Override
    public void enableGpioKey2()
    {
    	updateKeyMapLine(inputManager, "/system/usr/keylayout/gpio-keys.kl", "158", "BACK");	
    }
    
    @Override
    public void disableGpioKey3()
    {
    	updateKeyMapLine(inputManager, "/system/usr/keylayout/gpio-keys.kl", "139", "DISABLED");	
    }
    
    @Override
    public void enableGpioKey3()
    {
    	updateKeyMapLine(inputManager, "/system/usr/keylayout/gpio-keys.kl", "139", "MENU");	
    }
    
    @Override
    public void disableGpioKey4()
    {
    	updateKeyMapLine(inputManager, "/system/usr/keylayout/gpio-keys.kl", "28", "DISABLED");	
    }
    
    @Override
    public void enableGpioKey4()
    {
    	updateKeyMapLine(inputManager, "/system/usr/keylayout/gpio-keys.kl", "28", "ENTER");	
    }
    
    @Override
    public void disableGpioKey5()
    {
    	updateKeyMapLine(inputManager, "/system/usr/keylayout/gpio-keys.kl", "115", "DISABLED");	
    }
    
    @Override
    public void enableGpioKey5()
    {
    	updateKeyMapLine(inputManager, "/system/usr/keylayout/gpio-keys.kl", "115", "VOLUME_UP");	
    }
    
    @Override
    public void disableGpioKey6()
    {
    	updateKeyMapLine(inputManager, "/system/usr/keylayout/gpio-keys.kl", "114", "DISABLED");	
    }
    
    @Override
    public void enableGpioKey6()
    {
    	updateKeyMapLine(inputManager, "/system/usr/keylayout/gpio-keys.kl", "114", "VOLUME_DOWN");	
    }
    
    /**
     * Disables scancodes 102, 158 and 139 and maps 28 to D. The volume keys are left alone. Edits
     * are paced 100 ms apart and reloaded once at the end. Any exception stops the remaining edits
     * silently.
     */
    @Override
    public void mapApplicationKeys()
    {
    	// updateKeyMapLineOnly catches its own exceptions, so a failed edit is only logged and the
    	// next edit still runs. Only an interrupted sleep reaches this catch.
    	try {
			updateKeyMapLineOnly(inputManager, "/system/usr/keylayout/gpio-keys.kl", "102", "DISABLED");	
			Thread.sleep(100);
	    	updateKeyMapLineOnly(inputManager, "/system/usr/keylayout/gpio-keys.kl", "158", "DISABLED");	
	    	Thread.sleep(100);
	    	updateKeyMapLineOnly(inputManager, "/system/usr/keylayout/gpio-keys.kl", "139", "DISABLED");	
	    	Thread.sleep(100);
	    	// Scancode 28 gets the letter D rather than DISABLED, which matches the D that
	    	// keyCodes holds for it.
	    	updateKeyMapLineOnly(inputManager, "/system/usr/keylayout/gpio-keys.kl", "28", "D");
	    	Thread.sleep(100);
	    	reloadInputDevices(inputManager);
		} catch (Exception e) {
		}
    }
    
    /**
     * Writes back the same default names the enable methods use for keys 1 to 4, which undoes
     * mapApplicationKeys. Scancodes 115 and 114 are not touched.
     */
    @Override
    public void restoreDefaultKeyMap()
    {
    	try {
			updateKeyMapLineOnly(inputManager, "/system/usr/keylayout/gpio-keys.kl", "102", "HOME");	
			Thread.sleep(100);
			updateKeyMapLineOnly(inputManager, "/system/usr/keylayout/gpio-keys.kl", "158", "BACK");	
	    	Thread.sleep(100);
	    	updateKeyMapLineOnly(inputManager, "/system/usr/keylayout/gpio-keys.kl", "139", "MENU");	
	    	Thread.sleep(100);
	    	updateKeyMapLineOnly(inputManager, "/system/usr/keylayout/gpio-keys.kl", "28", "ENTER");
	    	Thread.sleep(100);
	    	// A single reload picks up all four edits.
	    	reloadInputDevices(inputManager);
		} catch (Exception e) {
		}
    }
}
