/*
 * Opens a QPOS reader over Bluetooth or USB. The constructor picks the service's channel once from
 * the usb flag, and open() follows the same flag: with Bluetooth it connects to the stored
 * address, and with USB it finds a permitted device and picks a serial driver from that device's
 * vendor ID. When USB finds no device it reports that no reader was detected.
 */
package ibox.pro.sdk.external.hardware.reader.qpos;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.gardazo.xpos.BluetoothPosChannel;
import com.gardazo.xpos.QPOSService;
import com.gardazo.xpos.UsbOtgChannel;

import ibox.pro.sdk.external.hardware.reader.ReaderListener;

/**
 * The P17 terminal over Bluetooth (RFCOMM to the given address) or, in USB mode, over the first
 * USB device the app may use, with the USB-serial driver its vendor ID names.
 */
public class QPOSMiniHandler extends QPOSHandler {
    private final String address;
    private final boolean usb;

    public QPOSMiniHandler(Context context, String address, ReaderListener listener, boolean usb) {
        // The channel is fixed here, so open() must take the branch that matches this same usb
        // flag.
        super(context, listener, new QPOSService(context, usb ? UsbOtgChannel.getInstance() : BluetoothPosChannel.getInstance()));
        this.address = address;
        this.usb = usb;
    }

    @Override
    protected boolean open() {
        if (!usb) {
            return pos.connect(address);
        }
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager != null) {
            // Only the first permitted device the map yields is opened. Devices without permission
            // are skipped, and no permission is requested here.
            for (UsbDevice device : manager.getDeviceList().values()) {
                if (manager.hasPermission(device)) {
                    return pos.openUsb(device, driverOf(device));
                }
            }
        }
        // Reached when there is no USB service or no permitted device.
        onRequestNoQposDetected();
        return false;
    }

    private static QPOSService.UsbOTGDriver driverOf(UsbDevice device) {
        // For example, vendor 0x0403 selects FTDI. Any vendor not listed falls back to CDCACM.
        switch (device.getVendorId()) {
            case 0x1A86: return QPOSService.UsbOTGDriver.CH340;
            case 0x10C4: return QPOSService.UsbOTGDriver.CP21XX;
            case 0x0403: return QPOSService.UsbOTGDriver.FTDI;
            case 0x067B: return QPOSService.UsbOTGDriver.PROLIFIC;
            default: return QPOSService.UsbOTGDriver.CDCACM;
        }
    }
}
