package com.zebra.rfid.api3;

import android.hardware.usb.UsbDevice;

/**
 * Finds out whether a USB device can be driven as a CDC-ACM serial device.
 */
public class SerialDeviceProber {

	private static final SerialDeviceProber defaultProber = new SerialDeviceProber();

	public static SerialDeviceProber getDefault() {
		return defaultProber;
	}

	/**
	 * Returns the driver, or null when the device has no CDC-ACM port.
	 */
	public UsbSerialDriver probeDevice(UsbDevice device) {
		UsbSerialDriver driver = new UsbSerialDriver(device);
		return driver.getPorts().isEmpty() ? null : driver;
	}
}
