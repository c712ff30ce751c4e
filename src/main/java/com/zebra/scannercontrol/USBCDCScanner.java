/*
 * Drives a scanner attached over a USB CDC interface using SSI framing: it claims the
 * communication interface, hands outgoing frames to a usbiomgr and receives incoming bytes as
 * broadcast intents. Each received chunk is handled on its own thread by assembleBuffer, which
 * passes a complete buffer to processReceivedData; that parser checks checksums and routes frames
 * through dispatchPacket to ACK/NAK, management, decode, multipacket and imager handlers. Outgoing
 * frames are length, opcode, source, status, payload and a two-byte negated-sum checksum. Senders
 * block on the static ackLock or mgmtLock until the receive side sets ackStatus and notifies, or a
 * timeout passes. Expected order: setUsbDevice and setUsbManager, initialize, then connect.
 */
package com.zebra.scannercontrol;

import static com.zebra.scannercontrol.DebugConfig.DEBUG_TYPE.TYPE_DEBUG;
import static com.zebra.scannercontrol.DebugConfig.DEBUG_TYPE.TYPE_ERROR;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.zebra.commoniolib.usbiomgr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class USBCDCScanner extends ScannerBase
{
	/**
	 * Static, so every instance shares it; each Context constructor sets it to the simple class
	 * name.
	 */
	private static String logTag;

	// LOCK OBJECTS
	private static final Object ackLock = new Object();
	// wait status
	private static int ackStatus;
	/**
	 * Guards the wait for a management reply: sendMgmtCommand waits on it, and processMgmtData
	 * appends to responseBuffer and notifies while holding it.
	 */
	private static final Object mgmtLock = new Object();
	/**
	 * Static, shared by all instances and replaced whenever a Context constructor runs; collects
	 * every management payload until processInterfaceCommand copies it into a response and resets
	 * it.
	 */
	private static ByteArrayOutputStream responseBuffer;
	/**
	 * Collects image bytes from 0xB1 multipacket transfers until receivedLength reaches
	 * totalLength, then is emptied after the image event.
	 */
	private static ByteArrayOutputStream imageBuffer;
	/**
	 * Holds decode payload from 0xF3 single frames and multipacket transfers; cleared by
	 * resetBuffers after each barcode event.
	 */
	private static ByteArrayOutputStream decodeBuffer;
	private static ByteArrayOutputStream multiPacketBuffer;
	/**
	 * Copy of the last finished single-frame barcode, compared against retransmitted final frames;
	 * null until the first barcode finishes.
	 */
	private static ByteArrayOutputStream lastDecodeBuffer;
	/**
	 * Milliseconds the assembler thread sleeps between passes of its loop, applied only on
	 * releases newer than KitKat.
	 */
	public static final long waitTime = 50;

	private String internalName;
	private String guid;
	private int vendorID;
	private int productID;

	/* for USB */
	private UsbDevice usbDevice;
	private UsbInterface usbInterface;
	/**
	 * Non-null only between a successful claim in enumerateEndpoints and cleanUp; writeData
	 * returns -1 while it is null.
	 */
	private UsbDeviceConnection usbConnection;
	private UsbManager usbManager;
	/**
	 * Created by initUsbIo; writeData, connect and disconnect all go through it.
	 */
	private usbiomgr usbIoManager;
	
	/**
	 * Non-null while registered; disconnect unregisters it and clears the field.
	 */
	private ResponseReceiver responseReceiver;
	/**
	 * Cleared during enumeration whenever an interface of another class is seen; otherwise changed
	 * only through its setter.
	 */
	private boolean bulkFirmwareUpdateAvailable;
	/**
	 * Selects the SSI+ decode layout (extra header bytes, param command after the final frame) or
	 * the plain layout (ACK frame after every decode frame).
	 */
	private boolean ssiPlusSupport;
	// state of the SSI packet parser
	private int parseState;
	/**
	 * Barcode type byte taken from the first packet of a multipacket decode transfer and passed to
	 * barcodeEvent when it completes.
	 */
	private int barcodeType = 0;
	/**
	 * Used to create the IO manager and to register and unregister the broadcast receiver.
	 */
	Context context;

	/**
	 * Reads a single-frame decode payload, whose first data byte is the type and whose remaining
	 * bytes are barcode data.
	 */
	private static class RawPayloadReader
	{
		public static byte[] rawPayload(SsiPacket ssiPacket)
		{
			// The payload sits in data[0] to data[length - 5]; skipping data[0] leaves length - 5
			// bytes. For a length byte of 10 the payload is six bytes and five are returned, from
			// data[1] to data[5].
			int dataLength = ssiPacket.getLength() - 4 - 1;
			byte[] dataAsBytes = new byte[dataLength];
			char packetData[] = ssiPacket.getData();

			for (int i = 1; i <= dataLength; ++i)
			{
				dataAsBytes[i - 1] = (byte) packetData[i];
			}
			return dataAsBytes;
		}

		public static int getPacketType(SsiPacket ssiPacket)
		{
			// The first payload byte, which processDecodeData reports to barcodeEvent as the type.
			return ssiPacket.getData()[0];
		}
	}

	public static class SSIDecodeDataPlus
	{

		/**
		 * Walks items that each start with a command byte; only 0x01 items contribute data.
		 * Example: 01 00 03 41 42 43 C0 00 gives 41 42 43, since the first item has length 3 and
		 * moves the index from 0 to 6, then 0xC0 moves it to 8 and the loop ends.
		 */
		public static ByteArrayOutputStream getASCIIDataFromRawData(ByteArrayOutputStream rawDecodeData)
		{
			final byte MORE = (byte) (0x01);
			final byte FINAL = (byte) (0xC0);

			ByteArrayOutputStream rawDecodeBuffer = new ByteArrayOutputStream();
			try
			{
				byte[] rawDataBytes = rawDecodeData.toByteArray();

				int index = 0;
				while (index < rawDataBytes.length)
				{
					byte command = rawDataBytes[index];
					int itemLength = 0;
					switch (command)
					{
						case MORE:
							// Length is a big-endian 16-bit count from the two bytes after the
							// command, so 0x00 0x03 gives 3 and the item spans 3 + 3 bytes.
							itemLength = toUnsignedShort(rawDataBytes[index + 1], rawDataBytes[index + 2]);
							rawDecodeBuffer.write(Arrays.copyOfRange(rawDataBytes, index + 3, index + 3 + itemLength));
							index += (3 + itemLength);
							break;
						case FINAL:
							// A final marker is two bytes long and has no length field.
							index += 2;
							break;
						default:
							// Any other item is skipped by its declared length plus its three
							// header bytes.
							itemLength = toUnsignedShort(rawDataBytes[index + 1], rawDataBytes[index + 2]);
							index += (3 + itemLength);
					}
				}

			}
			catch (Exception e)
			{
				// Any indexing failure on a truncated sequence ends the walk, and whatever was
				// copied so far is returned.
				e.printStackTrace();
			}
			return rawDecodeBuffer;
		}

		/**
		 * Same slicing as RawPayloadReader.rawPayload, except that frames with a length byte of 8
		 * or less give null, which processDecodeData then skips.
		 */
		public static byte[] getRawDecodeData(SsiPacket ssiPacket)
		{
			byte[] data = null;
			if (ssiPacket.getLength() > 8)
			{
				int dataLength = ssiPacket.getLength() - 4 - 1;
				data = new byte[dataLength];
				char packetData[] = ssiPacket.getData();

				for (int i = 0; i < dataLength;)
				{
					// The left-hand index is evaluated before ++i, so data[0] gets packetData[1],
					// data[1] gets packetData[2], and the same increment advances the loop.
					data[i] = (byte) packetData[++i];
				}
			}
			return data;
		}
	}

	/**
	 * Allocates fresh static buffers, replacing those any other instance was filling, and sets
	 * lastPacketNumber to -1 so no multipacket session is open.
	 */
	public USBCDCScanner(Context context)
	{
		super(context);
		this.context = context;
		logTag = USBCDCScanner.class.getSimpleName();
		initBuffers();
		responseBuffer = new ByteArrayOutputStream();
		imageBuffer = new ByteArrayOutputStream();
		lastPacketNumber = -1;
		receivedLength = 0;
		totalLength = 0;
		payloadType = 0;
	}

	/**
	 * Performs the same setup as the single-argument Context constructor.
	 */
	public USBCDCScanner(Context context, USBCDCScanner outerContext)
	{
		super(context);
		this.context = context;
		logTag = USBCDCScanner.class.getSimpleName();
		initBuffers();
		responseBuffer = new ByteArrayOutputStream();
		imageBuffer = new ByteArrayOutputStream();
		lastPacketNumber = -1;
		receivedLength = 0;
		totalLength = 0;
		payloadType = 0;
	}

	/**
	 * Initialises only the base class from the given scanner; the static buffers and the
	 * multipacket counters are left as they are.
	 */
	public USBCDCScanner(ScannerBase scannerBase)
	{
		super(scannerBase);
	}

	/**
	 * Called on CMD_ACK and on the 0x91 frame: sets ackStatus to 1 and wakes one thread waiting on
	 * ackLock.
	 */
	private void notifyAckSuccess()
	{
		synchronized(ackLock)	// lock
		{
			DebugConfig.log(TYPE_DEBUG, logTag, "processData notify WAIT_OBJECT_CMD_ACK_NACK: Status SSI_STATUS_SUCCESS.");
			ackStatus = 1;
			ackLock.notify();
		}	// end of synchronized
	}

	/**
	 * On CMD_NAK sets ackStatus to 0, so a waiting command returns 0 instead of the -1 it keeps on
	 * timeout.
	 */
	private void notifyAckFailure()
	{
		synchronized(ackLock)	// lock
		{
			DebugConfig.log(TYPE_DEBUG, logTag, "processData notify WAIT_OBJECT_CMD_ACK_NACK: Status SSI_STATUS_FAILED.");
			ackStatus = 0;
			ackLock.notify();
		}	// end of synchronized
	}

	/**
	 * Sends the trigger-pull frame and blocks up to 8000 ms for ACK or NAK: 1 on ACK, 0 on NAK, -1
	 * if the write fails or nothing arrives. ackStatus is read after the wait, so an ACK that
	 * lands before the wait begins still yields 1 once the timeout passes.
	 */
	private int pullTrigger()
	{
		ackStatus = -1;
		// the last two entries hold the checksum; the length byte excludes them
		final char[] PULL_TRIGGER_CMD = 
		{
			0x0,
			0xE4,
			0x04,
			0x0,
			0x0,
			0x0
		};
		// The length byte becomes 4: length, opcode, source and status. The sum 4 + 0xE4 + 0x04 +
		// 0 = 236 is negated to -236, whose low 16 bits are 0xFF14, so the frame ends FF 14.
		PULL_TRIGGER_CMD[0] = (char) (PULL_TRIGGER_CMD.length - 2);
		int checksum = 0;
		for (int i = 0; i < PULL_TRIGGER_CMD[0]; i++)
		{
			checksum = checksum + PULL_TRIGGER_CMD[i];
		}
		checksum = -checksum;
		PULL_TRIGGER_CMD[PULL_TRIGGER_CMD.length - 2] = (char) ((checksum >> 8) & 0xFF);
		PULL_TRIGGER_CMD[PULL_TRIGGER_CMD.length - 1] = (char) (checksum & 0xFF);

		try
		{
			// Every char here holds a value below 256, so ISO-8859-1 turns each into exactly one
			// byte of the same value.
			String data = String.valueOf(PULL_TRIGGER_CMD, 0, PULL_TRIGGER_CMD.length);
			int result = writeData(data.getBytes("ISO-8859-1"));
			if (result > 0)
			{
				DebugConfig.log(TYPE_DEBUG, logTag, "pullTrigger command write successful. Wait for Status.");
				synchronized(ackLock)	// lock
				{
					try
					{
						DebugConfig.log(TYPE_DEBUG, logTag, "pullTrigger wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						// 2000 * 4 = 8000 ms, the timeout every ACK-waiting command here uses.
						ackLock.wait(2000 * 4);
						DebugConfig.log(TYPE_DEBUG, logTag, "pullTrigger Waiting completed");
					}	
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}	// end of synchronized
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return ackStatus;
	}

	/**
	 * Same exchange as pullTrigger with opcode 0xE5: 1 on ACK, 0 on NAK, -1 on a failed write or
	 * timeout.
	 */
	private int releaseTrigger()
	{
		ackStatus = -1;
		final char[] RELEASE_TRIGGER_CMD = 
		{
			0x0,
			0xE5,
			0x04,
			0x0,
			0x0,
			0x0
		};
		RELEASE_TRIGGER_CMD[0] = (char) (RELEASE_TRIGGER_CMD.length - 2);
		int checksum = 0;
		for (int i = 0; i < RELEASE_TRIGGER_CMD[0]; i++)
		{
			checksum = checksum + RELEASE_TRIGGER_CMD[i];
		}
		checksum = -checksum;
		RELEASE_TRIGGER_CMD[RELEASE_TRIGGER_CMD.length - 2] = (char) ((checksum >> 8) & 0xFF);
		RELEASE_TRIGGER_CMD[RELEASE_TRIGGER_CMD.length - 1] = (char) (checksum & 0xFF);

		try
		{
			String data = String.valueOf(RELEASE_TRIGGER_CMD, 0, RELEASE_TRIGGER_CMD.length);
			int result = writeData(data.getBytes("ISO-8859-1"));
			if (result > 0)
			{
				DebugConfig.log(TYPE_DEBUG, logTag, "releaseTrigger command write successful. Wait for Status.");
				synchronized(ackLock)	// lock
				{
					try
					{
						DebugConfig.log(TYPE_DEBUG, logTag, "releaseTrigger wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						ackLock.wait(2000 * 4);
						DebugConfig.log(TYPE_DEBUG, logTag, "releaseTrigger Waiting completed");
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}	// end of synchronized
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return ackStatus;
	}

	/**
	 * Opcode 0xEA frame whose status byte is 0x08 rather than 0; waits for ACK or NAK as
	 * pullTrigger does.
	 */
	private int scanDisable()
	{
		ackStatus = -1;
		final char[] SCAN_DISABLE =
		{
			0x0,
			0xEA,
			0x04,
			0x08,
			0x0,
			0x0
		};
		SCAN_DISABLE[0] = (char) (SCAN_DISABLE.length - 2);
		int checksum = 0;
		for (int i = 0; i < SCAN_DISABLE[0]; i++)
		{
			checksum = checksum + SCAN_DISABLE[i];
		}
		checksum = -checksum;

		SCAN_DISABLE[SCAN_DISABLE.length - 2] = (char) ((checksum >> 8) & 0xFF);
		SCAN_DISABLE[SCAN_DISABLE.length - 1] = (char) (checksum & 0xFF);

		try
		{
			String data = String.valueOf(SCAN_DISABLE, 0, SCAN_DISABLE.length);

			int result = writeData(data.getBytes("ISO-8859-1"));
			if (result > 0)
			{
				DebugConfig.log(TYPE_DEBUG, logTag, "scanDisable command write successful. Wait for Status.");
				synchronized(ackLock)	// lock
				{
					try
					{
						DebugConfig.log(TYPE_DEBUG, logTag, "scanDisable wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						ackLock.wait(2000 * 4);
						DebugConfig.log(TYPE_DEBUG, logTag, "scanDisable Waiting completed");
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}	// end of synchronized
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return ackStatus;
	}

	/**
	 * Opcode 0xE9 counterpart of scanDisable, with the same 0x08 status byte and ACK wait.
	 */
	private int scanEnable()
	{
		ackStatus = -1;
		final char[] SCAN_ENABLE =
		{
			0x0,
			0xE9,
			0x04,
			0x08,
			0x0,
			0x0
		};
		SCAN_ENABLE[0] = (char) (SCAN_ENABLE.length - 2);
		int checksum = 0;
		for (int i = 0; i < SCAN_ENABLE[0]; i++)
		{
			checksum = checksum + SCAN_ENABLE[i];
		}
		checksum = -checksum;
		SCAN_ENABLE[SCAN_ENABLE.length - 2] = (char) ((checksum >> 8) & 0xFF);
		SCAN_ENABLE[SCAN_ENABLE.length - 1] = (char) (checksum & 0xFF);

		try
		{
			String data = String.valueOf(SCAN_ENABLE, 0, SCAN_ENABLE.length);
			int result = writeData(data.getBytes("ISO-8859-1"));
			if (result > 0)
			{
				DebugConfig.log(TYPE_DEBUG, logTag, "scanEnable command write successful. Wait for Status.");
				synchronized(ackLock)	// lock
				{
					try
					{
						DebugConfig.log(TYPE_DEBUG, logTag, "scanEnable wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						ackLock.wait(2000 * 4);
						DebugConfig.log(TYPE_DEBUG, logTag, "scanEnable Waiting completed");
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}	// end of synchronized
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return ackStatus;
	}	

	/**
	 * Sends a 0xCA frame with one zero payload byte and does not wait; 1 means only that the write
	 * was handed over.
	 */
	private int sendFlagCommand()
	{
		ackStatus = -1;				
		final char[] FLAGS_CMD =
		{
			0x0,
			0xCA,
			0x04,
			0x0,
			0x0,
			0x0,
			0x0
		};
		// Length 5 because of the payload byte; the sum is 5 + 0xCA + 0x04 = 211, giving FF 2D.
		FLAGS_CMD[0] = (char) (FLAGS_CMD.length - 2);
		int checksum = 0;
		for (int i = 0; i < FLAGS_CMD[0]; i++)
		{
			checksum = checksum + FLAGS_CMD[i];
		}
		checksum = -checksum;
		FLAGS_CMD[FLAGS_CMD.length - 2] = (char) ((checksum >> 8) & 0xFF);
		FLAGS_CMD[FLAGS_CMD.length - 1] = (char) (checksum & 0xFF);

		try
		{
			String data = String.valueOf(FLAGS_CMD, 0, FLAGS_CMD.length);
			int result = writeData(data.getBytes("ISO-8859-1"));
			if (result > 0)
			{
				ackStatus = 1;
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return ackStatus;
	}

	// Sends a CMD_NAK carrying the given cause byte
	private int sendByteCommand(byte payload)
	{
		// Frame is 5, 0xD1, 0x04, 0, cause, then the checksum; nothing is awaited, so the result
		// reflects only the write.
		ackStatus = -1;

		final char[] PAYLOAD_CMD =
		{
			0x0,
			0xD1,
			0x04,
			0x0,
			0x0,
			0x0,
			0x0
		};
		// The cause byte has to be in place before the checksum loop, which covers index 4.
		PAYLOAD_CMD[4] = (char) payload;
		PAYLOAD_CMD[0] = (char) (PAYLOAD_CMD.length - 2);
		int checksum = 0;
		for (int i = 0; i < PAYLOAD_CMD[0]; i++)
		{
			checksum = checksum + PAYLOAD_CMD[i];
		}
		checksum = -checksum;
		PAYLOAD_CMD[PAYLOAD_CMD.length - 2] = (char) ((checksum >> 8) & 0xFF);
		PAYLOAD_CMD[PAYLOAD_CMD.length - 1] = (char) (checksum & 0xFF);

		try
		{
			String data = String.valueOf(PAYLOAD_CMD, 0, PAYLOAD_CMD.length);
			int result = writeData(data.getBytes("ISO-8859-1"));
			if (result > 0)
			{
				ackStatus = 1;
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return ackStatus;
	}

	/**
	 * Builds a 0x96 frame with the parameter at index 4 and a flag byte at index 5: 2 for inverse,
	 * 4 for intellifish, so both gives 6. No reply is awaited. Completed multipacket transfers,
	 * and final decode frames in SSI+ mode, send it with parameter 1.
	 */
	private int sendParamCommand(byte param, boolean inverse, boolean intellifish)
	{
		final char[] PARAM_CMD =
		{
			0x0,
			0x96,
			0x04,
			0x0,
			0x0,
			0x0,
			0x0,
			0x0
		};
		PARAM_CMD[4] = (char) param;
		PARAM_CMD[5] = 0;
		if (inverse == true)
		{
			PARAM_CMD[5] |= 2;
		}
		if (intellifish == true)
		{
			PARAM_CMD[5] |= 4;
		}
		// Length becomes 6: four header bytes plus parameter and flags.
		PARAM_CMD[0] = (char) (PARAM_CMD.length - 2);

		int checksum = 0;
		for (int i = 0; i < PARAM_CMD[0]; i++)
		{
			checksum = checksum + PARAM_CMD[i];
		}
		checksum = -checksum;

		PARAM_CMD[PARAM_CMD.length - 2] = (char) ((checksum >> 8) & 0xFF);
		PARAM_CMD[PARAM_CMD.length - 1] = (char) (checksum & 0xFF);

		try
		{
			String data = String.valueOf(PARAM_CMD, 0, PARAM_CMD.length);
			int result = writeData(data.getBytes("ISO-8859-1"));
			if (result > 0)
			{
				ackStatus = 1;
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return ackStatus;
	}

	/**
	 * Joins a high and a low byte held in chars; 0x01 and 0x2C give 0x012C, which is 300.
	 */
	private int makeWord(char char1, char char2)
	{
		return (char1 << 8) | char2;
	}

	/**
	 * Wraps a management payload in a frame with opcode 0x80 and source 0x04, then optionally
	 * waits 8000 ms for ACK and 1000 ms for a management reply. With expectResponse it returns 1
	 * only when processMgmtData has set ackStatus, otherwise -1. Without it the result is 1 after
	 * any successful write, replacing whatever the ACK wait produced.
	 */
	private int sendMgmtCommand(byte[] mgmtCmd, boolean expectResponse, boolean expectCmdStatus)
	{
		ackStatus = -1;
		byte data[] = mgmtCmd;
		final int SSI_TX_PACKET_LENGTH_OFFSET = 0;
		final int SSI_TX_PACKET_OPCODE_OFFSET = 1;
		final int SSI_TX_PACKET_FLAGS_OFFSET = 2;
		final int SSI_TX_PACKET_PAYLOAD_OFFSET = 4;
		// The length byte counts four header bytes plus payload; a 9-byte payload gives 13 and a
		// 15-byte frame. The (byte) cast keeps only the low 8 bits, so payloads over 251 bytes
		// wrap it.
		int SSI_TX_PACKET_HEAD_LENGTH = SSI_TX_PACKET_PAYLOAD_OFFSET + data.length;

		// header, payload and the two checksum bytes
		byte[] SSI_PACKET = new byte[SSI_TX_PACKET_HEAD_LENGTH + 2];

		SSI_PACKET[SSI_TX_PACKET_LENGTH_OFFSET] = (byte) (SSI_TX_PACKET_HEAD_LENGTH);
		SSI_PACKET[SSI_TX_PACKET_OPCODE_OFFSET] = (byte) 0x80;
		SSI_PACKET[SSI_TX_PACKET_FLAGS_OFFSET] = 0x04;
		System.arraycopy(data, 0, SSI_PACKET, SSI_TX_PACKET_PAYLOAD_OFFSET, data.length);

		int checksum = 0;
		for (int i = 0; i < SSI_TX_PACKET_HEAD_LENGTH; i++)
		{
			// Masking adds bytes as unsigned values; without it opcode 0x80 would count as -128
			// and the checksum would differ.
			checksum = checksum + (SSI_PACKET[i] & 0xFF);
		}
		checksum = -checksum;
		SSI_PACKET[SSI_TX_PACKET_HEAD_LENGTH] = (byte) ((checksum >> 8) & 0xFF);
		SSI_PACKET[SSI_TX_PACKET_HEAD_LENGTH + 1] = (byte) (checksum & 0xFF);

		try
		{
			int result = writeData(SSI_PACKET);
			if (result > 0)
			{
				if (expectCmdStatus == true)
				{
					DebugConfig.log(TYPE_DEBUG, logTag, "mgmtCommand command write successful. Wait for Status.");
					synchronized(ackLock)	// lock
					{
						try
						{
							DebugConfig.log(TYPE_DEBUG, logTag, "mgmtCommand wait until WAIT_OBJECT_CMD_ACK_NACK notify");
							ackLock.wait(2000 * 4);
							DebugConfig.log(TYPE_DEBUG, logTag, "mgmtCommand Waiting completed");
						}	
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}	// end of synchronized
				}
				if (expectResponse == true)
				{
					DebugConfig.log(TYPE_DEBUG, logTag, "mgmtCommand command write successful. Wait for Results.");
					// processMgmtData must take mgmtLock to notify, and wait releases it, so a
					// reply arriving after the wait has begun is not missed; one that arrived
					// earlier has already set ackStatus to 1.
					synchronized(mgmtLock)	// lock
					{
						try
						{
							DebugConfig.log(TYPE_DEBUG, logTag, "mgmtCommand wait until WAIT_OBJECT_SSI_MGMT_RSP notify");
							mgmtLock.wait(1000);
							DebugConfig.log(TYPE_DEBUG, logTag, "mgmtCommand Waiting completed");
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}	// end of synchronized
				}
				else
				{
					ackStatus = 1;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		DebugConfig.log(TYPE_DEBUG, logTag, "mgmtCommand returning " + ackStatus);
		return ackStatus;
	}

	/**
	 * Same framing and waits as sendMgmtCommand, but the reply wait uses the caller's timeout in
	 * milliseconds. A timeout of 0 makes Object.wait block until notified, and a negative one
	 * throws, which the outer catch turns into a -1 result.
	 */
	private int sendMgmtCommandWithTimeout(byte[] mgmtCmd, boolean expectResponse, boolean expectCmdStatus, int timeout)
	{
		ackStatus = -1;
		byte data[] = mgmtCmd;
		final int SSI_TX_PACKET_LENGTH_OFFSET = 0;
		final int SSI_TX_PACKET_OPCODE_OFFSET = 1;
		final int SSI_TX_PACKET_FLAGS_OFFSET = 2;
		final int SSI_TX_PACKET_PAYLOAD_OFFSET = 4;
		int SSI_TX_PACKET_HEAD_LENGTH = SSI_TX_PACKET_PAYLOAD_OFFSET + data.length;

		// header, payload and the two checksum bytes
		byte[] SSI_PACKET = new byte[SSI_TX_PACKET_HEAD_LENGTH + 2];

		SSI_PACKET[SSI_TX_PACKET_LENGTH_OFFSET] = (byte) (SSI_TX_PACKET_HEAD_LENGTH);
		SSI_PACKET[SSI_TX_PACKET_OPCODE_OFFSET] = (byte) 0x80;
		SSI_PACKET[SSI_TX_PACKET_FLAGS_OFFSET] = 0x04;
		System.arraycopy(data, 0, SSI_PACKET, SSI_TX_PACKET_PAYLOAD_OFFSET, data.length);

		int checksum = 0;
		for (int i = 0; i < SSI_TX_PACKET_HEAD_LENGTH; i++)
		{
			checksum = checksum + (SSI_PACKET[i] & 0xFF);
		}
		checksum = -checksum;
		SSI_PACKET[SSI_TX_PACKET_HEAD_LENGTH] = (byte) ((checksum >> 8) & 0xFF);
		SSI_PACKET[SSI_TX_PACKET_HEAD_LENGTH + 1] = (byte) (checksum & 0xFF);

		try
		{
			int result = writeData(SSI_PACKET);
			if (result > 0)
			{
				if (expectCmdStatus == true)
				{
					DebugConfig.log(TYPE_DEBUG, logTag, "mgmtCommand command write successful. Wait for Status.");
					synchronized(ackLock)	// lock
					{
						try
						{
							DebugConfig.log(TYPE_DEBUG, logTag, "mgmtCommand wait until WAIT_OBJECT_CMD_ACK_NACK notify");
							ackLock.wait(2000 * 4);
							DebugConfig.log(TYPE_DEBUG, logTag, "mgmtCommand Waiting completed");
						}	
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}	// end of synchronized
				}
				if (expectResponse == true)
				{
					DebugConfig.log(TYPE_DEBUG, logTag, "mgmtCommand command write successful. Wait for Results.");
					synchronized(mgmtLock)	// lock
					{
						try
						{
							DebugConfig.log(TYPE_DEBUG, logTag, "mgmtCommand wait " + timeout + " or until WAIT_OBJECT_SSI_MGMT_RSP notify");
							mgmtLock.wait(timeout);
							DebugConfig.log(TYPE_DEBUG, logTag, "mgmtCommand Waiting completed");
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}	// end of synchronized
				}
				else
				{
					ackStatus = 1;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		DebugConfig.log(TYPE_DEBUG, logTag, "mgmtCommand returning " + ackStatus);
		return ackStatus;
	}

	/**
	 * Routes a checksum-verified frame by opcode. 0xD0 and 0x91 both count as success for a
	 * waiting command and 0xD1 as failure; 0x79 is only logged, and unknown opcodes are logged and
	 * dropped.
	 */
	private void dispatchPacket(SsiPacket ssiPacket)
	{
		switch(ssiPacket.getCommand())
		{
			case 0xD0:
				DebugConfig.log(TYPE_DEBUG, logTag, "processData CMD_ACK");
				notifyAckSuccess();
				break;

			case 0xD1:
				DebugConfig.log(TYPE_DEBUG, logTag, "processData CMD_NAK");
				notifyAckFailure();
				break;

			case 0x80:
				DebugConfig.log(TYPE_DEBUG, logTag, "processData SSI_MGMT_COMMAND");
				// Management replies feed responseBuffer and wake sendMgmtCommand.
				processMgmtData(ssiPacket);
				break;

			case 0x73:
				DebugConfig.log(TYPE_DEBUG, logTag, "processData SSI_MULTIPACKET");
				processMultipacketData(ssiPacket);
				break;
			case 0xF3:
				DebugConfig.log(TYPE_DEBUG, logTag, "processData DECODE_DATA");
				processDecodeData(ssiPacket);
				break;

			case 0xF7:
				DebugConfig.log(TYPE_DEBUG, logTag, "processData IMAGER_MODE");
				processImagerMode(ssiPacket);
				break;

			case 0x79:
				DebugConfig.log(TYPE_DEBUG, logTag, "processData SSI_BT_BULK_PAUSE");
				break;

			case 0x91:
				DebugConfig.log(TYPE_DEBUG, logTag, "processData SSI_SCANNER_INIT");
				notifyAckSuccess();
				break;
			default:
				DebugConfig.log(TYPE_DEBUG, logTag, "Error: processData default case reached.");
				break;
		}
	}

	// ************************************ beginning of USB specific methods ************************************ //

	private void assembleBuffer(final byte[] inputBuffer)
	{
		// Each broadcast chunk gets its own thread; nothing orders these threads, and all of them
		// share the static decode, image and response buffers.
		Thread thread = new Thread(){
			@Override
			public void run() {
				// 257 bytes fits a frame with the largest one-byte length, 255, plus two checksum
				// bytes; larger input gets a buffer of its own size.
				final int EXPECTED_PACKET_SIZE = 257;
				int assembledLength = 0;
				boolean isFirst = true;
				byte tmpBuffer[] = new byte[EXPECTED_PACKET_SIZE];

				int responseLength = 0;

				boolean keepAlive = true;

				long t0 = System.nanoTime();

				while (keepAlive)
				{
					if (Thread.interrupted())
						return;
					try
					{
						if(inputBuffer.length >0)
						{
							if (isFirst == true) 
							{
								// The first byte is the frame length without the checksum, so a
								// whole frame needs responseLength + 2 bytes; a length of 4 needs
								// 6.
								responseLength = inputBuffer[0] & 0xFF;
								DebugConfig.log(TYPE_DEBUG, logTag, "First Packet Received. Packet Length = " + String.valueOf(responseLength) +
										". Buffer Length =" + inputBuffer.length + ". Set t0 to = " + t0);
								isFirst = false;

								if (inputBuffer.length > EXPECTED_PACKET_SIZE) {
									tmpBuffer = new byte[inputBuffer.length];
								}
								System.arraycopy (inputBuffer, 0, tmpBuffer, 0 , inputBuffer.length);	// dest
								assembledLength += inputBuffer.length;
								t0=System.nanoTime();
							} 
							// check if timeout reached
							else if (System.nanoTime() - t0 > 1*1000*1000L*1000)
							{
								// A thread whose chunk is shorter than its frame keeps looping,
								// sleeping waitTime each pass, until more than one second since t0
								// has passed, then discards the bytes.
								DebugConfig.log(TYPE_DEBUG, logTag, "Time Elapse between two packets are greater than 1s. Reset buffers ");
								DebugConfig.log(TYPE_DEBUG, "tmpBuffer rcv'd:", DebugConfig.getDebugNotice(tmpBuffer));
								tmpBuffer = new byte[EXPECTED_PACKET_SIZE];       // reset buffers when timeout occurs.
								isFirst = true;
								assembledLength = 0;
								responseLength = 0;
								keepAlive = false;
							} 
							else if (assembledLength == 0)
							{
								System.arraycopy (inputBuffer, 0, tmpBuffer, assembledLength, inputBuffer.length);    // dest
								assembledLength += inputBuffer.length;
								t0 = System.nanoTime();
								DebugConfig.log(TYPE_DEBUG, logTag, "Current Length = " + String.valueOf(assembledLength) + " out of " +
								String.valueOf(responseLength + 2) + " set t0 to = " + t0);
							}

							
							// Once at least one whole frame is present, the entire assembled chunk
							// goes to processReceivedData, which can find further frames after the
							// first.
							if (assembledLength >= (responseLength + 2)) // length byte does not count the two checksum bytes
							{
								Log.i(logTag,  assembledLength + " SSI bytes rcv'd: " + DebugConfig.getDebugNoticeWithLimit(tmpBuffer, assembledLength));
								processReceivedData(tmpBuffer, assembledLength);
								tmpBuffer = new byte[EXPECTED_PACKET_SIZE];
								isFirst = true;
								assembledLength = 0;
								responseLength = 0;
								keepAlive = false;
							}
						}
						else if((System.nanoTime() - t0) > 1*1000*1000L*1000 && assembledLength > 0)
						{
							DebugConfig.log(TYPE_DEBUG, logTag, "Time Elapse between two packets are greater than 1s and scanner buffer doesn't contain an data. Reset buffers ");
							DebugConfig.log(TYPE_DEBUG, "tmpBuffer rcv'd:", DebugConfig.getDebugNotice(tmpBuffer));
							tmpBuffer = new byte[EXPECTED_PACKET_SIZE];       // reset buffers when timeout occurs.
							isFirst = true;
							assembledLength = 0;
							responseLength = 0;
							keepAlive = false;
						}
						else
						{
							// An empty chunk with nothing assembled ends the thread on its first
							// pass.
							keepAlive = false;
						}
					}
					catch (Exception e)
					{
						// Any exception, including a null chunk from an intent without the
						// response extra, ends the thread after logging.
						DebugConfig.log(TYPE_ERROR, logTag, "disconnected" + e);
						e.printStackTrace();
						keepAlive = false;
					}

					// Sleeps only on releases newer than KitKat; on older ones the loop repeats
					// without pausing.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
					{
						try
						{
							Thread.sleep(waitTime);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		};
		thread.start();		
	}

	/**
	 * Delta commands are recognised by the second byte being 'p', 'r' or 0x93, the same three
	 * values processDeltaCommand switches on.
	 */
	private boolean isDeltaCommand(char opCode)
	{
		if ((opCode == 'p') || (opCode == 'r') || (opCode == (char) 0x93))
		{
			return true;
		}
		return false;
	}

	/**
	 * Sends a fixed 9-byte management payload with the given byte at index 7, waiting for a
	 * management reply but not for an ACK; returns 1 only if a reply arrived.
	 */
	private int sendSsiSetting(byte data)
	{
		byte[] ssiParams =
		{
			0x0,
			0x9,
			0x05,
			0x0,
			0x17,
			0x70,
			0x58,
			data,
			0x0
		};
		return sendMgmtCommand(ssiParams, true, false);
	}

	/**
	 * Big-endian unsigned 16-bit value from two signed bytes; masking stops sign extension, so
	 * 0xFF, 0xFE gives 65534 rather than a negative number.
	 */
	private static int toUnsignedShort(byte b1, byte b2)
	{
		return ((b1 & 0xff) << 8) | (b2 & 0xff);
	}


	/**
	 * Opcode 0xE8 frame with the given value at index 4, sent without waiting;
	 * processInterfaceCommand passes 1, 4 and 2 for attributes 42, 46 and 48.
	 */
	private int sendParamChar(char param)
	{
		ackStatus = -1;

		final char[] PARAM_TRIG_TRANSMISSION =
		{
			0x0,
			0xE8,
			0x04,
			0x0,
			0x0,
			0x0,
			0x0
		};
		PARAM_TRIG_TRANSMISSION[4] = param;
		PARAM_TRIG_TRANSMISSION[0] = (char) (PARAM_TRIG_TRANSMISSION.length - 2);
		int checksum = 0;
		for (int i = 0; i < PARAM_TRIG_TRANSMISSION[0]; i++)
		{
			checksum = checksum + PARAM_TRIG_TRANSMISSION[i];
		}
		checksum = -checksum;
		PARAM_TRIG_TRANSMISSION[PARAM_TRIG_TRANSMISSION.length - 2] = (char) ((checksum >> 8) & 0xFF);
		PARAM_TRIG_TRANSMISSION[PARAM_TRIG_TRANSMISSION.length - 1] = (char) (checksum & 0xFF);

		try
		{
			String data = String.valueOf(PARAM_TRIG_TRANSMISSION, 0, PARAM_TRIG_TRANSMISSION.length);
			int result = writeData(data.getBytes("ISO-8859-1"));
			if (result > 0)
			{
				ackStatus = 1;				
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return ackStatus;
	}

	/**
	 * Returns -1 without touching the IO manager when no interface has been claimed or initUsbIo
	 * has not created the manager; otherwise passes the buffer to usbiomgr.send and returns 1
	 * without examining the send's outcome.
	 */
	private int writeData(byte[] buffer)
	{
		/* Sanity check */
		if ((usbConnection == null) || (usbIoManager == null)) {
			/* USB is not even connected */
			return -1;
		}

		DebugConfig.log(TYPE_DEBUG, logTag, "writeData " + DebugConfig.getDebugNotice(buffer));
		usbIoManager.send(buffer);
		
		return 1;    		
	}

	/**
	 * Handles a single decode frame. Flag bit 0x02 marks a continuation whose payload is only
	 * appended; a frame without it completes the barcode, fires barcodeEvent unless it repeats the
	 * last one, saves a copy and clears decodeBuffer. Plain mode answers every frame with an ACK
	 * frame; SSI+ mode answers only the final one, with sendParamCommand(1).
	 */
	private void processDecodeData(SsiPacket ssiPacket)
	{
		if ((ssiPacket.getFlags() & 0x02) > 0)
		{
			try
			{
				DebugConfig.log(TYPE_DEBUG, logTag, "ProtocolDefs.DECODE_DATA decode data Continuation enqueue into buffer");
				if (isSsiPlusSupport() == true)
				{
					// SSI+ frames with a length byte of 8 or less add nothing, because
					// getRawDecodeData returns null for them.
					byte[] rawData = SSIDecodeDataPlus.getRawDecodeData(ssiPacket);
					if (rawData != null)
					{
						decodeBuffer.write(rawData);
					}
				}
				else
				{
					decodeBuffer.write(RawPayloadReader.rawPayload(ssiPacket));
				}
			}
			catch (IOException e)
			{
				DebugConfig.log(TYPE_DEBUG, logTag, "ProtocolDefs.DECODE_DATA Exception occurred. " + e.getMessage());
				e.printStackTrace();
			}
		}
		else
		{
			DebugConfig.log(TYPE_DEBUG, logTag, "ProtocolDefs.DECODE_DATA Final packet received");
			// final decode data packet
			try
			{
				DebugConfig.log(TYPE_DEBUG, logTag, "ProtocolDefs.DECODE_DATA decode data enqueue into buffer");
				if (isSsiPlusSupport() == true)
				{
					byte[] rawData = SSIDecodeDataPlus.getRawDecodeData(ssiPacket);
					if (rawData != null)
					{
						decodeBuffer.write(rawData);
					}
				}
				else
				{
					decodeBuffer.write(RawPayloadReader.rawPayload(ssiPacket));
				}
			}
			catch (IOException e)
			{
				DebugConfig.log(TYPE_DEBUG, logTag, "ProtocolDefs.DECODE_DATA Exception occurred. " + e.getMessage());
				e.printStackTrace();
			}
			boolean process = false;
			// Flag bit 0x01 marks a retransmission; the event is skipped when the collected data
			// equals the end of the previous barcode. Example: previous 41 42 43 31 32 33 and
			// current 31 32 33 match on the last three bytes, so no event is raised.
			if ((ssiPacket.getFlags() & 0x01) > 0)
			{
				DebugConfig.log(TYPE_DEBUG, logTag, "ProtocolDefs.DECODE_DATA retransmit");
				// Before the first finished barcode lastDecodeBuffer is null, so every
				// retransmission counts as new.
				byte[] previous = lastDecodeBuffer == null ? null : lastDecodeBuffer.toByteArray();
				byte[] current = decodeBuffer.toByteArray();
				// the previous barcode again, or its final packet again
				if (previous != null && previous.length >= current.length && Arrays.equals(Arrays.copyOfRange(previous, previous.length - current.length, previous.length), current))
				{
					DebugConfig.log(TYPE_DEBUG, logTag, "ProtocolDefs.DECODE_DATA retransmit and same as previous barcode. Ignore this.");
					process = true;
				}
				else
				{
					process = false;
				}
			}
			if (process == false)
			{
				byte[] displayData = DecodeDataProcessor.getDecodeDataForBarcodeEvent(decodeBuffer, isSsiPlusSupport(), getBarcodeFlags());
				// The type is taken from data[0] of this final frame only, not from earlier
				// continuation frames.
				int type = RawPayloadReader.getPacketType(ssiPacket);
				DebugConfig.log(TYPE_DEBUG, logTag, "ProtocolDefs.DECODE_DATA Barcode Data = " + DebugConfig.getDebugNotice(displayData) + " Type = " + type);
				// scanner event
				barcodeEvent(displayData, type);
			}
			// The copy has to be taken before resetBuffers clears decodeBuffer, or the next
			// retransmission check would have nothing to compare against.
			lastDecodeBuffer = new ByteArrayOutputStream();
			lastDecodeBuffer.write(decodeBuffer.toByteArray(), 0, decodeBuffer.size());
			resetBuffers();
			if (isSsiPlusSupport() == true)
			{
				sendParamCommand((byte) 1, false, false);
			}
		}
		// Plain mode sends this ACK after the event for a final frame and straight away for a
		// continuation.
		if (isSsiPlusSupport() == false)
		{
			sendAckFrame();
		}	
	}
	
	/**
	 * Opcode 0xE7 counterpart of sendParamChar; processInterfaceCommand sends 1, 4 and 2 for
	 * attributes 43, 45 and 47.
	 */
	private int sendCharCommand(char data)
	{
		ackStatus = -1;
		final char[] PARAM_TRIG_COMMAND =
		{
			0x0,
			0xE7,
			0x04,
			0x0,
			0x0,
			0x0,
			0x0
		};
		PARAM_TRIG_COMMAND[4] = data;
		PARAM_TRIG_COMMAND[0] = (char) (PARAM_TRIG_COMMAND.length - 2);
		int checksum = 0;
		for (int i = 0; i < PARAM_TRIG_COMMAND[0]; i++)
		{
			checksum = checksum + PARAM_TRIG_COMMAND[i];
		}
		checksum = -checksum;
		PARAM_TRIG_COMMAND[PARAM_TRIG_COMMAND.length - 2] = (char) ((checksum >> 8) & 0xFF);
		PARAM_TRIG_COMMAND[PARAM_TRIG_COMMAND.length - 1] = (char) (checksum & 0xFF);

		try
		{
			String dataString = String.valueOf(PARAM_TRIG_COMMAND, 0, PARAM_TRIG_COMMAND.length);
			int result = writeData(dataString.getBytes("ISO-8859-1"));
			if (result > 0)
			{
				ackStatus = 1;
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return ackStatus;
	}

	/**
	 * Answers an incoming 0xF7 frame with an ACK frame.
	 */
	private void processImagerMode(SsiPacket ssiPacket)
	{
		char imagerMode = ssiPacket.getData()[0];

		sendAckFrame();
	}

	/**
	 * The delta opcode is the second received byte. Each handler gets a new, empty SsiPacket and
	 * answers with a fixed frame, so the remaining received bytes are not parsed here.
	 */
	private void processDeltaCommand(byte[] receivedBytes, int numBytesRead)
	{
		SsiPacket deltaPacket = null; 
		char deltaCommand = (char) (receivedBytes[1] & 0xFF);
		deltaPacket = new SsiPacket();
		switch (deltaCommand)
		{
			case 'p':
				DebugConfig.log(TYPE_DEBUG, logTag, "processDeltaCommand SESSION_LOCK_REQ");
				processSessionLockRequest(deltaPacket);
				break;

			case 'r':
				DebugConfig.log(TYPE_DEBUG, logTag, "processDeltaCommand SESSION_LOCK_END");
				processSessionLockEnd(deltaPacket);
				break;

			case 0x93:
				DebugConfig.log(TYPE_DEBUG, logTag, "processDeltaCommand SSI_PARAM_BARCODE");
				processParamBarcode(deltaPacket);
				break;

			default:
				break;
		}
	}

	/**
	 * Opcode 0xE6 frame with the tone value at index 4, sent without waiting;
	 * processInterfaceCommand routes RSM attributes 0 to 26 here.
	 */
	private int soundBeeper(char data)
	{
		ackStatus = -1;
		final char[] BEEP_SOUND =
		{
			0x0,
			0xE6,
			0x04,
			0x0,
			0x0,
			0x0,
			0x0
		};
		// For data 1 the sum is 5 + 0xE6 + 0x04 + 0 + 1 = 240, giving FF 10.
		BEEP_SOUND[4] = data;
		BEEP_SOUND[0] = (char) (BEEP_SOUND.length - 2);
		int checksum = 0;
		for (int i = 0; i < BEEP_SOUND[0]; i++)
		{
			checksum = checksum + BEEP_SOUND[i];
		}
		checksum = -checksum;
		BEEP_SOUND[BEEP_SOUND.length - 2] = (char) ((checksum >> 8) & 0xFF);
		BEEP_SOUND[BEEP_SOUND.length - 1] = (char) (checksum & 0xFF);

		try
		{
			String dataString = String.valueOf(BEEP_SOUND, 0, BEEP_SOUND.length);
			int result = writeData(dataString.getBytes("ISO-8859-1"));
			if (result > 0)
			{
				DebugConfig.log(TYPE_DEBUG, logTag,"soundBeeper command write successful. Wait for Status.");
				ackStatus = 1;				
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return ackStatus;
	}

	/**
	 * A session-lock end is answered with a plain ACK frame.
	 */
	private void processSessionLockEnd(SsiPacket ssiPacket)
	{
		sendAckFrame();		
	}

	/**
	 * Runs on an assembler thread: copies the payload into responseBuffer, sets ackStatus to 1 and
	 * wakes the sender, all while holding mgmtLock so this notify cannot fall between the sender's
	 * write and its wait.
	 */
	private void processMgmtData(SsiPacket ssiPacket)
	{
		synchronized(mgmtLock)
		{
			try
			{
				// length - 4 is exactly the payload, data[0] to data[length - 5]; the zero the
				// parser writes after it is not copied. A length byte of 20 copies 16 bytes.
				int length = ssiPacket.getLength()-4;
				byte[]data = new byte[length];
				char[]packetData = ssiPacket.getData();
				for (int i = 0; i < length; i++)
				{
					data[i] = (byte) packetData[i];
				}
				// Appends rather than replaces, so replies split over several frames build up
				// until processInterfaceCommand takes and resets the buffer.
				responseBuffer.write(data);

				DebugConfig.log(TYPE_DEBUG, "processMgmtData mgmtData.write ", DebugConfig.getDebugNotice(data));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			DebugConfig.log(TYPE_DEBUG, logTag, "processMgmtData notify WAIT_OBJECT_SSI_MGMT_RSP");
			ackStatus = 1;
			mgmtLock.notify();
		}
	}

	// Copies raw image data out of a multipacket frame
	private static class ImageDataCopier
	{
		/**
		 * Packet 0 of an image transfer carries 16 bytes before the image data, later packets only
		 * the packet number byte; the caller passes how many image bytes to copy.
		 */
		public static byte[] imageDataPayload(SsiPacket ssiPacket, int dataLength, int currentPacketNumber)
		{
			final int FIRST_PACKET_OFFSET = 16;        // payload 0th index start position
			final int NEXT_PACKET_OFFSET = 1;        // payload 0th index start position
			byte[] dataAsBytes = new byte[dataLength];
			char packetData[] = ssiPacket.getData();

			for (int i = 0; i < dataLength; ++i)
			{
				if (currentPacketNumber == 0)
				{
					dataAsBytes[i] = (byte) packetData[i + FIRST_PACKET_OFFSET];
				}
				else
				{
					dataAsBytes[i] = (byte) packetData[i + NEXT_PACKET_OFFSET];
				}
			}

			return dataAsBytes;
		}
	}

	private static class DecodeDataCopier
	{
		/**
		 * Same scheme with a 7-byte lead in packet 0: packet number, payload type, four length
		 * bytes and the barcode type.
		 */
		public static byte[] decodeDataPayload(SsiPacket ssiPacket, int dataLength, int currentPacketNumber)
		{
			final int FIRST_PACKET_OFFSET = 7;        // payload 0th index start position
			final int NEXT_PACKET_OFFSET = 1;       // payload 0th index start position
			byte[] dataAsBytes = new byte[dataLength];
			char packetData[] = ssiPacket.getData();

			for (int i = 0; i < dataLength; ++i)
			{
				if (currentPacketNumber == 0)
				{
					dataAsBytes[i] = (byte) packetData[i + FIRST_PACKET_OFFSET];
				}
				else
				{
					dataAsBytes[i] = (byte) packetData[i + NEXT_PACKET_OFFSET];
				}
			}
			return dataAsBytes;
		}
	}

	private static class DecodeDataPlusCopier
	{
		/**
		 * In SSI+ mode the caller removes three more bytes from packet 0's count and this adds
		 * them back, so the copy starts at index 7 and those three bytes land in decodeBuffer too.
		 */
		public static byte[] decodeDataPlusPayload(SsiPacket ssiPacket, int dataLength, int currentPacketNumber)
		{
			final int FIRST_PACKET_OFFSET = 7;        // payload 0th index start position
			final int NEXT_PACKET_OFFSET = 1;       // payload 0th index start position
			if (currentPacketNumber == 0)
			{
				dataLength = dataLength + 3;
			}

			byte[] dataAsBytes = new byte[dataLength];
			char packetData[] = ssiPacket.getData();

			for (int i = 0; i < dataLength; ++i)
			{
				if (currentPacketNumber == 0)
				{
					dataAsBytes[i] = (byte) packetData[i + FIRST_PACKET_OFFSET];
				}
				else
				{
					dataAsBytes[i] = (byte) packetData[i + NEXT_PACKET_OFFSET];
				}
			}
			return dataAsBytes;
		}
	}

	/**
	 * Multipacket session state: bytes counted so far, the total announced by packet 0, the
	 * session's payload type, and the last accepted packet number, where -1 means no session is
	 * open.
	 */
	private int receivedLength;
	private int totalLength;
	private int payloadType;
	private int lastPacketNumber;
	/**
	 * Reads data[14] of the first packet of an image transfer.
	 */
	private static class TypeByteReader
	{
		public static char getTypeByte(SsiPacket ssiPacket)
		{
			final int PACKETTYPEINDEX = 14;
			return ssiPacket.getData()[PACKETTYPEINDEX];
		}
	}
	/**
	 * Reassembles transfers spread over several 0x73 frames. Packet 0 opens a session with payload
	 * type and 32-bit total; each later packet must carry the next number, or a CMD_NAK with cause
	 * 1 goes out and the packet is dropped. Accepted decode and image packets are acknowledged
	 * with cmdMPAck; once receivedLength reaches totalLength the data is raised as an event and
	 * the session closes. Other payload types are neither stored nor acknowledged.
	 */
	private void processMultipacketData(SsiPacket ssiPacket)
	{
		int currentPacketNumber = ssiPacket.getData()[0];
		DebugConfig.log(TYPE_DEBUG,
				logTag,
				"processMultipacketData: Packet Number =  " + currentPacketNumber + " last packet number = " + lastPacketNumber);
		// The packet number is one byte, so packet 256 arrives as 0; once 255 has been accepted
		// every following packet is taken as the next number whatever its byte says, so the
		// sequence check passes from then on.
		if (lastPacketNumber >= 255)
		{
			// More than 255 packets: keep counting past the 8-bit packet number
			currentPacketNumber = lastPacketNumber+1;
			DebugConfig.log(TYPE_DEBUG, logTag,
					"processMultipacketData: WORKAROUND required. More than 255 packets. Making currentPacketNumber = " + currentPacketNumber);
		}
		int dataLength = 0;
		if (currentPacketNumber == 0)
		{
			// A packet 0 while a session is open discards the partial decode and multipacket data
			// and starts over; imageBuffer is not cleared here.
			if (lastPacketNumber != -1)
			{
				DebugConfig.log(TYPE_DEBUG, logTag, "New processMultipacketData session while " + "previous is not terminated");
				resetBuffers();
			}
			lastPacketNumber = 0;
			payloadType = ssiPacket.getData()[1];
			totalLength = 0;
			receivedLength = 0;
			// MSB First
			totalLength = (ssiPacket.getData()[2]) << 24;
			totalLength = totalLength | ((ssiPacket.getData()[3]) << 16);
			totalLength = totalLength | ((ssiPacket.getData()[4]) << 8);
			totalLength = totalLength | ((ssiPacket.getData()[5]));

			if (0xF3 == payloadType && isSsiPlusSupport() == true)
			{
				// Payload minus packet number, type and four length bytes; SSI+ decode transfers
				// subtract three more, which DecodeDataPlusCopier adds back.
				dataLength = ssiPacket.getLength() - 4 - 1 - 1 - 4 - 3;
			}
			else
			{
				dataLength = ssiPacket.getLength() - 4 - 1 - 1 - 4;
			}
			DebugConfig.log(TYPE_DEBUG,
					logTag,
					"processMultipacketData: First Packet Payload Type =  " + String.format("%02x", payloadType) +
					" Size =  " + totalLength);
		}
		else if (currentPacketNumber != lastPacketNumber + 1)
		{
			// If any sequence is missed, send CMD_NAK
			sendByteCommand((byte) 1);
			// lastPacketNumber is left unchanged, so a resend of the expected packet is still
			// accepted.
			return;
		}
		else
		{
			// Later packets carry only the packet number before their data, so a length byte of 30
			// gives 25 bytes from data[1].
			dataLength = ssiPacket.getLength() - 4 - 1;
			lastPacketNumber = currentPacketNumber;
		}

		try
		{
			if (0xF3 == payloadType)
			{
				if (currentPacketNumber == 0)
				{
					barcodeType = ssiPacket.getData()[6];
					// Drops the barcode type byte. A first decode packet with length byte 30 has
					// 26 payload bytes; 30 - 10 = 20, minus 1 is 19, copied from data[7] to
					// data[25].
					dataLength = dataLength - 1;
				}
				if (isSsiPlusSupport() == true)
				{
					decodeBuffer.write(DecodeDataPlusCopier.decodeDataPlusPayload(ssiPacket, dataLength, currentPacketNumber));
				}
				else
				{
					decodeBuffer.write(DecodeDataCopier.decodeDataPayload(ssiPacket, dataLength, currentPacketNumber));
				}
				if ((isSsiPlusSupport() == true) && (currentPacketNumber == 0))
				{
					// Counts the three extra bytes DecodeDataPlusCopier copied for packet 0.
					receivedLength = receivedLength + dataLength + 3;
					char msw = ssiPacket.getData()[8];
					char lsw = ssiPacket.getData()[9];
					makeWord(msw, lsw);
				}
				else
				{
					receivedLength = receivedLength + dataLength;
				}
				// For packet 0 lastPacketNumber was set to 0 above, and for later packets it was
				// advanced already, so the ACK names the packet just stored.
				cmdMPAck(lastPacketNumber);
				DebugConfig.log(TYPE_DEBUG,
						logTag,
						"Total Received = " + receivedLength + " Current Packet Data Length =  " + dataLength +
						" Total Length = " + totalLength);
				// The event fires on the first packet that brings the count to or past
				// totalLength; any surplus bytes in that packet stay in the data.
				if (receivedLength >= totalLength)
				{
					sendParamCommand(
							(byte) 1, false, false);
					byte[] displayData = DecodeDataProcessor.getDecodeDataForBarcodeEvent(
							decodeBuffer, isSsiPlusSupport(), getBarcodeFlags());
					DebugConfig.log(TYPE_DEBUG,
							logTag,
							"ProtocolDefs.DECODE_DATA Barcode Data = " +
							DebugConfig.getDebugNotice(displayData) +
							" Type = " + barcodeType);
					barcodeEvent(displayData, barcodeType);
					resetBuffers();
					lastPacketNumber = -1;
				}
			}
			else if (0xB1 == payloadType)
			{
				// The count is taken before the 10 bytes are removed below, so packet 0's count
				// includes them. A length byte of 255 counts 245 and copies 235 bytes from
				// data[16].
				receivedLength = receivedLength + dataLength;
				if (currentPacketNumber == 0)
				{
					dataLength = dataLength - 10;
					TypeByteReader.getTypeByte(ssiPacket);
				}
				imageBuffer.write(ImageDataCopier.imageDataPayload(ssiPacket, dataLength, currentPacketNumber));
				cmdMPAck(lastPacketNumber);
				DebugConfig.log(TYPE_DEBUG,
						logTag,
						"Total Received = " + receivedLength + " Current Packet Data Length =  " + dataLength +
						" Total Length = " + totalLength);
				if (receivedLength >= totalLength)
				{
					sendParamCommand((byte) 1, false, false);
					// The image buffer is emptied after the event; decodeBuffer is left alone on
					// this path.
					imageEvent(imageBuffer.toByteArray());
					imageBuffer.reset();
					lastPacketNumber = -1;
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Acknowledges a multipacket frame with opcode 0x74 and the packet number in the status
	 * position; numbers above 255 are sent modulo 256, so 257 goes out as 1. Nothing is awaited.
	 */
	public int cmdMPAck(int packetNumber)
	{
		if (packetNumber > 255)
		{
			packetNumber = packetNumber % 256;
		}
		final char[] CMD_MP_ACK =
		{
				0x0,
				0x74,
				0x0,
				0x0,
				0x0,
				0x0
		};
		CMD_MP_ACK[3] = (char) packetNumber;
		// Length 4: the frame has no payload.
		CMD_MP_ACK[0] = (char) (CMD_MP_ACK.length - 2);
		int checksum = 0;
		for (int i = 0; i < CMD_MP_ACK[0]; i++)
		{
			checksum = checksum + CMD_MP_ACK[i];
		}
		checksum = -checksum;
		CMD_MP_ACK[CMD_MP_ACK.length - 2] = (char) ((checksum >> 8) & 0xFF);
		CMD_MP_ACK[CMD_MP_ACK.length - 1] = (char) (checksum & 0xFF);

		try
		{
			String dataString = String.valueOf(CMD_MP_ACK, 0, CMD_MP_ACK.length);
			int result = writeData(dataString.getBytes("ISO-8859-1"));
			if (result > 0)
			{
				ackStatus = 1;
			}			
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return ackStatus;
	}

	/**
	 * A 0x93 delta command is answered through ackParamBarcode.
	 */
	private void processParamBarcode(SsiPacket ssiPacket)
	{
		ackParamBarcode();
	}

	/**
	 * Answers a session-lock request with a frame of length 3, opcode 'q' and source 0, then
	 * checksum; the sum 3 + 0x71 + 0 = 116 gives FF 8C. The write result is not reported to the
	 * caller.
	 */
	private void processSessionLockRequest(SsiPacket ssiPacket)
	{
		final char[] SESSION_REPLY =
				{
				0x0,
				'q',
				0x0,
				0x0,
				0x0
				};

		SESSION_REPLY[0] = (char) (SESSION_REPLY.length - 2);
		int checksum = 0;
		for (int i = 0; i < SESSION_REPLY[0]; i++)
		{
			checksum = checksum + SESSION_REPLY[i];
		}
		checksum = -checksum;

		SESSION_REPLY[SESSION_REPLY.length - 2] = (char) ((checksum >> 8) & 0xFF);
		SESSION_REPLY[SESSION_REPLY.length - 1] = (char) (checksum & 0xFF);

		try
		{
			String data = String.valueOf(SESSION_REPLY, 0, SESSION_REPLY.length);

			writeData(data.getBytes("ISO-8859-1"));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sends the same bytes as soundBeeper((char) 1): opcode 0xE6 with 1 at index 4, without
	 * waiting.
	 */
	private int ackParamBarcode()
	{
		ackStatus = -1;
		final char[] ACK_PARAM_BARCODE =
		{
			0x0,
			0xE6,
			0x04,
			0x0,
			0x1,
			0x0,
			0x0
		};
		ACK_PARAM_BARCODE[0] = (char) (ACK_PARAM_BARCODE.length - 2);
		int checksum = 0;
		for (int i = 0; i < ACK_PARAM_BARCODE[0]; i++)
		{
			checksum = checksum + ACK_PARAM_BARCODE[i];
		}
		checksum = -checksum;
		ACK_PARAM_BARCODE[ACK_PARAM_BARCODE.length - 2] = (char) ((checksum >> 8) & 0xFF);
		ACK_PARAM_BARCODE[ACK_PARAM_BARCODE.length - 1] = (char) (checksum & 0xFF);

		try
		{
			String data = String.valueOf(ACK_PARAM_BARCODE, 0, ACK_PARAM_BARCODE.length);
			int result = writeData(data.getBytes("ISO-8859-1"));
			if (result > 0)
			{
				DebugConfig.log(TYPE_DEBUG, logTag, "ackParamBarcode command write successful");
				ackStatus = 1;
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return ackStatus;
	}

	/**
	 * Opcode 0xC4 frame with an 8000 ms ACK wait; results as for pullTrigger.
	 */
	private int aimOff()
	{
		ackStatus = -1;
		final char[] AIM_OFF =
		{
			0x0,
			0xC4,
			0x04,
			0x0,
			0x0,
			0x0
		};
		AIM_OFF[0] = (char) (AIM_OFF.length - 2);
		int checksum = 0;
		for (int i = 0; i < AIM_OFF[0]; i++)
		{
			checksum = checksum + AIM_OFF[i];
		}
		checksum = -checksum;
		AIM_OFF[AIM_OFF.length - 2] = (char) ((checksum >> 8) & 0xFF);
		AIM_OFF[AIM_OFF.length - 1] = (char) (checksum & 0xFF);

		try
		{
			String data = String.valueOf(AIM_OFF, 0, AIM_OFF.length);
			int result = writeData(data.getBytes("ISO-8859-1"));
			if (result > 0)
			{
				DebugConfig.log(TYPE_DEBUG, logTag, "aimOff command write successful. Wait for Status.");
				synchronized(ackLock)	// lock
				{
					try
					{
						DebugConfig.log(TYPE_DEBUG, logTag, "aimOff wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						ackLock.wait(2000 * 4);
						DebugConfig.log(TYPE_DEBUG, logTag, "aimOff Waiting completed");
					}                    
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}    // end of synchronized
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return ackStatus;
	}

	/**
	 * Opcode 0xC5 counterpart of aimOff, with the same ACK wait and results.
	 */
	private int aimOn()
	{
		ackStatus = -1;
		final char[] AIM_ON =
		{
			0x0,
			0xC5,
			0x04,
			0x0,
			0x0,
			0x0
		};
		AIM_ON[0] = (char) (AIM_ON.length - 2);
		int checksum = 0;
		for (int i = 0; i < AIM_ON[0]; i++)
		{
			checksum = checksum + AIM_ON[i];
		}
		checksum = -checksum;
		AIM_ON[AIM_ON.length - 2] = (char) ((checksum >> 8) & 0xFF);
		AIM_ON[AIM_ON.length - 1] = (char) (checksum & 0xFF);

		try
		{
			String data = String.valueOf(AIM_ON, 0, AIM_ON.length);
			int result = writeData(data.getBytes("ISO-8859-1"));
			if (result > 0)
			{
				DebugConfig.log(TYPE_DEBUG, logTag, "aimOn command write successful. Wait for Status.");
				synchronized(ackLock)	// lock
				{
					try
					{
						DebugConfig.log(TYPE_DEBUG, logTag, "aimOn wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						ackLock.wait(2000 * 4);
						DebugConfig.log(TYPE_DEBUG, logTag, "aimOn Waiting completed");
					}                    
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}	// end of synchronized
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return ackStatus;
	}

	/**
	 * Opcode 0xF7 with payload byte 0, then waits up to 8000 ms for ACK or NAK.
	 */
	private int captureImage()
	{
		ackStatus = -1;
		final char[] IMAGE_CAPTURE_CMD =
		{
			0x0,
			0xF7,
			0x04,
			0x0,
			0x0,
			0x0,
			0x0
		};
		IMAGE_CAPTURE_CMD[0] = (char) (IMAGE_CAPTURE_CMD.length - 2);
		int checksum = 0;
		for (int i = 0; i < IMAGE_CAPTURE_CMD[0]; i++)
		{
			checksum = checksum + IMAGE_CAPTURE_CMD[i];
		}
		checksum = -checksum;
		IMAGE_CAPTURE_CMD[IMAGE_CAPTURE_CMD.length - 2] = (char) ((checksum >> 8) & 0xFF);
		IMAGE_CAPTURE_CMD[IMAGE_CAPTURE_CMD.length - 1] = (char) (checksum & 0xFF);

		try
		{
			String data = String.valueOf(IMAGE_CAPTURE_CMD, 0, IMAGE_CAPTURE_CMD.length);
			int result = writeData(data.getBytes("ISO-8859-1"));
			if (result > 0)
			{
				DebugConfig.log(TYPE_DEBUG, logTag, "captureImage command write successful. Wait for Status.");
				synchronized(ackLock)	// lock
				{
					try
					{
						DebugConfig.log(TYPE_DEBUG, logTag, "captureImage wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						ackLock.wait(2000 * 4);
						DebugConfig.log(TYPE_DEBUG, logTag, "captureImage Waiting completed");
					}                    
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}	// end of synchronized
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return ackStatus;
	}

	/**
	 * Same opcode with payload byte 1 and no wait; 1 means only that the write was handed over.
	 */
	private int captureImageStart()
	{
		ackStatus = -1;
		final char[] CAPTURE_IMAGE_CMD =
		{
			0x0,
			0xF7,
			0x04,
			0x0,
			0x1,
			0x0,
			0x0
		};
		CAPTURE_IMAGE_CMD[0] = (char) (CAPTURE_IMAGE_CMD.length - 2);
		int checksum = 0;
		for (int i = 0; i < CAPTURE_IMAGE_CMD[0]; i++)
		{
			checksum = checksum + CAPTURE_IMAGE_CMD[i];
		}
		checksum = -checksum;
		CAPTURE_IMAGE_CMD[CAPTURE_IMAGE_CMD.length - 2] = (char) ((checksum >> 8) & 0xFF);
		CAPTURE_IMAGE_CMD[CAPTURE_IMAGE_CMD.length - 1] = (char) (checksum & 0xFF);

		try
		{
			String data = String.valueOf(CAPTURE_IMAGE_CMD, 0, CAPTURE_IMAGE_CMD.length);
			int result = writeData(data.getBytes("ISO-8859-1"));
			if (result > 0)
			{
				DebugConfig.log(TYPE_DEBUG, logTag,"captureImage command write successful");
				ackStatus = 1;
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return ackStatus;
	}


	/**
	 * Clears the decode and multipacket buffers only; imageBuffer, responseBuffer and
	 * lastDecodeBuffer keep their contents.
	 */
	private void resetBuffers()
	{
		multiPacketBuffer.reset();
		decodeBuffer.reset();
	}

	/**
	 * Plain ACK frame: opcode 0xD0, source 0x04, no payload. The sum 4 + 0xD0 + 0x04 = 216 gives
	 * FF 28.
	 */
	private void sendAckFrame()
	{
		final char[] CMD_ACK_FRAME =
		{
			0x0,
			0xD0,
			0x04,
			0x0,
			0x0,
			0x0
		};
		CMD_ACK_FRAME[0] = (char) (CMD_ACK_FRAME.length - 2);
		int checksum = 0;
		for (int i = 0; i < CMD_ACK_FRAME[0]; i++)
		{
			checksum = checksum + CMD_ACK_FRAME[i];
		}
		checksum = -checksum;
		CMD_ACK_FRAME[CMD_ACK_FRAME.length - 2] = (char) ((checksum >> 8) & 0xFF);
		CMD_ACK_FRAME[CMD_ACK_FRAME.length - 1] = (char) (checksum & 0xFF);

		try
		{
			String data = String.valueOf(CMD_ACK_FRAME, 0, CMD_ACK_FRAME.length);
			writeData(data.getBytes("ISO-8859-1"));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Creates the IO manager for this package only when none exists, returning false if one
	 * already exists or creation throws. When permission is reported as granted, the field is
	 * cleared and the method runs again to build a fresh manager.
	 */
	private boolean initUsbIo() 
	{
		try {
			if(usbIoManager == null)
			{
				usbIoManager = usbiomgr.getInstance(context, context.getPackageName());
				usbIoManager.setUsbPermissionStatusListener(new usbiomgr.UsbPermissionStatusListener()
				{
					@Override
					public void onPermissionGranted() {
						usbIoManager=null;
						initUsbIo();
					}

					@Override
					public void onPermissionDenied() {
					}
				});
			}
			else{
				return false;
			}
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}

	/**
	 * Initialize the RX buffer.
	 */
	private void initBuffers()
	{
		// Reassigns the static buffers, so constructing any instance with a Context discards data
		// other instances had collected.
		multiPacketBuffer = new ByteArrayOutputStream();
		decodeBuffer = new ByteArrayOutputStream();
	}

	// **************************************************************************************************************************** //
	// ************************************************** Public Methods ********************************************************** //
	// **************************************************************************************************************************** //
	/**
	 * USB scanner implementation of {@link ScannerBase#cleanUp()}.
	 *
	 */
	@Override
	public void cleanUp()
	{
		// Releases the claimed interface and closes the connection, after which writeData returns
		// -1; the IO manager and receiver are left for disconnect.
		if (usbConnection != null)
		{
			usbConnection.releaseInterface(usbInterface);
			usbConnection.close();
			usbConnection = null;
		}
	}

	/**
	 * Maps an SDK opcode to a scanner exchange and succeeds only when that exchange returns 1.
	 * Management opcodes 1, 2, 4, 5, 6, 32, 100 and 101 copy the collected responseBuffer into the
	 * response; 2002, 2003, 2011 to 2014, 2020, 3000 and 3500 send fixed frames; 6000 handles one
	 * attribute. Unknown opcodes and failed exchanges return DCSSDK_RESULT_FAILURE and leave
	 * responseBuffer as it was.
	 */
	@Override
	DCSSDKDefs.DCSSDK_RESULT processInterfaceCommand (CommandPacket commandPacket, ApduResponse response, boolean isRsmAttr)
	{
		DCSSDKDefs.DCSSDK_RESULT status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
		switch(commandPacket.getOpCode())
		{
			case 1:
				if (1 == sendMgmtCommand(commandPacket.toByteArray(), true, false))
				{
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					response.setData(responseBuffer.toByteArray());
					// Resetting right after the copy keeps this reply from mixing with the next
					// command's.
					responseBuffer.reset();
					response.setOpCode((short) 1);
				}			
				break;
			case 2:
				DebugConfig.log(TYPE_DEBUG, logTag, "processInterfaceCommand ATTRIBUTE_GET payload " + DebugConfig.getDebugNotice(commandPacket.toByteArray()));
				if (1 == sendMgmtCommand(commandPacket.toByteArray(), true, false))
				{
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					response.setData(responseBuffer.toByteArray());
					responseBuffer.reset();
					response.setOpCode((short) 2);
				}
				break;
			case 4:
				if (1 == sendMgmtCommand(commandPacket.toByteArray(), true, false))
				{
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					response.setData(responseBuffer.toByteArray());
					responseBuffer.reset();
					response.setOpCode((short) 4);
				}			
				break;
			case 5:
			case 6:
				if (1 == sendMgmtCommand(commandPacket.toByteArray(), true, false))
				{
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					response.setData(responseBuffer.toByteArray());
					responseBuffer.reset();
					response.setOpCode(commandPacket.getOpCode());
				}			
				break;
			case 32:
				if (1 == sendMgmtCommand(commandPacket.toByteArray(), true, false))
				{
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					response.setData(responseBuffer.toByteArray());
					responseBuffer.reset();
					response.setOpCode((short) 32);
				}			
				break;
			case 100:
				DebugConfig.log(TYPE_DEBUG, logTag, "processInterfaceCommand FLASH_RECORD payload " + DebugConfig.getDebugNotice(commandPacket.toByteArray()));
				// Unlike the other management opcodes, this one takes its response flag and
				// timeout from the command packet.
				if (1 == sendMgmtCommandWithTimeout(commandPacket.toByteArray(), commandPacket.isResponseExpected(), false, commandPacket.getTimeout()))
				{
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					response.setData(responseBuffer.toByteArray());
					DebugConfig.log(TYPE_DEBUG, logTag, "processInterfaceCommand FLASH_RECORD response " + DebugConfig.getDebugNotice(response.getData()));
					responseBuffer.reset();
					response.setOpCode((short) 100);
				}
				break;
			case 101:
				if (1 == sendMgmtCommand(commandPacket.toByteArray(), true, false))
				{
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					response.setData(responseBuffer.toByteArray());
					responseBuffer.reset();
					response.setOpCode((short) 101);
				}
				break;
			case 2002:
				if (1 == aimOff())
				{
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				}
				break;
			case 2003:
				if (1 == aimOn())
				{
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				}
				break;
			case 2011:
				if (1 == pullTrigger())
				{
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				}
				break;
			case 2012:
				if (1 == releaseTrigger())
				{
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				}
				break;
			case 2013:
				if (1 == scanDisable())
				{
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				}
				break;
			case 2014:
				if (1 == scanEnable())
				{
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				}
				break;
			case 2020:
				if (1 == sendFlagCommand())
				{
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				}
				break;
			case 3000:
				if (1 == captureImageStart())
				{
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				}
				break;
			case 3500:
				if (1 == captureImage())
				{
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				}
				break;
			case 6000:
			{
				// The attribute is the first item's data parsed as a decimal string; a non-numeric
				// value throws NumberFormatException out of this method.
				int attribute = Integer.parseInt((String) ((DataField) commandPacket.getItems().get(0)).getData());
				// RSM attributes 42 to 48 go to the trigger and transmission frames; 44 has no
				// case, so result stays -1 and the call fails.
				if (attribute >= 42 && 48 >= attribute && isRsmAttr)
				{
					int result = -1;
					switch (attribute)
					{
						case 42:
							result = sendParamChar((char) 1);
							break;
						case 43:
							result = sendCharCommand((char) 1);
							break;
						case 45:
							result = sendCharCommand((char) 4);
							break;
						case 46:
							result = sendParamChar((char) 4);
							break;
						case 47:
							result = sendCharCommand((char) 2);
							break;
						case 48:
							result = sendParamChar((char) 2);
							break;
						default:
							break;
					}
					if (1 == result)
					{
						status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					}
				}
				else if (attribute < 0 || 26 < attribute || !isRsmAttr)
				{
					// Reached for non-RSM attributes and for numbers outside 0 to 26, such as 30
					// with isRsmAttr; RSM attributes 0 to 26 fall through to soundBeeper instead.
					// The (byte) cast wraps values above 127.
					if (1 == sendSsiSetting((byte) attribute))
					{
						status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
						responseBuffer.reset();
					}
				}
				else if (1 == soundBeeper((char) attribute))
				{
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				}
				break;
			}
			default:
				break;
		}
		return status;
	}

	@Override
	DCSSDKDefs.DCSSDK_RESULT handleRawData(byte[] cmdPayload, boolean isReponseSupported)
	{
		return null;
	}

	// ************************************ beginning of USB specific methods ************************************ //

	/**
	 * Set the USB device.
	 *
	 * @param usbDevice
	 *        The USB device
	 */
	protected void setUsbDevice(UsbDevice usbDevice)
	{
		this.usbDevice = usbDevice;
	}

	/**
	 * Set the usb manager for this device.
	 *
	 * @param usbManager
	 *        The USB manager
	 */
	protected void setUsbManager(UsbManager usbManager)
	{
		this.usbManager = usbManager;
	}

	/**
	 * Parses one assembled chunk that may hold several frames back to back. A chunk whose second
	 * byte is a delta opcode is handled whole as a delta command. Otherwise a state machine reads
	 * length, opcode, source, status, payload and two checksum bytes per frame, dispatches frames
	 * whose checksum matches and drops the rest; an invalid length byte abandons the remainder of
	 * the chunk.
	 */
	protected void processReceivedData(byte[] receivedBytes, int numBytesRead)
	{
		/* Check if it could be a DELTA Command */
		if (numBytesRead >= 2 && isDeltaCommand((char)(receivedBytes[1] & 0xFF)))
		{
			processDeltaCommand(receivedBytes, numBytesRead);
		}
		else
		{
			SsiPacket ssiPacket = null;
			parseState = 0;
			/* SSI DATA */
			for (int i = 0; i < numBytesRead; ++i)
			{
				char receivedByte = (char) (receivedBytes[i] & 0xFF);
				switch (parseState)
				{
					case 0:
						ssiPacket = new SsiPacket();
						ssiPacket.appendByte(receivedByte);
						// The running checksum starts at 65536 and every byte from length through
						// payload is subtracted, matching the sender's negated 16-bit sum: a frame
						// summing to 236 yields 65300, which is FF 14.
						if (ssiPacket.getLength() >= 4 && ssiPacket.getLength() <= 255)
						{
							/* initialize the checksum */
							ssiPacket.setCalculatedChecksum(65536);
							ssiPacket.setCalculatedChecksum(ssiPacket.getCalculatedChecksum() - receivedByte);
							parseState = 1;
							continue;
						}
						// A length outside 4 to 255 may still start an embedded delta command: if
						// the next byte is a delta opcode, length + 2 bytes from here go to
						// processDeltaCommand and are skipped.
						if (ssiPacket.getLength() >= 2)
						{
							int next = i + 1;
							if (numBytesRead >= next && isDeltaCommand((char)(receivedBytes[next] & 0xFF)))
							{
								// copyOfRange pads with zeros when the command runs past the end
								// of the chunk.
								byte[] deltaCmd = Arrays.copyOfRange(receivedBytes, i, ssiPacket.getLength() + i + 2);
								processDeltaCommand(deltaCmd, deltaCmd.length);
								i += ssiPacket.getLength() + 1;
								break;
							}
						}
						// State 7 clears numBytesRead, ending the loop on the next pass; the i--
						// makes that pass land on the same index.
						parseState = 7; /* Invalid Length byte */
						i--; /* Don't Read */
						continue;

					case 1:
						ssiPacket.setCommand(receivedByte);
						ssiPacket.setCalculatedChecksum(ssiPacket.getCalculatedChecksum() - receivedByte);
						parseState = 2;
						continue;

					case 2:
						ssiPacket.setSource(receivedByte);
						parseState = 3;
						ssiPacket.setCalculatedChecksum(ssiPacket.getCalculatedChecksum() - receivedByte);
						continue;

					case 3:
						ssiPacket.setStatus(receivedByte);
						ssiPacket.setCalculatedChecksum(ssiPacket.getCalculatedChecksum() - receivedByte);
						if (ssiPacket.getLength() == 4)
						{
							// jump to calculate the received checksum
							parseState = 5;
						}
						else
						{
							parseState = 4;
						}
						// handle both payload(even empty) and checksum
						ssiPacket.setPosition(4);
						continue;

					case 4:										
						// position starts at 4 because the length counts the four header bytes, so
						// payload byte k is stored in data[k].
						ssiPacket.getData()[ssiPacket.getPosition() - 4] = receivedByte;
						ssiPacket.setPosition(ssiPacket.getPosition() + 1);
						ssiPacket.setCalculatedChecksum(ssiPacket.getCalculatedChecksum() - receivedByte);

						// check the end of payload
						if (ssiPacket.getPosition() == ssiPacket.getLength())
						{
							// jump to calculate the received checksum
							parseState = 5;
						}
						continue;

					case 5:
						// Writes a zero right after the payload, at data[length - 4].
						ssiPacket.getData()[ssiPacket.getPosition() - 4] = (char)0;
						// The first checksum byte is the high byte.
						ssiPacket.setChecksumValue(receivedByte << 8);
						parseState = 6;
						continue;

					case 6:
						/* build the packet checksum */
						ssiPacket.setChecksumValue(receivedByte | ssiPacket.getChecksumValue());
						
						/* verify checksum and show collected SSI packet */
						if (ssiPacket.getChecksumValue() == ssiPacket.getCalculatedChecksum())
						{
							// A frame with a wrong checksum is dropped without any NAK.
							dispatchPacket(ssiPacket);
						}
						// With bytes left, break drops to parseState = 0 so the next frame starts
						// with a fresh SsiPacket.
						if (numBytesRead > i + 1)
						{
							DebugConfig.log(TYPE_DEBUG, logTag, "RECEIVED DATA CONTAINS MORE THAN ONE SSI PACKET");
							break;
						}
						continue;

					case 7:
						/* Packet dropped */
						numBytesRead = 0;
						continue;

					default:
						continue;
				}
				/* start parsing the next packet */
				parseState = 0;
			}
		}
	}

	/**
	 * Get the USB device.
	 *
	 * @return The USB device
	 */
	protected UsbDevice getUsbDevice()
	{
		return usbDevice;
	}

	/**
	 * Find the USB_CLASS_COMM interface, open and claim it, then start the USB IO manager.
	 * A failed open or claim is only logged and still reports true.
	 *
	 * @return False if no USB_CLASS_COMM interface was found or enumeration failed
	 */
	protected boolean enumerateEndpoints()
	{
		boolean result;
		UsbDeviceConnection usbDeviceConnectionIN;
		try
		{
			result = true;
			// usbDevice and usbManager must be set first; a null one throws here or at openDevice,
			// and the catch returns false.
			DebugConfig.log(TYPE_DEBUG, logTag, "enumerateEndPointsAndStartReading() Started for " + usbDevice.getDeviceName());
			int interfaceCnt = usbDevice.getInterfaceCount();
			DebugConfig.log(TYPE_DEBUG, logTag, "enumerateEndPointsAndStartReading() " + usbDevice.getDeviceName() + " has " + interfaceCnt + " interfaces");

			/* get USB_CLASS_COMM interface */
			usbInterface = null;
			// When several interfaces are communication class the last one found is used; every
			// interface of another class clears the bulk firmware flag.
			for(int i = 0; i < interfaceCnt; i++)
			{
				UsbInterface tmpIntf = usbDevice.getInterface(i);

				if(tmpIntf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM)
				{
					DebugConfig.log(TYPE_DEBUG, logTag, "enumerateEndPointsAndStartReading() USB_CLASS_COMM interface found");
					usbInterface = tmpIntf;
				}
				else
				{
					setBulkFirmwareUpdateAvailable(false);
				}
			}

			/* i.e. USB_CLASS_COMM is not found */
			if(usbInterface == null)
			{
				return false;
			}

			DebugConfig.log(TYPE_DEBUG, logTag, "enumerateEndPointsAndStartReading() USB_CLASS_COMM interface has " + usbInterface.getEndpointCount() + " endpoints");

			// This loop only logs the direction of each endpoint.
			for (int i = 0; i < usbInterface.getEndpointCount(); i++)
			{
				/* Check if it is an IN end-point */
				if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN)
				{
					DebugConfig.log(TYPE_DEBUG, logTag, "enumerateEndPointsAndStartReading() Endpoint " + i + " direction is USB_DIR_IN");

					usbInterface.getEndpoint(i);
				} 
				else
				{
					DebugConfig.log(TYPE_DEBUG, logTag, "enumerateEndPointsAndStartReading() Endpoint " + i + " direction is " + usbInterface.getEndpoint(i).getDirection());
				}
			} 

			/*
             * Open Connection
             */
			DebugConfig.log(TYPE_DEBUG, logTag, "enumerateEndPointsAndStartReading() open IN UsbDeviceConnection for " + usbDevice.getDeviceName());

 			usbDeviceConnectionIN = usbManager.openDevice(usbDevice);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		try
		{
 			if (usbDeviceConnectionIN != null) 
 			{
 				DebugConfig.log(TYPE_DEBUG, logTag, "enumerateEndPointsAndStartReading() UsbDeviceConnection for " + usbDevice.getDeviceName() + " opened. Claim HID interface");

 				/* Claim the USB_CLASS_COMM interface */
 				boolean claimedIN;

 				// force = true lets Android detach a kernel driver bound to the interface before
 				// claiming it.
 				claimedIN = usbDeviceConnectionIN.claimInterface(usbInterface, true);
 				if (claimedIN)
 				{
 					DebugConfig.log(TYPE_DEBUG, logTag, "enumerateEndPointsAndStartReading() HID interface of " + usbDevice.getDeviceName() + " claimed");

 					/* Save these connection for later use */
 					this.usbConnection = usbDeviceConnectionIN;
 					
 					/* Set the serial number */
 					this.setSerialNumber(usbDeviceConnectionIN.getSerial());
					
					DebugConfig.log(TYPE_DEBUG, logTag, "enumerateEndPointsAndStartReading() GUID of this device is " + this.getGUID());

					// The result comes from initUsbIo, so enumerating again while a manager
					// already exists reports false.
					return initUsbIo();
 				}
 				else
 				{
 					DebugConfig.log(TYPE_DEBUG, logTag, "enumerateEndPointsAndStartReading() Unable to open claim USB CDC interface for " + usbDevice.getDeviceName());
 					usbDeviceConnectionIN.close();
 				}
 			}
 			else
 			{
 				DebugConfig.log(TYPE_DEBUG, logTag, "enumerateEndPointsAndStartReading() Unable to open UsbDeviceConnection for " + usbDevice.getDeviceName());
 			}		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Sends a frame of length 12 with opcode 0x90 and a fixed payload, then waits up to 8000 ms: a
	 * 0xD0 or 0x91 reply returns 1, 0xD1 returns 0, and timeout or a failed write returns -1.
	 */
	public int sendHostInit()
	{
		ackStatus = -1;

		final char payload[] =
		{
			0x0,
			0x90,
			0x04,
			0x0,
			0x0,
			0x2,
			0x0,
			0x5,
			0x0,
			0x9,
			0x2,
			0x28,
			0x0,
			0x0
		};

		payload[0] = (char) (payload.length - 2);
		int checksum = 0;
		for (int i = 0; i<payload[0];i++)
		{
			checksum = checksum + payload[i];
		}
		checksum = -checksum;

		payload[payload.length-2] = (char) ((checksum >> 8) & 0xFF);
		payload[payload.length-1] = (char) (checksum & 0xFF);

		try
		{
			String data = String.valueOf(payload, 0, payload.length);
			int result = writeData(data.getBytes("ISO-8859-1"));
			if (result >0)
			{
				DebugConfig.log(TYPE_DEBUG, logTag, "sendHostInit command write successful. Wait for Status.");
				synchronized(ackLock)	// lock
				{
					try
					{
						DebugConfig.log(TYPE_DEBUG, logTag, "sendHostInit wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						ackLock.wait(2000 * 4);
						DebugConfig.log(TYPE_DEBUG, logTag, "sendHostInit Waiting completed");
					}                    
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}	// end of synchronized
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return ackStatus;
	}

	public String getInternalName()
	{
		return internalName;
	}

	public String getGUID(){
		return guid;
	}	
	
	public int getProductID()
	{
		return productID;
	}
	
	public int getVendorID()
	{
		return vendorID;
	}
	
	/**
	 * Initialize the device.
	 *
	 * @return True if this device is successfully initialized
	 */
	public boolean initialize(SDKHandler sdkHandler)
	{
		// Marks the scanner as initializing for the duration. After a successful enumeration it
		// rebuilds the display name, calls applyConfig with "1" and stores the SDK handler through
		// the static ScannerBase setter; connect must still be called to receive data.
		boolean result;
		setInitializing(true);

		if(enumerateEndpoints())
		{
			// Runs after enumerateEndpoints so the serial number read from the claimed connection
			// is available.
			this.updateScannerName();

			this.applyConfig("1");

			ScannerBase.setSdkHandler(sdkHandler);

			result = true;
		}
		else
		{
			result = false;
		}


		setInitializing(false);
		return result;
	}

	public boolean isBulkFirmwareUpdateAvailable()
	{
		return bulkFirmwareUpdateAvailable;

	}
	
	public void setBulkFirmwareUpdateAvailable(boolean value)
	{
		bulkFirmwareUpdateAvailable=value;
	}

	public boolean isSsiPlusSupport()
	{
		return ssiPlusSupport;
	}

	public void setGUID(String guid)
	{
		this.guid = guid;
	}

	public void setInternalName(String internalName)
	{
		this.internalName = internalName;
	}
	
	public void setProductID(int productID)
	{
		this.productID = productID;
	}
	
	public void setVendorID(int vendorID)
	{
		this.vendorID = vendorID;
	}

	/**
	 * Switches processDecodeData and processMultipacketData between the SSI+ and plain layouts for
	 * frames that arrive afterwards.
	 */
	public void setSsiPlusSupport(boolean ssiPlusSupported)
	{
		ssiPlusSupport = ssiPlusSupported;
	}

	@Override
	boolean isCommandSupported()
	{
		return false;
	}
	
	/**
	 * Joins the first six characters of the model, a colon and the serial: model "ABCDEFGH" with
	 * serial "123" gives "ABCDEF:123". A model of six characters or fewer, or a null model or
	 * serial, leaves the name unchanged.
	 */
	public void updateScannerName()
	{
		String scannerModel = this.getScannerModel();
		String serialNumber = this.getSerialNumber();
		
		if (null != scannerModel && null != serialNumber && scannerModel.length() > 6)
		{
			String displayableModel = scannerModel.substring(0, 6) + ":";
			String displayableName  = displayableModel + serialNumber;
			this.setScannerName(displayableName);
		}
	}

	/**
	 * Registered by connect; each matching broadcast carries one received chunk in the "response"
	 * extra, which is handed to a new assembler thread.
	 */
	private class ResponseReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The action comparison ignores case.
			if (intent.getAction() != null && intent.getAction().equalsIgnoreCase(USBCDCScanner.USB_CDC_RESPONSE_ACTION))
			{
				assembleBuffer(intent.getByteArrayExtra("response"));
			}			
		}
	}

	/**
	 * Action shared by the IntentFilter in connect and the check in ResponseReceiver.
	 */
	public static final String USB_CDC_RESPONSE_ACTION = "response_action";

	/**
	 * Needs usbIoManager from initialize; without it the call throws, the empty catch swallows it
	 * and false is returned. A receiver is registered only after a successful connect.
	 */
	public boolean connect()
	{
		boolean isSuccess = false;
		try
		{
			isSuccess = usbIoManager.UsbConnect(context);
		}
		catch(Exception e)
		{

		}
		if(isSuccess){
			responseReceiver=new ResponseReceiver();
			DebugConfig.log(TYPE_DEBUG, logTag, "USB CDC broadcast receiver registered: " + responseReceiver.hashCode());
			IntentFilter responseFilter = new IntentFilter(USBCDCScanner.USB_CDC_RESPONSE_ACTION);
			// From Android 13 the export flag is available, and RECEIVER_NOT_EXPORTED limits
			// delivery to broadcasts from this app.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				context.registerReceiver(responseReceiver, responseFilter, Context.RECEIVER_NOT_EXPORTED);
			}
			else
			{
				context.registerReceiver(responseReceiver, responseFilter);
			}
		}
		return isSuccess;
	}

	/**
	 * Synchronized so overlapping calls cannot unregister the receiver twice; the field is cleared
	 * after unregistering. The claimed USB interface is released by cleanUp, not here.
	 */
	public synchronized void disconnect()
	{
		DebugConfig.log(TYPE_DEBUG, logTag, "disconnect starting");
		if(usbIoManager != null)
		{
			usbIoManager.UsbDisconnect();
		}
		if (responseReceiver != null)
		{
			context.unregisterReceiver(responseReceiver);
			DebugConfig.log(TYPE_DEBUG, logTag, "USB CDC broadcast receiver unregistered: " + responseReceiver.hashCode());
			responseReceiver = null;
		}
	}
}
