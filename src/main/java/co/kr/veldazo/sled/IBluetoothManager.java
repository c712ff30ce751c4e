/*
 * Link-control calls that a Bluetooth sled reader exposes to the app: switching the adapter,
 * listing paired devices, scanning, connecting by address, unpairing, and naming the connected
 * device.
 */
package co.kr.veldazo.sled;

import android.bluetooth.BluetoothDevice;

import java.util.Set;

/**
 * The Bluetooth link calls of the Bluetooth sled reader.
 */
public interface IBluetoothManager {
   boolean BT_Enable();
   boolean BT_IsEnabled();
   Set<BluetoothDevice> BT_GetPairedDevices();
   boolean BT_Disable();
   int BT_GetConnectState();
   boolean BT_StartScan();
   boolean BT_StopScan();
   int BT_Connect(String address);
   int BT_Disconnect();
   boolean BT_UnpairDevice(String address);
   boolean BT_UnpairAllDevices();
   String BT_GetConnectedDeviceName();
   String BT_GetConnectedDeviceAddr();
}
