package com.zebra.rfid.api3;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

/**
 * Sends command lines to the reader and collects its reply lines. RfidUsbMgr puts each CRLF line
 * it receives on inputQueue; RfidUsbCoreService's line reader takes them from there and gives the
 * first one after an internal command to that command, every other one to the app.
 */
public class RFIDCommMgr {

	private static RFIDCommMgr commMgr = null;

	public final BlockingQueue<String> inputQueue = new LinkedBlockingQueue<String>();

	/**
	 * The internal command whose reply has not come yet, or null. One at a time: a newer one takes
	 * the place of an older one.
	 */
	final AtomicReference<CommandData> pendingCommand = new AtomicReference<CommandData>();

	public static synchronized RFIDCommMgr getRfidCommMgr() {
		if (commMgr == null)
			commMgr = new RFIDCommMgr();
		return commMgr;
	}

	/**
	 * internal: the reply is kept from the app. The line is sent for the client that owns the reader.
	 */
	public void StreamWrite(String data, boolean internal) {
		StreamWrite(new CommandData(RFIDConnectionMgr.getRfidConnectionMgr().getOwnerPid(), data, internal));
	}

	public void StreamWrite(CommandData command) {
		RFIDReader.LOGGER.log(Level.INFO, "StreamWrite [" + command.pid + "] " + command.command);
		if (command.internal)
			pendingCommand.set(command);
		RfidUsbMgr.getInstance().send(command.command);
	}

	public static class CommandData {
		final int pid;
		final String command;
		final boolean internal;
		private final CountDownLatch replied = new CountDownLatch(1);
		private volatile String response = null;

		public CommandData(int pid, String command, boolean internal) {
			this.pid = pid;
			this.command = command;
			this.internal = internal;
		}

		void setResponse(String line) {
			response = line;
			replied.countDown();
		}

		/**
		 * Waits up to RfidUsbMgr's rxTimeout for the reply line and returns it, or null when none
		 * came (the command then stops waiting, so a later line goes to the app).
		 */
		public String getResponse() throws InterruptedException {
			if (!replied.await(RfidUsbMgr.getInstance().rxTimeout, TimeUnit.MILLISECONDS))
				getRfidCommMgr().pendingCommand.compareAndSet(this, null);
			return response;
		}
	}
}
