package com.melretro.ivt.libmslatesdk;

import android.hardware.input.InputManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Forwards key calls to the hardware-specific button object and holds the reflective key-map
 * helpers that subclasses share. Subclasses override every key method, so they never forward to
 * themselves.
 */
public class GpioButton implements IGpioButton {	
	
	public GpioButton(InputManager inputManager){
		this.inputManager = inputManager;
	}

	private final String tag = "GpioButton";
	
	InputManager inputManager = null;	
	private IGpioButton delegate = null;
	
	/**
	 * No input manager means no delegate is ever created, and every key call becomes a no-op.
	 */
	private boolean ensureDelegate(){
		if(inputManager == null)
			return false;
		if(delegate == null){			
			delegate  = Factory.createButton(inputManager);
		}
		if(delegate != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Method used to update the kl file that associates hardware keys with Android key names.
	 * @param inputManager InputManager singleton
	 * @param filename path to the kl file.
	 * @param scancode scancode of the key that we want to modify
	 * @param keycode android key name.
	 */
	static void updateKeyMapLine(InputManager inputManager, String filename, String scancode, String keycode)
	{
		if(inputManager == null)
			return;
		try {
			//workaround to call a hidden, internal method of input manager to allow us to remap hardware buttons.
			Method updateKeyMaps = inputManager.getClass().getMethod("updateKeyMapLine", String.class, String.class, String.class);
			updateKeyMaps.invoke(inputManager, filename, scancode, keycode);
			Method reloadInputDevices = inputManager.getClass().getMethod("reloadInputDevices");
			reloadInputDevices.invoke(inputManager);
			Process sync = Runtime.getRuntime().exec("sync");
			sync.waitFor();
		} catch (Exception e) {
				Log.e("GpioButton", e.toString());
		}
	}
	
	/**
	 * Rewrites one line without reloading. Callers batch several edits and then call
	 * reloadInputDevices once.
	 */
	static void updateKeyMapLineOnly(InputManager inputManager, String filename, String scancode, String keycode)
	{
		if(inputManager == null)
			return;
		try {
			//workaround to call a hidden, internal method of input manager to allow us to remap hardware buttons.
			Method updateKeyMaps = inputManager.getClass().getMethod("updateKeyMapLine", String.class, String.class, String.class);
			updateKeyMaps.invoke(inputManager, filename, scancode, keycode);
			Process sync = Runtime.getRuntime().exec("sync");
			sync.waitFor();
		} catch (Exception e) {
				Log.e("GpioButton", e.toString());
		}
	}
	
	static void reloadInputDevices(InputManager inputManager)
	{
		if(inputManager == null)
			return;
		try {
			//workaround to call a hidden, internal method of input manager to allow us to remap hardware buttons.
			Method reloadInputDevices = inputManager.getClass().getMethod("reloadInputDevices");
			reloadInputDevices.invoke(inputManager);
		} catch (Exception e) {
				Log.e("GpioButton", e.toString());
		}
	}
	
	/**
	 * Map whose "ACTION" entry is "-r". GpioButtonRalveTro1.keyCodes carries "-m" under the same
	 * key.
	 */
	static final HashMap<String, String> actionFlags =
		      new HashMap<String, String>() {
			{
		         put("ACTION", "-r");
		      }
		   };
		   
	/**
	 * Does nothing on a null manager or a null or empty map. Every exception, including an
	 * interrupted sleep, is swallowed without logging, so the reload and sync are skipped on
	 * failure.
	 */
	static void updateKeyMaps(InputManager inputManager, HashMap<String, String> keyMaps)
	{
		if(inputManager == null || keyMaps == null || keyMaps.isEmpty())
			return;
		try {
			Method updateKeyMaps = inputManager.getClass().getMethod("updateKeyMaps", HashMap.class);
			updateKeyMaps.invoke(inputManager, keyMaps);
			// The 100 ms pause separates the map update from the device reload.
			Thread.sleep(100);
			Method reloadInputDevices = inputManager.getClass().getMethod("reloadInputDevices");
			reloadInputDevices.invoke(inputManager);
			Process sync = Runtime.getRuntime().exec("sync");
			sync.waitFor();
		} catch (Exception e) {
		}
	}

	public void disableGpioKey1(){	
		if(!ensureDelegate())
			return;
		delegate.disableGpioKey1();
	}
	
	public void enableGpioKey1(){	
		if(!ensureDelegate())
			return;
		delegate.enableGpioKey1();
	}

	public void disableGpioKey2(){
		if(!ensureDelegate())
			return;
		delegate.disableGpioKey2();
	}
	
	public void enableGpioKey2(){	
		if(!ensureDelegate())
			return;
		delegate.enableGpioKey2();
	}
	
	public void disableGpioKey3(){	
		if(!ensureDelegate())
			return;
		delegate.disableGpioKey3();
	}
	
	public void enableGpioKey3(){
		if(!ensureDelegate())
			return;
		delegate.enableGpioKey3();
	}

	public void disableGpioKey4(){
		if(!ensureDelegate())
			return;
		delegate.disableGpioKey4();
	}
	
	public void enableGpioKey4(){
		if(!ensureDelegate())
			return;
		delegate.enableGpioKey4();
	}
	
	public void disableGpioKey5()
	{
		if(!ensureDelegate())
			return;
		delegate.disableGpioKey5();
	}
	
	public void enableGpioKey5()
	{
		if(!ensureDelegate())
			return;
		delegate.enableGpioKey5();
	}

	public void disableGpioKey6(){
		if(!ensureDelegate())
			return;
		delegate.disableGpioKey6();
	}
	
	public void enableGpioKey6(){	
		if(!ensureDelegate())
			return;
		delegate.enableGpioKey6();
	}
	
	public void mapApplicationKeys(){	
		if(!ensureDelegate())
			return;
		delegate.mapApplicationKeys();
	}
	
	public void restoreDefaultKeyMap(){	
		if(!ensureDelegate())
			return;
		delegate.restoreDefaultKeyMap();
	}
}
