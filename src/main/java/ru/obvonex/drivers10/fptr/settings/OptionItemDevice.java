/*
 * Holds a device address as the row's value. The address field and the string value are one value,
 * which starts empty, so reading it before any set gives an empty string.
 */
package ru.obvonex.drivers10.fptr.settings;

/**
 * A row showing a device address.
 */
public class OptionItemDevice extends OptionItem {
	private String deviceAddr = "";

	public OptionItemDevice(String name, String text, String textHint) {
		super(name, text, textHint);
		type = itemType.itDevice;
	}

	public String getDeviceAddr() {
		return deviceAddr;
	}

	public void setDeviceAddr(String deviceAddr) {
		this.deviceAddr = deviceAddr;
	}

	@Override
	public String getValueAsString() {
		return deviceAddr;
	}

	@Override
	public void setValueAsString(String value) {
		deviceAddr = value;
	}
}
