// Stand-in for the RFID reader library's exception type (not served by any registry).
package com.thingmagic;

public class ReaderException extends Exception {
	public ReaderException (String message)
	{
		super (message);
	}
}
