/*
 * Forwards each GPIO operation to a hardware-specific IGpio that Factory.createGpio builds on
 * first use. When the hardware has no such class, it returns -1 or does nothing. Its static
 * helpers read and write one pin's value through that pin's /sys/class/gpio value file.
 */
package com.melretro.ivt.libmslatesdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Gpio implements IGpio {

	private IGpio delegate = null;

	/**
	 * Retries Factory.createGpio on every call while the delegate is still null.
	 */
	private boolean ensureDelegate(){
		if(delegate == null){
			delegate  = Factory.createGpio();
		}
		if(delegate != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Writes the value as decimal text, so 1 writes "1". Returns -1 when the value file is missing
	 * or the write or close fails, and 0 otherwise.
	 */
	static int writeGpioValue(int gpio, int value) {
		int error = -1;
		File gpioValue = new File("/sys/class/gpio/gpio" + gpio + "/value");
		
		// try to open the value file for this gpio
		if (!gpioValue.exists())
			return error;
				
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(gpioValue);
			try
			{
				fos.write(String.valueOf(value).getBytes());
			}
			finally
			{
				// Closing in finally releases the file even when the write throws, and that
				// exception still reaches the outer catch.
				fos.close();
			}	
		} catch (IOException e) {
			return error;
		}
				
		return 0;
	}
	
	protected int GpioGetDirection(int gpio) {
		return 0;
	}

	protected int GpioSetDirection(int gpio, int dir) {
		return 0;
	}
	
	/**
	 * Reads only the first byte of the value file, and returns -1 directly when the file is
	 * missing.
	 */
	static int readGpioValue(int gpio) {
		int error = -1;
		File gpioValue = new File("/sys/class/gpio/gpio" + gpio + "/value");
		
		// try to open the value file for this gpio
		if (!gpioValue.exists())
			return error;
				
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(gpioValue);
			try
			{
				error = fis.read();
			}
			finally
			{
				fis.close();
			}	
		} catch (IOException e) {
		}	
		
		// Subtracting 48, the code of '0', turns '0' into 0 and '1' into 1. If opening or reading
		// throws, or the file is empty, error stays -1 and the result is -49.
		return  (error - 48); // Convert ASCII to binary
	}
	
	public void SimSelect(int state)
	{
		if(!ensureDelegate())
			return;
		delegate.SimSelect(state);
	}
	
	public int GetMeterStatus()
	{	
		if(!ensureDelegate())
			return -1;
		return delegate.GetMeterStatus();
	}
	
	public int GetMeterFault()
	{	
		if(!ensureDelegate())
			return -1;
		return delegate.GetMeterFault();
	}
	
	public int GetCovertEmerg()
	{	
		if(!ensureDelegate())
			return -1;
		return delegate.GetCovertEmerg();
	}
	
	public int GetIgnition()
	{
		if(!ensureDelegate())
			return -1;
		return delegate.GetIgnition();
	}
	
	public int GetSpareIn1()
	{
		if(!ensureDelegate())
			return -1;
		return delegate.GetSpareIn1();
	}
	
	public int GetSpareIn2()
	{
		if(!ensureDelegate())
			return -1;
		return delegate.GetSpareIn2();
	}
	
	public int SetLcdPwrCtrl(int state)
	{
		if(!ensureDelegate())
			return -1;
		return delegate.SetLcdPwrCtrl(state);
	}
	
	public int SetSpareOut1(int state)
	{
		if(!ensureDelegate())
			return -1;
		return delegate.SetSpareOut1(state);
	}
	
	public int SetSpareOut2(int state)
	{
		if(!ensureDelegate())
			return -1;
		return delegate.SetSpareOut2(state);
	}
	
	public int SetCtrlPowerButton(boolean hit)
	{	
		if(!ensureDelegate())
			return -1;
		return delegate.SetCtrlPowerButton(hit);
	}
	
	public int SetCtrlPowerOnOff(int state)
	{
		if(!ensureDelegate())
			return -1;
		return delegate.SetCtrlPowerOnOff(state);
	}
	
	public int SetCtrlPeriphPower(int state)
	{
		if(!ensureDelegate())
			return -1;
		return delegate.SetCtrlPeriphPower(state);
	}
}
