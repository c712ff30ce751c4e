/*
 * Manages one USB link to an RFID reader. It finds the reader among attached devices and opens it
 * either as a serial port, serviced by a SerialInputOutputManager thread, or as a HID interface
 * reached through control and interrupt transfers; UsbSerialDisconnect tears both down. Serial
 * bytes arrive in onNewData, which rebuilds CRLF-ended lines and puts them on RFIDCommMgr's input
 * queue, while send hands outgoing text to the IO manager. NotifyConnection and
 * NotifyDisconnection move the connection state, run coreService work on a background AsyncTask
 * and report attach or detach to the registered API3UsbService listener. Shared flags such as
 * connectInProgress, powerState and emmSessionActive gate Connect, write, NotifyConnection and
 * probeReader.
 */
package com.zebra.rfid.api3;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.Level;

public class RfidUsbMgr  implements SerialInputOutputManager.Listener {

    public static String supportedRegions;
    public static String installedVersion;
    public static final int PORT_ZETI = 0;
    public static final int PORT_SSI = 1;
    /**
     * HID class request codes and report types. The type fills the high byte of wValue, so it is
     * ORed with an 8-bit report id in the feature report methods.
     */
    public static final int   REQUEST_GET_REPORT            = 0x01;
    public static final int   REPORT_TYPE_INPUT             = 0x0100;
    public static final int   REQUEST_SET_REPORT         = 0x09;
    public static final int   REPORT_TYPE_OUTPUT            = 0x0200;
    public static final int   REPORT_TYPE_FEATURE           = 0x0300;
    public static final RFIDLogger LOGGER = RFIDReader.LOGGER;
    public boolean UIdebugEnablelogs = true;
    public boolean testMode = false;
    /**
     * A value of 0 makes both Connect and NotifyConnection refuse to proceed.
     */
    public int powerState = 1;//ON by default
    public boolean resetInProgress = false;
    public int rxTimeout = 2000; //2 Second

    public boolean mInventorySessionState = false;


/**
 * UsbSerialConnect requests permission only while this is Unknown. After the first request it
 * stays Requested, so later failed opens only log a reason.
 */
private PermissionState permissionState = PermissionState.Unknown;

private SerialInputOutputManager ioManager;
/**
 * When true, a successful serial open also starts a SerialInputOutputManager thread that feeds
 * onNewData.
 */
private boolean ioEnabled = true;
/**
 * Set only after the serial port opens and the IO thread starts. The HID path in UsbSerialConnect
 * leaves it unchanged. send and read return early while it is false.
 */
private boolean usbConnected = false;
private  UsbSerialPort serialPort;
/**
 * These three are filled by HidDevice and used by the feature report and interrupt read methods.
 * UsbSerialDisconnect releases the interface and nulls the connection.
 */
private UsbInterface hidInterface =  null;
private UsbEndpoint interruptEndpoint = null;
private UsbDeviceConnection deviceConnection;

private Thread ioThread = null;

private static RfidUsbMgr instance = null;


public static String ReaderName = "NODEVICE";
public static String ReaderSerialNumber;
private static String connectionState = Constants.MESSAGE_DEVICE_DISCONNECTED;
private  API3UsbService dataListener = null;
/**
 * Static buffer holding a chunk that ended without a newline, until a later chunk completes the
 * line in onNewData.
 */
private static String partialData = null;
/**
 * getInstance assigns this again right after construction, passing the finished instance.
 */
private RfidUsbCoreService coreService = RfidUsbCoreService.getRfidUsbCoreService(this);
	/**
	 * Replaces any earlier listener. NotifyConnection and NotifyDisconnection call it without a
	 * null check, so it must be registered before they run.
	 */
	public void addDataListener(API3UsbService listener) {
		dataListener = listener;
	}
/**
 * volatile because NotifyConnection's background task clears it while other threads read it in
 * Connect, write and probeReader.
 */
private volatile boolean connectInProgress = false;
private boolean emmSessionActive = false;
private boolean probeInProgress = false;
private ENUM_SERVICE_BATTERY batteryState = ENUM_SERVICE_BATTERY.BATTERY_OK;

private enum PermissionState {
	Unknown,
	Requested,
	Granted,
	Denied
}
	/**
	 * Battery state reported by the service
	 */
	public enum ENUM_SERVICE_BATTERY {
		BATTERY_OK,
		BATTERY_LOW,
		BATTERY_CRITICAL,
		BATTERY_SHUTDOWN;

		/**
		 * Returns declaration order: BATTERY_OK gives 0 and BATTERY_SHUTDOWN gives 3.
		 */
		public int getValue() {
			return ordinal();
		}
	}

/**
 * IDs matched in UsbSerialConnect for the serial path. The same vendor with product 0x1200 takes
 * the HID path instead.
 */
private int vendorId = 0x05E0;
private int productId = 0x1701;

public class Constants {
	/**
	 * Device Disconnected
	 */
	public static final String MESSAGE_DEVICE_DISCONNECTED = "OFF";
	/**
	 * Device Connected
	 */
	public static final String MESSAGE_DEVICE_CONNECTED = "READY";
	public static final String MESSAGE_BATTERY_LOW = "Battery level low";
	public static final String MESSAGE_BATTERY_CRITICAL = "Battery level critical";
	public static final String MESSAGE_AMBIENT_TEMPERATURE_HIGH = "Ambient Temperature High";
	public static final String MESSAGE_AMBIENT_TEMPERATURE_CRITICAL = "Ambient Temperature critical";
	public static final String MESSAGE_PA_TEMPERATURE_HIGH = "PA Temperature High";
	public static final String MESSAGE_PA_TEMPERATURE_CRITICAL = "PA Temperature critical";

}


	/**
	 * Lazily creates the shared instance. Both overloads return the same object, and the Context
	 * argument of the other overload is not used.
	 */
	public static RfidUsbMgr getInstance() {
		if(null == instance) {
			instance = new RfidUsbMgr();
			instance.coreService = RfidUsbCoreService.getRfidUsbCoreService(instance);
		}
		return instance;
	}

	public static RfidUsbMgr getInstance(Context context) {
		if(null == instance) {
			instance = new RfidUsbMgr();
			instance.coreService = RfidUsbCoreService.getRfidUsbCoreService(instance);
		}
		return instance;
	}
/**
 * Opens no USB link. It returns false if any blocking condition holds and otherwise records owner
 * pid 0 and returns true. Only the first matching reason in the if-else chain is logged.
 */
public boolean Connect(String deviceName) throws RemoteException {
	LOGGER.log(Level.INFO, "Connect: Attempting to connect, Client Name: " + deviceName + ", Client PID: " + Binder.getCallingPid());
		if (batteryState == ENUM_SERVICE_BATTERY.BATTERY_SHUTDOWN || isFirmwareInstallationInProgress() ||connectInProgress|| resetInProgress || powerState == 0 || emmSessionActive) {
			if (connectInProgress) {
				LOGGER.log(Level.WARNING, "Connection Failure - Connection in Progress");
			} else if (resetInProgress) {
				LOGGER.log(Level.WARNING, "Connection Failure - Reset in Progress");
			} else if (isFirmwareInstallationInProgress()) {
				LOGGER.log(Level.WARNING, "Connection Failure - FW update in Progress");
			} else if (batteryState == ENUM_SERVICE_BATTERY.BATTERY_SHUTDOWN) {
				LOGGER.log(Level.WARNING, "Connection Failure - Battery shutdown");
			} else if (powerState == 0) {
				LOGGER.log(Level.WARNING, "Connection Failure - Reader powered off");
			} else if (emmSessionActive) {
				LOGGER.log(Level.WARNING, "Connection Failure - EMM session in Progress");
			}
			return false;
		}
		RFIDConnectionMgr.getRfidConnectionMgr().setOwnerPid(0);
		// The attach message is logged only if the connection manager reports an owner other than
		// -1 after the set.
		if(RFIDConnectionMgr.getRfidConnectionMgr().getOwnerPid() != -1) {
			LOGGER.log(Level.INFO, "CLIENT CONNECTED -Posting Device attached  "+connectionState);
		}
		return true;
	}
	public boolean Disconnect() {
		UsbSerialDisconnect();
		return true;
	}

public String GetAvailableReader() {
		LOGGER.log(Level.INFO, "GetAvailableReader = "+ReaderName);
		return ReaderName;
	}


	/**
	 * Takes the first HID-class interface. Because hidInterface is a field, a later call skips the
	 * search and reuses the interface found earlier. Throws IllegalArgumentException if there is
	 * no interface or endpoint, and IOException if the open or claim fails.
	 */
	public void HidDevice (Context context,UsbDevice device) throws IOException {
		// Find the HID interface and its interrupt IN endpoint, then claim the interface
		for (int i = 0; hidInterface == null && i < device.getInterfaceCount(); i++) {
			if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
				hidInterface = device.getInterface(i);

				for (int j = 0; j < hidInterface.getEndpointCount(); j++)
				{
					UsbEndpoint usbEndpnt = hidInterface.getEndpoint(j);
					if (usbEndpnt.getDirection() == UsbConstants.USB_DIR_IN && usbEndpnt.getType() == UsbConstants.USB_ENDPOINT_XFER_INT)
						interruptEndpoint = usbEndpnt;
				}
			}
		}

		if (hidInterface == null) {
			throw new IllegalArgumentException("Device has no HID interface");
		} else if (interruptEndpoint == null) {
			throw new IllegalArgumentException("Device has no INTERRUPT IN endpoint (type USB_ENDPOINT_XFER_INT, direction USB_DIR_IN");
		} else {
				usbManager =
						(UsbManager) context.getSystemService(Context.USB_SERVICE);
				deviceConnection = usbManager.openDevice(device);
				if (deviceConnection == null) {
					throw new IOException("Failed to open HID device");
				}
				if (!deviceConnection.claimInterface(hidInterface, true)) {
					deviceConnection.close();
					deviceConnection = null;
					throw new IOException("Failed to claim HID interface");
				}
		}
	}



public void SetLedBlinkEnable(boolean enable) {
}


public void Unbind() {
}
public void UsbDisconnect() {
	UsbSerialDisconnect();
}


/**
 * Starts at most one background connect. It returns early when powered off, already connecting,
 * already connected or in an EMM session. The task waits delay ms, then runs ConnectOperation; on
 * success it fetches reader information, marks the state connected and reports READER_ATTACHED
 * with ReaderName to the listener.
 */
public void NotifyConnection(int delay)
{
	LOGGER.log(Level.INFO,"NotifyConnection");
	if(powerState == 0 || connectInProgress || connectionState == Constants.MESSAGE_DEVICE_CONNECTED  || emmSessionActive) {
		return;
	}
	// Set on the caller's thread before the task is scheduled, so a second call made meanwhile
	// returns early instead of starting another task.
	connectInProgress = true;
	new AsyncTask<Void, Void, Boolean>() {
		@Override
		@SuppressLint("StaticFieldLeak")
		protected Boolean doInBackground(Void... unused) {
			// An interrupted sleep is logged and the connect attempt still goes ahead.
			try
			{Thread.sleep(delay);}
			catch (InterruptedException e)
			{LOGGER.log(Level.WARNING, "RfidUsbMgr:"+"NotifyConnection Thread sleep exception", Log.getStackTraceString(e));}

			try {
			boolean connectStatus = coreService.ConnectOperation();

			if(connectStatus == false)
				LOGGER.log(Level.WARNING, "NotifyConnection, Failed to connect");
			else
			{
				coreService.getReaderInformation();
				LOGGER.log(Level.INFO, "NotifyConnection = "+ENUM_SERVICE_STATUS.READER_ATTACHED.name());
				connectionState = Constants.MESSAGE_DEVICE_CONNECTED;
				try
				{dataListener.onStatusChanged(ENUM_SERVICE_STATUS.READER_ATTACHED.ordinal(), ReaderName);}
				catch (RemoteException re)
				{re.printStackTrace();}
			}

			} finally {
			// Cleared in finally so an exception from ConnectOperation cannot leave later
			// NotifyConnection, write and probeReader calls locked out.
			connectInProgress = false;
			}
			return null;
		}
	}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
}
/**
 * Reports detach once per connection, since a second call finds the state already disconnected.
 * Clearing connectInProgress lets the next NotifyConnection proceed.
 */
public void NotifyDisconnection()
{
	if(connectionState == Constants.MESSAGE_DEVICE_DISCONNECTED)
		return;
	LOGGER.log(Level.INFO, "NotifyDisconnection = "+ENUM_SERVICE_STATUS.READER_DETACHED.name());
	connectionState = Constants.MESSAGE_DEVICE_DISCONNECTED;
	connectInProgress = false;
	try
	{
		dataListener.onStatusChanged(ENUM_SERVICE_STATUS.READER_DETACHED.ordinal(), ReaderName);
	}
	catch (RemoteException re)
	{
		re.printStackTrace();
	}
}

public void fetchReaderInformation(){
	// Passes whatever name UsbSerialConnect last set, or NODEVICE if no reader has been found.
	RFIDConnectionMgr.getRfidConnectionMgr().setReaderName(ReaderName);
}
public void ledBlink() {
}
public boolean isUsbSerialPortOpen()
{
	return usbConnected;
}

/**
 * Takes effect on the next serial connect. The value must be below the driver's port count:
 * PORT_SSI (1) on a one-port driver makes the connect fail.
 */
public void setPortNum(int num)
{
	portNum = num;
}

/**
 * usbConnected is cleared first so send and read stop. The IO thread is then stopped before the
 * port closes, and a HID connection is released and closed. Close errors are ignored and the
 * fields end up null, so repeated calls are harmless.
 */
public void UsbSerialDisconnect()
{
	usbConnected = false;
	if(ioManager != null)
	{
		ioManager.stop();
	}
	ioManager = null;
	try
	{
		if (serialPort != null) {
			serialPort.close();
		}
	}
	catch (IOException e) { }
	serialPort = null;
	if (deviceConnection != null) {
		if (hidInterface != null) {
			deviceConnection.releaseInterface(hidInterface);
		}
		deviceConnection.close();
		deviceConnection = null;
	}
}
private int portNum = PORT_ZETI;
/**
 * Returns true at once if already connected. The HID product returns true as soon as it is seen,
 * unless its interface cannot be opened or claimed.
 * On the serial path the last matching device is used.
 */
public boolean UsbSerialConnect(Context context)
{
	if(usbConnected)
	{
		LOGGER.log(Level.INFO, "UsbSerialConnect connected ");
		return true;
	}

	UsbDevice device = null;
	UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

	for (UsbDevice v : usbManager.getDeviceList().values()) {
		LOGGER.log(Level.INFO, "device ID = "+v.getDeviceId()+" vId "+v.getVendorId()+"pId  " + v.getProductId());
		if (v.getVendorId() == vendorId && v.getProductId() == productId) {
			if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.LOLLIPOP) {
				LOGGER.log(Level.INFO, "device Name = "+v.getDeviceName()+" product Name "+v.getProductName()+"serial no =  "+v.getSerialNumber());
				// On API 21 and above, a matching device whose product name lacks both accepted
				// prefixes ends the whole search with false.
				if(v.getProductName().startsWith("RFD40") || v.getProductName().startsWith("RFD90") )
				{
					// The reader name is product name followed by serial, so name "ABC" and serial
					// "123" give "ABC123".
					ReaderName = v.getProductName()+v.getSerialNumber();
					ReaderSerialNumber = v.getSerialNumber();
				}
				else
					return false;
			}

			device = v;
		} else if (v.getVendorId() == vendorId && v.getProductId() == 0x1200) {
			if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.LOLLIPOP) {
				LOGGER.log(Level.INFO, "device Name = "+v.getDeviceName()+" product Name "+v.getProductName()+"serial no =  "+v.getSerialNumber());
				ReaderName = "RFD40-HID";
				ReaderSerialNumber = v.getSerialNumber();

				try {
					HidDevice(context,v);
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}

			// An IOException from HidDevice gives false. An IllegalArgumentException propagates to
			// the caller.
			return true;
		}
	}

	if (device == null) {
		LOGGER.log(Level.WARNING, "RfidUsbMgr: connection failed: device not found");
		return false;
	}

	UsbSerialDriver driver = SerialDeviceProber.getDefault().probeDevice(device);
	if (driver == null) {
		LOGGER.log(Level.WARNING, "RfidUsbMgr: connection failed: no driver for device");
		return false;
	}
	// Fails when portNum is not a valid index: a driver with one port accepts only 0.
	if (driver.getPorts().size() <= portNum) {
		LOGGER.log(Level.WARNING, "RfidUsbMgr: connection failed: not enough ports at device");
		return false;

	}
	serialPort = driver.getPorts().get(portNum);
	UsbDeviceConnection usbConnection = usbManager.openDevice(driver.getDevice());
	// The first failed open without permission sends a request whose reply arrives as the
	// GRANT_USB broadcast. false is returned, so the caller must connect again once permission is
	// granted.
	if (usbConnection == null && permissionState == PermissionState.Unknown && !usbManager.hasPermission(driver.getDevice())) {
		permissionState = PermissionState.Requested;
		PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.zebra.rfid.api3.GRANT_USB"), 0);
		usbManager.requestPermission(driver.getDevice(), usbPermissionIntent);
		return false;
	}
	if (usbConnection == null) {
		if (!usbManager.hasPermission(driver.getDevice()))
			LOGGER.log(Level.WARNING, "RfidUsbMgr: connection failed: permission denied");
		else
			LOGGER.log(Level.WARNING, "RfidUsbMgr: connection failed: open failed");
		return false;
	}

	try {
		// Any exception while opening or starting the thread is rolled back through
		// UsbSerialDisconnect, leaving the fields null and usbConnected false.
		serialPort.open(usbConnection);
		if(ioEnabled) {
			ioManager = new SerialInputOutputManager(serialPort, this);
			ioThread = new Thread( ioManager);
			ioThread.setPriority(Thread.MAX_PRIORITY);
			ioThread.start();
		}
		usbConnected = true;
	} catch (Exception e) {
		LOGGER.log(Level.WARNING, "RfidUsbMgr: connection failed: " + e.getMessage());
		UsbSerialDisconnect();
		return false;
	}
	return true;
} // end of UsbConnect

	public void write(String line)
	{
		// Commands are dropped while a connect is running. The firmware check returns false in
		// this class, so only connectInProgress blocks writes here.
		if(!isFirmwareInstallationInProgress() && !connectInProgress) {
			RFIDCommMgr.getRfidCommMgr().StreamWrite(line, false);
		} else {
			LOGGER.log(Level.INFO, "Command dropped ->"+" ["+Binder.getCallingPid()+"] " + line);
		}
	}

  /*
	methods from SerialInputOutputManager.Listener
	 */
	@Override
	public void onRunError(Exception e) {
	}

	@Override
	public void onNewData(byte[] data) {
		String str = new String(data, StandardCharsets.UTF_8);
		LOGGER.log(Level.INFO, "<<<<<< APP-DATA-RAW = "+str);
		if(str.length() > 2) {
			if(!str.endsWith("\r\n")) {
				LOGGER.log(Level.INFO, " Data pkt incomplete <<< APP-DATA = "+str.length()+ " "+str);
				// A chunk ending only in LF has each LF turned into CRLF and is joined to any
				// pending partial data, so it is handled like a complete chunk.
				if(str.endsWith("\n")) {
					LOGGER.log(Level.INFO, " Data pkt incomplete with just new line <<< APP-DATA = "+str.length()+ " "+str);
					str = str.replaceAll("\n","\r\n");
					if (partialData != null) {
						str = partialData + str;
						partialData = null;
					}
				} else {

					if (partialData == null) {
						partialData = str;
					} else {
						partialData += str;
					}
					return;
				}
			} else if(partialData!= null)
			{
				str = partialData + str;
				partialData = null;
			} else
			{
				partialData = null;
			}
			LOGGER.log(Level.INFO, "<<<<<< APP-DATA-SDK = "+str);
			// split drops trailing empty strings and the loop skips empty ones. Each remaining
			// line is queued with its CRLF restored, for example "a\r\n\r\nb\r\n" queues "a\r\n"
			// and "b\r\n".
			String[] lines = str.split("\r\n");
			int i = 0;
			for (String temp_str :  lines ) {
				try {
					if(!lines[i].isEmpty()) {
						LOGGER.log(Level.INFO, "<<<<<< APP-DATA-SDK0 = " + lines[i] + "\r\n");
						RFIDCommMgr.getRfidCommMgr().inputQueue.put(lines[i] +"\r\n");
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				i++;
			}
		} else {
			// Chunks of 2 or fewer characters, such as a bare "\r\n", first flush any pending
			// partial data as its own CRLF-ended line. The short chunk is then queued unchanged.
			try {
				if(partialData!= null)
				{
					LOGGER.log(Level.INFO, "<<<<<< APP-DATA->SDK1 = " + partialData + "\r\n");
					RFIDCommMgr.getRfidCommMgr().inputQueue.put(partialData+"\r\n");
					partialData = null;
				}
				LOGGER.log(Level.INFO, "<<<<<< APP-DATA->SDK2 = " + str);
				RFIDCommMgr.getRfidCommMgr().inputQueue.put(str);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Encodes with the platform default charset and queues the bytes on the IO manager's write
	 * path. Exceptions go to onRunError, whose body is empty.
	 */
	public void send(String str) {
		try{
            if(!usbConnected) {
                LOGGER.log(Level.INFO, "RfidUsbMgr: not connected");
                return;
            }
			byte[] data = (str).getBytes();
			LOGGER.log(Level.INFO, ">>>>>> APP-DATA "+str);
			ioManager.writeAsync(data);
		} catch (Exception e) {
            onRunError(e);
		}
	}

	/**
	 * Reads once into an 8192-byte buffer and sends exactly the bytes read through onNewData, the
	 * same path the IO thread uses. An IOException tears the connection down.
	 */
	public void read() {
		if(!usbConnected) {
            LOGGER.log(Level.INFO, "RfidUsbMgr: not connected");
            return;
        }
		try {
			byte[] buffer = new byte[8192];
			int length = serialPort.read(buffer, 0);
			LOGGER.log(Level.INFO, "<<< sendDataForApp-usb-read = "+new String(buffer, 0, length, StandardCharsets.UTF_8));
			onNewData(Arrays.copyOf(buffer, length));
		} catch (IOException e) {
            LOGGER.log(Level.INFO, "RfidUsbMgr: connection lost while reading: ");
			UsbSerialDisconnect();
		}
	}





////////////HID Device method /////
private UsbManager usbManager;


	/**
	 * reportId must fit in 8 bits because it fills the low byte of wValue. For example, id 1 gives
	 * 0x0301. Requires a successful HidDevice call first, since deviceConnection and hidInterface
	 * are set there.
	 */
	public int sendFeatureReport(int reportId, byte[] data, int length) {
		if ((reportId & 0xFF) != reportId) throw new IllegalArgumentException("reportId may only set the lowest 8 bits");
		return deviceConnection.controlTransfer(UsbConstants.USB_TYPE_CLASS |0x01 /* to interface */ | UsbConstants.USB_DIR_OUT,
				REQUEST_SET_REPORT, REPORT_TYPE_FEATURE | reportId, hidInterface.getId(), data, length, 0);
	}
	/**
	 * Same 8-bit rule as above. Here id 1 gives wValue 0x0301, and wIndex is the claimed
	 * interface's id.
	 */
	public int getFeatureReport(int reportId, byte[] data, int length) {
		if ((reportId & 0xFF) != reportId) throw new IllegalArgumentException("reportId may only set the lowest 8 bits");
		return deviceConnection.controlTransfer(UsbConstants.USB_TYPE_CLASS | 0x01/* to interface */ | UsbConstants.USB_DIR_IN,
				REQUEST_GET_REPORT, REPORT_TYPE_FEATURE | reportId, hidInterface.getId(), data, length, 0);
	}

	/**
	 * Reads from the HID interrupt IN endpoint found by HidDevice, with timeout 0. Android's
	 * bulkTransfer returns the byte count, or a negative value on failure.
	 */
	public int read(byte[] data,int length)
	{
		return deviceConnection.bulkTransfer(interruptEndpoint, data, length, 0);
	}


	/**
	 * Sends feature report id 1 (wValue 0x0301) using a 1024-byte buffer. Only the first three
	 * bytes are set and the rest stay zero.
	 */
	public void switchMode() {
		byte[] cmd = new byte[1024];
		cmd[0] = (byte) 0x08;
		cmd[1] = (byte) 0x04;
		cmd[2] = (byte) 0x00;
		sendFeatureReport(1, cmd, 1024);
	}

	public boolean isFirmwareInstallationInProgress() {
		return false;
	}


/**
 * Forwards reader text to the listener and returns true in every case. A 2-character string is
 * passed unchanged and followed by an empty string. Longer strings lose every CR and LF and are
 * sent only if something remains, so "OK\r\n" arrives as "OK".
 */
public boolean sendDataforApp(String str) {
	if(dataListener != null) {
		if(str.length() ==2) {
			LOGGER.log(Level.INFO,str);

			try {
				dataListener.onDataReceived(str);
				dataListener.onDataReceived("");
			} catch (RemoteException re) {
				re.printStackTrace();
			}
			return true;
		}
		str = str.replaceAll("\n", "").replaceAll("\r", "");
		if(str.length() > 0) {
			try {
				dataListener.onDataReceived(str);
			} catch (RemoteException re) {
				re.printStackTrace();
			}
		}
	}
	return true;
}

/**
 * Probes whether the reader is present by sending a keepalive command
 */
public void probeReader()
{
	// Skipped while a probe or connect is already running, so probes never overlap with each other
	// or with NotifyConnection's task.
	if(!probeInProgress && !connectInProgress ) {
		probeInProgress = true;
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... unused) {
				try {
					RFIDCommMgr.CommandData readerStatusCommand = new RFIDCommMgr.CommandData(Binder.getCallingPid(), "keepalive\r\n", true);
					RFIDCommMgr.getRfidCommMgr().StreamWrite(readerStatusCommand);
					String response = readerStatusCommand.getResponse();
					// A response containing this text starts an immediate connect with no delay.
					if (response.contains("ASCII Connection not present")) {
						NotifyConnection(0);
					}
				} catch (Throwable thr) {
					// Do nothing
				}
				// Reset after the catch, so a failed or thrown probe still allows the next one.
				probeInProgress = false;
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
}
