// Stand-in for the scanning library's Scanner type (not served by any registry): only its listener interfaces are used.
package com.symbol.scanning;

public class Scanner {
	public interface DataListener {
		void onData (ScanDataCollection collection);
	}

	public interface StatusListener {
		void onStatus (StatusData data);
	}
}
