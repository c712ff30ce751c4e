// Stand-in for the RFID reader library's listener interface (not served by any registry).
package com.thingmagic;

public interface TransportListener {
	void message (boolean tx, byte[] data, int timeout);
}
