// Stand-in for the device-identifiers library's callback interface (not served by any registry).
package com.zebra.deviceidentifierswrapper;

public interface IDIResultCallbacks {
	void onSuccess (String message);
	void onError (String message);
	void onDebugStatus (String message);
}
