package com.gardazo.xpos.otg;

import android.hardware.usb.UsbDevice;

import java.io.IOException;

/**
 * A PL2303: vendor start-up writes, then the CDC line coding and control lines on interface 0.
 */
public class ProlificDriver extends BulkPort {

    public ProlificDriver(UsbDevice device) {
        super(device);
    }

    @Override
    protected void init() throws IOException {
        control(0x40, 0x01, 0x0000, 0x01, null);
        control(0x40, 0x01, 0x0001, 0x00, null);
        control(0x40, 0x01, 0x0002, 0x44, null);
    }

    @Override
    protected void setLine(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        control(0x21, 0x20, 0, 0, lineCoding(baudRate, dataBits, stopBits, parity));
        control(0x21, 0x22, 0x03, 0, null);
    }
}
