package com.gardazo.xpos.otg;

import android.hardware.usb.UsbDevice;

import java.io.IOException;

/**
 * An FTDI chip: reset, baud divisor of its 3 MHz clock, data characteristics; each packet it
 * sends starts with two status bytes, which reads drop.
 */
public class FtdiDriver extends BulkPort {

    public FtdiDriver(UsbDevice device) {
        super(device);
    }

    @Override
    protected void init() throws IOException {
        control(0x40, 0x00, 0, 0, null);
    }

    @Override
    protected void setLine(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        control(0x40, 0x03, 3000000 / baudRate, 0, null);
        control(0x40, 0x04, dataBits | (parity << 8) | ((stopBits == 2 ? 2 : 0) << 11), 0, null);
    }

    @Override
    public int s(byte[] buffer, int timeoutMillis) throws IOException {
        int n = super.s(buffer, timeoutMillis);
        if (n <= 2) {
            return 0;
        }
        System.arraycopy(buffer, 2, buffer, 0, n - 2);
        return n - 2;
    }
}
