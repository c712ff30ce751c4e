package com.zebra.rfid.api3;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * CDC-ACM driver for a USB device: one port for each data interface that follows an ACM
 * communication interface, in interface order.
 */
public class UsbSerialDriver {

	private static final int USB_SUBCLASS_ACM = 2;

	private final UsbDevice device;
	private final List<UsbSerialPort> ports = new ArrayList<UsbSerialPort>();

	UsbSerialDriver(UsbDevice device) {
		this.device = device;
		UsbInterface control = null;
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface intf = device.getInterface(i);
			if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && intf.getInterfaceSubclass() == USB_SUBCLASS_ACM) {
				control = intf;
			} else if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && control != null) {
				ports.add(new UsbSerialPort(control, intf));
				control = null;
			}
		}
	}

	public UsbDevice getDevice() {
		return device;
	}

	public List<UsbSerialPort> getPorts() {
		return ports;
	}
}
