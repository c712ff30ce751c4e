package com.zebra.rfid.api3;

/**
 * Remembers which client owns the reader and the reader's name.
 */
public class RFIDConnectionMgr {

	private static RFIDConnectionMgr connectionMgr = null;

	/**
	 * -1 means no client owns the reader.
	 */
	private int ownerPid = -1;
	private String readerName;

	public static synchronized RFIDConnectionMgr getRfidConnectionMgr() {
		if (connectionMgr == null)
			connectionMgr = new RFIDConnectionMgr();
		return connectionMgr;
	}

	public void setOwnerPid(int pid) {
		ownerPid = pid;
	}

	public int getOwnerPid() {
		return ownerPid;
	}

	public void setReaderName(String name) {
		readerName = name;
	}
}
