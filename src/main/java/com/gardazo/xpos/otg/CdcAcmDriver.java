package com.gardazo.xpos.otg;

import android.hardware.usb.UsbDevice;

import java.io.IOException;

/**
 * A CDC ACM device: SET_LINE_CODING and SET_CONTROL_LINE_STATE (DTR and RTS on) on its control
 * interface (0).
 */
public class CdcAcmDriver extends BulkPort {

    public CdcAcmDriver(UsbDevice device) {
        super(device);
    }

    @Override
    protected void setLine(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        control(0x21, 0x20, 0, 0, lineCoding(baudRate, dataBits, stopBits, parity));
        control(0x21, 0x22, 0x03, 0, null);
    }
}
