package com.zebra.rfid.api3;

import android.content.Context;
import android.util.Log;

import java.util.logging.Level;

/**
 * Runs the connect steps for RfidUsbMgr: opens the USB port and starts the line reader, which hands
 * the lines RfidUsbMgr queues on RFIDCommMgr.inputQueue to the internal command waiting for a reply,
 * or else to the app through RfidUsbMgr.sendDataforApp. The line reader is started by the first
 * connect and stays for the life of the process.
 */
public class RfidUsbCoreService {

	private static RfidUsbCoreService coreService = null;

	private volatile RfidUsbMgr usbMgr;
	private Thread lineReader = null;

	/**
	 * One service for the process; it works for the manager passed last.
	 */
	public static synchronized RfidUsbCoreService getRfidUsbCoreService(RfidUsbMgr mgr) {
		if (coreService == null)
			coreService = new RfidUsbCoreService();
		coreService.usbMgr = mgr;
		return coreService;
	}

	/**
	 * RfidUsbMgr keeps no Context, so the application of this process is used. Returns what
	 * UsbSerialConnect returns; false also when there is no application.
	 */
	public synchronized boolean ConnectOperation() {
		Context context;
		try {
			context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			RFIDReader.LOGGER.log(Level.WARNING, "ConnectOperation: no application", Log.getStackTraceString(e));
			return false;
		}
		if (context == null || !usbMgr.UsbSerialConnect(context))
			return false;
		if (lineReader == null) {
			lineReader = new Thread(new Runnable() {
				@Override
				public void run() {
					RFIDCommMgr commMgr = RFIDCommMgr.getRfidCommMgr();
					try {
						while (true) {
							String line = commMgr.inputQueue.take();
							RFIDCommMgr.CommandData command = commMgr.pendingCommand.getAndSet(null);
							if (command != null)
								command.setResponse(line);
							else
								usbMgr.sendDataforApp(line);
						}
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}, "RfidUsbLineReader");
			lineReader.setDaemon(true);
			lineReader.start();
		}
		return true;
	}

	/**
	 * Hands the reader's name to RFIDConnectionMgr.
	 */
	public void getReaderInformation() {
		usbMgr.fetchReaderInformation();
	}
}
