package com.zebra.rfid.api3;

public class RFIDReader {

	/**
	 * Shared by every class of the SDK.
	 */
	public static RFIDLogger LOGGER = new RFIDLogger();
}
