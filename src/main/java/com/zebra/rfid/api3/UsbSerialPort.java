package com.zebra.rfid.api3;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/**
 * One CDC-ACM serial function of a USB device: a communication interface and the data interface
 * with its bulk IN and OUT endpoints.
 */
public class UsbSerialPort {

	private static final int USB_RECIP_INTERFACE = 0x01;
	private static final int SET_CONTROL_LINE_STATE = 0x22;
	private static final int CONTROL_DTR = 0x01;
	private static final int CONTROL_RTS = 0x02;

	private final UsbInterface controlInterface;
	private final UsbInterface dataInterface;
	private volatile UsbDeviceConnection connection = null;
	private UsbEndpoint readEndpoint = null;
	private UsbEndpoint writeEndpoint = null;

	UsbSerialPort(UsbInterface controlInterface, UsbInterface dataInterface) {
		this.controlInterface = controlInterface;
		this.dataInterface = dataInterface;
	}

	/**
	 * Claims both interfaces and raises DTR and RTS, which tells the device a host is listening.
	 * On failure the connection is closed again.
	 */
	public void open(UsbDeviceConnection connection) throws IOException {
		if (this.connection != null)
			throw new IOException("Already open");
		try {
			if (!connection.claimInterface(controlInterface, true))
				throw new IOException("Could not claim control interface");
			if (!connection.claimInterface(dataInterface, true))
				throw new IOException("Could not claim data interface");
			for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
				UsbEndpoint ep = dataInterface.getEndpoint(i);
				if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
					continue;
				if (ep.getDirection() == UsbConstants.USB_DIR_IN)
					readEndpoint = ep;
				else
					writeEndpoint = ep;
			}
			if (readEndpoint == null || writeEndpoint == null)
				throw new IOException("No bulk endpoints on data interface");
			if (connection.controlTransfer(UsbConstants.USB_TYPE_CLASS | USB_RECIP_INTERFACE, SET_CONTROL_LINE_STATE,
					CONTROL_DTR | CONTROL_RTS, controlInterface.getId(), null, 0, 5000) < 0)
				throw new IOException("Could not set control line state");
		} catch (IOException e) {
			connection.close();
			throw e;
		}
		this.connection = connection;
	}

	public void close() throws IOException {
		UsbDeviceConnection c = connection;
		if (c == null)
			throw new IOException("Already closed");
		connection = null;
		c.releaseInterface(dataInterface);
		c.releaseInterface(controlInterface);
		c.close();
	}

	/**
	 * Returns the number of bytes read, 0 when timeout (ms; 0 waits for ever) passed without data.
	 * A failed transfer before the timeout means the device is gone.
	 */
	public int read(byte[] dest, int timeout) throws IOException {
		UsbDeviceConnection c = connection;
		if (c == null)
			throw new IOException("Port not open");
		long start = System.currentTimeMillis();
		int n = c.bulkTransfer(readEndpoint, dest, dest.length, timeout);
		if (n < 0) {
			if (timeout == 0 || System.currentTimeMillis() - start < timeout)
				throw new IOException("Connection lost");
			return 0;
		}
		return n;
	}

	/**
	 * Sends all of src, as many transfers as it takes.
	 */
	public void write(byte[] src, int timeout) throws IOException {
		UsbDeviceConnection c = connection;
		if (c == null)
			throw new IOException("Port not open");
		int offset = 0;
		while (offset < src.length) {
			int n = c.bulkTransfer(writeEndpoint, src, offset, src.length - offset, timeout);
			if (n <= 0)
				throw new IOException("Error writing " + (src.length - offset) + " bytes at offset " + offset);
			offset += n;
		}
	}
}
