package com.gardazo.xpos.otg;

import android.hardware.usb.UsbDevice;

import java.io.IOException;

/**
 * A CP210x: interface enable, baud rate (4 bytes, little-endian) and line control
 * (data bits, parity, stop bits) by vendor requests to the data interface.
 */
public class Cp21xxDriver extends BulkPort {

    public Cp21xxDriver(UsbDevice device) {
        super(device);
    }

    @Override
    protected void init() throws IOException {
        control(0x41, 0x00, 0x0001, dataInterface.getId(), null);
    }

    @Override
    protected void setLine(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        byte[] baud = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24)};
        control(0x41, 0x1E, 0, dataInterface.getId(), baud);
        control(0x41, 0x03, (dataBits << 8) | (parity << 4) | (stopBits == 2 ? 2 : 0), dataInterface.getId(), null);
    }
}
