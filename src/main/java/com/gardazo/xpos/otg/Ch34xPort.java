/*
 * Drives a CH34x chip directly over an Android USB connection, without the BulkPort path. The
 * caller opens the device, then calls initUart and setConfig, then moves data with writeData and
 * readData, and finally calls closeDevice.
 */
package com.gardazo.xpos.otg;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * The CH34x path with its own calls: openDevice asks for the permission it lacks (a broadcast
 * "<package>.USB_PERMISSION" answers) or claims the chip's interface, initUart and
 * setConfig program it, writeData / readData move bytes over its bulk endpoints (reads wait up to
 * 100 ms), closeDevice ends it. deviceConnection stays null when the open fails.
 */
public class Ch34xPort {
    private final UsbManager usbManager;
    private final Context context;
    private final String packageName;
    public UsbDeviceConnection deviceConnection;
    private UsbInterface usbInterface;
    private UsbEndpoint in;
    private UsbEndpoint out;

    public Ch34xPort(UsbManager usbManager, Context context, String packageName) {
        this.usbManager = usbManager;
        this.context = context;
        this.packageName = packageName;
    }

    public void openDevice(UsbDevice device) {
        // Without permission this only sends the request and returns with deviceConnection null.
        // openDevice has to be called again once the broadcast reports the grant.
        if (!usbManager.hasPermission(device)) {
            Intent intent = new Intent(packageName + ".USB_PERMISSION").setPackage(packageName);
            usbManager.requestPermission(device,
                    PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
            return;
        }
        // Only interface 0 is searched, unlike BulkPort, which scans every interface.
        UsbInterface intf = device.getInterface(0);
        for (int e = 0; e < intf.getEndpointCount(); e++) {
            UsbEndpoint ep = intf.getEndpoint(e);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
                else out = ep;
            }
        }
        if (in == null || out == null) {
            return;
        }
        UsbDeviceConnection connection = usbManager.openDevice(device);
        // If the claim fails, the opened connection is closed and deviceConnection stays null.
        if (connection != null && connection.claimInterface(intf, true)) {
            usbInterface = intf;
            deviceConnection = connection;
        } else if (connection != null) {
            connection.close();
        }
    }

    public boolean initUart() {
        // initUart, setConfig and writeData use deviceConnection without a null check, so they
        // need a successful openDevice first.
        return deviceConnection.controlTransfer(0x40, 0xA1, 0, 0, null, 0, 1000) >= 0;
    }

    // flowControl: 0 none, otherwise RTS/CTS
    public boolean setConfig(int baudRate, byte dataBits, byte stopBits, byte parity, byte flowControl) {
        // Each control result is either 0 or negative, and OR keeps the sign bit: 0 | -1 | 0 = -1.
        // So one failed request makes the whole call return false.
        int ok = deviceConnection.controlTransfer(0x40, 0x9A, 0x1312, Ch34x.baudValue(baudRate), null, 0, 1000);
        ok |= deviceConnection.controlTransfer(0x40, 0x9A, 0x2518, Ch34x.lineControl(dataBits, stopBits, parity), null, 0, 1000);
        ok |= deviceConnection.controlTransfer(0x40, 0xA4, flowControl == 0 ? 0xFF : 0x9F, 0, null, 0, 1000);
        return ok >= 0;
    }

    public int writeData(byte[] data, int length) {
        return deviceConnection.bulkTransfer(out, data, length, 1000);
    }

    public int readData(byte[] buffer, int length) {
        // On a timeout, bulkTransfer also returns a negative value, so -1 can mean no data within
        // 100 ms as well as a closed port.
        return deviceConnection == null ? -1 : deviceConnection.bulkTransfer(in, buffer, length, 100);
    }

    public void closeDevice() {
        if (deviceConnection != null) {
            // The interface is released before the connection is closed; clearing the field turns
            // later reads into -1.
            deviceConnection.releaseInterface(usbInterface);
            deviceConnection.close();
            deviceConnection = null;
        }
    }
}
