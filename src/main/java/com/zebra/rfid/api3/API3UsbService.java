package com.zebra.rfid.api3;

import android.os.RemoteException;

/**
 * Callback of the USB link: told when the reader comes and goes, and handed each line the reader
 * sends that no command of the SDK waits for.
 */
public interface API3UsbService {

	/**
	 * status is an ENUM_SERVICE_STATUS ordinal, readerName the reader's name.
	 */
	void onStatusChanged(int status, String readerName) throws RemoteException;

	void onDataReceived(String data) throws RemoteException;
}
