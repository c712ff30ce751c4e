/*
 * Reader is a single shared object that turns the public RF_, SD_, SB_ and BC_ calls into
 * SerProtocol commands for an attached device that has an RFID radio and a barcode engine. Each
 * call reports 0, a value, or a negative error code. getReader creates or rebinds the one
 * instance. SD_Open must run before any device call, because it builds the SerProtocol that
 * isReady requires. Most public methods run the same guards in a fixed order before sending
 * anything: argument checks first, then isReady (-7), isBlocked or isProcessing (-4), and
 * isSDConnected (-5); some methods add a trigger mode (-6), battery (-12) or firmware date code
 * (-36) check. The private sledOpenHandler runs a retry loop of opens and wakeups that switches
 * between two serial open variants, and locate-tag inventory swaps RF settings in and out through
 * inventoryParams.
 */
package co.kr.veldazo.sled;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.support.annotation.RequiresPermission;

import com.mypidion.custommanager.ICustomService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reader represents an input device that is part of the mobile device or one that is connected to it.
 */
@SuppressWarnings({"unused", "SameParameterValue"})
public class Reader extends AbstractReader implements ISerialManager
{
	/**
	 * Used for logging
	 */
	private static final String TAG = Reader.class.getSimpleName();

	/**
	 * boolean for check whether or not initialize SDK succeed
	 */
	private boolean available;

	/**
	 * Context instance
	 */
	private Context context;
	/**
	 * Message Handler instance
	 */
	private Handler handler;
	/**
	 * Serial instance
	 */
	private SerProtocol serProtocol;

	/**
	 * For SLED open operation
	 */
	private Handler sledOpenHandler;

	/**
	 * Client Version String for version compare
	 */
	private String clientVersion;

	/**
	 * Inventory Params
	 */
	private InventoryParams inventoryParams;

	// Checks barcode parameter ids and value ranges for SB_GetParamValue and SB_SetParamValue. It
	// is built together with a valid context and handler, and getReader rebuilds it if it is
	// missing, so those two methods dereference it without a null check.
	private ParameterUtils paramStore;

	/**
	 * Used for BC_Set/GetBarcodeTriggerMode API for matching the set parameter and the get parameter
	 */
	private static final String[] triggerModeNames = {"Level", "Pulse", "Edge", "Autostand"};
	
	/**
	 * single instance
	 */
	private static Reader instance = null;
	// Guards the rebinding of an existing instance in getReader. getReader is also static
	// synchronized, so this lock is always taken while the class lock is already held.
	private static final Object instanceLock = new Object();
	
	/**
	 * SLED open retry counter
	 */
	private static int openRetryCount = 0;
	// Chooses which open variant the next retry uses: false posts message 100 (open) and true
	// posts 101 (open_230). It is flipped on each retry and is static, so the alternation carries
	// over across getReader rebinds and is not cleared when openRetryCount is.
	private static boolean openRetryPending = false;

	/**
	 * singleton constructor method
	 * this will be called internally only
	 */
	private Reader(Context context, Handler handler)
	{
		// Built with the no-argument Handler constructor, so it binds to the Looper of the thread
		// that constructs the Reader and handleMessage runs on that thread. A message with what 1
		// and arg1 47 carries a wakeup result. Messages 100 and 101 ask for a reopen through the
		// two open variants, and a reopen whose wakeup succeeds posts a new what-1/arg1-47
		// message, which closes the loop.
		sledOpenHandler = new Handler () {
			@Override
	    	public final void handleMessage(Message msg) {
	    		Logger.log(3, false, TAG, "mSledOpenHandler::what = " + msg.what +
	    								 " ,arg1 = " + msg.arg1 + " ,arg2 = " + msg.arg2);
	    		switch (msg.what)
				{
					case 1:
						if (msg.arg1 == 47)
						{
							// arg2 0 is the success path that goes on to check the link. Any other
							// arg2 is only logged, and no retry is scheduled.
							if( msg.arg2 == 0 )
							{
								int state = 0;
								// SD_GetConnectState returns 1 or 0 once the device answers. -7
								// and -4 come from its own readiness and busy guards, so those two
								// are left alone. Any other value counts as a failed link that may
								// need another open.
								state = SD_GetConnectState();
								Logger.log(3, false, TAG, "conn state = " + state);
								if( state == 1 || state == 0)
								{
									// Send 'wakeup noti'data to device for causing connection interrupt
									Logger.log(3, false, TAG, "send wakeup_noti");

									// The device answered, so the retry counter is cleared and the
									// wakeup notification (command 1, 47) is sent to the device.
									openRetryCount = 0;
									serProtocol.sendDataToSLED(1, 47, 0, null);
								}
								else if (state != -7 && state != -4)
								{
									// After two failed retries the loop stops reopening, resets
									// the counter and sends the notification anyway. Trace: the
									// first failure (count 0) posts 100, the second (count 1)
									// posts 101, and the third arrives with count 2 and lands
									// here.
									if (openRetryCount >= 2) {
										openRetryCount = 0;
										serProtocol.sendDataToSLED(1, 47, 0, null);
									} else {
										openRetryCount++;
										Message sledOpenMsg;
										// Retries alternate between the two open variants. Because
										// openRetryPending is only toggled here, the first retry
										// after a reset can use either variant, depending on where
										// the previous sequence stopped.
										if (!openRetryPending) {
											Logger.log(3, false, TAG, "retry open(921)");
											sledOpenMsg = sledOpenHandler.obtainMessage(100);
											sledOpenHandler.sendMessage(sledOpenMsg);
											openRetryPending = true;
										} else {
											Logger.log(3, false, TAG, "retry open(230)");
											sledOpenMsg = sledOpenHandler.obtainMessage(101);
											sledOpenHandler.sendMessage(sledOpenMsg);
											openRetryPending = false;
										}
									}
								}
							}
							else
							{
								Logger.log(3, true, TAG, "wakeup failed");
							}
						}
						else if (msg.arg1 == 51)
						{
							// arg1 51 is only logged; no reconnect is attempted for it.
							Logger.log(3, true, TAG, "SLED_UNKNOWN_DISCONNECTED");
						}
						break;
					// Reopens with open(), then wakes the device. Only a non-negative wakeup
					// result posts the what-1/arg1-47 message that re-enters the link check in
					// case 1. An open or wakeup failure just logs, which ends the loop.
					case 100:
						if (isReady())
						{
							if(serProtocol != null) {
								boolean ret = serProtocol.open();
								Logger.log(3, false, TAG, "open(921)::ret = " + ret);
								if(ret) {
									// serProtocol is checked again before the wakeup. SD_Close
									// sets this field to null, and this code runs later, from the
									// message queue.
									if(serProtocol != null) {
										int wakeup_ret = serProtocol.wakeup();
										if(wakeup_ret >= 0)
										{
											Message sledWakeupMsg = sledOpenHandler.obtainMessage( 1 , 47 , 0, null);
											sledOpenHandler.sendMessage(sledWakeupMsg);
											Logger.log(3, false, TAG, "wakeup(921)::ret = " + wakeup_ret);

										}else{
											Logger.log(3, false, TAG, "wakeup(921) failed::ret = "+ wakeup_ret);
										}
									}
									else {
										Logger.log(3, false, TAG, "mSerial is null");
									}
								}
								else{
									Logger.log(3, false, TAG, "open(921) failed");
								}
							}
						}
						break;
					// Same as case 100 but uses open_230, which is the variant SD_Open itself
					// uses.
					case 101:
						if (isReady())
						{
							if(serProtocol != null) {
								boolean ret = serProtocol.open_230();
								Logger.log(3, false, TAG, "open(230)::ret = " + ret);
								if(ret) {
									if(serProtocol != null) {
										int wakeup_ret = serProtocol.wakeup();
										if(wakeup_ret >= 0)
										{
											Message sledWakeupMsg = sledOpenHandler.obtainMessage( 1 , 47 , 0, null);
											sledOpenHandler.sendMessage(sledWakeupMsg);
											Logger.log(3, false, TAG, "wakeup(230)::ret = " + wakeup_ret);

										}else{
											Logger.log(3, false, TAG, "wakeup(230) failed::ret = "+ wakeup_ret);
										}
									}
									else {
										Logger.log(3, false, TAG, "mSerial is null");
									}
								}
								else{
									Logger.log(3, false, TAG, "open(230) failed");
								}
							}
						}
						break;
					default:
						break;
	    		}
	    	}
	    };

		Logger.log(3, false, TAG, "Reader");
		
		// With a null context or handler the object is still built but marked unavailable. isReady
		// then fails, so every guarded call returns -7 or its string form until getReader is
		// called again with valid arguments.
		if (context == null || handler == null)
		{
			Logger.log(0, true, TAG, "Error, Create Reader Failed. context or handler is null");
			available = false;
		}
		else
		{
			this.context = context;
			this.handler = handler;
			available = true;
			// Cleared so that isVersionAtLeast reads the firmware version again on its first use.
			clientVersion = null;
			paramStore = new ParameterUtils();
		}
	}

	/**
	 * static method for creating instance. first call constructor, after this, return created instance
	 * context cannot be null
	 * @param context application's context interface
	 * @param handler application's Message Handler instance
	 * @return Reader instance or null.
	 */
	public static synchronized Reader getReader(Context context, Handler handler)
	{
		// Stays null when either argument is null. In that case an existing instance is neither
		// returned nor changed.
		Reader reader = null;
		
		Logger.log(3, false, TAG, "getReader");
		if (context == null || handler == null)
		{
			Logger.log(0, true, TAG, "getReader argument Error");
		}
		else
		{
			// The first valid call builds the instance. Later calls reuse it and rebind it to the
			// newest context and handler, so only the most recent caller's handler receives
			// messages.
			if (instance == null)
			{
				instance = new Reader(context, handler);
			}
			else
			{
				synchronized(instanceLock)
				{
					// State 2 is the state in which SD_Disconnect also stops the inventory. A
					// running inventory is stopped before the instance is rebound, and its result
					// is not checked.
					if ( (instance.serProtocol != null) && (instance.serProtocol.getState() == 2) )
					{
						instance.RF_StopInventory();
					}
					// re-initialize the existing instance
					Logger.log(3, false, TAG, "reInit");
					if (context == null || handler == null)
					{
						Logger.log(0, true, TAG, "Error, Create Reader Failed. context or handler is null");
						instance.available = false;
					}
					else
					{
						instance.context = context;
						instance.handler = handler;
						instance.available = true;
						instance.clientVersion = null;
						// Covers an instance first built with null arguments, whose constructor
						// skipped creating the store.
						if (instance.paramStore == null)
							instance.paramStore = new ParameterUtils();
						// The existing SerProtocol gets the new context and handler here only when
						// isSledAvailable reports true. Otherwise it keeps the old ones until
						// SD_Open calls reInit.
						if ( instance.serProtocol != null && instance.serProtocol.isSledAvailable() )
						{
							instance.serProtocol.reInit( instance.context,  instance.handler );
						}
					}
				}
			}
			reader = instance;
		}
		return reader;
	}

	
	// ----------------------------------------------------------------------
	/*
	 * Reader RF methods
	 */

	@Override
	public int RF_SetEnableChannels(int region, String[] channels)
	{
		Logger.log(3, false, TAG, "RF_SetEnableChannels");
		int ret = 0;

		// A missing SerProtocol gives -7 here. Unlike most setters, this overload does not consult
		// isBlocked.
		if ( isReady() == false ) { ret = -7; }
		else if ( isProcessing() == true ) { ret = -4; }
		else if ( !isSDConnected() ) { ret = -5; }
		else // checkSDConnected() == true
		{
			// Despite its name, getRegionChannelCount is used as a region group 0..8, which
			// chooses both the serial rule and the power cap. Cap table: group 7 caps at 26. Group
			// 0 caps by region (12→5, 28→26, 33→20, 35→14, 34→27, any other →30). Groups 1-4 get
			// 30, which setPowerLimitation treats as no cap. Groups 5, 6 and 8 cap at 17. Any
			// other group leaves the cap unchanged.
			int regionGroup = serProtocol.getRegionChannelCount(region);
			// Command 9 is the same serial read that SD_GetSerialNumber uses. A null result skips
			// the region check, so the change is allowed.
			String serial = processSDCmdString((byte) 9);
			// If the serial rules out this group, the method returns -1 before either the cap or
			// the channels are written.
			if (serial != null && !checkRegionForSerial(regionGroup, serial))
			{
				ret = -1;
			}
			else
			{
				// power limit depends on the region group
				if (regionGroup == 7)
				{
					setPowerLimitation(26);
				}
				else if (regionGroup == 0 || regionGroup == 1 || regionGroup == 2 || regionGroup == 3 || regionGroup == 4)
				{
					if (regionGroup == 0)
					{
						if (region == 12)
						{
							setPowerLimitation(5);
						}
						else if (region == 28)
						{
							setPowerLimitation(26);
						}
						else if (region == 33)
						{
							setPowerLimitation(20);
						}
						else if (region == 35)
						{
							setPowerLimitation(14);
						}
						else if (region == 34)
						{
							setPowerLimitation(27);
						}
						else
						{
							setPowerLimitation(30);
						}
					}
					else
					{
						setPowerLimitation(30);
					}
				}
				else if (regionGroup == 5 || regionGroup == 6 || regionGroup == 8)
				{
					setPowerLimitation(17);
				}
				// The channels are written after the cap and regardless of what setPowerLimitation
				// returned, so the result here reflects only the channel write.
				ret = serProtocol.setEnableChannels(region, channels);
			}
		}
		return ret;
	}

	@Override
	public int RF_SetEnableChannels(String isoCode, String[] channels)
	{
		Logger.log(3, false, TAG, "RF_SetEnableChannels");
		int ret = 0;

		if ( isReady() == false ) { ret = -7; }
		else if ( isProcessing() == true ) { ret = -4; }
		else if ( !isSDConnected() ) { ret = -5; }
		else // checkSDConnected() == true
		{
			// Maps the ISO string to a numeric region, then applies the same group rule and cap
			// table as the int overload. For example, a code that maps to region 12 in group 0
			// caps the power at 5.
			int region = SerProtocol.getRegionCode(isoCode);
			int regionGroup = serProtocol.getRegionChannelCount(region);
			String serial = processSDCmdString((byte) 9);
			if (serial != null && !checkRegionForSerial(regionGroup, serial))
			{
				ret = -1;
			}
			else
			{
				// power limit depends on the region group
				if (regionGroup == 7)
				{
					setPowerLimitation(26);
				}
				else if (regionGroup == 0 || regionGroup == 1 || regionGroup == 2 || regionGroup == 3 || regionGroup == 4)
				{
					if (regionGroup == 0)
					{
						if (region == 12)
						{
							setPowerLimitation(5);
						}
						else if (region == 28)
						{
							setPowerLimitation(26);
						}
						else if (region == 33)
						{
							setPowerLimitation(20);
						}
						else if (region == 35)
						{
							setPowerLimitation(14);
						}
						else if (region == 34)
						{
							setPowerLimitation(27);
						}
						else
						{
							setPowerLimitation(30);
						}
					}
					else
					{
						setPowerLimitation(30);
					}
				}
				else if (regionGroup == 5 || regionGroup == 6 || regionGroup == 8)
				{
					setPowerLimitation(17);
				}
				ret = serProtocol.setEnableChannels(region, channels);
			}
		}
		return ret;
	}
	
	@Override
	public int RF_SetRegionISO(String iso_code)
	{
		Logger.log(3, false, TAG, "RF_SetRegionISO");
		// Every branch below overwrites the -4 default.
		int ret = -4;

		if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			int nation = SerProtocol.getRegionCode(iso_code);
			// Codes outside 0..35 return -3 after the connection check but before the serial read
			// or any write.
			if ( (nation > 35) || (nation < 0) )
			{
				Logger.log(0, true, TAG, "RFRegion range = "
					+"SDConsts.RFRegion.KOREA ~ SDConsts.RFRegion.NICARAGUA");
				ret = -3;
			}
			else
			{
				// Here "channels" holds the region group, the same value the other region setters
				// call regionGroup.
				int channels = serProtocol.getRegionChannelCount(nation);
				String serial = processSDCmdString((byte) 9);
				if (serial != null && !checkRegionForSerial(channels, serial))
				{
					ret = -1;
				}
				else
				{
					// power limit depends on the region group
					if (channels == 7)
					{
						setPowerLimitation(26);
					}
					else if (channels == 0 || channels == 1 || channels == 2 || channels == 3 || channels == 4)
					{
						if (channels == 0)
						{
							if (nation == 12)
							{
								setPowerLimitation(5);
							}
							else if (nation == 28)
							{
								setPowerLimitation(26);
							}
							else if (nation == 33)
							{
								setPowerLimitation(20);
							}
							else if (nation == 35)
							{
								setPowerLimitation(14);
							}
							else if (nation == 34)
							{
								setPowerLimitation(27);
							}
							else
							{
								setPowerLimitation(30);
							}
						}
						else
						{
							setPowerLimitation(30);
						}
					}
					else if (channels == 5 || channels == 6 || channels == 8)
					{
						setPowerLimitation(17);
					}
					// Config id 11 holds the region. RF_GetRegion, RF_GetDefaultChannels and
					// RF_checkRegionISO all read it back from the same id.
					ret = serProtocol.setRfConfig(11, Integer.toString(nation));
				}
			}
		}
		return ret;
	}

	@Override
	public boolean RF_checkRegionISO(String iso_code)
	{
		Logger.log(3, false, TAG, "RF_GetRegion");
		boolean ret = false;
		
		int nation = SerProtocol.getRegionCode(iso_code);
		// The range test runs before isReady, so an unknown ISO code returns false even when the
		// reader is not ready. No busy or connection check is made before the device is read.
		if ( (nation > 35) || (nation < 0) )
		{
			Logger.log(0, true, TAG, "RFRegion range = "
							+"SDConsts.RFRegion.KOREA ~ SDConsts.RFRegion.NICARAGUA");
			ret = false;
		}
		else if ( isReady() == false )
		{
			ret = false;
		}
		else
		{
			// Returns true only when the region stored on the device (config 11) equals the mapped
			// ISO code. A read failure returns a negative value, which never matches a valid code.
			int region = serProtocol.getRfConfig(11);
			Logger.log(3, false, TAG, "RF_checkRegionISO::nation = " + nation + " ,devRegion = " + region);
			if (nation == region) {
				ret = true;
			} else {
				ret = false;
			}
		}
		return ret;
	}

	@Override
	public String[] RF_GetEnableChannels()
	{
		Logger.log(3, false, TAG, "RF_GetEnableChannels");
		// Not being ready gives null rather than a code; the other guards are not checked.
		if ( isReady() == false )
		{
			return null;
		}
		return serProtocol.getEnableChannels();
	}

	@Override
	public String[] RF_GetDefaultChannels()
	{
		Logger.log(3, false, TAG, "RF_GetDefaultChannels");
		if ( isReady() == false )
		{
			return null;
		}

		// Uses the region stored on the device rather than a caller value. It returns null when
		// this unit's serial is not allowed that region's group.
		int region = serProtocol.getRfConfig(11);

		int channels = serProtocol.getRegionChannelCount(region);
		String serial = processSDCmdString((byte) 9);
		if (serial != null && !checkRegionForSerial(channels, serial))
		{
			return null;
		}

		return serProtocol.getDefaultChannels(region);
	}

	@Override
	public int RF_GetDutyCycle()
	{
		Logger.log(3, false, TAG, "RF_GetDutyCycle");
		int ret = -1;
		if ( isReady() == false )
		{
			ret = -7;
		}
		else
		{
			// Param 52 comes back as a string. An empty string gives -1; anything else is
			// converted with ByteUtil.stringToInt.
			String value = serProtocol.getRfParam(52);

			if( "".equals(value) )
			{
				ret = -1;
			}
			else
			{
				ret = ByteUtil.stringToInt(value);
			}
		}
		return ret;
	}

    @Override
	public int RF_SetDutyCycle(int millisec)
	{
		Logger.log(3, false, TAG, "RF_SetDutyCycle");
		int ret = -1;

		// Accepts 0..1000 ms. This setter checks isReady and isProcessing but not isBlocked or the
		// connection.
		if (millisec > 1000 || millisec < 0 )
		{
			Logger.log(0, true, TAG, "Dutycycle range = "
					+"SDConsts.RFDutyCycle.MIN_DUTY ~ SDConsts.RFDutyCycle.MAX_DUTY"
					+ " millisecond");
			ret = -3;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isProcessing() == true )
		{
			ret = -4;
		}
		else
		{
			// The value is written as a decimal string, e.g. 250 ms becomes "250".
			// syncInventoryParams writes "0" to the same param while a locate runs.
			ret = serProtocol.setRfParam( 52, Integer.toString(millisec) );
		}
		return ret;
	}

    @Override
	public int RF_GetAccessTimeout()
	{
		Logger.log(3, false, TAG, "RF_GetAccessTimeout");
		int ret = -1;
		if ( isReady() == false )
		{
			ret = -7;
		}
		else
		{
			// Param 51 holds the access timeout. Empty gives -1, as in RF_GetDutyCycle.
			String value = serProtocol.getRfParam(51);

			if( "".equals(value) )
			{
				ret = -1;
			}
			else
			{
				ret = ByteUtil.stringToInt(value);
			}
		}
		return ret;
	}
	
    @Override
	public int RF_SetAccessTimeout(int millisec)
	{
		Logger.log(3, false, TAG, "RF_SetAccessTimeout");
		int ret = -1;

		// Accepts 100..10000 ms. Only isProcessing is checked, and it returns true when no
		// SerProtocol exists, so a missing serial yields -4 here rather than -7.
		if (millisec > 10000 || millisec < 100 )
		{
			Logger.log(0, true, TAG, "RFAccessTimeout range = "
					+"SDConsts.RFAccessTimeout.MIN_ACCESS_TIMEOUT ~ SDConsts.RFAccessTimeout.MAX_ACCESS_TIMEOUT"
					+ " milliseconds");
			ret = -3;
		}
		else if ( isProcessing() == true )
		{
			ret = -4;
		}
		else
		{
			ret = serProtocol.setRfParam( 51, Integer.toString(millisec) );
		}
		return ret;
	}

	@Override
	public int RF_GetRadioPowerState()
	{
		Logger.log(3, false, TAG, "RF_GetRadioPowerState");
		int ret = -4;

		if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			// Param 31 is the power value; syncInventoryParams saves and restores it around a
			// locate run.
			ret = serProtocol.getRfValue(31);
		}
		return ret;
	}

	@Override
	public int RF_SetRadioPowerState(int RFPower)
	{
		Logger.log(3, false, TAG, "RF_SetRadioPowerState");
		int ret = -4;

		// RFPower range
		if (RFPower > 30 || RFPower < 5 )
		{
			// The range is 5..30 in the units this API takes.
			Logger.log(0, true, TAG, "RadioPower range = "
					+"SDConsts.RFPower.MIN_POWER ~ SDConsts.RFPower.MAX_POWER" );
			ret = -3;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else
		{
			// The device value is ten times the API value, e.g. 20 is sent as "200". The restore
			// path in syncInventoryParams applies the same ×10.
			ret = serProtocol.setRfParams( 31, Integer.toString(RFPower*10), null, null, "0" );
		}
		return ret;
	}

	@Override
	public int RF_GetRFMode()
	{
		Logger.log(3, false, TAG, "RF_GetRFMode");
		int ret = -4;

		if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			// Config 24 holds the RF mode; RF_SetRFMode reads this same id before it writes.
			ret = serProtocol.getRfConfig(24);
		}
		return ret;
	}

	@Override
	public int RF_SetRFMode(int RFMode)
	{
		Logger.log(3, false, TAG, "RF_SetRFMode");
		int ret = -4;

		if (RFMode > 3 || RFMode < 0)
		{
			// Modes 0..3 pass.
			Logger.log(0, true, TAG, "RFmode range = "
					+"SDConsts.RFMode.DSB_ASK_1 ~ SDConsts.RFMode.DSB_ASK_2" );
			ret = -3;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			// The current mode is read first, and a value that already matches returns 0 without a
			// write.
			if (serProtocol.getRfConfig(24) == RFMode)
			{
				ret = 0;
			}
			else
			{
				ret = serProtocol.setRfConfig(24, Integer.toString(RFMode));
			}
		}
		return ret;
	}

	@Override
	public int RF_GetSingulationControl()
	{
		Logger.log(3, false, TAG, "RF_GetSingulationControl");
		int ret = -4;

		if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			// Param 33 holds the current singulation value; RF_GetMinSingulationControl and
			// RF_GetMaxSingulationControl read ids 26 and 28 for its bounds.
			ret = serProtocol.getRfValue(33);
		}
		return ret;
	}

	@Override
	public int RF_GetMinSingulationControl()
	{
		Logger.log(3, false, TAG, "RF_GetMinSingulationControl");
		int ret = -4;

		if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			ret = serProtocol.getRfValue(26);
		}
		return ret;
	}

	@Override
	public int RF_GetMaxSingulationControl()
	{
		Logger.log(3, false, TAG, "RF_GetMaxSingulationControl");
		int ret = -4;

		if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			ret = serProtocol.getRfValue(28);
		}
		return ret;
	}

	/**
	 * set custom singulation control parameter
	 * @param RFSingulation		determines a particular tag population or not
	 * @param minSingulation	singulation range's minimum value
	 * @param maxSingulation	singulation range's maximum value
	 * @return the 0 or negative integer (@see ErrorCode)
	 */
	@Override
	public int RF_SetSingulationControl(int RFSingulation, int minSingulation, int maxSingulation)
	{
		Logger.log(3, false, TAG, "RF_SetSingulationControl");
		int ret = -4;
		
		// A max of 0 is taken to mean 15, the top of the range. Example: (5, 0, 0) becomes (5, 0,
		// 15) and passes.
		if (maxSingulation == 0)
		{
			maxSingulation = 15;
		}

		// All three values must lie in 0..15, with min ≤ singulation ≤ max. For example, (5, 6,
		// 15) fails with -3 because 5 is below the min.
		if ( ((RFSingulation < minSingulation)
			|| (RFSingulation > maxSingulation))
			|| ((RFSingulation < 0)
			|| (RFSingulation > 15))
			|| ((minSingulation > maxSingulation)
			|| (minSingulation > 15))
			|| ((minSingulation < 0)
			|| (maxSingulation > 15))
			|| (maxSingulation < 0) )
		{
			Logger.log(0, true, TAG, "RFSingulation range = "
					+"SDConsts.RFSingulation.MIN_SINGULATION ~ SDConsts.RFSingulation.MAX_SINGULATION" );
			ret = -3;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else
		{
			// Param 33 takes the singulation value with its min and max in one write.
			// syncInventoryParams saves and restores this same triple through ids 33, 26 and 28.
			ret = serProtocol.setRfParams( 33, Integer.toString(RFSingulation)
					, Integer.toString(minSingulation), Integer.toString(maxSingulation), "0" );
		}
		
		return ret;
	}

	@Override
	public int RF_ResetConfigToFactoryDefaults()
	{
		Logger.log(3, false, TAG, "RF_ResetConfigToFactoryDefaults");
		int ret = -4;

		if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			// The boolean reset result becomes 0 or -1.
			if( serProtocol.resetToFactoryDefaults() )
			{
				ret = 0;
			}
			else
			{
				ret = -1;
			}
		}
		return ret;
	}

	@Override
	public int RF_GetRegion()
	{
		Logger.log(3, false, TAG, "RF_GetRegion");
		int ret = -4;

		if ( isReady() == false ) { ret = -7; }
		else if ( isBlocked() == true || isProcessing() == true ) { ret = -4; }
		else if ( !isSDConnected() ) { ret = -5; }
		else // checkSDConnected() == true
		{
			// Returns the numeric region code from config 11, the id the region setters write.
			ret = serProtocol.getRfConfig(11);
		}
		return ret;
	}

	@Override
	public int RF_SetRegion(int RFRegion)
	{
		Logger.log(3, false, TAG, "RF_SetRegion");
		int ret = -4;

		// RFRegion range
		if (RFRegion > 35 || RFRegion < 0 )
		{
			// The region must be in 0..35, the same range RF_SetRegionISO checks after mapping.
			Logger.log(0, true, TAG, "RFRegion range = "
					+"SDConsts.RFRegion.KOREA ~ SDConsts.RFRegion.NICARAGUA" );
			ret = -3;
		}
		else if ( isReady() == false ) { ret = -7; }
		else if ( isBlocked() == true || isProcessing() == true ) { ret = -4; }
		else if ( !isSDConnected() ) { ret = -5; }
		else
		{
			// The serial is checked before the power limit is set, as in the ISO and channel
			// variants.
			int channels = serProtocol.getRegionChannelCount(RFRegion);
			// Command 9 reads the serial. A null serial skips the group check, as in the other
			// region setters.
			String serial = processSDCmdString((byte) 9);
			if (serial != null && !checkRegionForSerial(channels, serial))
			{
				// Setting -1 here also skips the cap branches, because they sit in the same
				// else-if chain.
				ret = -1;
			}
			// power limit depends on the region group
			else if (channels == 7)
			{
				setPowerLimitation(26);
			}
			else if (channels == 0 || channels == 1 || channels == 2 || channels == 3 || channels == 4)
			{
				if (channels == 0)
				{
					if (RFRegion == 12)
					{
						setPowerLimitation(5);
					}
					else if (RFRegion == 28)
					{
						setPowerLimitation(26);
					}
					else if (RFRegion == 33)
					{
						setPowerLimitation(20);
					}
					else if (RFRegion == 35)
					{
						setPowerLimitation(14);
					}
					else if (RFRegion == 34)
					{
						setPowerLimitation(27);
					}
					else
					{
						setPowerLimitation(30);
					}
				}
				else
				{
					setPowerLimitation(30);
				}
			}
			else if (channels == 5 || channels == 6 || channels == 8)
			{
				setPowerLimitation(17);
			}

			// ret keeps its -4 default unless the serial check set -1, so only the -1 case skips
			// the region write. The result of setPowerLimitation is not folded into ret.
			if (ret != -1)
			{
				ret = serProtocol.setRfConfig(11, Integer.toString(RFRegion));
			}
		}
		return ret;
	}

	@Override
	public String RF_GetAvailableRegionAtThisDevice()
	{
		Logger.log(3, false, TAG, "RF_GetAvailableRegionAtThisDevice");

		// Errors come back as the decimal string of the code, e.g. "-7". Success is a list of
		// NAME=code; pairs that the caller has to parse.
		String ret = Integer.toString(-4);
		if ( isReady() == false ) { ret = Integer.toString(-7); }
		else if ( isBlocked() == true ) { ret = Integer.toString(-4); }
		else if ( isProcessing() == true ) { ret = Integer.toString(-4); }
		else if ( !isSDConnected() ) { ret = Integer.toString(-5); }
		else // checkSDConnected() == true
		{
			// The serial is matched against module markers in a fixed order, and the first match
			// returns. The CL marker is tested inside the C branch, so a CL unit reports only its
			// single region and not the plain C one.
			String serial = processSDCmdString((byte) 9);
			if (serial != null)
			{
				if (serial.contains("RFR900J1"))
				{
					return "RFRegion:JAPAN_1=13;";
				}
				else if (serial.contains("RFR900J2"))
				{
					return "RFRegion:JAPAN_2=14;";
				}
				else if (serial.contains("RFR900W"))
				{
					return "RFRegion:ETSI=1;INDIA=9;IRAN=11;JORDAN=15;PAKISTAN=19;RUSSIA=29;";
				}
				else if (serial.contains("RFR900C"))
				{
					return serial.contains("RFR900CL") ? "RFRegion:CHILE=32;" : "RFRegion:CHINA=7;";
				}
				else if (serial.contains("RFR900DZ"))
				{
					return "RFRegion:ALGERIA=30;";
				}
				else if (serial.contains("RFR900MA"))
				{
					return "RFRegion:MOROCCO=17;";
				}
				else if (serial.contains("RFR900EG"))
				{
					return "RFRegion:EGYPT=31;";
				}
				else if (serial.contains("RFR900N"))
				{
					return "RFRegion:KOREA=0;FCC=2;AUSTRALIA=3;BANGLADESH=4;BRAZIL=5;BRUNEI=6;HONGKONG=8;INDONESIA=10;ISRAEL=12;MALAYSIA=16;NEW_ZEALAND=18;PERU=20;PHILIPPINES=21;SINGAPORE=22;SOUTH_AFRICA=23;TAIWAN=24;THAILAND=25;URUGUAY=26;VENEZUELA=27;VIETNAM=28;GUATEMALA = 33;MACAO = 34;NICARAGUA = 35;";
				}
			}
			// Reached when the serial is null or matches none of the markers.
			ret = "RFRegion:UNKNOWN=-1;";
		}
		return ret;
	}

	@Override
	public String RF_GetLibVersion()
	{
		Logger.log(3, false, TAG, "RF_GetLibVersion");
		String ret = Integer.toString(-7);
		if ( isReady() == false )
		{
			ret = Integer.toString(-7);
		}
		else
		{
			// The string from param 21 is returned unchanged, with no empty-string mapping.
			ret = serProtocol.getRfParam(21);
		}
		return ret;
	}

	@Override
	public int RF_GetRssiTrackingState()
	{
		Logger.log(3, false, TAG, "RF_GetRssiTrackingState");
		int ret = -1;
		if ( isReady() == false )
		{
			ret = -7;
		}
		else
		{
			String value = serProtocol.getRfParam(17);

			// Both null and empty give -1 here, then the string is converted.
			if( value == null || "".equals(value) )
			{
				ret = -1;
			}
			else
			{
				ret = ByteUtil.stringToInt(value);
			}
		}
		return ret;
	}

	@Override
	public int RF_SetRssiTrackingState(int RFRssi)
	{
		Logger.log(3, false, TAG, "RF_SetRssiTrackingState");
		int ret = -4;

		// Only 0 and 1 pass.
		if (RFRssi < 0 || RFRssi > 1 )
		{
			Logger.log(0, true, TAG, "RFRssi range = "
					+"SDConsts.RFRssi.ON or SDConsts.RFRssi.OFF" );
			ret = -3;
		}
		else if ( isProcessing() == true )
		{
			ret = -4;
		}
		else
		{
			// Like the other param setters it checks only isProcessing, so a missing SerProtocol
			// returns -4.
			ret = serProtocol.setRfParam(17, Integer.toString(RFRssi));
		}
		return ret;
	}

	@Override
	public int RF_GetSession()
	{
		Logger.log(3, false, TAG, "RF_GetSession");
		int ret = -1;
		if ( isReady() == false )
		{
			ret = -7;
		}
		else
		{
			// Param 38 holds the session; empty gives -1.
			String value = serProtocol.getRfParam(38);

			if( "".equals(value) )
			{
				ret = -1;
			}
			else
			{
				ret = ByteUtil.stringToInt(value);
			}
		}
		return ret;
	}

	@Override
	public int RF_SetSession(int RFSession)
	{
		Logger.log(3, false, TAG, "RF_SetSession");
		int ret = -4;

		// Sessions 0..3 pass.
		if (RFSession > 3 || RFSession < 0 )
		{
			Logger.log(0, true, TAG, "RFSession range = "
					+"SDConsts.RFSession.SESSION_S0 ~ SDConsts.RFSession.SESSION_S3" );
			ret = -3;
		}
		else if ( isProcessing() == true )
		{
			ret = -4;
		}
		else
		{
			ret = serProtocol.setRfParam(38, Integer.toString(RFSession));
		}
		return ret;
	}

	@Override
	public int RF_GetToggle()
	{
		Logger.log(3, false, TAG, "RF_GetToggle");
		int ret = -4;

		if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			// Param 40 holds the toggle flag; syncInventoryParams sets it to 1 during a locate run
			// and restores it afterwards.
			ret = serProtocol.getRfValue(40);
		}
		return ret;
	}

	@Override
	public int RF_SetToggle(int RFToggle)
	{
		Logger.log(3, false, TAG, "RF_SetToggle");
		int ret = -4;

		// Only 0 and 1 pass.
		if (RFToggle > 1 || RFToggle < 0)
		{
			Logger.log(0, true, TAG, "RFToggle range = "
					+"SDConsts.RFToggle.ON or SDConsts.RFToggle.OFF" );
			ret = -3;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			// Same setRfParams shape as power and dwell: one value, two nulls and "0".
			ret = serProtocol.setRfParams( 40, Integer.toString(RFToggle), null, null, "0" );
		}
		return ret;
	}

	@Override
	public int RF_RemoveSelection()
	{
		Logger.log(3, false, TAG, "RF_RemoveSelection");
		int ret = -4;

		if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			// Writes param 27 with "0" in three fields. RF_SetSelection does not use param 27; it
			// goes through copySelectionCriterias.
			ret = serProtocol.setRfParams(27, "0", null, "0", "0");
		}
		return ret;
	}

	@Override
	public int RF_SetSelection(SelectionCriterias selectionCriteria)
	{
		Logger.log(3, false, TAG, "RF_SetSelection");
		int ret = -4;
		
		// Between 1 and 8 criteria are accepted; a null object gives -3 before any device check.
		if(selectionCriteria == null 
			|| (selectionCriteria.getCriteria().size() <= 0 || selectionCriteria.getCriteria().size() > 8))
		{
			Logger.log(0, true, TAG, "selectionCriteria is null or selectionCriteria's size < "
						+ "SelectionCriterias.CRITERIA_MIN_COUNT or size > SelectionCriterias.CRITERIA_MAX_COUNT" );
			ret = -3;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( isSDConnected() == false )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			ret = serProtocol.copySelectionCriterias(selectionCriteria);
		}
		return ret;
	}

	@Override
	public SelectionCriterias RF_GetSelection()
	{
		Logger.log(3, false, TAG, "RF_GetSelection");
		
		// Any failed guard returns null rather than an error code, so the caller cannot tell which
		// guard failed.
		if (isReady() == false || isBlocked() == true ||
			isProcessing() == true || isSDConnected() == false )
		{
			return null;
		}
		else
		{
			return serProtocol.getSelectionCriterias();
		}
	}

	@Override
	public int RF_ModuleReboot()
	{
		Logger.log(3, false, TAG, "RF_ModuleReboot");
		int ret = -4;

		if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			// The reboot request goes through getRfValue(36), and its result is returned
			// unchanged.
			ret = serProtocol.getRfValue(36);
		}
		return ret;
	}

	@Override
	public int RF_GetInventorySessionTarget()
	{
		Logger.log(3, false, TAG, "RF_GetInventorySessionTarget");
		int ret = -1;
		if ( isReady() == false )
		{
			ret = -7;
		}
		else
		{
			// Param 25 holds the session target; empty gives -1.
			String value = serProtocol.getRfParam(25);

			if( "".equals(value) )
			{
				ret = -1;
			}
			else
			{
				ret = ByteUtil.stringToInt(value);
			}
		}
		return ret;
	}

	@Override
	public int RF_GetDwelltime()
	{
		Logger.log(3, false, TAG, "RF_GetDwelltime");
		int ret = -4;

		if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			// Param 19 holds the dwell time; syncInventoryParams sets it to 50 while a locate
			// runs.
			ret = serProtocol.getRfValue(19);
		}
		return ret;
	}

	@Override
	public int RF_SetDwelltime(int RFDwell)
	{
		Logger.log(3, false, TAG, "RF_SetDwelltime");
		int ret = -4;

		// Accepts 50..400.
		if (RFDwell > 400 || RFDwell < 50 )
		{
			Logger.log(0, true, TAG, "RFDwell range = "
					+"SDConsts.RFDwell.MIN_DWELL ~ SDConsts.RFDwell.MAX_DWELL");
			ret = -3;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			ret = serProtocol.setRfParams(19, Integer.toString(RFDwell), null, null, "0");
		}
		return ret;
	}

	/**
	 * @return Version String or "Error string" (@see #RF_GetRFIDVersion)
	 */
	@Override
	public String RF_GetRFIDVersion()
	{
		Logger.log(3, false, TAG, "RF_GetRFIDVersion");
		String ret = "Error";
		if ( isReady() == false )
		{
			ret = "Error";
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = "Error";
		}
		else if ( !isSDConnected() )
		{
			ret = "Error";
		}
		else // checkSDConnected() == true
		{
			// The numeric value is returned as a string, and every guard failure returns the
			// literal "Error" instead of a code.
			ret = Integer.toString(serProtocol.getRfValue(22));
		}
		return ret;
	}

	/**
	 * update RFID firmware 
	 * @param filepath
	 * @return the 0 or negative integer (@see ErrorCode) 0 : success, negative : failed
	 */
	@RequiresPermission(allOf = {"android.permission.WRITE_EXTERNAL_STORAGE",
			"android.permission.READ_EXTERNAL_STORAGE"})
	@Override
	public int RF_UpdateRFIDFirmware(String filepath)
	{
		Logger.log(3, false, TAG, "RF_UpdateRFIDFirmware");
		int ret = -4;
		
		// A null path gives -3 before any device traffic; the file itself is not checked here.
		if(filepath == null)
		{
			ret = -3;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			// Needs charge state 1, otherwise -14. SD_GetChargeState runs its own guards, so an
			// error code from it also ends in -14.
			if(SD_GetChargeState() != 1)
			{
				ret = -14;
			}
			else
			{
				ret = serProtocol.upgradeFirmware(filepath);
			}
		}
		return ret;
	}
	
	/**
	 * @param RFInvSessionTarget	setting inventory Session Target value
	 * @return the 0 or negative integer (@see ErrorCode) 0 : success, negative : failed
	 */
	@Override
	public int RF_SetInventorySessionTarget(int RFInvSessionTarget)
	{
		Logger.log(3, false, TAG, "RF_SetInventorySessionTarget");
		int ret = -4;

		// Targets 0 and 1 pass.
		if (RFInvSessionTarget > 1 || RFInvSessionTarget < 0 )
		{
			Logger.log(0, true, TAG, "RFInvSessionTarget range = "
					+"SDConsts.RFInvSessionTarget.TARGET_A ~ SDConsts.RFInvSessionTarget.TARGET_B");
			ret = -3;
		}
		else if ( isProcessing() == true )
		{
			ret = -4;
		}
		else
		{
			ret = serProtocol.setRfParam(25, Integer.toString(RFInvSessionTarget));
		}
		return ret;
	}

	@Override
	public int RF_GetSelectionFlag()
	{
		Logger.log(3, false, TAG, "RF_GetSelectionFlag");
		int ret = -1;
		if ( isReady() == false )
		{
			ret = -7;
		}
		else
		{
			// Param 39 holds the selection flag; empty gives -1.
			String value = serProtocol.getRfParam(39);

			if( "".equals(value) )
			{
				ret = -1;
			}
			else
			{
				ret = ByteUtil.stringToInt(value);
			}
		}
		return ret;
	}

	@Override
	public int RF_SetSelectionFlag(int RFSelectionFlag)
	{
		Logger.log(3, false, TAG, "RF_SetSelectionFlag");
		int ret = -4;

		// Accepts 1..3; 0 is rejected with -3. syncInventoryParams writes 3 for a locate run.
		if (RFSelectionFlag > 3 || RFSelectionFlag <= 0 )
		{
			Logger.log(0, true, TAG, "RFSelectionFlag range = "
					+"SDConsts.RFSelectionFlag.ALL ~ SDConsts.RFSelectionFlag.ASSERTED" );
			ret = -3;
		}
		else if ( isProcessing() == true )
		{
			ret = -4;
		}
		else
		{
			ret = serProtocol.setRfParam(39, Integer.toString(RFSelectionFlag));
		}
		return ret;
	}

	/**
	 * Perform Inventory that also reports phase and frequency
	 * @param turboMode use turbo mode
	 * @param enableSelection use current selection parameter
	 * @param ignorePC ignore the PC word
	 * @return the 0 or negative integer (@see ErrorCode) 0 : success, negative : failed
	 */
	@Override
	public int RF_PerformInventoryWithPhaseFreq( boolean turboMode,
												boolean enableSelection, boolean ignorePC )
	{
		Logger.log(3, false, TAG, "RF_PerformInventoryWithPhaseFreq");
		int ret = -4;

		// Same guards as the other inventory starts, including the trigger-mode test (-6 unless
		// SD_GetTriggerMode returns 0).
		if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else if ( !isRFIDMode() )
		{
			ret = -6;
		}
		else
		{
			// Command 1 is the battery read that SD_GetBatteryStatus uses; a result of 7 or less
			// refuses with -12. An error code from the read is also ≤ 7, so it refuses too.
			int batt = processSDCmd((byte) 1);
			if(batt <= 7) {
				ret = -12;
			} else {
				// Created on first use and reset before every start. RF_StopInventory later reads
				// its isApplied flag to decide whether to restore settings.
				if(inventoryParams == null) {
					inventoryParams = new InventoryParams();
				} else {
					inventoryParams.reset();
				}
				// The selection is enabled or disabled as the caller asks before the start. A
				// false return gives -1 and nothing starts.
				if (serProtocol.enableSelection(enableSelection) == true)
				{
					// The flag pattern picks the inventory type. This one passes (false, false,
					// true, true) after turbo and ignorePC. Plain inventory passes all false,
					// locating passes (false, true, false, false), and the single-EPC locate
					// passes turbo false, ignorePC true, then (true, false, false, false).
					ret = serProtocol.performInventory(turboMode, ignorePC, false, false, true, true);
				} else {
					ret = -1;
				}
			}
		}
		return ret;
	}

	/**
	 * Perform normal Inventory
	 * @param turboMode use turbo mode
	 * @param enableSelection use current selection parameter
	 * @param ignorePC ignore the PC word
	 * @return the 0 or negative integer (@see ErrorCode) 0 : success, negative : failed
	 */
	@Override
	public int RF_PerformInventory( boolean turboMode,
									boolean enableSelection, boolean ignorePC )
	{
		Logger.log(3, false, TAG, "RF_PerformInventory");
		int ret = -4;

		if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else if ( !isRFIDMode() )
		{
			ret = -6;
		}
		else
		{
			// Same battery threshold as the other inventory starts.
			int batt = processSDCmd((byte) 1);
			if(batt <= 7) {
				ret = -12;
			} else {
				if(inventoryParams == null) {
					inventoryParams = new InventoryParams();
				} else {
					inventoryParams.reset();
				}
				if (serProtocol.enableSelection(enableSelection) == true)
				{
					// All four trailing flags are false for a plain inventory.
					ret = serProtocol.performInventory(turboMode, ignorePC, false, false, false, false);
				} else {
					ret = -1;
				}
			}
		}
		return ret;
	}

	/**
	 * Perform Locate Tag Inventory
	 * @param turboMode use turbo mode
	 * @param enableSelection use current selection parameter
	 * @param ignorePC ignore the PC word
	 * @return the 0 or negative integer (@see ErrorCode) 0 : success, negative : failed
	 */
	@Override
	public int RF_PerformInventoryWithLocating(	boolean turboMode,
												boolean enableSelection, boolean ignorePC )
	{
		Logger.log(3, false, TAG, "RF_PerformInventoryWithLocating");
		int ret = -4;

		if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else if ( !isRFIDMode() )
		{
			ret = -6;
		}
		else
		{
			int batt = processSDCmd((byte) 1);
			if(batt <= 7) {
				ret = -12;
			} else {
				if(inventoryParams == null) {
					inventoryParams = new InventoryParams();
				} else {
					inventoryParams.reset();
				}
				if (serProtocol.enableSelection(enableSelection) == true)
				{
					// Only the fourth flag is set, which distinguishes this call from the other
					// inventory starts.
					ret = serProtocol.performInventory(turboMode, ignorePC, false, true, false, false);
				} else {
					ret = -1;
				}
			}
		}
		return ret;
	}

	@Override
	public int RF_PerformInventoryForLocating(final String epc) {
		Logger.log(3, false, TAG, "RF_PerformInventoryForLocating");
		int ret = -4;

		// The EPC must be whole hex pairs, 2..64 characters long. For example, a 24-character EPC
		// passes, while 23 characters or 66 characters give -3.
		if(epc == null || epc.length() == 0 || epc.length() % 2 != 0 || epc.length() > 64) {
			ret = -3;
		} else if ( isReady() == false ) {
			ret = -7;
		} else if ( isBlocked() == true || isProcessing() == true ) {
			ret = -4;
		} else if ( !isSDConnected() ) {
			ret = -5;
		} else if ( !isRFIDMode() ) {
			ret = -6;
		} else {
			int batt = processSDCmd((byte) 1);
			if(batt <= 7) {
				ret = -12;
			} else {
				// The current RF settings are saved and replaced by the locating values before the
				// EPC selection is built. They stay in force until RF_StopInventory succeeds and
				// restores them, or until a later step here fails and restores them.
				int syncRet = syncInventoryParams(true);
				// A failure here returns -1 without a restore call.
				if(syncRet != 0) {
					Logger.log(0, true, TAG, "Error reason 1 = " + syncRet);
					ret = -1;
				} else {
					// Builds one criterion that matches the EPC. The length argument is four bits
					// per hex character, so 24 characters give 96. The other numeric arguments are
					// passed as they are.
					SelectionCriterias selec = new SelectionCriterias();
					syncRet = selec.makeCriteria(
							1, epc, 0x04, epc.length() * 0x04, 0x00
					);
					// A failed criterion restores the saved settings before returning -1.
					if(syncRet != 0) {
						Logger.log(0, true, TAG, "Error reason 2 = " + syncRet);
						ret = -1;
						syncInventoryParams(false);
					} else {
						// RF_SetSelection runs the full guard chain again. Any failure restores
						// the saved settings and returns -1.
						syncRet = RF_SetSelection(selec);
						if(syncRet != 0) {
							Logger.log(0, true, TAG, "Error reason 3 = " + syncRet);
							ret = -1;
							syncInventoryParams(false);
						} else {
							// Selection is forced on whatever the caller's earlier setting was. On
							// success the locating settings stay active until RF_StopInventory
							// restores them.
							if (serProtocol.enableSelection(true) == true) {
								ret = serProtocol.performInventory(
										false, true, true, false, false, false
								);
								// A negative start result restores right away, because no running
								// inventory will reach RF_StopInventory.
								if (ret < 0) {
									syncInventoryParams(false);
								}
							} else {
								ret = -1;
								syncInventoryParams(false);
							}
						}
					}
				}
			}
		}
		return ret;
	}

	@Override
	public int RF_StopInventory()
	{
		Logger.log(3, false, TAG, "RF_StopInventory");
		int ret = -1;
		// Needs only an available reader and an existing serial. It skips isProcessing, which is
		// non-zero during an inventory and would otherwise block the stop.
		if ( isReaderAvailable() == true && isSerialExists() == true )
		{
			ret = serProtocol.indyStop();
			// Settings are restored only when indyStop returns 0 and a locate run had applied
			// them. A failed stop leaves the locating settings in force, and a failed restore
			// leaves isApplied true, so a later stop tries again.
			if(ret == 0) {
				if(inventoryParams != null) {
					if(inventoryParams.isApplied()) {
						syncInventoryParams(false);
					}
				}
			}
		}
		return ret;
	}

    /**
     * update tag mem data with access password
     * @param RFMemType RFMemType used update memory domain type 
     * value@see {@link SDConsts.RFMemType}
     * @param offset memory pointer position in memory domain
     * @param data data to write, hex value
     * @param accessPassword if the memory bank addressed by Selected is lock 
     * current mask of access password is valid this value tell device
     * @return negative is error, 0 is ok.
     */
	@Override
	public int RF_BlockWrite(int RFMemType, int offset,
			String data, String accessPassword)
	{
		Logger.log(3, false, TAG, "RF_BlockWrite");
		int ret = -4;

		// The bank must be 0..3 and the access password exactly 8 characters. The offset and data
		// go to blockWrite without being checked here.
		if(checkMemType(RFMemType) == -3 || checkAccessPassword(accessPassword) == -3)
		{
			ret = -3;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			ret = serProtocol.blockWrite(RFMemType, offset
					, data, accessPassword);
		}
		return ret;
	}

    /**
     * @param blockPtr start block pointer
     * @param blockRange block range
     * @param action permalock action
     * @param accessPassword if the memory bank addressed by Selected is lock 
     * current mask of access password is valid this value tell device
     * @return negative is error, 0 is ok.
     */
	@Override
	public int RF_BlockPermalock(int blockPtr, int blockRange, int action,
			String accessPassword)
	{
		Logger.log(3, false, TAG, "RF_BlockPermalock");
		int ret = -4;

		// Only the password length is checked; the block pointer, range and action are passed as
		// given.
		if(checkAccessPassword(accessPassword) == -3)
		{
			ret = -3;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			ret = serProtocol.blockPermalock(blockPtr, blockRange, action, accessPassword);
		}
		return ret;
	}

	/**
     * @param RFMemType RFMemType used in access
     * value@see {@link SDConsts.RFMemType}
     * @param offset start address in memory
     * @param count count to erase
     * @param accessPassword if the memory bank addressed by Selected is lock 
     * current mask of access password is valid this value tell device
     * @return negative is error, 0 is ok. 
     */
	@Override
	public int RF_BlockErase(int RFMemType, int offset,
			int count, String accessPassword) 
	{
		Logger.log(3, false, TAG, "RF_BlockErase");
		int ret = -4;

		// Same bank and password checks as RF_BlockWrite; the offset and count are passed through.
		if(checkMemType(RFMemType) == -3 || checkAccessPassword(accessPassword) == -3)
		{
			ret = -3;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			ret = serProtocol.blockErase(RFMemType, offset
					, count, accessPassword);
		}
		return ret;
	}

    /**
     * make tag unusable
     * @param killPassword kill password, 8 characters
     * @param accessPassword accessPassword of tag, if this tag is locked,
     * this value must be acccess password of tag. otherwise empty
     * @param enableSelection use current selection parameter
     * @return the 0 or negative integer (@see ErrorCode) 0 : success, negative : failed
     */
	@Override
	public int RF_KILL(String killPassword, String accessPassword,
			boolean enableSelection) 
	{
		Logger.log(3, false, TAG, "RF_KILL");
		int ret = -3;

		Logger.log(3, false, TAG, "checkKillPassword");
		int killPasswordCheck;
		// The kill password must be exactly 8 characters. Because of short-circuit evaluation, the
		// access password is checked only after the kill password passes.
		if (killPassword != null && killPassword.length() == 8)
		{
			killPasswordCheck = 0;
		}
		else
		{
			Logger.log(0, true, TAG, "killPassword length error. "
					+ "Correct length = SDConsts.KILL_PASSWORD_LENGTH");
			killPasswordCheck = -3;
		}
		
		if(killPasswordCheck == -3 || checkAccessPassword(accessPassword) == -3)
		{
			ret = -3;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true )
		{
			ret = -4;
		}
		else if ( isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else
		{
			// A false return from enableSelection gives -1, and the kill is not sent.
			if (serProtocol.enableSelection(enableSelection) == false)
			{
				Logger.log(0, true, TAG, "Please, Set selection");
				ret = -1;
			} else {
				ret = serProtocol.kill(killPassword, accessPassword);
			}
		}
		return ret;
	}

    /**
     * @param lockMask lock mask, 4 characters
     * @param action lock action, 4 characters
     * @param accessPassword tag access password
     * @param enableSelection use selection ?
     * @return the 0 or negative integer (@see ErrorCode) 0 : success, negative : failed 
     */
	@Override
	public int RF_LOCK(String lockMask, String action, String accessPassword, boolean enableSelection)
	{
		Logger.log(3, false, TAG, "RF_LOCK");
		int ret = -3;
		
		// The mask and the action must each be exactly 4 characters; they are checked before the
		// access password.
		if(lockMask == null || lockMask.length() != 4)
		{
			Logger.log(0, true, TAG, "Mask error. "
					+"Correct length = SDConsts.LOCK_MASK_LENGTH");
			ret = -3;
		}
		else if(action == null || action.length() != 4)
		{
			Logger.log(0, true, TAG, "Action error. "
					+"Correct length = SDConsts.LOCK_ACTION_LENGTH");
			ret = -3;
		}
		else if(checkAccessPassword(accessPassword) == -3)
		{
			ret = -3;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true )
		{
			ret = -4;
		}
		else if ( isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else
		{
			// Same selection gate as kill: false gives -1 and the lock is not sent.
			if (serProtocol.enableSelection(enableSelection) == false)
			{
				ret = -1;
			} else {
				ret = serProtocol.lock(lockMask, action, accessPassword);
			}
		}
		return ret;
	}

    /**
     * Inventory tag read from custom memory bank area
     * @param RFMemType Read data memory domain ID, value@see {@link SDConsts.RFMemType}
     * @param startlocation start address in memory
     * @param length length to read
     * @param accessPassword if the memory bank addressed by Selected is lock 
     * current mask of access password is valid this value tell device
     * @param enableSelection use selection ? 
     * @return the 0 or negative integer (@see ErrorCode)
     */
	@Override
	public int RF_PerformInventoryCustom(int RFMemType, int startlocation,
			int length, String accessPassword, boolean enableSelection) 
	{
		Logger.log(3, false, TAG, "RF_PerformInventoryCustom");
		int ret = -3;
		
		// Unlike the other tag operations, this one does not consult isBlocked and runs no battery
		// or trigger-mode check.
		if(checkMemType(RFMemType) == -3 || checkAccessPassword(accessPassword) == -3)
		{
			ret = -3;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else
		{
			if (serProtocol.enableSelection(enableSelection) == false)
			{
				Logger.log(0, true, TAG, "Please, Set selection");
				ret = -1;
			} else {
				ret = serProtocol.inventoryCustom(RFMemType, startlocation
						, length, accessPassword);
			}
		}
		return ret;
	}

    /**
     * Read tag mem data with access password
     * @param RFMemType RFMemType used read memory domain type 
     * value@see {@link SDConsts.RFMemType}
     * @param startlocation memory pointer position in memory domain
     * @param length length of data to read
     * @param accessPassword if the memory bank addressed by Selected is lock 
     * current mask of access password is valid this value tell device
     * @param enableSelection use selection ?
     * @return the 0 or negative integer (@see ErrorCode) 0 : success, negative : failed
     */
	@Override
	public int RF_READ(int RFMemType, int startlocation,
			int length, String accessPassword, boolean enableSelection) 
	{
		Logger.log(3, false, TAG, "RF_READ");
		int ret = -4;

		if(checkMemType(RFMemType) == -3 || checkAccessPassword(accessPassword) == -3)
		{
			ret = -3;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			// The read follows the caller's selection choice; the enableSelection result gates it.
			if (serProtocol.enableSelection(enableSelection) == false)
			{
				ret = -1;
			} else {
				ret = serProtocol.readMemory(RFMemType, startlocation
					, length, accessPassword);
			}
		}
		return ret;	
	}

    /**
     * update tag mem data with access password
     * @param RFMemType RFMemType used read memory domain type 
     * value@see {@link SDConsts.RFMemType}
     * @param startlocation memory pointer position in memory domain
     * @param data data to write, hex value
     * @param accessPassword if the memory bank addressed by Selected is lock 
     * current mask of access password is valid this value tell device
     * @param enableSelection use selection ?
     * @return the 0 or negative integer (@see ErrorCode) 0 : success, negative : failed
     */
	@Override
	public int RF_WRITE(int RFMemType, int startlocation,
			String data, String accessPassword, boolean enableSelection)
	{
		Logger.log(3, false, TAG, "RF_WRITE");
		int ret = -4;

		if(checkMemType(RFMemType) == -3 || checkAccessPassword(accessPassword) == -3)
		{
			ret = -3;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			if (serProtocol.enableSelection(enableSelection) == false)
			{
				ret = -1;
			} else {
				// The trailing 14 is passed to writeMemory as is. RF_WriteAccessPassword,
				// RF_WriteKillPassword and RF_WriteTagID pass 15, 16 and 20 on the same call.
				ret = serProtocol.writeMemory(RFMemType, startlocation
					, data, accessPassword, 14);
			}
		}
		return ret;	
	}

    /**
     * request the write info settings
     * @return false if the reader is not ready, otherwise true
     */
	public boolean RF_GetSettingWriteInfo() 
	{
		Logger.log(3, true, TAG, "start RF_GetSettingWriteInfo");
		boolean ret = true;
		
    	// Sends the four write-info requests, ids 68 to 71, without checking their results. The
    	// return value only says whether the reader was ready.
    	if ( isReady() ) {
    		serProtocol.requestWriteInfo(68);
    		serProtocol.requestWriteInfo(69);
    		serProtocol.requestWriteInfo(70);
    		serProtocol.requestWriteInfo(71);
	    	ret = true;
    		Logger.log(3, true, TAG, "end RF_GetSettingWriteInfo");
    	}
    	else
    	{
    		ret = false;
    	}
    	return ret;
	}

    /**
     * update tag AccessPassword
     * @param data data to write, hex value
     * @param accessPassword if the memory bank addressed by Selected is lock 
     * current mask of access password is valid this value tell device
     * @param enableSelection use selection ?
     * @return the 0 or negative integer (@see ErrorCode) 0 : success, negative : failed
     */
	@Override
	public int RF_WriteAccessPassword(String data,
			String accessPassword, boolean enableSelection) 
	{
		Logger.log(3, false, TAG, "RF_WriteAccessPassword");
		int ret = -4;

		if(checkAccessPassword(accessPassword) == -3)
		{
			ret = -3;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			if (serProtocol.enableSelection(enableSelection) == false)
			{
				ret = -1;
			} else {
				// Fixed first argument 0 and offset 2, with 15 as the last argument. The new
				// password in data is not length-checked here.
				ret = serProtocol.writeMemory(0, 2, data
					, accessPassword, 15);
			}
		}
		return ret;	
	}

    /**
     * update tag Kill Password
     * @param data data to write, hex value
     * @param accessPassword if the memory bank addressed by Selected is lock 
     * current mask of access password is valid this value tell device
     * @param enableSelection use selection ?
     * @return the 0 or negative integer (@see ErrorCode) 0 : success, negative : failed
     */
	@Override
	public int RF_WriteKillPassword(String data,
			String accessPassword, boolean enableSelection) 
	{
		Logger.log(3, false, TAG, "RF_WriteKillPassword");
		int ret = -4;

		if(checkAccessPassword(accessPassword) == -3)
		{
			ret = -3;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			if (serProtocol.enableSelection(enableSelection) == false)
			{
				ret = -1;
			} else {
				// Same first argument 0 as the access-password write but at offset 0, with 16 as
				// the last argument.
				ret = serProtocol.writeMemory(0, 0, data
					, accessPassword, 16);
			}
		}
		return ret;	
	}

    /**
     * update tag TagID
     * @param startlocation memory pointer position in memory domain
     * @param data data to write, hex value
     * @param accessPassword if the memory bank addressed by Selected is lock 
     * current mask of access password is valid this value tell device
     * @param enableSelection use selection ?
     * @return the 0 or negative integer (@see ErrorCode) 0 : success, negative : failed
     */
	@Override
	public int RF_WriteTagID(int startlocation,
			String data, String accessPassword, boolean enableSelection) 
	{
		Logger.log(3, false, TAG, "RF_WriteTagID");
		int ret = -4;

		if(checkAccessPassword(accessPassword) == -3)
		{
			ret = -3;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			if (serProtocol.enableSelection(enableSelection) == false)
			{
				ret = -1;
			} else {
				// First argument 1 at the caller's offset, with 20 as the last argument.
				ret = serProtocol.writeMemory(1, startlocation, data
					, accessPassword, 20);
			}
		}
		return ret;	
	}
	// ----------------------------------------------------------------------
	/*
	 * Reader SD methods
	 */

	@Override
	public int SD_Wakeup()
	{
		Logger.log(3, false, TAG, "SD_Wakeup");
		int ret = -1;
		if ( isReady() == false )
		{
			ret = -7;
		}
		else
		{
			if(serProtocol != null) {
				// There is no busy or connection check, so a wakeup can be sent while the device
				// is disconnected.
				ret = serProtocol.wakeup();
				if(ret >= 0) {
					Message sledOpenMsg = sledOpenHandler.obtainMessage( 1 , 47 , 0, null);
					// On a non-negative result the what-1/arg1-47 message is posted 850 ms later,
					// rather than at once as the handler's own reopen paths do. The link check
					// therefore runs after that delay.
					sledOpenHandler.sendMessageDelayed(sledOpenMsg, 850L);
				}
			}
		}
		return ret;
	}

	@Override
	public int SD_Connect()
	{
		Logger.log(3, false, TAG, "SD_Connect");
		int ret = -4;

		if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true )
		{
			ret = -4;
		}
		else if ( serProtocol.getState() == 65552 )
		{
			// 65552 is the state the log calls connecting, and a second connect during it gets -8.
			// This test must stay before isProcessing, because any non-zero state would otherwise
			// return -4 first.
			Logger.log(1, true, TAG, "Wait now is connecting... ");
			ret = -8;
		}
		else if ( isProcessing() == true )
		{
			ret = -4;
		}
		else
		{
			// Already connected gives -10. Disconnected resumes the read thread before sending
			// command 112. Any other value, including guard codes from SD_GetConnectState, gives
			// -32.
			int sdstate = SD_GetConnectState();
			if (sdstate == 1)
			{
				ret = -10;
			}
			else if (sdstate == 0)
			{
				serProtocol.resumeReadThread();
				ret = serProtocol.sendSDCommand((byte) 112);
			}
			else
			{
				ret = -32;
			}
		}
		return ret;
	}

	@Override
	public int SD_Disconnect()
	{
		Logger.log(3, false, TAG, "SD_Disconnect");
		int ret = -4;

		if ( isReady() == false )
		{
			ret = -7;
		}
		else
		{
			// 65568 is the state the log calls disconnecting, and it returns -8. Unlike connect,
			// there is no isProcessing guard here.
			int state = serProtocol.getState();
			if (state == 65568)
			{
				Logger.log(1, true, TAG, "Wait now is disconnecting... ");
				ret = -8;
			}
			else
			{
				// A running inventory (state 2) is stopped first. Otherwise SD_GetConnectState
				// would hit its own isProcessing guard and the disconnect would end in -32.
				if (state == 2)
				{
					RF_StopInventory();
				}
				int sdstate = SD_GetConnectState();
				if ( sdstate == 1 )
				{
					// Command 113 is sent only when the link reports 1. A link that is already
					// down gives -9.
					ret = serProtocol.sendSDCommand((byte) 113);
				}
				else if ( sdstate == 0 )
				{
					ret = -9;
				}
				else
				{
					ret = -32;
				}
			}
		}
		return ret;
	}

	@Deprecated
	public boolean RF_Open() {
		Logger.log(1, true, TAG, "This api is deprecated, use SD_Open");
		return SD_Open();
	}

	@Override
	public boolean SD_Open()
	{
		Logger.log(3, false, TAG, "SD_Open");
		// Opens with the client id "default".
		return SD_Open("default");
	}

	@Deprecated
	public boolean RF_Open( String clientId ) {
		Logger.log(1, true, TAG, "This api is deprecated, SD_Open(String clientId)");
		return SD_Open(clientId);
	}

	@Override
	public boolean SD_Open(String clientId)
	{
		boolean ret = false;
		Logger.log(3, false, TAG, "SD_Open with Id");
		// Only the side effect of this call is used; its return value is dropped.
		ClientIdResolver.getClientId(clientId);
		clientVersion = null;
		// SerProtocol is created once and later reused through reInit. After SD_Close the handler
		// field is null, so this block is skipped and the method returns false until getReader
		// supplies a handler again.
		if (context != null && handler != null)
		{
			if (serProtocol == null)
			{
				serProtocol = new SerProtocol( context, handler );
			}
			else
			{
				serProtocol.reInit(context, handler);
			}
		}

		if(serProtocol != null) {
			// open_230 is the variant used here. The handler's retry loop switches between it and
			// open().
			ret = serProtocol.open_230();
			Logger.log(3, false, TAG, "SD_Open::ret = " + ret);
		}
		return ret;
	}

	@Deprecated
	public boolean RF_Close() {
		Logger.log(1, true, TAG, "This api is deprecated, SD_Close");
		return SD_Close();
	}

	@Override
	public boolean SD_Close()
	{
		Logger.log(3, false, TAG, "SD_Close");
		boolean ret = false;
		// The cached version is cleared even when the close is refused, so the next version check
		// reads it again.
		clientVersion = null;
		if (isReaderAvailable() == false || isSerialExists() == false)
		{
			ret = false;
		}
		else
		{
			// The disconnect result is ignored. After closeSled both handler and serProtocol are
			// dropped, so the next SD_Open needs a fresh getReader call to rebuild them.
			SD_Disconnect();
			
			serProtocol.closeSled();
			if(handler != null)
				handler = null;
			serProtocol = null;
			
			ret = true;
		}
		return ret;
	}

	/**
	 * SD_GetVersion
	 * @return "Error string" (@see #SD_GetVersion)
	 */
	@Override
	public String SD_GetVersion()
	{
		Logger.log(3, false, TAG, "SD_GetVersion");
		// Guard failures give "-7" or "-4", but a missing connection gives "Error". Both are
		// shorter than 15 characters, so isVersionAtLeast never caches them.
		String ret = "Error";
		if ( isReady() == false )
		{
			ret = Integer.toString(-7);
		}
		else if ( isBlocked() == true )
		{
			ret = Integer.toString(-4);
		}
		else if ( isProcessing() == true )
		{
			ret = Integer.toString(-4);
		}
		else if ( !isSDConnected() )
		{
			ret = "Error";
		}
		else // checkSDConnected() == true
		{
			// Command 0 returns the firmware version string. isVersionAtLeast parses characters
			// 7..14 of it as a date code.
			ret = processSDCmdString((byte) 0);
		}
		return ret;
	}

	/**
	 * SD_GetBootLoaderVersion
	 * @return "Error string" (@see #SD_GetBootLoaderVersion)
	 */
	@Override
	public String SD_GetBootLoaderVersion()
	{
		Logger.log(3, false, TAG, "SD_GetBootLoaderVersion");
		String ret = "Error";
		if ( isReady() == false )
		{
			ret = Integer.toString(-7);
		}
		else if ( isBlocked() == true )
		{
			ret = Integer.toString(-4);
		}
		else if ( isProcessing() == true )
		{
			ret = Integer.toString(-4);
		}
		else if ( !isSDConnected() )
		{
			ret = "Error";
		}
		else
		{
			// Command 24 is sent only when the firmware date code is 20160608 or later; otherwise
			// a fixed text is returned.
			if (isVersionAtLeast(20160608))
			{
				ret = processSDCmdString((byte) 24);
			}
			else
			{
				ret = "Not Supported API";
			}
		}
		return ret;
	}

	@Override
	public int SD_GetBatteryStatus()
	{
		Logger.log(3, false, TAG, "SD_GetBatteryStatus");
		int ret = -4;
		if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			// Command 1 is the battery read that the inventory starts also use with their ≤ 7
			// threshold.
			ret = processSDCmd((byte) 1);
		}
		return ret;
	}

	@Override
	public int SD_GetTriggerMode()
	{
		Logger.log(3, false, TAG, "SD_GetTriggerMode");
		int ret = -4;
		if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			// Command 7 returns the trigger mode. isRFIDMode counts only 0 as RFID mode, and the
			// scan rules compare it with 1.
			ret = processSDCmd((byte) 7);
		}
		return ret;
	}

	// --------------------------------------------------------------------------------------------------
	// SD_GetBatteryNotiInterval ( 1Byte 정수값)
	// SD_SetBatteryNotiInterval ( 1Byte 정수값으로 최대값은 0x0A(10)이며 최소값은 0x01(1) 을 지원한다.)
	// --------------------------------------------------------------------------------------------------
	@Override
	public int SD_SetBatteryNotiInterval( int sdBattNotiInterval ) {
		Logger.log(3, false, TAG, "SD_SetBatteryNotiInterval");
		int ret = -4;

		// Accepts 1..10, as the comment above says; 0 and negative values give -3.
		if(sdBattNotiInterval<=0 || sdBattNotiInterval>10) {
			Logger.log(0, true, TAG, "SD Battery interval range = 1 ~ 10" );
			ret = -3;
		} else if ( isReady() == false ) {
			ret = -7;
		} else if ( isBlocked() == true || isProcessing() == true ) {
			ret = -4;
		} else if ( !isSDConnected() ) {
			ret = -5;
		} else {
			ret = processSDCmdWithValue((byte) -106, ByteUtil.toByte(sdBattNotiInterval));
		}
		return ret;
	}

	@Override
	public int SD_GetBatteryNotiInterval() {
		Logger.log(3, false, TAG, "SD_GetBatteryNotiInterval");
		int ret = -4;

		if ( isReady() == false ) {
			ret = -7;
		} else if ( isBlocked() == true || isProcessing() == true ) {
			ret = -4;
		} else if ( !isSDConnected() ) {
			ret = -5;
		} else {
			// Command 27 reads the interval back; it has no range check of its own.
			ret = processSDCmd((byte) 27);
		}
		return ret;
	}
	// --------------------------------------------------------------------------------------------------

	@Override
	public int SD_SetTriggerMode(int SDTriggerMode)
	{
		Logger.log(3, false, TAG, "SD_SetTriggerMode");
		int ret = -4;

		if ( SDTriggerMode > 1 || SDTriggerMode < 0 )
		{
			Logger.log(0, true, TAG, "SDTriggerMode range = "
					+"SDConsts.SDTriggerMode.RFID ~ SDConsts.SDTriggerMode.BARCODE" );
			ret = -3;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			// Switching to mode 0 first calls barcodeReleased(true), before the mode command is
			// sent.
			if(SDTriggerMode == 0)
				serProtocol.barcodeReleased(true);
			
			// Modes 0 and 1 pass, and the value is narrowed to one byte for the command.
			ret = processSDCmdWithValue((byte) -112, ByteUtil.toByte(SDTriggerMode));
		}
		return ret;
	}

	@Override
	public int SD_SetBuzzerLevel(int SDBuzzerLevel)
	{
		Logger.log(3, false, TAG, "SD_SetBuzzerLevel int");
		int ret = -4;

		if ( SDBuzzerLevel > 2 || SDBuzzerLevel < 0 )
		{
			Logger.log(0, true, TAG, "SDBuzzerLevel range = "
					+"SDConsts.SDBuzzerLevel.LOW ~ SDConsts.SDBuzzerLevel.HIGH" );
			ret = -3;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			// Levels 0..2 pass; the read-back is command 17 in SD_GetBuzzerLevel.
			ret = processSDCmdWithValue((byte) -123, ByteUtil.toByte(SDBuzzerLevel));
		}
		return ret;
	}

	@Override
	public int SD_GetBuzzerLevel()
	{
		Logger.log(3, false, TAG, "SD_GetBuzzerLevel");
		int ret = -4;
		if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			ret = processSDCmd((byte) 17);
		}
		return ret;
	}

	@Override
	public int SD_SetAutoSleepTimeout(int SDSleepTimeout)
	{
		Logger.log(3, false, TAG, "SD_SetAutoSleepTimeout int");
		int ret = -4;

		if (SDSleepTimeout > 6 || SDSleepTimeout < 0)
		{
			Logger.log(0, true, TAG, "SDSleepTimeout range = "
					+"SDConsts.SDSleepTimeout.NO_SLEEP ~ SDConsts.SDSleepTimeout.MIN_10" );
			ret = -3;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			// Timeout settings 0..6 pass; the read-back is command 18.
			ret = processSDCmdWithValue((byte) -122, ByteUtil.toByte(SDSleepTimeout));
		}
		return ret;
	}

	@Override
	public int SD_GetAutoSleepTimeout()
	{
		Logger.log(3, false, TAG, "SD_GetAutoSleepTimeout");
		int ret = -4;
		if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			ret = processSDCmd((byte) 18);
		}
		return ret;
	}

	@Override
	public int SD_GetConnectState()
	{
		Logger.log(3, false, TAG, "SD_GetConnectState");
		int ret = -4;
		if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else
		{
			// There is no isSDConnected guard, because this is the connection query itself.
			// isSDConnected sends the same command 8 with no guards at all.
			ret = processSDCmd((byte) 8);
		}
		return ret;
	}

	@Override
	public int SD_SetBuzzerEnable(int SDBuzzerMute)
	{
		Logger.log(3, false, TAG, "SD_SetBuzzerEnable");
		int ret = -4;

		if ( SDBuzzerMute > 1 || SDBuzzerMute < 0 )
		{
			Logger.log(0, true, TAG, "SDBuzzerState range = "
					+"SDConsts.SDBuzzerState.MUTE or SDConsts.SDBuzzerState.NOISY" );
			ret = -3;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			// The value 0 or 1 is cast straight to a byte.
			ret = processSDCmdWithValue((byte) -119, (byte)SDBuzzerMute);
		}
		return ret;
	}

	@Override
	public int SD_GetBuzzerState()
	{
		Logger.log(3, false, TAG, "SD_GetBuzzerState");
		int ret = -4;
		if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			ret = processSDCmd((byte) 19);
		}
		return ret;
	}

	@Override
	public int SD_GetChargeState()
	{
		Logger.log(3, false, TAG, "SD_GetChargeState");
		int ret = -4;
		if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			ret = processSDCmd((byte) 20);
		}
		return ret;
	}

	/**
	 * @return "Error string" (@see #SD_GetSerialNumber)
	 */
	@Override
	public String SD_GetSerialNumber()
	{
		Logger.log(3, false, TAG, "SD_GetSerialNumber");
		String ret = Integer.toString(-7);
		if ( isReady() == false )
		{
			ret = Integer.toString(-7);
		}
		else if ( isBlocked() == true )
		{
			ret = Integer.toString(-4);
		}
		else if ( isProcessing() == true )
		{
			ret = Integer.toString(-4);
		}
		else if ( !isSDConnected() )
		{
			ret = "Error";
		}
		else // checkSDConnected() == true
		{
			// Returns the same command-9 serial that the region checks and
			// RF_GetAvailableRegionAtThisDevice read.
			ret = processSDCmdString((byte) 9);
		}
		return ret;
	}

	/**
	 * update firmware.
	 * @param filepath
	 * @return the 0 or negative integer (@see ErrorCode)
	 */
	@RequiresPermission(allOf = {"android.permission.WRITE_EXTERNAL_STORAGE",
			"android.permission.READ_EXTERNAL_STORAGE"})
	@Override
	public int SD_UpdateSLEDFirmware(String filepath)
	{
		Logger.log(3, false, TAG, "SD_UpdateSLEDFirmware");
		int ret = -4;
		
		if(filepath == null)
		{
			ret = -3;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true )
		{
			ret = -4;
		}
		else if ( isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			// Refused with -14 only when the battery is under 30 and the charge state is not 1.
			// For example, battery 25 while charging proceeds, and battery 40 without charging
			// also proceeds. An error code from SD_GetBatteryStatus is below 30, so it then
			// depends on the charge state.
			if(SD_GetBatteryStatus() < 30 && SD_GetChargeState() != 1)
			{
				ret = -14;
			}
			else
			{
				// false selects the plain update; SD_SmartUpdateSLEDFirmware passes true.
				ret = serProtocol.upgradeFirmwareFromFile(filepath, false);
			}
		}
		return ret;
	}

	@RequiresPermission(allOf = {"android.permission.WRITE_EXTERNAL_STORAGE",
			"android.permission.READ_EXTERNAL_STORAGE"})
	@Override
	public int SD_SmartUpdateSLEDFirmware(String filepath)
	{
		Logger.log(3, false, TAG, "SD_SmartUpdateSLEDFirmware");
		int ret = -3;

		if(filepath == null)
		{
			ret = -3;
		}
		else if ( !isRFR900File(filepath) )
		{
			// The file is inspected before any reader check, so a missing or unrecognised file
			// gives -3 even when the reader is not ready.
			Logger.log(0, true, TAG, "File is not available" );
			ret = -3;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true )
		{
			ret = -4;
		}
		else if ( isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			// Unlike the plain update, this needs charge state 1 whatever the battery level.
			if(SD_GetChargeState() != 1)
			{
				ret = -14;
			}
			else
			{
				// Needs firmware date code 20160523 or later, else -36.
				if (!isVersionAtLeast(20160523))
				{
					ret = -36;
				}
				else
				{
					ret = serProtocol.upgradeFirmwareFromFile(filepath, true);
				}
			}
		}
		return ret;
	}

	@Override
	public int SD_SetModeKeyEnable(int SDModeKeyState)
	{
		Logger.log(3, false, TAG, "SD_SetModeKeyEnable");
		int ret = -4;

		if ( SDModeKeyState > 1 || SDModeKeyState < 0 )
		{
			Logger.log(0, true, TAG, "SDModeKeyState range = "
					+"SDConsts.SDModeKeyState.DISABLE ~ SDConsts.SDModeKeyState.ENABLE" );
			ret = -3;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			// Values 0 and 1 pass; command 21 in SD_GetModeKeyEnableState reads the state back.
			// The scan and trigger checks treat state 1 as enabled.
			ret = processSDCmdWithValue((byte) -109, ByteUtil.toByte(SDModeKeyState));
		}
		return ret;
	}

	@Override
	public int SD_GetModeKeyEnableState()
	{
		Logger.log(3, false, TAG, "SD_GetModeKeyEnableState");
		int ret = -4;
		
		if( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			ret = processSDCmd((byte) 21);
		}
		return ret;
	}

	@Override
	public int SD_SetTriggerKeyEnable(int SDTriggerKeyState)
	{
		Logger.log(3, false, TAG, "SD_SetTriggerKeyEnable");
		int ret = -4;

		if ( SDTriggerKeyState > 1 || SDTriggerKeyState < 0 )
		{
			Logger.log(0, true, TAG, "SDTriggerKeyState range = "
					+"SDConsts.SDTriggerKeyState.DISABLE ~ SDConsts.SDTriggerKeyState.ENABLE" );
			ret = -3;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			// Values 0 and 1 pass; command 22 reads the state back.
			ret = processSDCmdWithValue((byte) -108, ByteUtil.toByte(SDTriggerKeyState));
		}
		return ret;
	}
	
	@Override
	public int SD_GetTriggerKeyEnableState()
	{
		Logger.log(3, false, TAG, "SD_GetTriggerKeyEnableState");
		int ret = -4;

		if( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			ret = processSDCmd((byte) 22);
		}
		return ret;
	}

	@Override
	public int SD_SetBTName(String btName)
	{
		Logger.log(3, false, TAG, "SD_SetBTName");
		// Returns -36 on every call without any device traffic, and the name argument is ignored.
		int ret = -36;
		return ret;
	}

	@Override
	public String SD_GetBTName()
	{
		Logger.log(3, false, TAG, "SD_GetBTName");
		// A fixed text with no device access; SD_GetBTVersion does the same.
		String ret = "Not Supported API";
		return ret;
	}

	@Override
	public String SD_GetBTVersion()
	{
		Logger.log(3, false, TAG, "SD_GetBTVersion");
		String ret = "Not Supported API";
		return ret;
	}

	@Override
	public int SD_ResetConfiguration()
	{
		Logger.log(3, false, TAG, "SD_ResetConfiguration");
		int ret = -4;

		if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			// Command -96 runs only on firmware with date code 20160608 or later; older firmware
			// gets -36.
			if (isVersionAtLeast(20160608))
			{
				ret = processSDCmd((byte) -96);
			}
			else
			{
				ret = -36;
			}
		}
		return ret;
	}
	// ----------------------------------------------------------------------
	/*
	 * Reader SB(Barcode) methods
	 */
	
	@Override
	public int SB_ResetBarcodeConfiguration()
	{
		Logger.log(3, false, TAG, "SB_ResetBarcodeConfiguration");
		// -36 is the default result in every SB method. It is kept when the firmware date code is
		// below 20161104 or when the device answers 0xFF.
		int ret = -36;
		
		if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true )
		{
			ret = -4;
		}
		else if ( isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			if (isVersionAtLeast(20161104))
			{
				Logger.log(3, false, TAG, "getBoardType");
				// Only a non-zero board type from command 25 allows the reset; board type 0 leaves
				// -36.
				int boardType = isVersionAtLeast(20161104) ? processSDCmd((byte) 25) : 0;
				if (boardType != 0)
				{
					// A result of 0xFF (255) is treated like the unsupported case and left as -36.
					// Any other value, including 0, is returned.
					int result = processSDCmd((byte) -77);
					if (result != 0xFF)
						ret = result;
				}
			}
		}
		return ret;
	}
	
	/**
	 *
	 * @param enable if value is 'true' this will be set 'enable beep sound' otherwise set 'disable beep sound'.
	 * @return 0 or negative (@see ErrorCode) 0 : success, negative : failed
	 */
	@Override
	public int SB_EnableBarcodeSound(boolean enable)
	{
		Logger.log(3, false, TAG, "SB_EnableBarcodeSound");
		int ret = -36;
		
		if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true )
		{
			ret = -4;
		}
		else if ( isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else
		{
			// The boolean becomes the byte 1 or 0 for the command.
			byte sound = (enable == true) ? (byte)1 : (byte)0;
			
			if (isVersionAtLeast(20161104))
			{
				ret = processSDCmdWithValue((byte) -76, sound);
				// 0xFF from the device is mapped to -36, as in the other SB methods.
				if (ret == 0xFF)
					ret = -36;
			}
		}
		return ret;
	}

	/**
	 * 
	 * @return 0 or positive ,small than 255 means this device's barcode sound status ,0 is 'disable beep sound' , 1 is 'enable beep sound'
	 */
	@Override
	public int SB_GetBarcodeSoundState()
	{
		Logger.log(3, false, TAG, "SB_GetBarcodeSoundState");
		int ret = -36;
		
		if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true )
		{
			ret = -4;
		}
		else if ( isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else
		{
			if (isVersionAtLeast(20161104))
			{
				// Any result other than 0xFF is returned as the sound state.
				int result = processSDCmd((byte) -75);
				if (result != 0xFF)
					ret = result;
			}
		}
		return ret;
	}

	/**
	 *
	 * @param SBBarcodeTriggerMode set Level, Pulse, Edge or Autostand of SBBarcodeTriggerMode
	 * @return 0 or negative (@see ErrorCode) 0 : success, negative : failed
	 */
	@Override
	public int SB_SetBarcodeTriggerMode(int SBBarcodeTriggerMode)
	{
		Logger.log(3, false, TAG, "SB_SetBarcodeTriggerMode");
		int ret = -36;

		// Modes 0..3 pass. They are sent as a single byte, unlike BC_SetBarcodeTriggerMode, which
		// sends a mode name.
		if ( SBBarcodeTriggerMode > 3 || SBBarcodeTriggerMode < 0 )
		{
			Logger.log(0, true, TAG, "SBBarcodeTriggerMode range = "
					+"SBBarcodeTriggerMode.LEVEL ~ SBBarcodeTriggerMode.AUTOSTAND" );
			ret = -3;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true )
		{
			ret = -4;
		}
		else if ( isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else
		{
			if (isVersionAtLeast(20161104))
			{
				// The mode index is sent as a raw byte.
				int result = processSDCmdWithValue((byte) -74, (byte) SBBarcodeTriggerMode);
				if (result != 0xFF)
					ret = result;
			}
		}
		return ret;
	}

	/**
	 * 
	 * @return if the data value is 0-3 means this device's triggerMode
	 * 			0:Level, 1:Pulse , 2:Edge, 3:Autostand
	 */
	@Override
	public int SB_GetBarcodeTriggerMode()
	{
		Logger.log(3, false, TAG, "SB_GetBarcodeTriggerMode");
		int ret = -36;

		if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true )
		{
			ret = -4;
		}
		else if ( isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else
		{
			if (isVersionAtLeast(20161104))
			{
				// A non-0xFF result is the mode index 0..3, the same order as triggerModeNames.
				int result = processSDCmd((byte) -73);
				if (result != 0xFF)
					ret = result;
			}
		}
		return ret;
	}

	/**
	 *
	 * @param enable if value is 'true', scanner will be enabled otherwise disabled
	 * @return 0 or negative (@see ErrorCode) 0 : success, negative : failed
	 */
	@Override
	public int SB_EnableBarcodeScanner(boolean enable)
	{
		Logger.log(3, false, TAG, "SB_EnableBarcodeScanner " + enable);
		int ret = -36;

		if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true )
		{
			ret = -4;
		}
		else if ( isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else
		{
			if (isVersionAtLeast(20161104))
			{
				int result;
				// Enable and disable use two separate command ids; no value byte is sent.
				if( enable == true )
				{
					result = processSBCmd((byte) -23);
				}
				else
				{
					result = processSBCmd((byte) -22);
				}
				if (result != 0xFF)
					ret = result;
			}
		}
		return ret;
	}

	/**
	 *
	 * @param enable if value is 'true' this will be set 'enable aim' otherwise set 'disable aim'.
	 * @return 0 or negative (@see ErrorCode) 0 : success, negative : failed
	 */
	@Override
	public int SB_EnableAim(boolean enable)
	{
		Logger.log(3, false, TAG, "SB_EnableAim " + enable);
		int ret = -36;

		if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true )
		{
			ret = -4;
		}
		else if ( isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else
		{
			if (isVersionAtLeast(20161104))
			{
				int result;
				if( enable == true )
				{
					// As with the scanner, aim on and off are two separate command ids.
					result = processSBCmd((byte) -59);
				}
				else
				{
					result = processSBCmd((byte) -60);
				}
				if (result != 0xFF)
					ret = result;
			}
		}
		return ret;
	}

	/**
	 *
	 * @param enable if value is 'true' this will be set 'enable illumination' otherwise set 'disable illumination'.
	 * @return 0 or negative (@see ErrorCode) 0 : success, negative : failed
	 */
	@Override
	public int SB_EnableIllumination(boolean enable)
	{
		Logger.log(3, false, TAG, "SB_EnableIllumination " + enable);
		int ret = -36;

		if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true )
		{
			ret = -4;
		}
		else if ( isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else
		{
			if (isVersionAtLeast(20161104))
			{
				int result;
				if( enable == true )
				{
					// Sends no payload, which is the same call the two-argument overload makes
					// when given a null array.
					result = processSBCmdWithData((byte) -63, null);
				}
				else
				{
					result = processSBCmdWithData((byte) -64, null);
				}
				if (result != 0xFF)
					ret = result;
			}
		}
		return ret;
	}

	/**
	 *
	 * @param enable if value is 'true' this will be set 'enable illumination' otherwise set 'disable illumination'.
	 * @param imageData illumination data, up to 251 bytes
	 * @return 0 or negative (@see ErrorCode) 0 : success, negative : failed
	 */
	@Override
	public int SB_EnableIllumination(boolean enable, byte[] imageData)
	{
		Logger.log(3, false, TAG, "SB_EnableIllumination " + enable);
		int ret = -36;

		// A non-null array may hold at most 251 bytes. A null array passes and is sent as null.
		if ( imageData != null && (imageData.length<0 || imageData.length>251) )
		{
			Logger.log(0, true, TAG, "imageData length range = 0 ~ SB_ILLUMINATION_DATA_MAX_SIZE" );
			ret = -3;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true )
		{
			ret = -4;
		}
		else if ( isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else
		{
			if (isVersionAtLeast(20161104))
			{
				int result;
				if( enable == true )
				{
					result = processSBCmdWithData((byte) -63, imageData);
				}
				else
				{
					result = processSBCmdWithData((byte) -64, imageData);
				}
				if (result != 0xFF)
					ret = result;
			}
		}
		return ret;
	}

	@Override
	public String SB_GetRevision()
	{
		Logger.log(3, false, TAG, "SB_GetRevision");
		String ret = Integer.toString(-36);
		
		if( isReady() == false )
		{
			ret = Integer.toString(-7);
		}
		else if ( isBlocked() == true )
		{
			ret = Integer.toString(-4);
		}
		else if ( isProcessing() == true )
		{
			ret = Integer.toString(-4);
		}
		else if ( !isSDConnected() )
		{
			ret = Integer.toString(-5);
		}
		else
		{
			if (isVersionAtLeast(20161104))
			{
				Logger.log(3, false, TAG, "processSBCmdString b");
				// The revision string comes straight from SerProtocol. A reply of "255" becomes
				// "-36", matching the 0xFF mapping of the int methods.
				ret = serProtocol.processSBCmdString();
				if (Integer.toString(0xFF).equals(ret))	
					ret = Integer.toString(-36);
			}
		}
		return ret;
	}

	@Deprecated
	public int SD_StartScanSLEDBarcode(boolean start)
	{
		Logger.log(1, true, TAG, "This api is deprecated, use SB_StartScan");
		return SB_StartScan(start);
	}

	/**
	 *
	 * @param start if value is 'true' this will start scanning otherwise stop scanning.
	 * @return 0 or negative (@see ErrorCode) 0 : success, negative : failed
	 */
	@Override
	public int SB_StartScan(boolean start)
	{
		Logger.log(3, false, TAG, "SB_StartScan " + start);
		int ret = -36;
		
		if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true )
		{
			ret = -4;
		}
		else if ( isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else
		{
		    if (isVersionAtLeast(20161104))
			{
				// Scanning is refused with -6 when the trigger mode is not 1 and the mode key is
				// enabled (state 1). With the mode key disabled, scanning is allowed in any
				// trigger mode.
				int trigger_mode = SD_GetTriggerMode();
				if (trigger_mode != 1 && SD_GetModeKeyEnableState() == 1)
				{
					ret = -6;
				}
				else
				{
					int result;
					if( start == true )
					{
						// Start and stop are two separate command ids.
						result = processSBCmd((byte) -28);
					}
					else
					{
						result = processSBCmd((byte) -27);
					}
					if (result != 0xFF)
						ret = result;
				}
			}
		}
		return ret;
	}

	/**
	 *
	 * @param SBParam parameter type
	 * @return 0 or positive integer, or negative (@see ErrorCode)
	 */
	@Override
	public int SB_GetParamValue(final int SBParam) {
		Logger.log(3, false, TAG, "SB_GetParamValue");
		int ret = -36;		// Default Error Value
		// paramStore is checked before any device guard, so an unknown id gives -3 even when the
		// reader is not ready.
		if (paramStore.isValidParam(SBParam) == false) {
			Logger.log(0, true, TAG, "Value of SBParam argument is not available");
			ret = -3;
		} else {
			// getRealParamValue gives the bytes that identify the parameter; command -57 sends
			// them unchanged.
			byte[] paramBuffer = ParameterUtils.getRealParamValue(SBParam);
			if (isReady() == false) {
				ret = -7;
			} else if (isBlocked() == true) {
				ret = -4;
			} else if (isProcessing() == true) {
				ret = -4;
			} else if (isSDConnected() == false) {
				ret = -5;
			} else if (isVersionAtLeast(20161104)) {
				int result = processSBCmdWithData((byte) -57, paramBuffer);
				if (result != 0xFF) {
					ret = result;
				}
			}
		}
		return ret;
	}

	@Override
	public int SB_SetParamValue(final int SBParam, final int paramData) {
		Logger.log(3, false, TAG, "SB_SetParamValue");
		int ret = -36;		// Default Error Value
		if (paramStore.isValidParam(SBParam) == false) {
			Logger.log(0, true, TAG, "Value of SBParam argument is not available");
			ret = -3;
		} else if (paramStore.isValidRange(SBParam, paramData) == false) {
			Logger.log(0, true, TAG, "Value of paramData argument is not available");
			ret = -3;
		} else {
			byte[] paramBuffer = ParameterUtils.getRealParamValue(SBParam);
			// The request is the parameter's bytes with the value appended as one byte. For
			// example, a two-byte id and the value 5 make a three-byte buffer ending in 5. The
			// cast keeps only the low eight bits of paramData.
			byte[] setData = new byte[paramBuffer.length+1];
			System.arraycopy(paramBuffer, 0, setData, 0, paramBuffer.length);
			setData[setData.length-1] = (byte)paramData;
			if (isReady() == false) {
				ret = -7;
			} else if (isBlocked() == true) {
				ret = -4;
			} else if (isProcessing() == true) {
				ret = -4;
			} else if (isSDConnected() == false) {
				ret = -5;
			} else if (isVersionAtLeast(20161104)) {
				int result = processSBCmdWithData((byte) -58, setData);
				if (result != 0xFF) {
					ret = result;
				}
			}
		}
		return ret;
	}

	/**
	 *
	 * 
	 * @param SBPresetType
	 *            SBPresetType prefix, suffix, preamble, postamble
	 * @param presetData
	 *            preset data length = 0 ~ SB_PRESET_VALUE_MAX_LENGTH, ascii value preset data = 0 ~ 127(dec)
	 * @return 0 or negative (@see ErrorCode) 0 : success, negative : failed
	 */
	@Override
	public int SB_SetBarcodePresetValue(int SBPresetType, String presetData)
	{
		Logger.log(3, false, TAG, "SB_SetBarcodePresetValue");
		int ret = -36;

		byte cmd;
		// Types 0..3 choose one of four set commands. The matching get command in
		// SB_GetBarcodePresetValue is always one higher, e.g. -72 here and -71 there.
		switch (SBPresetType)
		{
			case 0:
				cmd = (byte) -72;
				break;
			case 1:
				cmd = (byte) -70;
				break;
			case 2:
				cmd = (byte) -68;
				break;
			case 3:
				cmd = (byte) -66;
				break;
			default:
				Logger.log(0, true, TAG, "presetType argument Error : range = SBPresetType.PREFIX ~ SBPresetType.POSTAMBLE");
				ret = -3;
				return ret;
		}
		
		byte[] setData = null;
		// Null or empty data leaves setData null, and it is sent that way. Otherwise up to 15
		// characters, each in 0..127, are copied one byte per character, e.g. "AB" becomes {65,
		// 66}.
		if (presetData != null && presetData.length() > 0)
		{	// PresetValueData 길이유효성검사
			int len = presetData.length();
			if (len > 15)
			{
				Logger.log(0, true, TAG, "presetValue length Error : length = 0 ~ SB_PRESET_VALUE_MAX_LENGTH");
				ret = -3;
				return ret;
			}

			// PresetValueData String을 byte[]
			setData = new byte[len];
			for (int i = 0 ; i < presetData.length() ; i++)
			{
				char c = presetData.charAt(i);
				if (c < 0 || c > 127)
				{
					Logger.log(0, true, TAG, "presetValue ascii value Error : range = 0 ~ 127(dec)");
					ret = -3;
					return ret;
				}
				setData[i] = (byte) c;
			}
		}

		if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true )
		{
			ret = -4;
		}
		else if ( isProcessing() == true )
		{
			ret = -4;
		}
		else if ( !isSDConnected() )
		{
			ret = -5;
		}
		else // checkSDConnected() == true
		{
			if (isVersionAtLeast(20161104))
			{
				Logger.log(3, false, TAG, "processSDCmd b b[]");
				// Goes to SerProtocol directly rather than through processSDCmdWithValue, because
				// the payload here is a byte array.
				ret = serProtocol.processSDCmdWithBytes(cmd, setData);
				if (ret == 0xFF)
					ret = -36;
			}
		}
		return ret;
	}

	/**
	 *
	 * 
	 * @param SBPresetType
	 *            SBPresetType prefix, suffix, preamble, postamble
	 * @return preset data value, or negative error code as string (@see ErrorCode)
	 */
	@Override
	public String SB_GetBarcodePresetValue(int SBPresetType)
	{
		Logger.log(3, false, TAG, "SB_GetBarcodePresetValue");
		String ret = Integer.toString(-36);
		
		byte cmd;
		switch (SBPresetType)
		{
			case 0:
				cmd = (byte) -71;
				break;
			case 1:
				cmd = (byte) -69;
				break;
			case 2:
				cmd = (byte) -67;
				break;
			case 3:
				cmd = (byte) -65;
				break;
			default:
				Logger.log(0, true, TAG, "presetType argument Error : range = SBPresetType.PREFIX ~ SBPresetType.POSTAMBLE");
				ret = Integer.toString(-3);
				return ret;
		}
		
		if ( isReady() == false )
		{
			ret = Integer.toString(-7);
		}
		else if ( isBlocked() == true )
		{
			ret = Integer.toString(-4);
		}
		else if ( isProcessing() == true )
		{
			ret = Integer.toString(-4);
		}
		else if ( !isSDConnected() )
		{
			ret = Integer.toString(-5);
		}
		else // checkSDConnected() == true
		{
			if (isVersionAtLeast(20161104))
			{
				// A reply of "255" becomes "-36". Replies "-1" and "-32" already arrive as "Error"
				// and "Timeout error" through processSDCmdString.
				ret = processSDCmdString(cmd);
				if (Integer.toString(0xFF).equals(ret))	
					ret = Integer.toString(-36);
			}
		}
		return ret;
	}
	
	// ----------------------------------------------------------------------
	/*
	 * Reader BC methods
	 */
	
	/**
	 *
	 * @param isPress
	 *            trigger pressed or released
	 * @return 0 or negative (@see ErrorCode) 0 : success, negative : failed
	 */
	@Override
	public int BC_SetTriggerState(boolean isPress)
	{
		Logger.log(3, false, TAG, "BC_SetTriggerState");
		int ret = -4;
		
		// The battery tested is the host's, taken from the sticky battery broadcast, not the
		// device's. At level 4 or below the barcode engine is paused and the call returns -12,
		// even before isReady.
		if( getBatteryLevel() <= 4 )
		{
			if(serProtocol != null)
				serProtocol.pauseBarcode();
			ret = -12;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else if ( isSDConnected() == true &&
			(SD_GetTriggerMode() != 1) &&
			(SD_GetModeKeyEnableState() == 1) )
		{
			// Reached only when the device is connected, the trigger mode is not 1 and the mode
			// key is enabled. A disconnected device skips this rule, and the press or release is
			// forwarded.
			ret = -6;
		}
		else
		{
			if ( isPress )
			{
				// A false result gives -35. A release here passes false to barcodeReleased, while
				// SD_SetTriggerMode passes true.
				ret = serProtocol.barcodePressed() ? 0 : -35;
			}
			else
			{
				ret = serProtocol.barcodeReleased(false) ? 0 : -35;
			}
		}
		
		return ret;
	}

	/**
	 * stop barcode this method does not care current state
	 * 
	 * @return 0 or negative (@see ErrorCode) 0 : success, negative : failed
	 */
	@Override
	public int BC_PauseBarcode()
	{
		Logger.log(3, false, TAG, "BC_PauseBarcode");
		int ret = -4;
		
		if( getBatteryLevel() <= 4 )
		{
			if(serProtocol != null)
				serProtocol.pauseBarcode();
			ret = -12;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else
		{
			// Pause failure gives -34. Resume failure gives -33 and press or release failure gives
			// -35, so the three cases can be told apart.
			ret = serProtocol.pauseBarcode() ? 0 : -34;
		}
		
		return ret;
	}
	
	/**
	 * start barcode this method does not care current state
	 * 
	 * @return 0 or negative (@see ErrorCode) 0 : success, negative : failed
	 */
	@Override
	public int BC_ResumeBarcode()
	{
		Logger.log(3, false, TAG, "BC_ResumeBarcode");
		int ret = -4;
		
		if( getBatteryLevel() <= 4 )
		{
			if(serProtocol != null)
				serProtocol.pauseBarcode();
			ret = -12;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else
		{
			ret = serProtocol.resumeBarcode((BCResumeListener) null) ? 0 : -33;
		}
		
		// After a successful resume the calling thread sleeps 500 ms before returning.
		if (ret == 0)
		{
			ByteUtil.sleep(500L);
		}
		
		return ret;
	}
	
	/**
	 * start barcode this method does not care current state
	 * 
	 * @param resumeListener
	 *            receives the result of the resume operation
	 */
	@Override
	public void BC_ResumeBarcode(BCResumeListener resumeListener)
	{
		Logger.log(3, false, TAG, "BC_ResumeBarcode BCResumeListener");
		int ret = 0;
		
		// A null listener is only logged. Nothing is resumed and no result can be reported.
		if(resumeListener == null)
		{
			Logger.log(0, true, TAG, "BCResumeListener is null");
		}
		else
		{
			// Each guard failure reports its code through onCompleted and returns, so the listener
			// hears about every refusal.
			if( getBatteryLevel() <= 4 )
			{
				if(serProtocol != null)
					serProtocol.pauseBarcode();
				
				resumeListener.onCompleted(-12);
				return;
			}
			if ( isReady() == false )
			{
				resumeListener.onCompleted(-7);
				return;
			}
			if ( isBlocked() == true )
			{
				resumeListener.onCompleted(-4);
				return;
			}
			if ( isProcessing() == true )
			{
				resumeListener.onCompleted(-4);
				return;
			}
			
			// On success the listener is not called here; it has been handed to resumeBarcode. A
			// false result reports -33.
			ret = serProtocol.resumeBarcode(resumeListener) ? 0 : -33;
			
			if (ret != 0)
			{
				resumeListener.onCompleted(-33);
			}
		}
	}
	
	/**
	 * Get this device barcode status.
	 * 
	 * @return 0 if a barcode module exists, 1 if not, 2 if there is no serial
	 */
	@Override
	public int BC_GetBarcodeState()
	{
		Logger.log(3, false, TAG, "BC_GetBarcodeState");
		int ret = 1;
		
		// When the host battery is low the engine is paused and the default 1 is returned, even if
		// a controller exists. 0 needs a non-null barcodeController, and 2 means there is no
		// SerProtocol.
		if( getBatteryLevel() <= 4 )
		{
			if(serProtocol != null)
				serProtocol.pauseBarcode();
		}
		else if( serProtocol != null )
		{
			if( serProtocol.barcodeController != null )
			{
				ret = 0;
			}
		}
		else
		{
			ret = 2;
		}
		
		return ret;
	}

	@Override
	public int BC_SetBarcodeKeyFormat(int BCKeyFormat) {
		Logger.log(3, false, TAG, "BC_SetBarcodeKeyFormat");
		int ret = -36;

		// Formats 0..3 pass. The value is not sent to the attached device; it goes into a host
		// system setting.
		if ( BCKeyFormat>3 || BCKeyFormat<0 )
		{
			Logger.log(0, true, TAG, "BC_SetBarcodeKeyFormat range = SDConsts.BCKeyFormat.PTT_SCAN ~ SDConsts.BCKeyFormat.SCAN_SCAN");
			ret = -3;
		}
		else
		{
			// On API 23 and later the format is switched by a broadcast, and only on a fixed list
			// of model names matched against MODEL, DEVICE or PRODUCT. Other models keep -36.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			{
				String device = android.os.Build.DEVICE;
				String brand = android.os.Build.PRODUCT;
				String model = android.os.Build.MODEL;
				
				if("EF400".equals(model) || "EF400".equals(device) || "EF400".equals(brand)
					||"EF500".equals(model) || "EF500".equals(device) || "EF500".equals(brand)
					||"EF401".equals(model) || "EF401".equals(device) || "EF401".equals(brand)
					||"EF501".equals(model) || "EF501".equals(device) || "EF501".equals(brand))
				{
					Intent intent = new Intent();
					intent.setAction("com.bluebird.action.key_custom.switch");
					intent.putExtra("mode", BCKeyFormat);
					context.sendBroadcast(intent);
					// Sleeps 20 ms after the broadcast, then reports 0 without reading the setting
					// back.
					ByteUtil.sleep(20L);
					ret = 0;
				}
			}
			else
			{
				// Below API 23 the value is written as a system property through the custom
				// service. A missing service or a RemoteException gives -1, while other exceptions
				// and NoClassDefFoundError are logged and leave -36.
				try
				{
					ICustomService cs = ICustomService.Stub.asInterface(ServiceManager.getService("customservice"));
					if(cs != null)
					{
						try
						{
							int val = BCKeyFormat;
							cs.setBBProperty("persist.bluebird.key_custom", Integer.toString(val));
							ret = 0;
						}
						catch(RemoteException ex)
						{
							ret = -1;
						}
					}
					else
					{
						ret = -1;
					}
				}
				catch (Exception ex)
				{
					Logger.log(0, true, TAG, "This API is not supported in this device.");
				}
				catch (NoClassDefFoundError ex)
				{
					Logger.log(0, true, TAG, "This API is not supported in this device.");
				}				
			}
		}
		return ret;
	}

	@Override
	public int BC_GetBarcodeKeyFormat() {
		Logger.log(3, false, TAG, "BC_GetBarcodeKeyFormat");
		int ret = 0;

		// On API 23 and later the property is read through reflection on
		// android.os.SystemProperties.get, with "0" as the default. Any reflection failure returns
		// -36 at once.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			Class<?> c;
			String helloString = null;
			try {
				c = Class.forName("android.os.SystemProperties");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				return -36;
			}
			Method get = null;
			try {
				get = c.getMethod("get", String.class, String.class);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				return -36;
			}
			try {
				helloString = (String) (get.invoke(c, "persist.bluebird.key_custom", "0"));
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				return -36;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return -36;
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				return -36;
			}
			if(helloString == null)
			{
				ret = -36;
			}
			else
			{
				ret = Integer.parseInt(helloString);
			}			
		}
		else
		{
			// Below API 23 the custom service is asked instead. An empty value, a null value or a
			// RemoteException keeps the default 0, while a missing service class gives -36.
			try
			{
				ICustomService cs = ICustomService.Stub.asInterface(ServiceManager.getService("customservice"));
				if(cs != null)
				{
					try
					{
						String val = cs.getBBProperty("persist.bluebird.key_custom");
						if (val != null && !val.equals(""))
						{
							ret = Integer.parseInt(val);
						}
					}
					catch(RemoteException ex)
					{
						// keep the default value
					}
				}
			}
			catch(Exception ex)
			{
				Logger.log(0, true, TAG, "This API is not supported in this device.");
				ret = -36;
			}
			catch (NoClassDefFoundError ex)
			{
				Logger.log(0, true, TAG, "This API is not supported in this device.");
				ret = -36;
			}
		}	
		return ret;
	}

	/**
	 * @param BCBarcodeTriggerMode
	 *            set triggerMode(Level, Pulse, Edge, Autostand)
	 * @return 0 or negative (@see ErrorCode) 0 : success, negative : failed
	 */
	@Override
	public int BC_SetBarcodeTriggerMode(int BCBarcodeTriggerMode)
	{
		Logger.log(3, false, TAG, "BC_SetBarcodeTriggerMode");
		int ret = -4;
		
		if ( BCBarcodeTriggerMode > 3 || BCBarcodeTriggerMode < 0 )
		{
			Logger.log(0, true, TAG, "BCBarcodeTriggerMode range = "
					+"SDConsts.BCBarcodeTriggerMode.LEVEL ~ SDConsts.BCBarcodeTriggerMode.AUTOSTAND" );
			ret = -3;
		}
		else if( getBatteryLevel() <= 4 )
		{
			if(serProtocol != null)
				serProtocol.pauseBarcode();
			ret = -12;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else
		{
			// Profile 503 stores the mode name rather than a number, so the index is mapped
			// through triggerModeNames, e.g. 2 sends "Edge".
			ret = serProtocol.setBarcodeProfile(503, "value", triggerModeNames[BCBarcodeTriggerMode]);
		}
		return ret;
	}

	/**
	 * 
	 * @return Integer data bcTriggerMode, if the data value Level, Pulse, Edge, Autostand means this device's bcTriggerMode 0, 1, 2, 3 respectively
	 */
	@Override
	public int BC_GetBarcodeTriggerMode()
	{
		Logger.log(3, false, TAG, "BC_GetBarcodeTriggerMode");
		int ret = -4;
		
		if( getBatteryLevel() <= 4 )
		{
			if(serProtocol != null)
				serProtocol.pauseBarcode();
			ret = -12;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else
		{
			String trgMode = serProtocol.getBarcodeProfileString(503, "value");
			if (trgMode != null)
			{
				// The name is mapped back to its index. The strings "-36" and "-35" pass through
				// as codes, any other string gives -1, and null also gives -1.
				for (int i = 0; i < 4; i++)
				{
					if (triggerModeNames[i].equals(trgMode))
					{
						ret = i;
						return ret;
					}
				}
				if ("-36".equals(trgMode))
				{
					ret = -36;
				}
				else if ("-35".equals(trgMode))
				{
					ret = -35;
				}
				else
				{
					ret = -1;
				}
			}
			else
			{
				ret = -1;
			}
		}
		return ret;
	}

	/**
	 * Set MultiScan state, Enable MultiScanNumber/Type of barcode.
	 * 
	 * @param BCMultiScanState
	 *            disable = 0x00 | enable = 0x01
	 * @return 0 or negative (@see ErrorCode) 0 : success, negative : failed
	 */
	@Override
	public int BC_SetBarcodeMultiScan(int BCMultiScanState)
	{
		Logger.log(3, false, TAG, "BC_SetBarcodeMultiScan");
		int ret = -4;
		
		if (BCMultiScanState != 0 && BCMultiScanState != 1)
		{
			Logger.log(0, true, TAG, "BCMultiScanState range = SDConsts.BCMultiScanState.DISABLE or SDConsts.BCMultiScanState.ENABLE");
			ret = -3;
		}
		else if( getBatteryLevel() <= 4 )
		{
			if(serProtocol != null)
				serProtocol.pauseBarcode();
			ret = -12;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else
		{
			// Profile 572 holds the multi-scan on/off state as "0" or "1".
			ret = serProtocol.setBarcodeProfile(572, "value", Integer.toString(BCMultiScanState));
		}
		return ret;
	}

	/**
	 * Get MultiScan state of barcode.
	 * 
	 * @return 0 or 1 for the MultiScan state, or negative (@see ErrorCode)
	 */
	@Override
	public int BC_GetBarcodeMultiScanState()
	{
		Logger.log(3, false, TAG, "BC_GetBarcodeMultiScanState");
		int ret = -4;
		
		if( getBatteryLevel() <= 4 )
		{
			if(serProtocol != null)
				serProtocol.pauseBarcode();
			ret = -12;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else
		{
			// Read back as an int from the same profile 572.
			ret = serProtocol.getBarcodeProfileInt(572, "value");
		}
		return ret;
	}

	/**
	 * Set enable MultiScanNumber of barcode.
	 * 
	 * @param BCBarcodeMultiNumber
	 *            the maximum number of barcode is 10
	 * @return 0 or negative (@see ErrorCode) 0 : success, negative : failed
	 */
	@Override
	public int BC_SetBarcodeMultiScanNumber(int BCBarcodeMultiNumber)
	{
		Logger.log(3, false, TAG, "BC_SetBarcodeMultiScanNumber");
		int ret = -4;
		
		// Accepts 1..10; 0 is rejected.
		if (BCBarcodeMultiNumber > 10 || BCBarcodeMultiNumber <= 0)
		{
			Logger.log(0, true, TAG, "BCBarcodeMultiNumber range = "
					+"SDConsts.BCBarcodeMultiNumber.MIN ~ SDConsts.BCBarcodeMultiNumber.MAX" );
			ret = -3;
		}
		else if( getBatteryLevel() <= 4 )
		{
			if(serProtocol != null)
				serProtocol.pauseBarcode();
			ret = -12;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else
		{
			// Profile 573 holds the count as a decimal string.
			ret = serProtocol.setBarcodeProfile(573, "value", Integer.toString(BCBarcodeMultiNumber));
		}
		return ret;
	}

	/**
	 * @return 0 or positive integer , small than 10 means this device's MultiScanNumber
	 * 		-1 : There are no available devices
	 */
	@Override
	public int BC_GetBarcodeMultiScanNumber()
	{
		Logger.log(3, false, TAG, "BC_GetBarcodeMultiScanNumber");
		int ret = -4;
		
		if( getBatteryLevel() <= 4 )
		{
			if(serProtocol != null)
				serProtocol.pauseBarcode();
			ret = -12;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
			
		}
		else
		{
			// "-36" and "-35" pass through as codes and null gives -1; any other string is parsed
			// as the count.
			String amount = serProtocol.getBarcodeProfileString(573, "value");
			if (amount != null)
			{
				if ("-36".equals(amount))
				{
					ret = -36;
				}
				else if ("-35".equals(amount))
				{
					ret = -35;
				}
				else
				{
					ret = Integer.parseInt(amount);
				}
			}
			else
			{
				ret = -1;
			}
		}
		return ret;
	}

	/**
	 * Set MultiScanType of barcode.
	 * 
	 * @param BCMultiScanType
	 *            CaptureList = 0x00 | Multiline = 0x01
	 * @return 0 or negative (@see ErrorCode) 0 : success, negative : failed
	 */
	@Override
	public int BC_SetBarcodeMultiScanType(int BCMultiScanType)
	{
		Logger.log(3, false, TAG, "BC_SetBarcodeMultiScanType");
		int ret = -4;
		
		if (BCMultiScanType != 0 && BCMultiScanType != 1)
		{
			Logger.log(0, true, TAG, "BCMultiScanType range = SDConsts.BCMultiScanType.DISABLE or SDConsts.BCMultiScanType.ENABLE");
			ret = -3;
		}
		else if( getBatteryLevel() <= 4 )
		{
			if(serProtocol != null)
				serProtocol.pauseBarcode();
			ret = -12;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else
		{
			// Profile 574 holds the type 0 or 1.
			ret = serProtocol.setBarcodeProfile(574, "value", Integer.toString(BCMultiScanType));
		}
		return ret;
	}

	/**
	 * Get MultiScanType of barcode.
	 * 
	 * @return Integer data BCMultiScanType, if the data value is 0-1 means this device's BarcodeMultiScanType
	 */
	@Override
	public int BC_GetBarcodeMultiScanType()
	{
		Logger.log(3, false, TAG, "BC_GetBarcodeMultiScanType");
		int ret = -4;
		
		if( getBatteryLevel() <= 4 )
		{
			if(serProtocol != null)
				serProtocol.pauseBarcode();
			ret = -12;
		}
		else if ( isReady() == false )
		{
			ret = -7;
		}
		else if ( isBlocked() == true || isProcessing() == true )
		{
			ret = -4;
		}
		else
		{
			ret = serProtocol.getBarcodeProfileInt(574, "value");
		}
		return ret;
	}

	// ----------------------------------------------------------------------
	/*
	 * _check_ methods
	 */

	private boolean isReaderAvailable() {

		boolean result = true;
		// available is set only by the constructor and getReader, so this reflects the most recent
		// getReader arguments.
		if(available == false)
		{
			Logger.log(0, true, TAG, "Reader is not available. Retry GetReader.");
			result = false;
		}
		return result;
	}

	private boolean isSerialExists(){
		
		boolean result = true;
		if(serProtocol == null)
		{
			Logger.log(0, true, TAG, "Serial is not exist");
			result = false;
		}
		return result;
	}

	private boolean isSDConnected(){
		
		Logger.log(3, false, TAG, "isSDConnected");
		// Sends command 8 with no guards, and only 1 counts as connected, so error codes or
		// timeouts count as disconnected. Callers check isReady first, because processSDCmd uses
		// serProtocol without a null check.
		int isconnected = processSDCmd((byte) 8);
		if (isconnected != 1)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	private boolean isRFIDMode(){

		Logger.log(3, false, TAG, "isRFIDMode");
		// Only trigger mode 0 counts as RFID mode. Guard codes from SD_GetTriggerMode also count
		// as not RFID, so the inventory starts return -6.
		int mode = SD_GetTriggerMode();
		if (mode != 0)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	private boolean isReady() {
		
		// True only when the reader is available and a SerProtocol exists. It sends nothing to the
		// device.
		boolean result = isReaderAvailable() && isSerialExists();
		return result;
	}

	/**
	 * @return true if another command is running or there is no serial
	 */
	private boolean isProcessing() {

		// Defaults to true, so a missing SerProtocol counts as busy. Any non-zero state blocks,
		// e.g. 2 during an inventory or 65552 while connecting.
		boolean result = true;
		if (serProtocol != null)
		{
        		if (serProtocol.getState() != 0) 
        		{
        			Logger.log(0, true, TAG, "Can't process command. "
        					+ "Other command is processing. " + serProtocol.getState());
        		}
        		else
        		{
        			result = false;
        		}
		}
		return result;
	}
	
	private boolean isBlocked() {
		
		boolean result = false;
		if (serProtocol != null)
		{	
			// Only a firmware update in progress blocks. This is separate from the state value
			// that isProcessing reads.
			if(serProtocol.isFirmwareUpdating())
			{
				Logger.log(0, true, TAG, "Can't process command. "
						+ "blocked. Other command is processing.");
				result = true;
			}
		}
		return result;
	}

	private static int checkAccessPassword(String accessPassword)
	{
		Logger.log(3, false, TAG, "checkAccessPassword");
		int err = 0;
		// Checks only that the password is non-null and exactly 8 characters; the characters
		// themselves are not checked.
		if(accessPassword == null || accessPassword.length() != 8)
		{
			Logger.log(0, true, TAG, "accessPassword length error. "
					+ "Correct length = SDConsts.ACCESS_PASSWORD_LENGTH");
			err = -3;
		}
		return err;
	}
	
	private static int checkMemType(int RFMemType)
	{
		Logger.log(3, false, TAG, "checkMemType");
		int err = 0;
		// Memory banks 0..3 pass.
		if( RFMemType > 3 || RFMemType < 0 )
		{
			Logger.log(0, true, TAG, "RFMemType range = "
					+"SDConsts.RFMemType.RESERVED ~ SDConsts.RFMemType.USER" );
			err = -3;
		}
		return err;
	}
	
	// ----------------------------------------------------------------------
	/*
	 * Method to send Commands
	 */

	private int processSBCmd(byte commandID)
	{
		Logger.log(3, false, TAG, "processSBCmd b");
		// The SB helpers return the device byte unchanged, and each caller maps 0xFF itself.
		return serProtocol.sendSBCommand(commandID);
	}
	
	private int processSBCmdWithData(byte commandID, byte[] data)
	{
		Logger.log(3, false, TAG, "processSBCmd b[]");
		return serProtocol.sendSBCommandWithData(commandID, data);
	}
	
	private int processSDCmd(byte commandID)
	{
		Logger.log(3, false, TAG, "processSDCmd b");
		return serProtocol.sendSDCommand(commandID);
	}

	private String processSDCmdString(byte commandID)
	{
		Logger.log(3, false, TAG, "processSDCmdString b");
		String ers;

		String receivedData = serProtocol.sendSDCommandForString(commandID);

		// The replies "-1" and "-32" are turned into readable text. Every other reply passes
		// through, including "255", which is why callers still compare the result with
		// Integer.toString(0xFF).
		if( Integer.toString(-1).equals(receivedData) ) {
			ers = "Error";
		} else if (Integer.toString(-32).equals(receivedData)) {
			ers = "Timeout error";
		} else {

			ers = receivedData;
		}

		return ers;
	}
	
	private int processSDCmdWithValue(byte commandID, byte cmd)
	{
		Logger.log(3, false, TAG, "processSDCmd b b");
		return serProtocol.sendSDCommandWithValue(commandID, cmd);
	}
	
	/**
	 * Version String Compare
	 * @param checkVersion date code compared with characters 7 to 14 of the SLED version
	 * @return boolean
	 */
	private boolean isVersionAtLeast(int checkVersion)
	{
		boolean result = true;
		// The version string is fetched once and cached in clientVersion. getReader, SD_Open and
		// SD_Close clear the cache. Fetching runs SD_GetVersion, which applies its own guards.
		if(clientVersion == null)
		{
			clientVersion = SD_GetVersion();
		}
		// Missing or short strings are dropped, so the next call tries again. Error replies such
		// as "-4" or "Error" are under 15 characters and never get cached.
		if(clientVersion == null || clientVersion.length() < 15)
		{
			result = false;
			clientVersion = null;
		}
		else
		{
			// Characters 7..14 of the first 15 are parsed as an int date code. For example, a
			// string whose characters 7..14 read 20161104 passes checks for 20160608 and 20161104
			// but fails any later code. Non-digits there give false.
			String dateCode = clientVersion.substring(0, 15);
			try
			{
				int version = Integer.parseInt(dateCode.substring(7, dateCode.length()));

				if(version < checkVersion)
				{
					result = false;
				}
			}
			catch(NumberFormatException e)
			{
				result = false;
				Logger.log(0, true, TAG, "NumberFormatException");
			}
		}
		return result;
	}
	
	private int getBatteryLevel() {
		
		// battery level 체크하기 위한 intent를 생성한다.
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// registerReceiver with a null receiver returns the last sticky ACTION_BATTERY_CHANGED
		// intent without registering anything.
		Intent batteryStatus = context.registerReceiver(null, ifilter);
		
		// The raw level extra is used with no scale applied, and a missing extra reads as 0, which
		// the callers' ≤ 4 test treats as low.
		int batt = batteryStatus.getIntExtra("level", 0);
		
		return batt;
	}

	private static boolean isRFR900File(String path)
	{
		byte[] fileBytes = null;
		boolean checkOK = false;

		File file = new File(path);
		// A missing file returns false. Otherwise the whole file is read into a buffer sized to
		// its length.
		if (file.exists())
		{
			fileBytes = new byte[(int)file.length()];
			
			try
			{
				InputStream in = new FileInputStream(file);
				in.read(fileBytes);
				in.close();

				// Files of 15 bytes or fewer are rejected. For longer files, the last 15 bytes are
				// turned into characters and must contain the same module prefix that the serial
				// checks look for.
				if (fileBytes.length > 15)
				{
					// the module name is stored in the last 15 bytes of the file
					byte[] fileBytesSerial = new byte[15];
					System.arraycopy(fileBytes, fileBytes.length-15, fileBytesSerial, 0, 15);
					String parseString = bytesToAsciiString(fileBytesSerial);
					if ((parseString != null) && parseString.contains("RFR900"))
					{
						checkOK = true;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return checkOK;
	}

	private static String bytesToAsciiString(byte[] datas)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 15; i++) {
			// A negative byte formats as its unsigned hex value, e.g. -1 becomes "FF". Only the
			// first 15 entries are read, so the array must hold at least 15 bytes.
			String hex = String.format("%02X", datas[i]);
			char ch = (char) ByteUtil.parseInt(hex, 16);
			sb.append(ch);
		}
		return sb.toString();
	}

	// only RFR900 serials (without "RFR900-") are checked for region selection
	private static boolean checkRegionForSerial(int channels, final String serial)
	{
		boolean ok = true;
		// Serials without the module prefix, or with its hyphenated form, pass for every group.
		// Otherwise the group must match the unit's marker, e.g. group 2 needs J1. Group 4 rejects
		// CL units, which belong to group 8. An unknown group is only logged and still returns
		// true.
		if((serial.contains("RFR900") && !serial.contains("RFR900-"))) {
			switch (channels) {
				case 0:
					if(!serial.contains("RFR900N")) {
						Logger.log(0, true, TAG, "Not supported region.");
						ok = false;
					}
					break;
				case 1:
					if(!serial.contains("RFR900W")) {
						Logger.log(0, true, TAG, "Not supported region.");
						ok = false;
					}
					break;
				case 2:
					if(!serial.contains("RFR900J1")) {
						Logger.log(0, true, TAG, "This RFR900 can't change to other region except JAPAN_1.");
						ok = false;
					}
					break;
				case 3:
					if(!serial.contains("RFR900J2")) {
						Logger.log(0, true, TAG, "This RFR900 can't change to other region except JAPAN_2.");
						ok = false;
					}
					break;
				case 4:
					if((!serial.contains("RFR900C")) || serial.contains("RFR900CL")) {
						Logger.log(0, true, TAG, "This RFR900 can't change to other region except CHINA.");
						ok = false;
					}
					break;
				case 5:
					if(!serial.contains("RFR900EG")) {
						Logger.log(0, true, TAG, "This RFR900 can't change to other region except EGYPT.");
						ok = false;
					}
					break;
				case 6:
					if(!serial.contains("RFR900DZ")) {
						Logger.log(0, true, TAG, "This RFR900 can't change to other region except ALGERIA.");
						ok = false;
					}
					break;
				case 7:
					if(!serial.contains("RFR900MA")) {
						Logger.log(0, true, TAG, "This RFR900 can't change to other region except MOROCCO.");
						ok = false;
					}
					break;
				case 8:
					if(!serial.contains("RFR900CL")) {
						Logger.log(0, true, TAG, "This RFR900 can't change to other region except CHILE.");
						ok = false;
					}
					break;
				default:
					Logger.log(0, true, TAG, "This device has abnormal serial number");
					break;
			}
		}
		return ok;
	}

	/**
	 * Saves the current RF settings and applies the locating settings (isGet == true),
	 * or restores the saved settings (isGet == false).
	 */
	private int syncInventoryParams(final boolean isGet) {
		int ret;

		// The apply path reads each current value, saves it, and then writes the locating value,
		// stopping at the first failure. The locating values are singulation (1, 0, 15), duty
		// cycle 0, dwell 50, power 300 (30 after the ×10 scaling), toggle 1 and selection flag 3.
		// applied is set only after the last write succeeds.
		if(isGet == true) {
			if (inventoryParams == null) {
				inventoryParams = new InventoryParams();
			}
			ret = serProtocol.getRfValue(33);
			// The getters return a negative value on failure, so ret ≥ 0 means a value was read.
			// On failure ret carries that code out to the caller.
			if (ret >= 0) {
				inventoryParams.setSingulation(ret);
				ret = serProtocol.getRfValue(26);
				if (ret >= 0) {
					inventoryParams.setMinSingulation(ret);
					ret = serProtocol.getRfValue(28);
					if (ret >= 0) {
						inventoryParams.setMaxSingulation(ret);
						ret = serProtocol.setRfParams(33, Integer.toString(0x01), Integer.toString(0x00), Integer.toString(0x0F), "0");
						if (ret == 0) {
							String value = serProtocol.getRfParam(52);
							if ("".equals(value)) {
								ret = -1;
							} else {
								ret = ByteUtil.stringToInt(value);
							}
							if (ret >= 0) {
								inventoryParams.setDutyCycle(ret);
								ret = serProtocol.setRfParam(52, Integer.toString(0x00));
								if (ret == 0) {
									ret = serProtocol.getRfValue(19);
									if (ret >= 0) {
										inventoryParams.setDwell(ret);
										ret = serProtocol.setRfParams(19, Integer.toString(0x32), null, null, "0");
										if (ret == 0) {
											ret = serProtocol.getRfValue(31);
											if (ret >= 0) {
												inventoryParams.setPower(ret);
												ret = serProtocol.setRfParams(31, Integer.toString(0x12C), null, null, "0");
												if (ret == 0) {
													ret = serProtocol.getRfValue(40);
													if (ret >= 0) {
														inventoryParams.setToggle(ret);
														ret = serProtocol.setRfParams(40, Integer.toString(0x01), null, null, "0");
														if (ret == 0) {
															String value2 = serProtocol.getRfParam(39);
															if ("".equals(value2)) {
																ret = -1;
															} else {
																ret = ByteUtil.stringToInt(value2);
															}
															if (ret >= 0) {
																inventoryParams.setSelectionFlag(ret);
																ret = serProtocol.setRfParam(39, Integer.toString(0x03));
																if (ret == 0) {
																	inventoryParams.setApplied(true);
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} else if (inventoryParams == null) {
			// Nothing was saved, so there is nothing to restore, and the result is 0.
			ret = 0;
		} else {
			// The restore writes the saved values in the same order. Power is written ×10, the
			// same scaling RF_SetRadioPowerState uses, e.g. a saved 20 goes back as "200".
			ret = serProtocol.setRfParams(33, Integer.toString(inventoryParams.getSingulation()), Integer.toString(inventoryParams.getMinSingulation()), Integer.toString(inventoryParams.getMaxSingulation()), "0");
			if (ret == 0) {
				ret = serProtocol.setRfParam(52, Integer.toString(inventoryParams.getDutyCycle()));
				if (ret == 0) {
					ret = serProtocol.setRfParams(19, Integer.toString(inventoryParams.getDwell()), null, null, "0");
					if (ret == 0) {
						ret = serProtocol.setRfParams(31, Integer.toString(inventoryParams.getPower() * 10), null, null, "0");
						if (ret == 0) {
							ret = serProtocol.setRfParams(40, Integer.toString(inventoryParams.getToggle()), null, null, "0");
							if (ret == 0) {
								ret = serProtocol.setRfParam(39, Integer.toString(inventoryParams.getSelectionFlag()));
								if (ret == 0) {
									// applied is cleared and the params reset only when all six
									// writes succeed. A partial restore leaves applied true, so a
									// later successful RF_StopInventory tries again.
									inventoryParams.setApplied(false);
									inventoryParams.reset();
								}
							}
						}
					}
				}
			}
		}
		return ret;
	}

	private int setPowerLimitation(int usePower)
	{
		int ret = 0;
		Logger.log(3, false, TAG, "RF_SetPowerLimitation");
		// Accepts 0..30, and 30 is then sent as 0. It runs the full guard chain again, so each
		// region setter sends one more connection query through it.
		if (usePower < 0 || usePower > 30)
		{
			Logger.log(0, true, TAG, "RFPower range = "
					+"0 ~ SDConsts.RFPower.MAX_POWER" );
			ret = -3;
		}
		else
		{
			// 30 means no limitation
			if(usePower == 30) {
				usePower = 0;
			}

			if ( isReady() == false )
			{
				ret = -7;
			}
			else if ( isBlocked() == true )
			{
				ret = -4;
			}
			else if ( isProcessing() == true )
			{
				ret = -4;
			}
			else if ( !isSDConnected() )
			{
				ret = -5;
			}
			else if(serProtocol.getRfConfig(44) != usePower) {
				// Config 44 is read and config 43 is written only when they differ; otherwise the
				// result is 0 with no write. The write is ten times the cap, e.g. a cap of 26
				// sends "260" and 30 sends "0".
				String powerStr = Integer.toString(usePower*10);
				ret = serProtocol.setRfConfig(43, powerStr);
			}
		}
		return ret;
	}

	/**
	 * NXP_DNA KEY Insertion Enable methods
	 */
	private static int checkTamType(int tamType)
	{
		Logger.log(3, false, TAG, "check_ND_TamType");
		int err = 0;
		// TAM types 1 and 2 pass; 0 and anything above 2 give -3.
		if( tamType > 2 || tamType <= 0 )
		{
			Logger.log(0, true, TAG, "RFTamType range = "
					+"SDConsts.RFTamType.TAM1 ~ SDConsts.RFTamType.TAM2" );
			err = -3;
		}
		return err;
	}

	@Override
	public int RF_NXP_DNA_KeyInsertion(int tam, String keyData)
	{
		Logger.log(3, false, TAG, "RF_NXP_DNA_KeyInsertion");
		int ret = -3;
		if (checkTamType(tam) != -3)
		{
			Logger.log(3, false, TAG, "check_ND_KeyData");
			int len = keyData.length();
			// The key data must be exactly 32 characters, or the method returns -3.
			if ((len % 8 != 0) || (len != 32))
			{
				ret = -3;
			}
			else
			{
				Logger.log(3, true, TAG, "RFkeyData length = " + len);
				ret = 0;
			}

			if (ret != -3)
			{
				if (isReady() == false)
				{
					ret = -7;
				} else if (isProcessing() == true)
				{
					ret = -4;
				} else if (!isSDConnected())
				{
					ret = -5;
				} else
				{
					// Selection is turned off before the key is sent; a false result gives -1. The
					// verification, activation and authentication methods below do the same.
					if (serProtocol.enableSelection(false) == false)
					{
						ret = -1;
					}
					else
					{
						ret = serProtocol.nxpKeyInsertion(tam, keyData);
					}
				}
			}
		}
		return ret;
	}

	@Override
	public int RF_NXP_DNA_KeyVerification(int tam)
	{
		Logger.log(3, false, TAG, "RF_NXP_DNA_KeyVerification");
		int ret = -3;
		if (checkTamType(tam) != -3)
		{
			if (isReady() == false)
			{
				ret = -7;
			} else if (isProcessing() == true)
			{
				ret = -4;
			} else if (!isSDConnected())
			{
				ret = -5;
			} else
			{
				// Same guard chain and forced-off selection as key insertion, without the key
				// checks.
				if (serProtocol.enableSelection(false) == false)
				{
					ret = -1;
				}
				else
				{
					ret = serProtocol.nxpKeyVerification(tam);
				}
			}
		}
		return ret;
	}

	@Override
	public int RF_NXP_DNA_KeyActivation(int tam)
	{
		Logger.log(3, false, TAG, "RF_NXP_DNA_KeyActivation");
		int ret = -3;
		if (checkTamType(tam) != -3)
		{
			if (isReady() == false)
			{
				ret = -7;
			} else if (isProcessing() == true)
			{
				ret = -4;
			} else if (!isSDConnected())
			{
				ret = -5;
			} else
			{
				// Activation follows the same pattern: TAM type check, guards, then selection
				// forced off.
				if (serProtocol.enableSelection(false) == false)
				{
					ret = -1;
				}
				else
				{
					ret = serProtocol.nxpKeyActivation(tam);
				}
			}
		}
		return ret;
	}

	@Override
	public int RF_NXP_DNA_Authenticate_TAM1()
	{
		Logger.log(3, false, TAG, "RF_NXP_DNA_Authentica te_TAM1");
		int ret = -3;
		if (isReady() == false)
		{
			ret = -7;
		}
		else if (isProcessing() == true)
		{
			ret = -4;
		}
		else if (!isSDConnected())
		{
			ret = -5;
		}
		else
		{
			// TAM1 authentication takes no arguments, so only the reader guards and the selection
			// gate apply.
			if (serProtocol.enableSelection(false) == false)
			{
				ret = -1;
			}
			else
			{
				ret = serProtocol.nxpAuthenticateTam1();
			}
		}
		return ret;
	}
	
	@Override
	public int RF_NXP_DNA_Authenticate_TAM2(int RFNDMemType, int blockPtr, int blockLen)
	{
		Logger.log(3, false, TAG, "RF_NXP_DNA_Authenticate_TAM2");
		int ret = -3;
		Logger.log(3, false, TAG, "check_ND_MemType");
		int err1 = 0;
		// The memory type must be 1..3. The block pointer and block length are each limited to 0
		// or 1, and they are checked in that order after the type.
		if (RFNDMemType > 3 || RFNDMemType <= 0)
		{
			Logger.log(0, true, TAG, "RFNDMemType range = "
					+"SDConsts.RFNDMemType.EPC ~ SDConsts.RFMemType.USER" );
			err1 = -3;
		}
		if (err1 != -3)
		{
			Logger.log(3, false, TAG, "check_ND_PtrPos");
			int err2 = 0;
			if (blockPtr > 1 || blockPtr < 0)
			{
				Logger.log(0, true, TAG, "RFBlockStartPos range = "
						+"SDConsts.RFTamBlockPtr.PTR_0WORD ~ SDConsts.RFTamBlockPtr.PTR_4WORD" );
				err2 = -3;
			}
			if(err2 != -3)
			{
				Logger.log(3, false, TAG, "check_ND_PtrLen");
				int err3 = 0;
				if (blockLen > 1 || blockLen < 0)
				{
					Logger.log(0, true, TAG, "RFNDMemLen range = "
							+ "SDConsts.RFTamBlockLen.BLOCK_4WORD ~ SDConsts.RFTamBlockLen.BLOCK_8WORD");
					err3 = -3;
				}
				if (err3 != -3)
				{
					if ( isReady() == false ) { ret = -7; }
					else if ( isProcessing() == true ) { ret = -4; }
					else if ( !isSDConnected() ) { ret = -5; }
					else
					{
						// Selection is turned off before TAM2 authentication; the three checked
						// values go to nxpAuthenticateTam2 unchanged.
						if (serProtocol.enableSelection(false) == false)
						{
							ret = -1;
						}
						else
						{
							ret = serProtocol.nxpAuthenticateTam2(RFNDMemType, blockPtr, blockLen);
						}
					}
				}
			}
		}
		return ret;
	}
}
