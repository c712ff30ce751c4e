// Stand-in for the RFID reader library's listener interface (not served by any registry).
package com.thingmagic;

public interface ReadListener {
	void tagRead (Reader reader, TagReadData data);
}
