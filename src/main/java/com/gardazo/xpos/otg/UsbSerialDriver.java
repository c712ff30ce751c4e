package com.gardazo.xpos.otg;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * A USB-serial chip driver: ff() gives its ports, fe() its device.
 */
public interface UsbSerialDriver {
    List<UsbSerialPort> ff();

    UsbDevice fe();
}
