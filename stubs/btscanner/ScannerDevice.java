// Stand-in for the Bluetooth barcode scanner itself (no device here). Over SPP it is the far end of
// the RFCOMM link and writes each scanned code, ended by CR, into it. Over BLE it offers its UART
// service (TX written by the phone, RX notifying) and notifies a scan the way the stack does.
package btscanner;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class ScannerDevice {

	public static final UUID UART = UUID.fromString ("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID TX = UUID.fromString ("0783b03e-8535-b5a0-7140-a304d2495cba");
	public static final UUID RX = UUID.fromString ("0783b03e-8535-b5a0-7140-a304d2495cb8");
	private static final UUID CCCD = UUID.fromString ("00002902-0000-1000-8000-00805f9b34fb");

	private ScannerDevice () {}

	/** SPP: one scan, written to the scanner's end of the link. */
	public static void scan (OutputStream link, String code) throws IOException
	{
		link.write ((code + "\r").getBytes (StandardCharsets.US_ASCII));
		link.flush ();
	}

	/** BLE: the scanner's GATT service as the phone discovers it. */
	public static BluetoothGattService uartService ()
	{
		BluetoothGattService service = new BluetoothGattService (UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic (new BluetoothGattCharacteristic (TX,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE));
		BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic (RX,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		rx.addDescriptor (new BluetoothGattDescriptor (CCCD,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic (rx);
		return service;
	}

	/** BLE: one scan, notified on RX to the phone's GATT client. */
	public static void scan (BluetoothGatt gatt, BluetoothGattCallback callback, String code)
	{
		byte[] value = (code + "\r").getBytes (StandardCharsets.US_ASCII);
		BluetoothGattCharacteristic rx = gatt.getService (UART).getCharacteristic (RX);
		rx.setValue (value);
		callback.onCharacteristicChanged (gatt, rx, value);
	}
}
