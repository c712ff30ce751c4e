package com.gardazo.xpos.otg;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a USB-serial driver: fh() its driver, a(connection) opens it,
 * a(baud, dataBits, stopBits, parity) sets the line, t(data, timeout) writes, s(buffer, timeout)
 * reads (for IoManager), close() closes.
 */
public interface UsbSerialPort {
    UsbSerialDriver fh();

    void a(UsbDeviceConnection connection) throws IOException;

    // stopBits 1 or 2; parity 0 none, 1 odd, 2 even
    void a(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    // the bytes written
    int t(byte[] data, int timeoutMillis) throws IOException;

    // the bytes read, 0 when none came in time
    int s(byte[] buffer, int timeoutMillis) throws IOException;

    void close() throws IOException;
}
