// Stand-in for the RFID module library's listener interface (not served by any registry).
package com.silionmodule;

public interface DataListener {
	void ReadData (TagReadData[] tags);
}
