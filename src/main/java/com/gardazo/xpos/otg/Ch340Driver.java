package com.gardazo.xpos.otg;

import android.hardware.usb.UsbDevice;

import java.io.IOException;

/**
 * A CH340/CH341 through the common port: vendor start-up, then the baud rate and line control
 * registers (see Ch34x for the values).
 */
public class Ch340Driver extends BulkPort {

    public Ch340Driver(UsbDevice device) {
        super(device);
    }

    @Override
    protected void init() throws IOException {
        control(0x40, 0xA1, 0, 0, null);
    }

    @Override
    protected void setLine(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        control(0x40, 0x9A, 0x1312, Ch34x.baudValue(baudRate), null);
        control(0x40, 0x9A, 0x2518, Ch34x.lineControl(dataBits, stopBits, parity), null);
    }
}
