package com.zebra.scannercontrol;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The SSI link over BLE GATT. Frames go out on the info output characteristic and come in through
 * BluetoothLEManager, each with a two-byte little-endian length in front that counts itself. The scanner
 * sends only while it has credits; requestCredits grants more on the credit output characteristic.
 */
class BluetoothLEScanner extends BluetoothScanner {

    final BluetoothDevice bluetoothDevice;
    /**
     * Counted down by BluetoothLEManager when a characteristic write is done.
     */
    CountDownLatch writeLatch = new CountDownLatch(0);
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic infoOutputCharacteristic;
    private BluetoothGattCharacteristic creditOutputCharacteristic;

    BluetoothLEScanner(Context context, BluetoothDevice device) {
        super(context);
        this.bluetoothDevice = device;
        setScannerName(device.getName());
        setScannerAddress(device.getAddress());
        setConnectionType(DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_LE);
    }

    @Override
    protected void onDataReceived(byte[] data, int length) {
        if (length > 2) {
            super.onDataReceived(Arrays.copyOfRange(data, 2, length), length - 2);
        }
    }

    @Override
    protected int writeCommand(byte[] cmd) {
        return writeFrame(cmd);
    }

    @Override
    protected int writeData(byte[] msg) {
        return writeFrame(msg);
    }

    private int writeFrame(byte[] frame) {
        if (gatt == null || infoOutputCharacteristic == null) {
            return 0;
        }
        byte[] out = new byte[frame.length + 2];
        out[0] = (byte) out.length;
        out[1] = (byte) (out.length >> 8);
        System.arraycopy(frame, 0, out, 2, frame.length);
        writeLatch = new CountDownLatch(1);
        infoOutputCharacteristic.setValue(out);
        if (!gatt.writeCharacteristic(infoOutputCharacteristic)) {
            return 0;
        }
        try {
            writeLatch.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return 1;
    }

    boolean isFirmwareUpdateInProgress() {
        return isUpdatingFirmware();
    }

    /**
     * Grants the scanner this many more frames to send (two bytes, little-endian).
     */
    boolean requestCredits(int credits) {
        if (gatt == null || creditOutputCharacteristic == null) {
            return false;
        }
        creditOutputCharacteristic.setValue(new byte[]{(byte) credits, (byte) (credits >> 8)});
        boolean written = gatt.writeCharacteristic(creditOutputCharacteristic);
        if (written) {
            BluetoothLEManager.localCredits += credits;
        }
        return written;
    }

    void setInfoOutputCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.infoOutputCharacteristic = characteristic;
    }

    void setCreditOutputCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.creditOutputCharacteristic = characteristic;
    }

    void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }
}
