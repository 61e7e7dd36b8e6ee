package com.melretro.ivt.libmslatesdk;

import android.hardware.input.InputManager;

import java.io.File;

/**
 * Factory for creating hardware specific classes.
 */
public class Factory {
	/**
	 * Creates a button object depending on the hardware.
	 * @return {@link IGpioButton} object.
	 */
	static IGpioButton createButton(InputManager inputManager)
	{
		// RalveTro1 gets its own button class only when key changes are supported. RalveTro2 picks the
		// RalveTro2 class if its vendor layout file exists and the generic class otherwise. Any
		// other hardware gets null.
		if(Utils.isRalveTro1() && Utils.isSupportGpioKeyChange())
			return new GpioButtonRalveTro1(inputManager);
		else if(Utils.isRalveTro2() && (new File("/system/usr/keylayout/Vendor_0001_Product_0001.kl")).exists())
			return new GpioButtonRalveTro2(inputManager);
		else if(Utils.isRalveTro2())
			return new GpioButtonGeneric(inputManager);
		else
			return null;		
	}
	
	/**
	 * Creates a GPIO object depending on the hardware.
	 * @return {@link IGpio} object.
	 */
	static IGpio createGpio()
	{
		// Null means no GPIO support on this hardware. Callers then return their failure value.
		if(Utils.isRalveTro1())
			return new GpioRalveTro1();
		else if(Utils.isRalveTro2())
			return new GpioRalveTro2();
		else
			return null;		
	}
}
