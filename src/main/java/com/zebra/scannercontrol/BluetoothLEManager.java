package com.zebra.scannercontrol;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.zebra.scannercontrol.DebugConfig.DEBUG_TYPE;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import static com.zebra.scannercontrol.DebugConfig.DEBUG_TYPE.TYPE_DEBUG;
import static com.zebra.scannercontrol.DebugConfig.getDebugNotice;
import static com.zebra.scannercontrol.DebugConfig.log;

@SuppressWarnings("deprecation")
class BluetoothLEManager 
{
	private static final String TAG = "BluetoothLEManager";
	private static final String CONNECTED_OR_DISCONNECTED_DEVICE = "connected_or_disconnected_device";

	BluetoothLEScanner connectedScanner;
	
	private BluetoothAdapter.LeScanCallback leScanCallback;
	private ScanCallback scanCallback;

	private Context context;
	
	private static BluetoothDevice connectingDevice;

	private String localMac;
	
	private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private BluetoothManager bluetoothManager;
	private BluetoothLeScanner bluetoothLeScanner;
	
	private static SDKHandler sdkHandler;
	private AsyncTaskCreditSender asyncTaskCreditSender;
	
	private LEEventHandler handler;
	
	static int localCredits;
	
	// Reassembly state for data arriving in several notification packets
	private byte buffer[] = new byte[20];
	private static int bufferOffset = 0;
	private static boolean firstPacketPending = true;
	private static int expectedLength = 0;
	private final static Object descriptorLock = new Object();

	private static BluetoothLEScanner leScanner;
	
	// GATT Characteristics and Descriptors
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic connectionRequestCharacteristic;
	private BluetoothGattCharacteristic connectionResponseCharacteristic;
	private BluetoothGattDescriptor connectionResponseDescriptor;
	private BluetoothGattCharacteristic creditOutputCharacteristic;
	private BluetoothGattCharacteristic creditInputCharacteristic;
	private BluetoothGattDescriptor creditInputDescriptor;
	private BluetoothGattCharacteristic infoOutputCharacteristic;
	private BluetoothGattCharacteristic infoInputCharacteristic;
	private BluetoothGattDescriptor infoInputDescriptor;
	
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
	    {
	    		@Override
	    		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
	    		{
	    			log(DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothGattCallback: onCharacteristicChanged: UUID = " + characteristic.getUuid() + " Data = " + getDebugNotice(characteristic.getValue()));
	    			String uuidString = characteristic.getUuid().toString();
	    			byte[] packet = characteristic.getValue();
	    			if("".equalsIgnoreCase(uuidString))
	    			{
	    				log(DEBUG_TYPE.TYPE_DEBUG, TAG, "GATT_CHARACTERISTICS_CHANGED UUID_INFO_INPUT received");

					if(firstPacketPending){
						expectedLength = 0;
						if(packet.length > 0)
							expectedLength |= (packet[0] & 0x00FF);
						if(packet.length > 1)
							expectedLength |= ((packet[1] & 0x00FF) << 8);
						log(DEBUG_TYPE.TYPE_DEBUG, TAG, "UUID_INFO_INPUT: First packet. Length=" + expectedLength);
						firstPacketPending = false;
						if(expectedLength > 20)
							buffer = new byte[expectedLength];
						appendToBuffer(packet, 0);
					}
					else
						appendToBuffer(packet, bufferOffset);

					bufferOffset += packet.length;

					// Whole message received
					if(bufferOffset >= expectedLength)
					{
						log(DEBUG_TYPE.TYPE_DEBUG, "tmpBuffer ", getDebugNotice(buffer));
						connectedScanner.onDataReceived(buffer, bufferOffset);
						buffer = new byte[20];
						bufferOffset = 0;
						expectedLength = 0;
						firstPacketPending = true;
					}

		    			localCredits--;
		    		log(DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothGattCallback: onCharacteristicChanged: localCredits = " + localCredits);
		    			if(!connectedScanner.isFirmwareUpdateInProgress()){
		    				if(localCredits <= 30)
		    					requestCredits();
		    				}
		    			}

	    		} 

	    		@Override
	    		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
	    		{
	    			log(DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothGattCallback: onCharacteristicRead");
	    		}

	    		@Override
	    		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
	    		{
	    			log(DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothGattCallback: onCharacteristicWrite");
	    			if("".equalsIgnoreCase(characteristic.getUuid().toString()))
	    			{
	    				Intent intent = new Intent();
	    				intent.putExtra("characteristics_uuid", characteristic.getUuid().toString());
	    				intent.putExtra("characteristics_data", characteristic.getValue());
	    				handler.sendMessageDelayed(handler.obtainMessage(LEEventHandler.GATT_CHARACTERISTICS_WRITE, intent), 2000);
	    			}
	    			else
	    			{
						log(DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothGattCallback: onCharacteristicWrite  characteristic = " + characteristic.getUuid() + " data = " +  getDebugNotice(characteristic.getValue()));
						if(connectedScanner != null)
							connectedScanner.writeLatch.countDown();
	    			}
	    		} 

	    		@Override
	    		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
	    		{
	    			log(DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothGattCallback: onConnectionStateChange status = " + status + " newState = " +  newState);
	        		Intent intent;
	    			switch (newState) 
	    			{
	    			case BluetoothProfile.STATE_CONNECTED:
	    				log(DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothGattCallback: onConnectionStateChange STATE_CONNECTED");
	    				intent = new Intent();
	    				intent.putExtra(CONNECTED_OR_DISCONNECTED_DEVICE, gatt.getDevice());
		    			handler.sendMessage(handler.obtainMessage(LEEventHandler.GATT_CONNECTED, intent));
		    			break;
		    			case BluetoothProfile.STATE_DISCONNECTED:
	    				log(DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothGattCallback: onConnectionStateChange STATE_DISCONNECTED");
	    				disconnectGatt();
	    				bufferOffset = 0;
	    				firstPacketPending = true;
	    				unpairDevice(gatt.getDevice());
	    				intent = new Intent();
	    				intent.putExtra(CONNECTED_OR_DISCONNECTED_DEVICE, gatt.getDevice());
		    			handler.sendMessage(handler.obtainMessage(LEEventHandler.GATT_DISCONNECTED, intent));
		    			break;
	    			default:
	    				break;
					}
	    		}

	    		@Override
	    		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
	    		{
	    			log(DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothGattCallback: onDescriptorRead");
	    		}

	    		@Override
	    		public void onDescriptorWrite(BluetoothGatt gatt,  BluetoothGattDescriptor descriptor, int status)
	    		{
	    			log(DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothGattCallback: onDescriptorWrite. UUID = " + descriptor.getUuid().toString() + " status = " + status);
	    			synchronized (descriptorLock) 
	    			{
	    				log(DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothGattCallback: onDescriptorWrite. notify WAIT_OBJECT_DESCRIPTOR_WRITE");
	    				descriptorLock.notify();
	    			}
	    		}

	    		@Override
	    		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
	    		{
	    			log(DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothGattCallback: onMtuChanged");
	    		}

	    		@Override
	    		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
	    		{
	    			log(DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothGattCallback: onReadRemoteRssi");
	    		}

	    		@Override
	    		public void onServicesDiscovered(BluetoothGatt gatt, int status)
	    		{
	    			log(DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothGattCallback: onServicesDiscovered");
	    			Intent intent = new Intent();
	    			handler.sendMessage(handler.obtainMessage(LEEventHandler.GATT_SERVICES_DISCOVERED, intent));
	    		}
        }; 


	BluetoothLEManager(Context context)
	{
		if(!bluetoothAdapter.isEnabled())
		{
			log(TYPE_DEBUG, TAG, "BluetoothLEManager: Bluetooth not enabled. Enable and wait until it enabled.");
			boolean enabling = bluetoothAdapter.enable();
			int secondsWaited = 0;
			while(enabling && !bluetoothAdapter.isEnabled() && secondsWaited++ < 10)
			{
				log(TYPE_DEBUG, TAG, "BluetoothLEManager: Bluetooth not enabled. Wait until enable");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
		log(TYPE_DEBUG, TAG, "BluetoothLEManager: Bluetooth Enabled. Continue.");
		this.context = context;
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))            {
			log(DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothLEManager: Support BLUETOOTH_LE");
		}
		else
			log(DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothLEManager: NOT Support BLUETOOTH_LE");

		bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
		}
	}

	// Calls connectGatt with TRANSPORT_LE through reflection, falling back to the overload without transport.
	private BluetoothGatt connectGattUsingReflection(BluetoothDevice device, Context context, boolean autoConnect,
	                                                 BluetoothGattCallback callback) {
		BluetoothGatt gatt = null;
		Method method = null;
		try {
			method = device.getClass()
					.getMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		if (method != null) {
			try {
				gatt = (BluetoothGatt) method.invoke(device, context, autoConnect, callback, BluetoothDevice.TRANSPORT_LE);
			} catch (IllegalAccessException | NullPointerException | InvocationTargetException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		if (gatt == null) {
			log(DEBUG_TYPE.TYPE_DEBUG, TAG, "connectGattUsingReflection: Reflection method didn't work. Use the generic one.");
			gatt = device.connectGatt(context, autoConnect, callback);
		}
		return gatt;
	}
	
	// Reads the advertised address bytes in reverse order, separated by ':'
	private String parseMacAddress(byte [] scanRecord)
	{
		StringBuilder macAddress = new StringBuilder();
		if((scanRecord[3] & 0xFF) == 0x03 && (scanRecord[4] & 0xFF) == 0x19)
		{
			if(scanRecord.length >= 17)
			{
				for(int i = 16; i > 10;i --)
				{
					macAddress.append(String.format("", scanRecord[i]));
					macAddress.append(":");
				}
				if(macAddress.length() > 1)
					macAddress.deleteCharAt(macAddress.length() - 1);
			}
		}
		else if((scanRecord[0] & 0xFF) == 0x03 && (scanRecord[1] & 0xFF) == 0x19)
		{
			if(scanRecord.length >= 14)
			{
				for(int i = 13; i > 7;i --)
				{
					macAddress.append(String.format("", scanRecord[i]));
					macAddress.append(":");
				}
				if(macAddress.length() > 1)
					macAddress.deleteCharAt(macAddress.length() - 1);
			}

		}
		return macAddress.toString().toUpperCase();
	}
	
	// Copies data into the reassembly buffer at offset, enlarging the buffer when needed
	private void appendToBuffer(byte[] data, int offset)
	{
		int required = offset + data.length;
		if(required > buffer.length)
			buffer = Arrays.copyOf(buffer, required);
		System.arraycopy(data, 0, buffer, offset, data.length);
	}

	private void sleepFor(int milliseconds)
	{
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	private boolean hasMatchingRecord(byte [] data)
	{
		if((data[3] & 0xFF) == 0x03 && (data[4] & 0xFF) == 0x19) // Type is 16 bit 
		{
			if(data.length >= 18 && (data[17] & 0xFF) == 0x80)
				return true;
		}
		else if((data[0] & 0xFF) == 0x03 && (data[1] & 0xFF) == 0x19) // Type is 16 bit
		{
			if(data.length >= 15 && (data[14] & 0xFF) == 0x20)
				return true;
		}
		return false;
	}
	
	private void unpairDevice(BluetoothDevice device) 
	{
	    if(device != null)
	    {
	    	try {
	    		Method m = device.getClass()
                        .getMethod("removeBond", (Class[]) null);
	    		m.invoke(device, (Object[]) null);
	    	} catch (Exception e) { 
	    		Log.e(TAG, "**************************************** unpairDevice Exception occurred");
	    	}
	    }
	}
	
	private boolean isScannerRecord(byte [] scanRecord)
	{
		if(scanRecord.length >= 16 &&
				(((scanRecord[3] & 0xFF) == 0x03 && (scanRecord[4] & 0xFF) == 0x19) ||
				((scanRecord[0] & 0xFF) == 0x03 && (scanRecord[1] & 0xFF) == 0x19)))
		{
			log(DEBUG_TYPE.TYPE_DEBUG, TAG, "ScanCallback: onScanResult found a matching record");
			
			if((((scanRecord[9] & 0xFF) == 0xF1 && (scanRecord[10] & 0xFF) == 0x01) || ((scanRecord[6] & 0xFF) == 0xF1 && (scanRecord[7] & 0xFF) == 0x01)))
				return true;
			
		}
		return false;
	}

	private void handleScanResult(byte[] scanRecord, BluetoothDevice device)
	{
		if(isScannerRecord(scanRecord))
		{
			Intent intent;
			log(DEBUG_TYPE.TYPE_DEBUG, TAG, "ScanCallback: onScanResult it is a Exampleco device " +  getDebugNotice(scanRecord));
			String macAddress = parseMacAddress(scanRecord);
			macAddress = macAddress.replace(":","");
			log(DEBUG_TYPE.TYPE_DEBUG, TAG, "ScanCallback: onScanResult My MAC = " + localMac + " advertised MAC= " + macAddress);
			if(macAddress.equalsIgnoreCase(localMac))
			{
				if(bluetoothManager.getConnectedDevices(BluetoothProfile.GATT).size() > 0)
				{
					BluetoothDevice connectedDevice = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT).get(0);
					log(DEBUG_TYPE.TYPE_DEBUG, TAG, "ScanCallback: onScanResult  Device already connected " + connectedDevice.getName());
				}
				else if(connectingDevice == null || !connectingDevice.getAddress().equals(device.getAddress()))
				{
					intent = new Intent();
					intent.putExtra(CONNECTED_OR_DISCONNECTED_DEVICE, device);
					handler.sendMessage(handler.obtainMessage(LEEventHandler.GATT_DEV_FOUND, intent));
					connectingDevice = device;
				}
				else
					log(DEBUG_TYPE.TYPE_DEBUG, TAG, "ScanCallback: onScanResult  Device; Address = " +  device.getAddress() + " is in connecting state.");
			}
			else
			{		

				if(hasMatchingRecord(scanRecord) && leScanner != null && leScanner.bluetoothDevice.getAddress().equalsIgnoreCase(device.getAddress()))
				{
					if(bluetoothManager.getConnectedDevices(BluetoothProfile.GATT).size() > 0)
					{
						BluetoothDevice connectedDevice = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT).get(0);
						log(DEBUG_TYPE.TYPE_DEBUG, TAG, "ScanCallback: onScanResult  Device already connected " + connectedDevice.getName());
					}
					else if(connectingDevice == null || !connectingDevice.getAddress().equals(device.getAddress()))
					{
						intent = new Intent();
						intent.putExtra(CONNECTED_OR_DISCONNECTED_DEVICE, device);
						handler.sendMessage(handler.obtainMessage(LEEventHandler.GATT_DEV_FOUND, intent));
						connectingDevice = device;
					}
					else
						log(DEBUG_TYPE.TYPE_DEBUG, TAG, "ScanCallback: onScanResult  Device; Address = " +  device.getAddress() + " is in connecting state.");

				}
				else
				{
					log(DEBUG_TYPE.TYPE_DEBUG, TAG, "ScanCallback: onScanResult MAC address NOT found. Making it available for manual connection");
					if(!sdkHandler.isDeviceAvailable(device))
					{
						log(DEBUG_TYPE.TYPE_DEBUG, TAG, "ScanCallback: onScanResult Device is not available. Making it available.");
						sdkHandler.addAvailableScanner(device);
					}
					else
						log(DEBUG_TYPE.TYPE_DEBUG, TAG, "ScanCallback: onScanResult Device is already available");
				}
			}
		}
	}
	
	private void disconnectGatt()
	{
		if(gatt != null)
		{
			gatt.disconnect();
		}
	}
	
	private void enumerateServicesAndCharacteristics()
	{
		log(DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics: Started");
		for(BluetoothGattService gattService : gatt.getServices())
		{
        	if(gattService.getUuid().toString().toLowerCase().equals(""))
        	{
        		log(DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics: LE_SERIAL_SERVICE found. Enumerating Characteristics");
        		for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics())
        		{
            		if(gattCharacteristic.getUuid().toString().toLowerCase().equals(""))
            		{
                		log(DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics: UUID_CONNECTION_REQUEST found.");
            			connectionRequestCharacteristic = gattCharacteristic;
	        			gatt.setCharacteristicNotification(connectionRequestCharacteristic, true);
            		}
            		if(gattCharacteristic.getUuid().toString().toLowerCase().equals(""))
            		{
                		log(DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics: UUID_CONNECTION_RESPONSE found.");
            			connectionResponseCharacteristic = gattCharacteristic;
	        			gatt.setCharacteristicNotification(connectionResponseCharacteristic, true);
	        			for(BluetoothGattDescriptor gattDescriptor : connectionResponseCharacteristic.getDescriptors())
						{
                            log(DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics: btGDConnectionResponse initiated.");
							connectionResponseDescriptor = gattDescriptor;
							connectionResponseDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							boolean writeDescriptor = gatt.writeDescriptor(connectionResponseDescriptor);
							log(DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics writeDescriptors:" + getDebugNotice(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) + " UUID = " + connectionResponseDescriptor.getUuid()  + " returns " + writeDescriptor);
							if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
								sleepFor(2000);
							else
								sleepFor(1000);
						}
            		}
            		if(gattCharacteristic.getUuid().toString().toLowerCase().equals(""))
            		{
                		log(DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics: UUID_CREDIT_OUTPUT found.");
                		creditOutputCharacteristic = gattCharacteristic;
        				gatt.setCharacteristicNotification(creditOutputCharacteristic, true);
            		}
            		if(gattCharacteristic.getUuid().toString().toLowerCase().equals(""))
            		{
                		log(DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics: UUID_CREDIT_INPUT found.");
                		creditInputCharacteristic = gattCharacteristic;
        				gatt.setCharacteristicNotification(creditInputCharacteristic, true);
        				for(BluetoothGattDescriptor gattDescriptor : creditInputCharacteristic.getDescriptors())
    					{
                            log(DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics: btGDCreditInput initiated.");
    						creditInputDescriptor = gattDescriptor;
    						creditInputDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    						boolean writeDescriptor = gatt.writeDescriptor(creditInputDescriptor);
							log(DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics writeDescriptors:" + getDebugNotice(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) + " UUID = " + creditInputDescriptor.getUuid() + " returns " + writeDescriptor);
							if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
								sleepFor(2000);
							else
								sleepFor(1000);
    					}
        			}
            		if(gattCharacteristic.getUuid().toString().toLowerCase().equals(""))
            		{
                		log(DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics: UUID_INFO_OUTPUT found.");
                		infoOutputCharacteristic = gattCharacteristic;
        				gatt.setCharacteristicNotification(infoOutputCharacteristic, true);
            		}
            		if(gattCharacteristic.getUuid().toString().toLowerCase().equals(""))
            		{
                		log(DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics: UUID_INFO_INPUT found.");
                		infoInputCharacteristic = gattCharacteristic;
        				gatt.setCharacteristicNotification(infoInputCharacteristic, true);
        				for(BluetoothGattDescriptor gattDescriptor : infoInputCharacteristic.getDescriptors())
    					{
                            log(DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics: btGDInfoInput initiated.");
    						infoInputDescriptor = gattDescriptor;
    						infoInputDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    						boolean writeDescriptor = gatt.writeDescriptor(infoInputDescriptor);
							log(DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics writeDescriptors:" + getDebugNotice(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) + " UUID = " + infoInputDescriptor.getUuid() + " returns " + writeDescriptor);
							if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
								sleepFor(2000);
							else
								sleepFor(1000);
    					}
        			}
            	}
        	}
		}
	}
	
	private synchronized void sendConnectionRequest()
	{
		log(DEBUG_TYPE.TYPE_DEBUG, TAG, "sendConnectionRequest: Started.");
		if(connectionRequestCharacteristic != null)
		{
			char param[] = {};
			try 
			{
				connectionRequestCharacteristic.setValue(String.valueOf(param, 0, 6).getBytes("ISO-8859-1"));
			boolean writeCharacteristic = gatt.writeCharacteristic(connectionRequestCharacteristic);
				localCredits = 60;
			log(DEBUG_TYPE.TYPE_DEBUG, TAG, "sendConnectionRequest: writeCharacteristic Data = "  + getDebugNotice(String.valueOf(param, 0, 6).getBytes("ISO-8859-1")) + " UUID = " + connectionRequestCharacteristic.getUuid() + " returns " + writeCharacteristic + ".");
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	private void requestCredits()
	{
		if(asyncTaskCreditSender != null)
		{
			log(DEBUG_TYPE.TYPE_DEBUG, TAG, "requestCredits: asyncTaskCreditSender is not null status = " + asyncTaskCreditSender.getStatus());
			if(asyncTaskCreditSender.getStatus() != AsyncTask.Status.RUNNING)
			{
				asyncTaskCreditSender = new AsyncTaskCreditSender(this);
				asyncTaskCreditSender.execute(this);
			}
		}
		else
		{
			log(DEBUG_TYPE.TYPE_DEBUG, TAG, "requestCredits: asyncTaskCreditSender is null. Create a new one.");
			asyncTaskCreditSender = new AsyncTaskCreditSender(this);
			asyncTaskCreditSender.execute(this);
		}
	}
	
	private class AsyncTaskCreditSender extends AsyncTask<BluetoothLEManager,Boolean,Boolean>
	{
		BluetoothLEManager manager;
		AsyncTaskCreditSender(BluetoothLEManager manager)
		{
			this.manager = manager;
		}
		@Override
		protected Boolean doInBackground(BluetoothLEManager... params) 
		{
			log(DEBUG_TYPE.TYPE_DEBUG, TAG, "AsyncTaskCreditSender: doInBackground requesting credit");
			int creditNeeded = 60 - localCredits;
			return manager.connectedScanner.requestCredits(creditNeeded);
		}
	}
	
	private void startLeScan()
	{
		try 
		{
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
			{
				log(DEBUG_TYPE.TYPE_DEBUG, TAG, "startLEScan: LOLLIPOP or above scanning starts. ");
				stopLeScan();
				bluetoothLeScanner.startScan(scanCallback);
			}
			else
			{
				log(DEBUG_TYPE.TYPE_DEBUG, TAG, "startLEScan: Below LOLLIPOP scanning starts. ");
				stopLeScan();
				bluetoothAdapter.startLeScan(leScanCallback);
			}
		}
		catch (Exception e)
		{
			log(DEBUG_TYPE.TYPE_DEBUG, TAG, "startLEScan: Exception " +  e.getMessage());
		}
	}

	private void stopLeScan()
	{
		try 
		{
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
			{
				log(DEBUG_TYPE.TYPE_DEBUG, TAG, "stopLEScan: LOLLIPOP or above Scan stopping ");
				bluetoothLeScanner.stopScan(scanCallback);
			}
			else
			{
				log(DEBUG_TYPE.TYPE_DEBUG, TAG, "stopLEScan: Below LOLLIPOP Scan stopping ");
				bluetoothAdapter.stopLeScan(leScanCallback);
			}
			sleepFor(1000);
		} 
		catch (Exception e)
		{
			log(DEBUG_TYPE.TYPE_DEBUG, TAG, "stopLEScan: Exception " +  e.toString());
		}
	}
	
	private synchronized void writeDescriptors()
	{
		try 
		{
			char param[] = {'\u0001', '\0'}; // 0x0001, little-endian
			byte [] descriptorData = String.valueOf(param, 0, param.length).getBytes("ISO-8859-1");
			if(connectionResponseDescriptor != null)
			{
				boolean writeDescriptor = connectionResponseDescriptor.setValue(descriptorData);
				log(DEBUG_TYPE.TYPE_DEBUG, TAG, "btGDConnectionResponse.setValue returns:" + writeDescriptor);
				synchronized (descriptorLock)
				{
				writeDescriptor = gatt.writeDescriptor(connectionResponseDescriptor);
				log(DEBUG_TYPE.TYPE_DEBUG, TAG, "writeDescriptors:" + getDebugNotice(descriptorData) + " UUID = " + connectionResponseDescriptor.getUuid() + " returns " + writeDescriptor);
					try {
						descriptorLock.wait(30000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
			}
			else
				log(DEBUG_TYPE.TYPE_ERROR, TAG, "writeDescriptors btGDConnectionResponse is null");
	
			if(creditInputDescriptor != null)
			{
				creditInputDescriptor.setValue(descriptorData);
				synchronized (descriptorLock)
				{
					boolean writeDescriptor = gatt.writeDescriptor(creditInputDescriptor);
					log(DEBUG_TYPE.TYPE_DEBUG, TAG, "writeDescriptors:" + getDebugNotice(descriptorData) + " UUID = " + creditInputDescriptor.getUuid() + " returns " + writeDescriptor);			
					try {
						descriptorLock.wait(30000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			else
				log(DEBUG_TYPE.TYPE_ERROR, TAG, "writeDescriptors btGDCreditInput is null");
			
			if(infoInputDescriptor != null)
			{
				infoInputDescriptor.setValue(descriptorData);
				synchronized (descriptorLock)
				{
					boolean writeDescriptor = gatt.writeDescriptor(infoInputDescriptor);
					log(DEBUG_TYPE.TYPE_DEBUG, TAG, "writeDescriptors:" + getDebugNotice(descriptorData) + " UUID = " + infoInputDescriptor.getUuid() + " returns " + writeDescriptor);
					try {
						descriptorLock.wait(30000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			else
				log(DEBUG_TYPE.TYPE_ERROR, TAG, "writeDescriptors btGDInfoInput is null");

			sleepFor(1000);
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
	}
	
	public void start2()
	{
		if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			log(DEBUG_TYPE.TYPE_DEBUG, TAG, "start: Cannot continue. ACCESS_COARSE_LOCATION Permission required. ");
			return;
		}
		
		handler = new LEEventHandler(this);
		
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
		{
			scanCallback = new ScanCallback() 
			{
				@Override
				public void onScanResult(int callbackType, ScanResult result) 
				{
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					{
						super.onScanResult(callbackType, result);
						ScanRecord scanRecord = result.getScanRecord();
						byte[] data = new byte[0];
						if(scanRecord != null)
							data = scanRecord.getBytes();
						handleScanResult(data, result.getDevice());
					}
				}
			};
		}
		else
		{
			leScanCallback = new BluetoothAdapter.LeScanCallback() 
			{
				@Override
				public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) 
				{
					handleScanResult(scanRecord, device);
				}
			};
		}
		startLeScan();
	}
	
    public void stop()
    {
    	log(DEBUG_TYPE.TYPE_DEBUG, TAG, "stop: BLE Scan stopping ");
		stopLeScan();
    }

    public boolean connectGatt(BluetoothDevice device) 
    {
		if(device == null)
			return false;
    	log(DEBUG_TYPE.TYPE_DEBUG, TAG, "connectGATT: connecting to " + device.getName());

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // Marshmallow and above this is the method to use
		{
			log(DEBUG_TYPE.TYPE_DEBUG, TAG, "connectGATT: Marshmallow or above. Use TRANSPORT_LE");
			gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
		}
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			log(DEBUG_TYPE.TYPE_DEBUG, TAG, "connectGATT: Lollipop. Use TRANSPORT_LE using reflection");
			gatt = connectGattUsingReflection(device, context, false, gattCallback);
		}
		else // below Lollipop there is no transport mode
		{
			log(DEBUG_TYPE.TYPE_DEBUG, TAG, "connectGATT: below Lollipop. Use connectGatt with no transport.");
			gatt = device.connectGatt(context, false, gattCallback);
		}
		return true;
    }
    
    public void setLocalMac(String mac)
    {
    	if(mac != null)
    	{
    		localMac = mac.replace(":",  "").toUpperCase();
    	}
    }

	public void setSdkHandler(SDKHandler sdkHandler) {
		BluetoothLEManager.sdkHandler = sdkHandler;
	}

	public void resetConnection(BluetoothLEScanner scanner) {
		disconnectGatt();
	}

	public void setLeScanner(BluetoothLEScanner scanner) {
		leScanner = scanner;
	}

	static class LEEventHandler extends Handler
    {
		final static int GATT_DEV_FOUND = 0;
		final static int GATT_CONNECTED = 1;
		final static int GATT_DISCONNECTED = 2;
		final static int GATT_SERVICES_DISCOVERED = 3;
		final static int GATT_CHARACTERISTICS_CHANGED = 4;
		final static int GATT_CHARACTERISTICS_WRITE = 5;
		final static int GATT_DESCRIPTOR_WRITE = 6;
    	private final BluetoothLEManager manager;
    	LEEventHandler(BluetoothLEManager manager)
    	{
    		this.manager = manager;
    	}
    	@Override
        public void handleMessage(Message msg)
    	{
            BluetoothDevice scannedDevice;
            Intent intent = (Intent) msg.obj;
            String uuid;
            switch(msg.what)
            {
                case GATT_DEV_FOUND:
                    log(DEBUG_TYPE.TYPE_DEBUG, TAG, "LEEventHandler GATT_DEV_FOUND received");
                    scannedDevice = intent.getParcelableExtra(CONNECTED_OR_DISCONNECTED_DEVICE);
					if(scannedDevice != null){
						manager.connectGatt(scannedDevice);
					}
                    break;
                case GATT_CONNECTED:
                    log(DEBUG_TYPE.TYPE_DEBUG, TAG, "LEEventHandler GATT_CONNECTED received");
                    connectingDevice = null;
                    scannedDevice = intent.getParcelableExtra(CONNECTED_OR_DISCONNECTED_DEVICE);
                    if(manager.connectedScanner == null && manager.gatt != null)
                    {
                    	manager.connectedScanner = BluetoothLEManager.sdkHandler.addAvailableScanner(scannedDevice);
                    	manager.gatt.discoverServices();
                    }
                    break;
                case GATT_DISCONNECTED:
					log(DEBUG_TYPE.TYPE_DEBUG, TAG, "LEEventHandler GATT_DISCONNECTED received");
					connectingDevice = null;
                    sdkHandler.handleScannerDisconnected();
					if(manager.gatt != null)
						manager.gatt.close();
					manager.connectedScanner = null;
                    break;
                case GATT_SERVICES_DISCOVERED:
					log(DEBUG_TYPE.TYPE_DEBUG, TAG, "LEEventHandler GATT_SERVICES_DISCOVERED received");
                    manager.enumerateServicesAndCharacteristics();
					Thread initializationThread = new Thread()
					{
						@Override
						public void run()
						{
							manager.writeDescriptors();
							if(manager.connectionRequestCharacteristic != null)
								manager.sendConnectionRequest();
						}
					};
					initializationThread.start();
                    break;
                case GATT_CHARACTERISTICS_CHANGED:
					log(DEBUG_TYPE.TYPE_DEBUG, TAG, "LEEventHandler GATT_CHARACTERISTICS_CHANGED received");
                    uuid = intent.getStringExtra("characteristics_uuid");
					log(DEBUG_TYPE.TYPE_DEBUG, TAG, "GATT_CHARACTERISTICS_CHANGED: UUID = " + uuid);
                    if("".equalsIgnoreCase(uuid))
                    {
                        log(DEBUG_TYPE.TYPE_DEBUG, TAG, "GATT_CHARACTERISTICS_CHANGED UUID_CONNECTION_RESPONSE received");
						manager.connectedScanner.setInfoOutputCharacteristic(manager.infoOutputCharacteristic);
						manager.connectedScanner.setGatt(manager.gatt);
						manager.connectedScanner.setCreditOutputCharacteristic(manager.creditOutputCharacteristic);
                        sdkHandler.handleScannerConnected(manager.connectedScanner);
                    }
                    break;
                case GATT_CHARACTERISTICS_WRITE:
					log(DEBUG_TYPE.TYPE_DEBUG, TAG, "LEEventHandler GATT_CHARACTERISTICS_WRITE received");
                    uuid = intent.getStringExtra("characteristics_uuid");
                    if("".equalsIgnoreCase(uuid))
                    {
                        if(manager.connectedScanner != null)
                        {
							manager.connectedScanner.setInfoOutputCharacteristic(manager.infoOutputCharacteristic);
							manager.connectedScanner.setGatt(manager.gatt);
							manager.connectedScanner.setCreditOutputCharacteristic(manager.creditOutputCharacteristic);
                            sdkHandler.handleScannerConnected(manager.connectedScanner);
                        }
                    }
                    break;
                case GATT_DESCRIPTOR_WRITE:
					log(DEBUG_TYPE.TYPE_DEBUG, TAG, "LEEventHandler GATT_DESCRIPTOR_WRITE received");
                    break;
            }
        }
    }
}
