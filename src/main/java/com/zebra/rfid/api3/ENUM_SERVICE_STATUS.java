package com.zebra.rfid.api3;

/**
 * Reader state passed to API3UsbService.onStatusChanged as its ordinal.
 */
public enum ENUM_SERVICE_STATUS {
	READER_ATTACHED,
	READER_DETACHED
}
