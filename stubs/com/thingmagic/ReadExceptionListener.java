// Stand-in for the RFID reader library's listener interface (not served by any registry).
package com.thingmagic;

public interface ReadExceptionListener {
	void tagReadException (Reader reader, ReaderException e);
}
