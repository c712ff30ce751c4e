/*
 * Opens the bulk data path of a USB serial chip and serves it through the port and driver calls,
 * with the driver listing itself as its only port. a(connection) finds and claims the data
 * interface, keeps the connection and runs the chip's init. a(baud, ...) then hands the line
 * settings to the subclass's setLine, t and s move bytes, and close gives the interface back. Line
 * setup, reads, writes and close throw IOException until a(connection) has stored a connection, so
 * opening must come first.
 */
package com.gardazo.xpos.otg;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The part every driver shares: the first interface with a bulk IN and a bulk OUT endpoint carries
 * the data; each chip sets up the line with its own control requests.
 */
abstract class BulkPort implements UsbSerialPort, UsbSerialDriver {
    protected final UsbDevice device;
    protected UsbDeviceConnection connection;
    protected UsbInterface dataInterface;
    private UsbEndpoint in;
    private UsbEndpoint out;

    BulkPort(UsbDevice device) {
        this.device = device;
    }

    @Override
    public List<UsbSerialPort> ff() {
        return Collections.<UsbSerialPort>singletonList(this);
    }

    @Override
    public UsbDevice fe() {
        return device;
    }

    @Override
    public UsbSerialDriver fh() {
        return this;
    }

    @Override
    public void a(UsbDeviceConnection connection) throws IOException {
        // The search ends at the first interface that has both directions. If dataInterface is
        // still set from an earlier open, the loop is skipped and that interface is claimed again.
        for (int i = 0; i < device.getInterfaceCount() && dataInterface == null; i++) {
            UsbInterface intf = device.getInterface(i);
            UsbEndpoint bulkIn = null;
            UsbEndpoint bulkOut = null;
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    // When an interface has several bulk endpoints in one direction, the last one
                    // found is used.
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) bulkIn = ep;
                    else bulkOut = ep;
                }
            }
            if (bulkIn != null && bulkOut != null) {
                dataInterface = intf;
                in = bulkIn;
                out = bulkOut;
            }
        }
        // Claiming with force set detaches any kernel driver. Clearing dataInterface on failure
        // makes the next open search again.
        if (dataInterface == null || !connection.claimInterface(dataInterface, true)) {
            dataInterface = null;
            throw new IOException("no bulk data interface");
        }
        // The connection is stored before init() because the chip's start-up requests go through
        // control(), which uses this field.
        this.connection = connection;
        init();
    }

    @Override
    public void a(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        if (connection == null) {
            throw new IOException("port not open");
        }
        setLine(baudRate, dataBits, stopBits, parity);
    }

    @Override
    public int t(byte[] data, int timeoutMillis) throws IOException {
        if (connection == null) {
            throw new IOException("port not open");
        }
        // bulkTransfer gives the count it sent, which can be less than data.length, or a negative
        // value on failure.
        int n = connection.bulkTransfer(out, data, data.length, timeoutMillis);
        if (n < 0) {
            throw new IOException("write failed");
        }
        return n;
    }

    @Override
    public int s(byte[] buffer, int timeoutMillis) throws IOException {
        if (connection == null) {
            throw new IOException("port not open");
        }
        // A timeout or error becomes 0, so callers see "no bytes" rather than an exception.
        return Math.max(0, connection.bulkTransfer(in, buffer, buffer.length, timeoutMillis));
    }

    @Override
    public void close() throws IOException {
        if (connection == null) {
            throw new IOException("port not open");
        }
        connection.releaseInterface(dataInterface);
        connection.close();
        connection = null;
        dataInterface = null;
    }

    // the chip's own start-up requests
    protected void init() throws IOException {
    }

    protected abstract void setLine(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    protected void control(int requestType, int request, int value, int index, byte[] data) throws IOException {
        // Every control request waits up to 1000 ms; a null data array sends a request with no
        // data stage.
        int n = connection.controlTransfer(requestType, request, value, index, data, data == null ? 0 : data.length, 1000);
        if (n < 0) {
            throw new IOException("control request " + request + " failed");
        }
    }

    // the CDC line coding: baud rate (little-endian), stop bits (0 one, 2 two), parity, data bits
    static byte[] lineCoding(int baudRate, int dataBits, int stopBits, int parity) {
        // For 9600 baud (0x2580) with 8 data bits, one stop bit and no parity, this gives 80 25 00
        // 00 00 00 08.
        return new byte[]{(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
    }
}
