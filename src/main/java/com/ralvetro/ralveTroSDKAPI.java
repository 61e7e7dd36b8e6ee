/*
 * A React Native module for ralveTro models that wraps GpioButton to enable or disable six
 * hardware keys and to switch between the application and default key maps. It also polls a covert
 * emergency input through Gpio. The constructor starts a one-thread scheduler that launches a new
 * thread each second. That thread reads the pin while holding the module's lock, compares the
 * reading with the previous one, and sends onEmergencyPinDetected to JavaScript on a change from 0
 * to 1. Key-map changes run on short-lived single-thread executors, each followed by a sync.
 */
package com.ralvetro;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Build;

import com.melretro.ivt.libmslatesdk.Gpio;
import com.melretro.ivt.libmslatesdk.GpioButton;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * React Native module for ralveTro hardware keys and the covert emergency pin. On other models every
 * bridge method here does nothing.
 */
public class ralveTroSDKAPI extends ReactContextBaseJavaModule
{
	private static final String TAG = ralveTroSDKAPI.class.getName();
	protected GpioButton _gpioButton = null;
	protected InputManager _inputManager = null;
	protected ReactApplicationContext _context = null;

	private ScheduledExecutorService _scheduler = Executors.newScheduledThreadPool(1);

	/**
	 * Six slots, but only index GPIO_COVERT_PIN is used. Both arrays start at 0, so a pin already
	 * at 1 on the first poll still sends one event.
	 */
	private int[] _currGpioArray = new int[6];
	private int[] _prevGpioArray = new int[6];

	protected Gpio _ralveTroGpio = null;

	private int GPIO_COVERT_PIN = 2;

	public ralveTroSDKAPI(ReactApplicationContext reactContext)
	{
		super(reactContext);

		_context = reactContext;

		String model = Build.MODEL;
		// Hardware objects are created only when the model name contains "ralvetro", in any case.
		// Elsewhere they stay null, which is why each method checks _gpioButton first.
		if (model != null && !model.isEmpty() && model.toLowerCase().contains("ralvetro"))
		{
			_inputManager = (InputManager) reactContext.getSystemService(Context.INPUT_SERVICE);
			_gpioButton = new GpioButton(_inputManager);

			_ralveTroGpio = new Gpio();

			// With an initial delay of 0 the first poll runs at once. Each tick only starts a
			// thread, so the fixed 1000 ms rate is not held up by slow reads.
			_scheduler.scheduleAtFixedRate(_gpioMonitorTask, 0, 1000, TimeUnit.MILLISECONDS);
		}
	}

	// Polls the covert emergency pin once per second
	final Runnable _gpioMonitorTask = new Runnable()
	{
		@Override
		public void run()
		{
			runGPIOMonitorTaskThread();
		}
	};

	private void runGPIOMonitorTaskThread()
	{
		// A fresh thread per tick keeps the scheduler from waiting on the read; the lock below
		// puts overlapping threads in order.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// One poll at a time: a slow read makes the next tick wait instead of racing on the arrays.
				synchronized (ralveTroSDKAPI.this)
				{
					try
					{
						// Trace: readings 0, 1, 1, 0, 1 send events on the second and fifth polls
						// only.
						_currGpioArray[GPIO_COVERT_PIN] = _ralveTroGpio.GetCovertEmerg();

						// Emit an event only on the transition to the active state
						if (_currGpioArray[GPIO_COVERT_PIN] != _prevGpioArray[GPIO_COVERT_PIN])
						{
							if (_currGpioArray[GPIO_COVERT_PIN] == 1)
							{
								WritableMap params = new WritableNativeMap();
								params.putInt("GPIO_COVERT_PIN", 1);

								// The payload is always GPIO_COVERT_PIN set to 1; a change back to
								// 0 sends nothing.
								_context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onEmergencyPinDetected", params);
							}
						}

						// Updated after every successful read, including a change from 1 to 0, so
						// the next rise fires again. If the read throws, the previous value stays.
						_prevGpioArray[GPIO_COVERT_PIN] = _currGpioArray[GPIO_COVERT_PIN];
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}

		}).start();
	}



	@Override
	public String getName()
	{
		return "ralveTroSDKAPI";
	}

	@ReactMethod
	public void disableHomeButton()
	{
		// Key pairs map in order: Home to key 1, Back 2, Menu 3, Enter 4, Volume Up 5, Volume Down
		// 6. Each method does nothing when _gpioButton is null.
		if (_gpioButton != null)
		{
			_gpioButton.disableGpioKey1();
		}
	}

	@ReactMethod
	public void enableHomeButton()
	{
		if (_gpioButton != null)
		{
			_gpioButton.enableGpioKey1();
		}
	}

	@ReactMethod
	public void disableBackButton()
	{
		if (_gpioButton != null)
		{
			_gpioButton.disableGpioKey2();
		}
	}

	@ReactMethod
	public void enableBackButton()
	{
		if (_gpioButton != null)
		{
			_gpioButton.enableGpioKey2();
		}
	}

	@ReactMethod
	public void disableMenuButton()
	{
		if (_gpioButton != null)
		{
			_gpioButton.disableGpioKey3();
		}
	}

	@ReactMethod
	public void enableMenuButton()
	{
		if (_gpioButton != null)
		{
			_gpioButton.enableGpioKey3();
		}
	}

	@ReactMethod
	public void disableEnterButton()
	{
		if (_gpioButton != null)
		{
			_gpioButton.disableGpioKey4();
		}
	}

	@ReactMethod
	public void enableEnterButton()
	{
		if (_gpioButton != null)
		{
			_gpioButton.enableGpioKey4();
		}
	}

	@ReactMethod
	public void disableVolumeUpButton()
	{
		if (_gpioButton != null)
		{
			_gpioButton.disableGpioKey5();
		}
	}

	@ReactMethod
	public void enableVolumeUpButton()
	{
		if (_gpioButton != null)
		{
			_gpioButton.enableGpioKey5();
		}
	}

	@ReactMethod
	public void disableVolumeDownButton()
	{
		if (_gpioButton != null)
		{
			_gpioButton.disableGpioKey6();
		}
	}

	@ReactMethod
	public void enableVolumeDownButton()
	{
		if (_gpioButton != null)
		{
			_gpioButton.enableGpioKey6();
		}
	}

	@ReactMethod
	public void mapApplicationKeys()
	{
		if (_gpioButton != null)
		{
			// A fresh executor lets the bridge call return at once. shutdown after submit still
			// runs the queued task and then lets the thread end. The following sync flushes
			// pending filesystem writes after the remap, and its failures are ignored.
			ExecutorService service = Executors.newSingleThreadExecutor();

			service.submit(new Runnable()
			{
				public void run()
				{
					_gpioButton.mapApplicationKeys();
					try
					{
						Process p = Runtime.getRuntime().exec("sync");
						p.waitFor();
					}
					catch (IOException | InterruptedException ie) { }
				}
			});
			service.shutdown();
		}
	}

	@ReactMethod
	public void restoreDefaultKeyMap()
	{
		if (_gpioButton != null)
		{
			// This works the same way as mapApplicationKeys, but restores the default map before
			// the sync.
			ExecutorService service = Executors.newSingleThreadExecutor();

			service.submit(new Runnable()
			{
				public void run()
				{
					_gpioButton.restoreDefaultKeyMap();
					try
					{
						Process p = Runtime.getRuntime().exec("sync");
						p.waitFor();
					}
					catch (IOException | InterruptedException ie) { }
				}
			});
			service.shutdown();
		}
	}
}
