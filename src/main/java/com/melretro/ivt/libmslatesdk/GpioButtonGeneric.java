/*
 * Enables and disables hardware keys by editing the writable layout
 * /data/system/devices/keylayout/gpio-keys.kl, then unbinding and rebinding the gpio-keys platform
 * driver through sysfs. On the first key edit, that file is copied from
 * /system/usr/keylayout/Generic.kl. Key numbers map to key names, and keyCodes turns each name
 * into its scancode. Disabling deletes the first line for that scancode, and enabling appends one
 * when none exists. mapApplicationKeys overwrites the file with fixed letter names, and
 * restoreDefaultKeyMap deletes it.
 */
package com.melretro.ivt.libmslatesdk;

import android.hardware.input.InputManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class GpioButtonGeneric implements IGpioButton {

	/**
	 * Maps key names to scancodes. A name not listed here makes disableKey and enableKey return
	 * without touching any file.
	 */
	private static final HashMap<String, String> keyCodes =
			new HashMap<String, String>()
			{
				{
					put("VOLUME_DOWN", "114");
					put("VOLUME_UP", "115");
					put("POWER", "116");
					put("APP_SWITCH", "580");
					put("BACK", "158");
					put("HOME", "172");			
				}
			};
	
	/**
	 * The InputManager is not kept, since this class works through files and sysfs.
	 */
	public GpioButtonGeneric(InputManager inputManager){
	}
	
	/**
	 * Key 1 is HOME, 2 is BACK, 3 is APP_SWITCH, 4 is POWER, 5 is VOLUME_UP and 6 is VOLUME_DOWN,
	 * each reached by its scancode in keyCodes.
	 */
	@Override
	public void disableGpioKey1() {
		disableKey("HOME");
	}

	@Override
	public void enableGpioKey1() {
		enableKey("HOME");
	}

	@Override
	public void disableGpioKey2() {		
		disableKey("BACK");
	}

	@Override
	public void enableGpioKey2() {
		enableKey("BACK");
	}

	@Override
	public void disableGpioKey3() {
		disableKey("APP_SWITCH");
	}

	@Override
	public void enableGpioKey3() {
		enableKey("APP_SWITCH");
	}

	@Override
	public void disableGpioKey4() {
		disableKey("POWER");
	}

	@Override
	public void enableGpioKey4() {
		enableKey("POWER");
	}

	@Override
	public void disableGpioKey5() {
		disableKey("VOLUME_UP");
	}

	@Override
	public void enableGpioKey5() {
		enableKey("VOLUME_UP");
	}

	@Override
	public void disableGpioKey6() {
		disableKey("VOLUME_DOWN");
	}

	@Override
	public void enableGpioKey6() {
		enableKey("VOLUME_DOWN");
	}


	@Override
	public void mapApplicationKeys() {

		try {
			File localFile = new File("/data/system/devices/keylayout/gpio-keys.kl");
			// The false flag replaces the whole file, dropping any lines copied from Generic.kl,
			// and gives each of the six scancodes a single-letter name in place of its key name.
			FileUtils.writeStringToFile(localFile, "key 114 F\n" +
					"key 115 E\n"	+
					"key 116 D\n"	+
					"key 580 G\n"	+
					"key 158 B\n"	+
					"key 172 A\n"	, false);
			// Calling setReadable and setWritable with ownerOnly false opens the file to all
			// users.
			localFile.setReadable(true, false);
			localFile.setWritable(true, false);
			Process sync = Runtime.getRuntime().exec("sync");
			sync.waitFor();

			// Unbinding before binding reattaches the gpio-keys device to its driver after the
			// layout file has been synced.
			FileUtils.writeStringToFile(new File("/sys/bus/platform/drivers/gpio-keys/unbind"), "gpio-keys");
			FileUtils.writeStringToFile(new File("/sys/bus/platform/drivers/gpio-keys/bind"), "gpio-keys");

		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void restoreDefaultKeyMap() {

		File localFile = new File("/data/system/devices/keylayout/gpio-keys.kl");
		// With no local file there is nothing to restore, so neither the sync nor the rebind runs.
		if(localFile.exists()) {
			FileUtils.deleteQuietly(new File("/data/system/devices/keylayout/gpio-keys.kl"));
			try {
				Process sync = Runtime.getRuntime().exec("sync");
				sync.waitFor();
				FileUtils.writeStringToFile(new File("/sys/bus/platform/drivers/gpio-keys/unbind"), "gpio-keys");
				FileUtils.writeStringToFile(new File("/sys/bus/platform/drivers/gpio-keys/bind"), "gpio-keys");
			} catch (IOException | InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private static void disableKey(String keyName)
	{
		if(!keyCodes.containsKey(keyName)) {
			return;
		}
		try {
			File localFile;
			// The first edit seeds the local file from Generic.kl and opens it to all users, and
			// later edits work on that copy.
			if(!(new File("/data/system/devices/keylayout/gpio-keys.kl")).exists())
			{
				localFile = new File("/data/system/devices/keylayout/gpio-keys.kl");
				FileUtils.copyFile(new File("/system/usr/keylayout/Generic.kl"), localFile);
				localFile.setReadable(true, false);
				localFile.setWritable(true, false);
			}
			String contents = FileUtils.readFileToString(
					new File("/data/system/devices/keylayout/gpio-keys.kl"));
			// For HOME the pattern is key\s+172\s+, which needs whitespace after the code, so a
			// line for 1720 does not match.
			Matcher m = Pattern.compile("key\\s+" + keyCodes.get(keyName) + "\\s+").matcher(contents);
			if(m.find()){
				// replaceFirst removes only the first such line through its newline, for example
				// "key 172   HOME\n". Because . does not cross lines, .*? stops at that line's
				// end.
				FileUtils.writeStringToFile(new File("/data/system/devices/keylayout/gpio-keys.kl"),
						contents.replaceFirst("key\\s+" + keyCodes.get(keyName) + "\\s+.*?\n", ""),
						false);
			}
			Process sync = Runtime.getRuntime().exec("sync");
			sync.waitFor();

			FileUtils.writeStringToFile(new File("/sys/bus/platform/drivers/gpio-keys/unbind"), "gpio-keys");
			FileUtils.writeStringToFile(new File("/sys/bus/platform/drivers/gpio-keys/bind"), "gpio-keys");

		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}

	private static void enableKey(String keyName)
	{
		if(!keyCodes.containsKey(keyName)) {
			return;
		}
		try {
			File localFile;
			if(!(new File("/data/system/devices/keylayout/gpio-keys.kl")).exists())
			{
				localFile = new File("/data/system/devices/keylayout/gpio-keys.kl");
				FileUtils.copyFile(new File("/system/usr/keylayout/Generic.kl"), localFile);
				localFile.setReadable(true, false);
				localFile.setWritable(true, false);
			}

			String contents = FileUtils.readFileToString(
					new File("/data/system/devices/keylayout/gpio-keys.kl"));
			Matcher m = Pattern.compile("key\\s+" + keyCodes.get(keyName) + "\\s+").matcher(contents);
			// For HOME this appends "key 172 HOME\n" only when no line for 172 exists, so enabling
			// twice adds just one line. The append flag true keeps the rest of the file.
			if(!m.find()){
				FileUtils.writeStringToFile(new File("/data/system/devices/keylayout/gpio-keys.kl"),
											"key " + keyCodes.get(keyName) + " " + keyName + "\n",
											true);
			}
			Process sync = Runtime.getRuntime().exec("sync");
			sync.waitFor();

			FileUtils.writeStringToFile(new File("/sys/bus/platform/drivers/gpio-keys/unbind"), "gpio-keys");
			FileUtils.writeStringToFile(new File("/sys/bus/platform/drivers/gpio-keys/bind"), "gpio-keys");

		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}
}
