/*
 * Links the host to a scanner over two output streams and an incoming byte callback. Every
 * outgoing message is framed as a length byte, an opcode, a source byte of 4 or 0, a status byte,
 * optional data and a two-byte checksum. Requests enter through processInterfaceCommand, which
 * builds a frame and writes it with writeCommand. Many of them then block on cmdAckLock or
 * mgmtLock until the receive thread, running onDataReceived and processData, stores a result in
 * the shared static ackStatus and notifies. Decode and image payloads arriving as single packets
 * or numbered multipacket sequences are gathered in static byte buffers and passed to barcodeEvent
 * or imageEvent. Bulk writes through writeData are paced by a byte window that pause packets from
 * the peer reopen.
 */
package com.zebra.scannercontrol;

import android.content.Context;
import android.util.Log;

import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_CONN_TYPES;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;

import static com.zebra.scannercontrol.DebugConfig.DEBUG_TYPE.TYPE_DEBUG;

/**
 * All instances share every static field: the streams, ackStatus, both locks and the decode,
 * management and image buffers. Constructing a second instance therefore replaces the static
 * buffers that an earlier instance was filling, and a stream set on one instance is used by all of
 * them.
 */
class BluetoothScanner extends BaseScanner {

    /**
     * Monitor for the acknowledgement handshake. A sender writes a frame, then waits here for up
     * to 8000 ms, and onCommandSuccess or onCommandFailure on the receive thread set ackStatus and
     * notify it.
     */
    private static final Object cmdAckLock = new Object();
    /**
     * Monitor for management replies. sendMgmtCommand waits on it, and processMgmtData appends the
     * reply to mgmtBuffer, sets ackStatus to 1 and notifies while holding it, so the waiter sees
     * both updates when it wakes.
     */
    private static final Object mgmtLock = new Object();
    /**
     * Written only by writeData, so bulk payloads travel separately from the command frames on
     * commandStream. Both are supplied through setDataStream and setCommandStream.
     */
    private static OutputStream dataStream;
    private static OutputStream commandStream;
    /**
     * Result slot shared by every sender. -1 means no answer yet or a failed write, 0 means a
     * negative acknowledgement and 1 means success. Each sender that waits resets it to -1 before
     * writing, so a value left over from an earlier command is not taken as this command's answer.
     */
    private static int ackStatus;
    private static String logTag;
    /**
     * Set to true by the receive thread when a bulk pause packet arrives. writeData and
     * writeCommand poll it every 10 ms, and writeData clears it after recomputing the window, so
     * each pause packet allows one recomputation. It is volatile so the polling threads see the
     * receive thread's write.
     */
    static volatile boolean bulkPaused;
    private static ByteArrayOutputStream scratchBuffer;
    /**
     * Copy of the last completed decode payload. It is kept only so that a retransmitted final
     * packet can be recognised and left unreported.
     */
    private static ByteArrayOutputStream previousDecodeBuffer;
    /**
     * Gathers decode payload bytes across continuation packets or a multipacket sequence until the
     * final piece arrives. resetBuffers empties it after each reported barcode.
     */
    private static ByteArrayOutputStream decodeBuffer;
    /**
     * Holds management reply bytes appended by processMgmtData. processInterfaceCommand copies it
     * into the response and resets it, which keeps one request's reply out of the next request's
     * response.
     */
    private static ByteArrayOutputStream mgmtBuffer;
    /**
     * Image bytes from 0xB1 multipacket transfers, kept until totalReceived reaches totalLength.
     * It is emptied only after imageEvent, not by resetBuffers.
     */
    private static ByteArrayOutputStream imageBuffer;
    /**
     * Barcode type taken from data byte 6 of the first decode multipacket and reported with the
     * assembled data when the transfer completes.
     */
    private int barcodeType = 0;
    /**
     * accumulateData appends while this is below 10 on entry and flushes on the call that finds it
     * at 10, so at most eleven chunks share one write.
     */
    private int packetCount = 0; //number of packets buffered by pendingBuffer
    /**
     * The chunks are copied in at offset bufferedLength, so the chunks buffered before a flush
     * must total no more than the 2640-byte capacity. A chunk that does not fit makes
     * System.arraycopy throw, and accumulateData returns failure.
     */
    private byte[] pendingBuffer; //buffer for concatenating multiple scanner packets
    /**
     * Count of bytes currently held at the front of pendingBuffer. It is also the offset where the
     * next chunk is copied.
     */
    private int bufferedLength = 0;
    /**
     * State of the byte parser in onDataReceived. 0 to 6 walk through the fields of one frame, and
     * 7 stops parsing. It is set to 0 at the start of every call.
     */
    private int parserState;
    private int connectionDirection;
    /**
     * -1 means no multipacket transfer is open. It becomes 0 on a first packet and then holds the
     * sequence number of the last accepted packet. It returns to -1 when a decode or image
     * transfer completes.
     */
    private int lastPacketNumber;
    /**
     * Payload bytes counted so far in the current multipacket transfer. The transfer is complete
     * once this reaches totalLength.
     */
    private int totalReceived;
    /**
     * pauseBase and pauseWindow are the first and second big-endian ints of the latest bulk pause
     * packet. computeAvailableWindow uses them to turn bytesSent into the room left for bulk data.
     */
    private int pauseBase = 0;
    private int pauseWindow = 0;
    /**
     * Announced size of the multipacket payload, read from data bytes 2 to 5 of the first packet.
     */
    private int totalLength;
    /**
     * Data byte 1 of the first multipacket packet. Only 0xF3 (decode) and 0xB1 (image) are stored.
     * Packets of any other type pass the sequence checks but are neither kept nor acknowledged.
     */
    private int payloadType;
    /**
     * Set through setSsiPlusSupport. It chooses the decode packet layouts, the extra three header
     * bytes on first decode multipackets and whether decode packets get CMD_ACK or a flags
     * command.
     */
    private boolean ssiPlusSupported;
    /**
     * Thread that most recently ran onDataReceived. writeCommand skips the window wait on this
     * thread, because that thread is the one that sets bulkPaused; blocking it would stop the flag
     * from ever being set.
     */
    private volatile Thread receiveThread;

    /**
     * Creates the static buffers anew, sets multipacket tracking to its idle state
     * (lastPacketNumber -1) and allocates the 2640-byte accumulation buffer used by
     * accumulateData.
     */
    public BluetoothScanner(Context ctx) {
        super(ctx);
        logTag = BluetoothScanner.class.getSimpleName();
        initBuffers();
        mgmtBuffer = new ByteArrayOutputStream();
        imageBuffer = new ByteArrayOutputStream();
        lastPacketNumber = -1;
        totalReceived = 0;
        totalLength = 0;
        payloadType = 0;
        pendingBuffer = new byte[2640];
    }

    /**
     * Sends a four-byte frame with opcode 0xe4 and status 0, then waits on cmdAckLock. It returns
     * 1 on CMD_ACK and 0 on CMD_NAK. It returns -1 if the write fails or nothing arrives within
     * 8000 ms. Checksum worked example: the bytes 4, 0xe4, 4 and 0 sum to 236; -236 gives high
     * byte 0xFF and low byte 0x14. The receiver computes 65536 - 236 = 65300 = 0xFF14, which
     * matches.
     */
    private int pullTrigger() {
        ackStatus = -1;
        char[] cmd = new char[257];
        cmd[0] = 0;
        cmd[1] = 0xe4;
        cmd[2] = 4;
        cmd[3] = 0;
        // The length byte counts itself, the opcode, the source and the status, but not the two
        // checksum bytes. It must be set before the loop, because the loop uses it as the number
        // of bytes to sum.
        cmd[0] = 4; /* length */
        int checkSum = 0;
        int length = cmd[0];
        for(int i=0; i<length; ++i)
            checkSum += cmd[i];
        // The checksum is the negated byte sum cut to 16 bits by the masks below, so the frame
        // bytes plus the checksum add to zero modulo 65536.
        checkSum = -checkSum;
        cmd[4] = (char) ((checkSum >> 8) & 0xff);
        cmd[5] = (char) (checkSum & 0xff);
        try {
            if(0 < writeCommand(String.valueOf(cmd, 0, 6).getBytes("ISO-8859-1"))) {
                DebugConfig.log(TYPE_DEBUG, logTag, "pullTrigger command write successful. Wait for Status.");
                synchronized (cmdAckLock) {
                    try {
                        DebugConfig.log(TYPE_DEBUG, logTag, "pullTrigger wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                        // The wait can end by notify, by timeout or spuriously. In every case
                        // ackStatus is returned as it stands, so a timeout leaves the -1 set at
                        // the top.
                        cmdAckLock.wait(8000);
                        DebugConfig.log(TYPE_DEBUG, logTag, "pullTrigger Waiting completed");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ackStatus;
    }

    /**
     * Same frame shape and wait as pullTrigger, with opcode 0xe5.
     */
    private int releaseTrigger() {
        ackStatus = -1;
        char[] cmd = new char[257];
        cmd[0] = 0;
        cmd[1] = 0xe5;
        cmd[2] = 4;
        cmd[3] = 0;
        cmd[0] = 4; /* length */
        int checkSum = 0;
        int length = cmd[0];
        for(int i=0; i<length; ++i)
            checkSum += cmd[i];
        checkSum = -checkSum;
        cmd[4] = (char) ((checkSum >> 8) & 0xff);
        cmd[5] = (char) (checkSum & 0xff);
        try {
            if(0 < writeCommand(String.valueOf(cmd, 0, 6).getBytes("ISO-8859-1"))) {
                DebugConfig.log(TYPE_DEBUG, logTag, "releaseTrigger command write successful. Wait for Status.");
                synchronized (cmdAckLock) {
                    try {
                        DebugConfig.log(TYPE_DEBUG, logTag, "releaseTrigger wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                        cmdAckLock.wait(8000);
                        DebugConfig.log(TYPE_DEBUG, logTag, "releaseTrigger Waiting completed");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ackStatus;
    }

    /**
     * Same frame shape and wait as pullTrigger, with opcode 0xea and a status byte of 8 instead of
     * 0.
     */
    private int scanDisable() {
        ackStatus = -1;
        char[] cmd = new char[257];
        cmd[0] = 0;
        cmd[1] = 0xea;
        cmd[2] = 4;
        cmd[3] = 8;
        cmd[0] = 4; /* length */
        int checkSum = 0;
        int length = cmd[0];
        for(int i=0; i<length; ++i)
            checkSum += cmd[i];
        checkSum = -checkSum;
        cmd[4] = (char) ((checkSum >> 8) & 0xff);
        cmd[5] = (char) (checkSum & 0xff);
        try {
            if(0 < writeCommand(String.valueOf(cmd, 0, 6).getBytes("ISO-8859-1"))) {
                DebugConfig.log(TYPE_DEBUG, logTag, "scanDisable command write successful. Wait for Status.");
                synchronized (cmdAckLock) {
                    try {
                        DebugConfig.log(TYPE_DEBUG, logTag, "scanDisable wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                        cmdAckLock.wait(8000);
                        DebugConfig.log(TYPE_DEBUG, logTag, "scanDisable Waiting completed");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ackStatus;
    }

    /**
     * Same frame shape and wait as scanDisable, with opcode 0xe9 and status byte 8.
     */
    private int scanEnable() {
        ackStatus = -1;
        char[] cmd = new char[257];
        cmd[0] = 0;
        cmd[1] = 0xe9;
        cmd[2] = 4;
        cmd[3] = 8;
        cmd[0] = 4; /* length */
        int checkSum = 0;
        int length = cmd[0];
        for(int i=0; i<length; ++i)
            checkSum += cmd[i];
        checkSum = -checkSum;
        cmd[4] = (char) ((checkSum >> 8) & 0xff);
        cmd[5] = (char) (checkSum & 0xff);
        try {
            if(0 < writeCommand(String.valueOf(cmd, 0, 6).getBytes("ISO-8859-1"))) {
                DebugConfig.log(TYPE_DEBUG, logTag, "scanEnable command write successful. Wait for Status.");
                synchronized (cmdAckLock) {
                    try {
                        DebugConfig.log(TYPE_DEBUG, logTag, "scanEnable wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                        cmdAckLock.wait(8000);
                        DebugConfig.log(TYPE_DEBUG, logTag, "scanEnable Waiting completed");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ackStatus;
    }

    /**
     * Sends a five-byte frame with opcode 0xca and one data byte of 0. It returns 1 as soon as the
     * write succeeds, without waiting for an acknowledgement.
     */
    private int sendFlagCommand() {
        ackStatus = -1;
        char[] cmd = new char[257];
        cmd[0] = 0;
        cmd[1] = 0xca;
        cmd[2] = 4;
        cmd[3] = 0;
        cmd[4] = 0;
        cmd[0] = 5; /* length */
        int checkSum = 0;
        int length = cmd[0];
        for(int i=0; i<length; ++i)
            checkSum += cmd[i];
        checkSum = -checkSum;
        cmd[5] = (char) ((checkSum >> 8) & 0xff);
        cmd[6] = (char) (checkSum & 0xff);
        try {
            if(0 < writeCommand(String.valueOf(cmd, 0, 7).getBytes("ISO-8859-1"))) {
                ackStatus = 1;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ackStatus;
    }

    /**
     * Sends opcode 0xd1, the value processData labels CMD_NAK, with one data byte.
     * processMultipacketData sends it with 1 whenever it refuses a packet, and does not wait for a
     * reply.
     */
    private int sendByteCommand(byte value) {
        ackStatus = -1;
        char[] cmd = new char[257];
        cmd[0] = 0;
        cmd[1] = 0xd1;
        cmd[2] = 4;
        cmd[3] = 0;
        cmd[4] = (char) value;
        cmd[0] = 5; /* length */
        int checkSum = 0;
        int length = cmd[0];
        for(int i=0; i<length; ++i)
            checkSum += cmd[i];
        checkSum = -checkSum;
        cmd[5] = (char) ((checkSum >> 8) & 0xff);
        cmd[6] = (char) (checkSum & 0xff);
        try {
            if(0 < writeCommand(String.valueOf(cmd, 0, 7).getBytes("ISO-8859-1"))) {
                ackStatus = 1;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ackStatus;
    }

    /**
     * Builds a six-byte frame with opcode 0x96, the given value byte and a flags byte. The flags
     * byte gets 2 added for pause and 4 for ping; for example, pause and ping both true give 6. It
     * is sent after every completed decode or image transfer with value 1 and both flags clear.
     */
    private int sendFlagsCommand(byte value, boolean pause, boolean ping) {
        char[] cmd = new char[257];
        cmd[0] = 6;
        cmd[1] = 0x96;
        cmd[2] = 4;
        cmd[3] = 0;

        cmd[4] = (char) value;
        cmd[5] = 0;
        if(pause)
            cmd[5] |= 2;
        if(ping)
            cmd[5] |= 4;
        int checkSum = 0;
        int length = cmd[0];
        for(int i=0; i<length; ++i)
            checkSum += cmd[i];
        checkSum = -checkSum;
        cmd[6] = (char) ((checkSum >> 8) & 0xff);
        cmd[7] = (char) (checkSum & 0xff);
        try {
            if(0 < writeCommand(String.valueOf(cmd, 0, 8).getBytes("ISO-8859-1"))) {
                ackStatus = 1;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ackStatus;
    }

    /**
     * Joins two byte-sized chars big-endian; for example, msb 0x01 and lsb 0x02 give 258.
     */
    private int charsToShort(char msb, char lsb) {
        return (msb << 8) | lsb;
    }

    /**
     * Reads data bytes 4 to 7 as a big-endian int. toBytes keeps only the low 8 bits of each char.
     * Used for the second field of a bulk pause packet.
     */
    private int readInt(SsiPacket data) {
        byte[] bytes = new byte[4];
        char[] bigEndianBytes = data.getData();
        System.arraycopy(toBytes(bigEndianBytes), 4, bytes, 0, 4);
        return bytesToInt(bytes);
    }

    /**
     * Wraps the payload in a frame with opcode 0x80 and a length byte of payload.length + 4. The
     * checksum covers every byte except the last two, masked to 0 to 255. For example, a 9-byte
     * payload gives a 15-byte frame with length byte 13 and the checksum at indices 13 and 14. The
     * length byte keeps only the low 8 bits of that sum.
     */
    private int sendMgmtCommand(byte[] payload, boolean waitforresults, boolean waitforack) {
        ackStatus = -1;
        byte[] cmd = new byte[payload.length + 6];

        cmd[0] = (byte) (payload.length+4);
        cmd[1] = (byte) 0x80;
        cmd[2] = 4;
        cmd[3] = 0;
        System.arraycopy(payload, 0, cmd, 4, payload.length);

        int cmdLength = cmd.length - 2;
        int checkSum = 0;
        for(int i=0; i<cmdLength; ++i)
            checkSum += 0xff & cmd[i];
        checkSum = -checkSum;
        cmd[cmdLength] = (byte) ((checkSum >> 8) & 0xff);
        cmd[cmdLength+1] = (byte) (checkSum & 0xff);
        try {
            if(0 < writeCommand(cmd)) {

                // The optional acknowledgement wait comes first and does not set the result on its
                // own. When results are also awaited, only processMgmtData turns ackStatus into 1.
                if(waitforack) {
                    DebugConfig.log(TYPE_DEBUG, logTag, "mgmtCommand command write successful. Wait for Status.");
                    synchronized (cmdAckLock) {
                        try {
                            DebugConfig.log(TYPE_DEBUG, logTag, "mgmtCommand wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                            cmdAckLock.wait(8000);
                            DebugConfig.log(TYPE_DEBUG, logTag, "mgmtCommand Waiting completed");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // With results awaited, the return is 1 only if a management reply arrived within
                // 5000 ms, and -1 otherwise. Without results, a successful write alone yields 1.
                if(waitforresults) {
                    DebugConfig.log(TYPE_DEBUG, logTag, "mgmtCommand command write successful. Wait for Results.");
                    synchronized (mgmtLock) {
                        try {
                            DebugConfig.log(TYPE_DEBUG, logTag, "mgmtCommand wait until WAIT_OBJECT_SSI_MGMT_RSP notify");
                            mgmtLock.wait(5000);
                            DebugConfig.log(TYPE_DEBUG, logTag, "mgmtCommand Waiting completed");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    ackStatus = 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DebugConfig.log(TYPE_DEBUG, logTag, "mgmtCommand returning " + ackStatus);
        return ackStatus;
    }

    /**
     * Same framing and waits as sendMgmtCommand, but the results wait uses the caller's timeout in
     * milliseconds. By Object.wait's contract, a timeout of 0 waits until notified with no limit.
     */
    private int sendMgmtCommandWithTimeout(byte[] payload, boolean waitforresults, boolean waitforack, int timeout) {
        ackStatus = -1;
        byte[] cmd = new byte[payload.length + 6];

        cmd[0] = (byte) (payload.length+4);
        cmd[1] = (byte) 0x80;
        cmd[2] = 4;
        cmd[3] = 0;
        System.arraycopy(payload, 0, cmd, 4, payload.length);

        int cmdLength = cmd.length - 2;
        int checkSum = 0;
        for(int i=0; i<cmdLength; ++i)
            checkSum += 0xff & cmd[i];
        checkSum = -checkSum;
        cmd[cmdLength] = (byte) ((checkSum >> 8) & 0xff);
        cmd[cmdLength+1] = (byte) (checkSum & 0xff);
        try {
            if(0 < writeCommand(cmd)) {

                if(waitforack) {
                    DebugConfig.log(TYPE_DEBUG, logTag, "mgmtCommand command write successful. Wait for Status.");
                    synchronized (cmdAckLock) {
                        try {
                            DebugConfig.log(TYPE_DEBUG, logTag, "mgmtCommand wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                            cmdAckLock.wait(8000);
                            DebugConfig.log(TYPE_DEBUG, logTag, "mgmtCommand Waiting completed");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if(waitforresults) {
                    DebugConfig.log(TYPE_DEBUG, logTag, "mgmtCommand command write successful. Wait for Results.");
                    synchronized (mgmtLock) {
                        try {
                            DebugConfig.log(TYPE_DEBUG, logTag, "mgmtCommand wait " + timeout + " or until WAIT_OBJECT_SSI_MGMT_RSP notify");
                            mgmtLock.wait(timeout);
                            DebugConfig.log(TYPE_DEBUG, logTag, "mgmtCommand Waiting completed");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    ackStatus = 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DebugConfig.log(TYPE_DEBUG, logTag, "mgmtCommand returning " + ackStatus);
        return ackStatus;
    }

    /**
     * Recognises the three opcodes handled outside normal frame parsing. Callers pass the second
     * byte of a frame, since the first is the length.
     */
    private boolean isDeltaCommand(char command) {
        boolean isDeltaCmd = false;
        switch (command) {
            case 0x70: // SESSION_LOCK_REQ
            case 0x72: // SESSION_LOCK_END
            case 0x93: // SSI_PARAM_BARCODE
                isDeltaCmd = true;
                break;
            default:
                break;
        }
        return isDeltaCmd;
    }

    /**
     * Narrows each char to its low 8 bits, so values above 255 lose their high byte.
     */
    private byte[] toBytes(char[] chars) {
        byte[] bytes = new byte[chars.length];
        for(int i = 0; i < chars.length; i++) {
            bytes[i] = (byte) (chars[i] & 0xff);
        }
        return bytes;
    }

    /**
     * Builds a nine-byte management payload whose byte at index 7 is the given value. It sends the
     * payload waiting for results but not for an acknowledgement, so it returns 1 only once a
     * management reply arrives.
     */
    private int setParamByte(byte data) {
        byte[] payload = new byte[9];
        payload[0] = (byte) 0x00;
        payload[1] = (byte) 0x09;
        payload[2] = (byte) 0x05;
        payload[3] = 0x00;
        payload[4] = (byte) 0x17;
        payload[5] = 'p';
        payload[6] = 'X';
        payload[7] = data;
        payload[8] = 0x00;

        return sendMgmtCommand(payload, true, false);
    }

    /**
     * Reads two bytes as an unsigned big-endian value; for example, 0x01 and 0x00 give 256. It is
     * static so the static nested SSIDecodeDataPlus can use it.
     */
    private static int bytesToShort(byte b1, byte b2) {
        return (b1 & 0xff) << 8 | (b2 & 0xff);
    }

    /**
     * Sends opcode 0xe8 with one data byte and returns 1 after a successful write, without waiting
     * for an acknowledgement. processInterfaceCommand uses it for command types 42, 46 and 48.
     */
    private int sendCharCommand(char b) {
        ackStatus = -1;
        char[] cmd = new char[257];
        cmd[0] = 0;
        cmd[1] = 0xe8;
        cmd[2] = 4;
        cmd[3] = 0;
        cmd[4] = b;
        cmd[0] = 5; /* length */
        int checkSum = 0;
        int length = cmd[0];
        for(int i=0; i<length; ++i)
            checkSum += cmd[i];
        checkSum = -checkSum;
        cmd[5] = (char) ((checkSum >> 8) & 0xff);
        cmd[6] = (char) (checkSum & 0xff);
        try {
            if(0 < writeCommand(String.valueOf(cmd, 0, 7).getBytes("ISO-8859-1"))) {
                ackStatus = 1;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ackStatus;
    }

    /**
     * Reads data bytes 0 to 3 as a big-endian int. Used for the first field of a bulk pause
     * packet.
     */
    private int readLeadingInt(SsiPacket data) {
        byte[] bytes = new byte[4];
        char[] bigEndianBytes = data.getData();
        System.arraycopy(toBytes(bigEndianBytes), 0, bytes, 0, 4);

        return bytesToInt(bytes);
    }

    /**
     * Sends opcode 0xe7 with one data byte and returns after the write. processInterfaceCommand
     * uses it for command types 43, 45 and 47.
     */
    private int sendCharParam(char b) {
        ackStatus = -1;
        char[] cmd = new char[257];
        cmd[0] = 0;
        cmd[1] = 0xe7;
        cmd[2] = 4;
        cmd[3] = 0;
        cmd[4] = b;
        cmd[0] = 5; /* length */
        int checkSum = 0;
        int length = cmd[0];
        for(int i=0; i<length; ++i)
            checkSum += cmd[i];
        checkSum = -checkSum;
        cmd[5] = (char) ((checkSum >> 8) & 0xff);
        cmd[6] = (char) (checkSum & 0xff);
        try {
            if(0 < writeCommand(String.valueOf(cmd, 0, 7).getBytes("ISO-8859-1"))) {
                ackStatus = 1;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ackStatus;
    }

    /**
     * Big-endian decode of four bytes, each masked to unsigned first; for example, 00 00 10 00
     * gives 4096.
     */
    private int bytesToInt(byte[] intBytes) {
        int result = 0;
        result += (intBytes[0] & 0xff) << 24;
        result += (intBytes[1] & 0xff) << 16;
        result += (intBytes[2] & 0xff) << 8;
        result += (intBytes[3] & 0xff);
        return result;
    }

    /**
     * Reads the char at data index 36 when the data array is longer than 36. Formatting it as hex
     * and parsing it back base 16 returns the same number, so any nonzero value sets
     * FASTER_FIRMWARE_SUPPORTED, which switches writeCommand to window waiting. THREAD_STARTED is
     * cleared in every case.
     */
    private void checkFasterFirmware(SsiPacket data) {
        int queueSize;
        if(data.getData().length > 36) {
            queueSize = Integer.parseInt(String.format("%04x", (int) Array.getChar(data.getData(), 36)), 16);
            DebugConfig.log(TYPE_DEBUG, logTag, "Faster Firmware Update queue size: " + queueSize);
        }
        else
            queueSize = 0;
        if(queueSize != 0) {
            BaseScanner.FASTER_FIRMWARE_SUPPORTED=true;
        } else {
            BaseScanner.FASTER_FIRMWARE_SUPPORTED=false;
        }
        BaseScanner.FASTER_FIRMWARE_THREAD_STARTED=false;
    }

    /**
     * Dispatches on byte 1 of the raw bytes. Each handler receives a fresh empty packet, because
     * none of them reads packet contents: each only sends a fixed reply.
     */
    private void processDeltaCommand(byte[] data, int length) {
        SsiPacket packet = new SsiPacket();
        char command = (char) (data[1] & 0xFF);
        switch (command) {
            case 0x70: // SESSION_LOCK_REQ
                DebugConfig.log(TYPE_DEBUG, logTag, "processDeltaCommand SESSION_LOCK_REQ");
                processSessionLockRequest(packet);
                break;
            case 0x72: // SESSION_LOCK_END
                DebugConfig.log(TYPE_DEBUG, logTag, "processDeltaCommand SESSION_LOCK_END");
                processSessionLockEnd(packet);
                break;
            case 0x93: // SSI_PARAM_BARCODE
                DebugConfig.log(TYPE_DEBUG, logTag, "processDeltaCommand SSI_PARAM_BARCODE");
                processParamBarcode(packet);
                break;
            default:
                break;
        }
    }

    /**
     * Sends opcode 0xe6 with the given byte and returns 1 after a successful write, with no
     * acknowledgement wait. processInterfaceCommand calls it for command types 0 to 26 when a
     * scanner acknowledgement is required.
     */
    private int soundBeeper(char repeat) {
        ackStatus = -1;
        char[] cmd = new char[257];
        cmd[0] = 0;
        cmd[1] = 0xe6;
        cmd[2] = 4;
        cmd[3] = 0;
        cmd[4] = repeat;
        cmd[0] = 5; /* length */
        int checkSum = 0;
        int length = cmd[0];
        for (int i = 0; i < length; ++i) {
            checkSum += cmd[i];
        }
        checkSum = -checkSum;
        cmd[5] = (char) ((checkSum >> 8) & 0xff);
        cmd[6] = (char) (checkSum & 0xff);
        try {
            if (0 < writeCommand(String.valueOf(cmd, 0, 7).getBytes("ISO-8859-1"))) {
                DebugConfig.log(TYPE_DEBUG, logTag, "soundBeeper command write successful. Wait for Status.");
                ackStatus = 1;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ackStatus;
    }

    /**
     * Routes each checksum-verified frame by opcode. CMD_ACK, CMD_NAK and SSI_SCANNER_INIT wake a
     * sender waiting on cmdAckLock, and management frames wake a waiter on mgmtLock. Decode,
     * imager and multipacket frames feed the assembly paths. Unknown opcodes are only logged.
     */
    private void processData(SsiPacket packet) {
        int command = packet.getOpcode();
        switch (command) {
            case 0xD0: // CMD_ACK
                DebugConfig.log(TYPE_DEBUG, logTag, "processData CMD_ACK");
                onCommandSuccess();
                break;
            case 0xD1: // CMD_NAK
                DebugConfig.log(TYPE_DEBUG, logTag, "processData CMD_NAK");
                onCommandFailure();
                break;
            case 0xF7: // IMAGER_MODE
                DebugConfig.log(TYPE_DEBUG, logTag, "processData IMAGER_MODE");
                processImagerMode(packet);
                break;
            case 0xF3: // DECODE_DATA
                DebugConfig.log(TYPE_DEBUG, logTag, "processData DECODE_DATA");
                processDecodeData(packet);
                break;
            case 0x80: // SSI_MGMT_COMMAND
                DebugConfig.log(TYPE_DEBUG, logTag, "processData SSI_MGMT_COMMAND");
                processMgmtData(packet);
                break;
            case 0x91: // SSI_SCANNER_INIT
                DebugConfig.log(TYPE_DEBUG, logTag, "processData SSI_SCANNER_INIT");
                onCommandSuccess();
                checkFasterFirmware(packet);
                break;
            case 0x73: // SSI_MULTIPACKET
                DebugConfig.log(TYPE_DEBUG, logTag, "processData SSI_MULTIPACKET");
                processMultipacketData(packet);
                break;
            case 0x79: // SSI_BT_BULK_PAUSE
                DebugConfig.log(TYPE_DEBUG, logTag, "processData SSI_BT_BULK_PAUSE");
                // pauseBase and pauseWindow are written before bulkPaused. Because bulkPaused is
                // volatile, a writer thread that reads it as true also sees both new values when
                // it calls computeAvailableWindow.
                pauseBase = readLeadingInt(packet);
                pauseWindow = readInt(packet);
                bulkPaused = true;
                break;
            default:
                DebugConfig.log(TYPE_DEBUG, logTag, "Error: processData default case reached.");
                break;
        }
    }

    /**
     * Status bit 0x02 marks a continuation packet, whose bytes are only appended. Any other packet
     * is final: it is appended, checked against the previous barcode when bit 0x01 marks a
     * retransmission, reported unless it is a repeat, then copied aside before the buffers are
     * cleared. SSI+ links send a flags command after the final packet, while other links send
     * CMD_ACK for every decode packet.
     */
    private void processDecodeData(SsiPacket packet) {
        if((packet.getStatus() & 0x02) > 0) {
            //not the final packet
            try {
                DebugConfig.log(TYPE_DEBUG, logTag, "ProtocolDefs.DECODE_DATA decode data Continuation enqueue into buffer");
                if (isSsiPlusSupport()) {
                    // getRawDecodeData returns null for packets of length 8 or less, and then
                    // nothing is appended for this packet.
                    byte[] decodeDataBuffer = SSIDecodeDataPlus.getRawDecodeData(packet);
                    if(null != decodeDataBuffer) {
                        decodeBuffer.write(decodeDataBuffer);
                    }
                } else {
                    decodeBuffer.write(BarcodeDataReader.extractBarcodeData(packet));
                }
            } catch (IOException e) {
                DebugConfig.log(TYPE_DEBUG, logTag, "ProtocolDefs.DECODE_DATA Exception occurred. " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            //last packet received
            DebugConfig.log(TYPE_DEBUG, logTag, "ProtocolDefs.DECODE_DATA Final packet received");

            try {
                DebugConfig.log(TYPE_DEBUG, logTag, "ProtocolDefs.DECODE_DATA decode data enqueue into buffer");
                if (isSsiPlusSupport()) {
                    byte[] decodeDataBuffer = SSIDecodeDataPlus.getRawDecodeData(packet);
                    if(null != decodeDataBuffer) {
                        decodeBuffer.write(decodeDataBuffer);
                    }
                } else {
                    decodeBuffer.write(BarcodeDataReader.extractBarcodeData(packet));
                }
            } catch (IOException e) {
                DebugConfig.log(TYPE_DEBUG, logTag, "ProtocolDefs.DECODE_DATA Exception occurred. " + e.getMessage());
                e.printStackTrace();
            }

            boolean isDuplicate = false;
            // A retransmission counts as a repeat when its assembled bytes equal the tail of the
            // previous payload. For example, if the previous payload had 10 bytes and the current
            // one equals its last 4, no event fires. A retransmission with different content is
            // still reported.
            if((packet.getStatus() & 0x01) > 0) {
                DebugConfig.log(TYPE_DEBUG, logTag, "ProtocolDefs.DECODE_DATA retransmit");
                //event retransmitted
                byte[] previous = previousDecodeBuffer == null ? null : previousDecodeBuffer.toByteArray();
                byte[] current = decodeBuffer.toByteArray();
                // Compare content: the previous barcode again, or its final packet again
                if(previous != null && previous.length >= current.length && Arrays.equals(Arrays.copyOfRange(previous, previous.length - current.length, previous.length), current)) {
                    DebugConfig.log(TYPE_DEBUG, logTag, "ProtocolDefs.DECODE_DATA retransmit and same as previous barcode. Ignore this.");
                    isDuplicate = true;
                }
            }
            if (!isDuplicate){
                // The type comes from data byte 0 of the final packet, not from the barcodeType
                // field used by multipacket transfers.
                byte[] dataBytes = DecodeDataProcessor.getDecodeDataForBarcodeEvent(decodeBuffer, isSsiPlusSupport(), getDecodeDataFormat());
                int type = BarcodeDataReader.readBarcodeType(packet);
                DebugConfig.log(TYPE_DEBUG, logTag, "ProtocolDefs.DECODE_DATA Barcode Data = " + DebugConfig.bytesToHex(dataBytes) + " Type = " + type);
                barcodeEvent(dataBytes, type);
            }
            // The copy must be taken before resetBuffers empties decodeBuffer. Otherwise the next
            // retransmit check would compare against nothing.
            previousDecodeBuffer = new ByteArrayOutputStream();
            previousDecodeBuffer.write(decodeBuffer.toByteArray(), 0, decodeBuffer.size());
            resetBuffers();
            if(isSsiPlusSupport()) {
                sendFlagsCommand((byte) 0x01, false, false);
            }
        }

        // Non-SSI+ links acknowledge every decode packet, continuation or final, with CMD_ACK.
        if(!isSsiPlusSupport()) {
            sendAckCommand();
        }
    }

    /**
     * Replies to an imager mode frame with CMD_ACK. The mode byte is read but does not change the
     * reply.
     */
    private void processImagerMode(SsiPacket packet) {
        char[] data = packet.getData();
        char mode = data[0];
        sendAckCommand();
    }

    /**
     * Acknowledges the end of a session lock with CMD_ACK. The packet itself is not read.
     */
    private void processSessionLockEnd(SsiPacket packet) {
        sendAckCommand();
    }

    /**
     * Copies the packet's length minus 4 data bytes into mgmtBuffer. Several replies arriving
     * before processInterfaceCommand reads the buffer are concatenated. ackStatus is set and the
     * waiter notified inside the lock, so the waiting sender reads 1 and finds the bytes already
     * buffered.
     */
    private void processMgmtData(SsiPacket packet) {
        synchronized (mgmtLock) {
            byte[] mgmtData;
            try {
                int payloadLength = packet.getLength() - 4;
                mgmtData = new byte[payloadLength];
                char[] data = packet.getData();
                for (int i=0; i<payloadLength; i++) {
                    mgmtData[i] = (byte) data[i];
                }
                mgmtBuffer.write(mgmtData);
                DebugConfig.log(TYPE_DEBUG, "processMgmtData mgmtData.write ", DebugConfig.bytesToHex(mgmtData));
            } catch (IOException e) {
                e.printStackTrace();
            }
            DebugConfig.log(TYPE_DEBUG, logTag, "processMgmtData notify WAIT_OBJECT_SSI_MGMT_RSP");
            ackStatus = 1;
            mgmtLock.notify();
        }
    }

    private void processMultipacketData(SsiPacket packet) {
        int currentPacketNumber;
        int packetDataLength;
        // The sequence number is data byte 0, so it runs from 0 to 255.
        currentPacketNumber = packet.getData()[0];

        DebugConfig.log(TYPE_DEBUG, logTag, "processMultipacketData: Packet Number =  " + currentPacketNumber + " last packet number = " + lastPacketNumber);

        // The packet number byte wraps after 255; keep counting from the last packet
        if(lastPacketNumber >= 255) {
            // For example, once packet 255 is accepted, a next packet whose byte has wrapped to 0
            // is counted as 256. It then matches lastPacketNumber + 1 instead of restarting the
            // transfer.
            currentPacketNumber = lastPacketNumber + 1;
            DebugConfig.log(TYPE_DEBUG, logTag, "processMultipacketData: WORKAROUND required. More than 255 packets. Making currentPacketNumber = " + currentPacketNumber);
        }

        if(currentPacketNumber == 0) {
            // First Packet. Reset counters.
            if(lastPacketNumber != -1) {
                // Previous payload is not terminated. Flush it.
                DebugConfig.log(TYPE_DEBUG, logTag, "New processMultipacketData session while previous is not terminated");
                resetBuffers();
            }
            lastPacketNumber = 0;
            // Data byte 1 gives the payload type, and bytes 2 to 5 give the announced total,
            // big-endian; for example, 00 00 01 2C announces 300 bytes.
            payloadType = packet.getData()[1];
            totalLength = 0;
            totalReceived = 0;
            totalLength |= packet.getData()[2] << 24;
            totalLength |= packet.getData()[3] << 16;
            totalLength |= packet.getData()[4] << 8;
            totalLength |= packet.getData()[5];
            // This subtracts 4 header bytes, 1 sequence byte, 1 type byte and 4 length bytes, plus
            // 3 more for SSI+ decode data. For example, a frame of length 100 leaves 90, or 87 on
            // SSI+.
            if(0xF3 == payloadType && isSsiPlusSupport()) {
                packetDataLength = packet.getLength() - 4 - 1 - 1 - 4 - 3;
            } else {
                packetDataLength = packet.getLength() - 4 - 1 - 1 - 4; //last four for total length
            }
            // The first packet must hold at least the type-specific header: 1 byte (barcode type)
            // for decode, 10 bytes for image. A shorter one is refused with sendByteCommand(1).
            // lastPacketNumber is already 0 then, so a resent packet 0 restarts through the flush
            // path.
            int headerLength = 0;
            if(0xF3 == payloadType) {
                headerLength = 1;
            } else if(0xB1 == payloadType) {
                headerLength = 10;
            }
            if(packetDataLength - headerLength < 0) {
                // Packet too short to hold its header. Send ACK Fail to get it resent.
                sendByteCommand((byte) 0x01);
                return;
            }
            DebugConfig.log(TYPE_DEBUG, logTag, "processMultipacketData: First Packet Payload Type =  " + String.format("%02x", payloadType)
                    + " Size =  " + totalLength);
        } else if(currentPacketNumber == lastPacketNumber + 1) {
            // This packet is next to the last packet. Everything is fine.
            packetDataLength = packet.getLength() - 4 - 1;
            if(packetDataLength < 0) {
                // Packet too short to hold a sequence number. Send ACK Fail to get it resent.
                sendByteCommand((byte) 0x01);
                return;
            }
            lastPacketNumber = currentPacketNumber;
        } else {
            // Packet is out of sequence. Send ACK Fail to get it resent.
            sendByteCommand((byte) 0x01);
            return;
        }


        try {
            if(0xF3 == payloadType) { // DECODE_DATA
                if(currentPacketNumber == 0) {
                    // The first decode packet carries the barcode type in data byte 6, which is
                    // taken out of the payload count before extraction.
                    barcodeType = packet.getData()[6];
                    packetDataLength = packetDataLength -1;
                }

                if (isSsiPlusSupport()) {
                    // The non-SSI+ first packet is read from data index 7. For example, at length
                    // 100 this takes 89 bytes from indices 7 to 95, and a continuation of length
                    // 100 takes 95 bytes from index 1.
                    decodeBuffer.write(PayloadExtractorPlus.extractPayloadPlus(packet, packetDataLength, currentPacketNumber));
                } else {
                    decodeBuffer.write(PayloadExtractorOffset6.extractPayload(packet, packetDataLength, currentPacketNumber));
                }
                // On SSI+ the extractor adds back 3 bytes on the first packet, so the received
                // count adds the same 3 to stay equal to the bytes appended.
                if(isSsiPlusSupport() && (0 == currentPacketNumber)) {
                    totalReceived += packetDataLength + 3;
                    int high = packet.getData()[8];
                    int low = packet.getData()[9];
                    int barcodeLength = charsToShort((char)high, (char)low);
                } else {
                    totalReceived += packetDataLength;
                }
                // Each accepted decode packet is acknowledged with its sequence number before the
                // completion check. cmdMPAck reduces numbers above 255 modulo 256.
                cmdMPAck(lastPacketNumber);
                DebugConfig.log(TYPE_DEBUG, logTag, "Total Received = " + totalReceived + " Current Packet Data Length =  " + packetDataLength + " Total Length = " + totalLength);

                // On completion this sends the flags command, reports the barcode and clears
                // decodeBuffer. Setting lastPacketNumber to -1 lets the next packet 0 start a new
                // transfer without taking the flush path.
                if(totalReceived >= totalLength) {
                    // Message Complete. Reset counters and buffers
                    sendFlagsCommand((byte) 0x01, false, false);
                    byte[] dataBytes = DecodeDataProcessor.getDecodeDataForBarcodeEvent(decodeBuffer, isSsiPlusSupport(), getDecodeDataFormat());
                    DebugConfig.log(TYPE_DEBUG, logTag, "ProtocolDefs.DECODE_DATA Barcode Data = " + DebugConfig.bytesToHex(dataBytes) + " Type = " + barcodeType);
                    barcodeEvent(dataBytes, barcodeType);
                    resetBuffers();
                    lastPacketNumber = -1;
                }
            } else if(0xB1 == payloadType) { // image data
                // Image bytes are counted before the 10-byte first-packet header is removed, so
                // the first packet's header counts toward totalLength. For example, at length 100,
                // 90 bytes are counted and 80 are stored, read from data index 16.
                totalReceived += packetDataLength;
                if(currentPacketNumber == 0) {
                    packetDataLength -= 10;
                    char statusChar = StatusReader.readStatusChar(packet);
                }
                imageBuffer.write(PayloadExtractorOffset16.extractPayloadOffset16(packet, packetDataLength, currentPacketNumber));

                cmdMPAck(lastPacketNumber);
                DebugConfig.log(TYPE_DEBUG, logTag, "Total Received = " + totalReceived + " Current Packet Data Length =  " + packetDataLength + " Total Length = " + totalLength);

                if(totalReceived >= totalLength) {
                    // Message Complete. Reset counters and buffers
                    sendFlagsCommand((byte) 0x01, false, false);
                    // The whole assembled image goes to imageEvent. Only imageBuffer is cleared,
                    // and decodeBuffer is left as it was.
                    imageEvent(imageBuffer.toByteArray());
                    imageBuffer.reset();
                    lastPacketNumber = -1;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void processParamBarcode(SsiPacket packet) {
        ackParamBarcode();
    }

    /**
     * Replies with a three-byte frame of opcode 0x71 and source 0, without a status byte. The
     * checksum covers those three bytes: 3 + 0x71 + 0 = 116, and -116 gives 0xFF and 0x8C. The
     * write result is not checked.
     */
    private void processSessionLockRequest(SsiPacket packet) {
        char[] cmd = new char[257];
        cmd[0] = 0;
        cmd[1] = 0x71;
        cmd[2] = 0;
        cmd[0] = 3;
        int checkSum = 0;
        int length = cmd[0];
        for(int i=0; i<length; ++i)
            checkSum += cmd[i];
        checkSum = -checkSum;
        cmd[3] = (char) ((checkSum >> 8) & 0xff);
        cmd[4] = (char) (checkSum & 0xff);
        try {
            writeCommand(String.valueOf(cmd, 0, 5).getBytes("ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends opcode 0xe6 with data byte 1, the same frame soundBeeper would send for 1. It returns
     * after the write, without waiting for an acknowledgement.
     */
    private int ackParamBarcode() {
        ackStatus = -1;
        char[] cmd = new char[257];
        cmd[0] = 0;
        cmd[1] = 0xe6;
        cmd[2] = 4;
        cmd[3] = 0;
        cmd[4] = 1;
        cmd[0] = 5; /* length */
        int checkSum = 0;
        int length = cmd[0];
        for(int i=0; i<length; ++i)
            checkSum += cmd[i];
        checkSum = -checkSum;
        cmd[5] = (char) ((checkSum >> 8) & 0xff);
        cmd[6] = (char) (checkSum & 0xff);
        try {
            if(0 < writeCommand(String.valueOf(cmd, 0, 7).getBytes("ISO-8859-1"))) {
                DebugConfig.log(TYPE_DEBUG, logTag, "ackParamBarcode command write successful");
                ackStatus = 1;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ackStatus;
    }

    /**
     * Same four-byte frame and acknowledgement wait as pullTrigger, with opcode 0xc4.
     */
    private int aimOff() {
        ackStatus = -1;
        char[] cmd = new char[257];
        cmd[0] = 0;
        cmd[1] = 0xc4;
        cmd[2] = 4;
        cmd[3] = 0;
        cmd[0] = 4; /* length */
        int checkSum = 0;
        int length = cmd[0];
        for(int i=0; i<length; ++i)
            checkSum += cmd[i];
        checkSum = -checkSum;
        cmd[4] = (char) ((checkSum >> 8) & 0xff);
        cmd[5] = (char) (checkSum & 0xff);
        try {
            if(0 < writeCommand(String.valueOf(cmd, 0, 6).getBytes("ISO-8859-1"))) {
                DebugConfig.log(TYPE_DEBUG, logTag, "aimOff command write successful. Wait for Status.");
                synchronized (cmdAckLock) {
                    try {
                        DebugConfig.log(TYPE_DEBUG, logTag, "aimOff wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                        cmdAckLock.wait(8000);
                        DebugConfig.log(TYPE_DEBUG, logTag, "aimOff Waiting completed");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ackStatus;
    }

    /**
     * Same four-byte frame and acknowledgement wait as pullTrigger, with opcode 0xc5.
     */
    private int aimOn() {
        ackStatus = -1;
        char[] cmd = new char[257];
        cmd[0] = 0;
        cmd[1] = 0xc5;
        cmd[2] = 4;
        cmd[3] = 0;
        cmd[0] = 4; /* length */
        int checkSum = 0;
        int length = cmd[0];
        for(int i=0; i<length; ++i)
            checkSum += cmd[i];
        checkSum = -checkSum;
        cmd[4] = (char) ((checkSum >> 8) & 0xff);
        cmd[5] = (char) (checkSum & 0xff);
        try {
            if(0 < writeCommand(String.valueOf(cmd, 0, 6).getBytes("ISO-8859-1"))) {
                DebugConfig.log(TYPE_DEBUG, logTag, "aimOn command write successful. Wait for Status.");
                synchronized (cmdAckLock) {
                    try {
                        DebugConfig.log(TYPE_DEBUG, logTag, "aimOn wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                        cmdAckLock.wait(8000);
                        DebugConfig.log(TYPE_DEBUG, logTag, "aimOn Waiting completed");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ackStatus;
    }

    /**
     * Sends opcode 0xf7 with data byte 0 and waits up to 8000 ms for CMD_ACK or CMD_NAK.
     * captureImage sends the same opcode with data byte 1 and does not wait.
     */
    private int captureImageAndWait() {
        ackStatus = -1;
        char[] cmd = new char[257];
        cmd[0] = 0;
        cmd[1] = 0xf7;
        cmd[2] = 4;
        cmd[3] = 0;
        cmd[4] = 0;
        cmd[0] = 5; /* length */
        int checkSum = 0;
        int length = cmd[0];
        for(int i=0; i<length; ++i)
            checkSum += cmd[i];
        checkSum = -checkSum;
        cmd[5] = (char) ((checkSum >> 8) & 0xff);
        cmd[6] = (char) (checkSum & 0xff);
        try {
            if(0 < writeCommand(String.valueOf(cmd, 0, 7).getBytes("ISO-8859-1"))) {
                DebugConfig.log(TYPE_DEBUG, logTag, "captureImage command write successful. Wait for Status.");
                synchronized (cmdAckLock) {
                    try {
                        DebugConfig.log(TYPE_DEBUG, logTag, "captureImage wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                        cmdAckLock.wait(8000);
                        DebugConfig.log(TYPE_DEBUG, logTag, "captureImage Waiting completed");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ackStatus;
    }

    /**
     * Returns 1 once the frame is written. Any image that follows arrives separately through the
     * 0xB1 multipacket path and imageEvent.
     */
    private int captureImage() {
        ackStatus = -1;
        char[] cmd = new char[257];
        cmd[0] = 0;
        cmd[1] = 0xf7;    // capture image
        cmd[2] = 4;
        cmd[3] = 0;
        cmd[4] = 1;
        cmd[0] = 5; /* length */
        int checkSum = 0;
        int length = cmd[0];
        for(int i=0; i<length; ++i)
            checkSum += cmd[i];
        checkSum = -checkSum;
        cmd[5] = (char) ((checkSum >> 8) & 0xff);
        cmd[6] = (char) (checkSum & 0xff);
        try {
            if(0 < writeCommand(String.valueOf(cmd, 0, 7).getBytes("ISO-8859-1"))) {
                DebugConfig.log(TYPE_DEBUG, logTag, "captureImage command write successful");
                ackStatus = 1;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ackStatus;
    }

    /**
     * Clears only the scratch and decode buffers. The image, management and previous-decode
     * buffers keep their contents.
     */
    private void resetBuffers() {
        scratchBuffer.reset();
        decodeBuffer.reset();
    }

    /**
     * Sends a four-byte CMD_ACK frame and ignores whether the write succeeded. It leaves ackStatus
     * untouched.
     */
    private void sendAckCommand() {
        char[] cmd = new char[257];
        cmd[0] = 0;
        cmd[1] = 0xd0;    // CMD_ACK
        cmd[2] = 4;
        cmd[3] = 0;
        cmd[0] = 4; /* length */
        int checkSum = 0;
        int length = cmd[0];
        for(int i=0; i<length; ++i)
            checkSum += cmd[i];
        checkSum = -checkSum;
        cmd[4] = (char) ((checkSum >> 8) & 0xff);
        cmd[5] = (char) (checkSum & 0xff);
        try {
            writeCommand(String.valueOf(cmd, 0, 6).getBytes("ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }



    /**
     * Creates new static buffers, which replaces any buffers other instances were using.
     */
    private void initBuffers() {
        scratchBuffer = new ByteArrayOutputStream();
        decodeBuffer = new ByteArrayOutputStream();
    }

    /**
     * Runs on the receive thread. notify wakes at most one sender waiting on cmdAckLock, and that
     * sender then reads ackStatus as 1.
     */
    private void onCommandSuccess() {
        synchronized (cmdAckLock) {
            DebugConfig.log(TYPE_DEBUG, logTag, "processData notify WAIT_OBJECT_CMD_ACK_NACK: Status SSI_STATUS_SUCCESS.");
            ackStatus = 1;
            cmdAckLock.notify();
        }
    }

    /**
     * Like onCommandSuccess, but the woken sender reads 0, which every caller treats as failure.
     */
    private void onCommandFailure() {
        synchronized (cmdAckLock) {
            DebugConfig.log(TYPE_DEBUG, logTag, "processData notify WAIT_OBJECT_CMD_ACK_NACK: Status SSI_STATUS_FAILED.");
            ackStatus = 0;
            cmdAckLock.notify();
        }
    }

    /**
     * Returns 1 after writing the frame to commandStream, or 0 on an I/O error or interruption.
     * When FASTER_FIRMWARE_SUPPORTED is set and the caller is not the receive thread, it first
     * holds the frame back until the inherited remainingWindow equals windowSize. It rechecks this
     * after each bulk pause packet, using computeAvailableWindow.
     */
    protected int writeCommand(byte[] cmd) {
        try {
            Log.i(logTag, cmd.length + " SSI bytes sent: " + DebugConfig.bytesToHex(cmd));
            if(BaseScanner.FASTER_FIRMWARE_SUPPORTED && Thread.currentThread() != receiveThread) {
                // wait until the whole bulk window has been acknowledged
                while(remainingWindow!=windowSize){
                    Thread.sleep(10);
                    while (!bulkPaused) {
                        Thread.sleep(10);
                        if (bulkPaused) break;
                    }
                    remainingWindow = computeAvailableWindow(this.bytesSent);
                }
            }
            commandStream.write(cmd);
            return 1;
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Stores the name, address, normal Bluetooth connection type, version "1" and the shared SDK
     * handler. It gives pendingBuffer fresh storage and returns this for chaining.
     * setCommandStream and setDataStream must be called before any send, because writeCommand and
     * writeData write to those streams directly.
     */
    public BluetoothScanner connect(String MAC, String BTName, String SDKVER, SDKHandler sdkh) {
        super.setScannerName(BTName);
        super.setScannerAddress(MAC);
        setConnectionType(DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL);
        setVersion("1");
        BaseScanner.setSdkHandler(sdkh);
        pendingBuffer = new byte[2640];
        return this;
    }

    @Override
    DCSSDK_RESULT processInterfaceCommand(ScannerCommand command, ApduResponse response, boolean isScannerAckRequired) {
        // The result starts as failure and becomes success only when the helper for the opcode
        // returns exactly 1, so a timeout (-1) or a negative acknowledgement (0) both report
        // failure.
        DCSSDK_RESULT errorCode = DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        switch (command.getOpcode()) {
            case 1:
                // Management-style requests send the payload, wait up to 5000 ms for a reply, then
                // move mgmtBuffer into the response and reset it, so the next request starts from
                // an empty buffer.
                if(1 == sendMgmtCommand(command.getPayload(), true, false)) {
                    errorCode = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                    response.setData(mgmtBuffer.toByteArray());
                    mgmtBuffer.reset();
                    response.setOpcode((short) 1);
                }
                return errorCode;

            case 2:
                byte[] data = command.getPayload();
                DebugConfig.log(TYPE_DEBUG, logTag, "processInterfaceCommand ATTRIBUTE_GET payload " + DebugConfig.bytesToHex(data));
                if(1 == sendMgmtCommand(command.getPayload(), true, false)) {
                    errorCode = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                    response.setData(mgmtBuffer.toByteArray());
                    mgmtBuffer.reset();
                    response.setOpcode((short) 2);
                }
                return errorCode;

            case 4:
                if(1 == sendMgmtCommand(command.getPayload(), true, false)) {
                    errorCode = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                    response.setData(mgmtBuffer.toByteArray());
                    mgmtBuffer.reset();
                    response.setOpcode((short) 4);
                }
                return errorCode;

            case 5:
            case 6:
                if(1 == sendMgmtCommand(command.getPayload(), true, false)) {
                    errorCode = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                    response.setData(mgmtBuffer.toByteArray());
                    mgmtBuffer.reset();
                    response.setOpcode(command.getOpcode());
                }
                return errorCode;

            case 32:
                if(1 == sendMgmtCommand(command.getPayload(), true, false)) {
                    errorCode = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                    response.setData(mgmtBuffer.toByteArray());
                    mgmtBuffer.reset();
                    response.setOpcode((short) 32);
                }
                return errorCode;

            case 100:
                byte[] recordPayload = command.getPayload();
                DebugConfig.log(TYPE_DEBUG, logTag, "processInterfaceCommand FLASH_RECORD payload " + DebugConfig.bytesToHex(recordPayload));
                // Waits for a reply only when the command asks for one, and then for the command's
                // own timeout. If no reply is required, a successful write is enough for success,
                // and the response receives whatever mgmtBuffer held, possibly nothing.
                if(1 == sendMgmtCommandWithTimeout(command.getPayload(), command.isResponseRequired(), false, command.getTimeout())) {
                    errorCode = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                    response.setData(mgmtBuffer.toByteArray());
                    DebugConfig.log(TYPE_DEBUG, logTag, "processInterfaceCommand FLASH_RECORD response " + DebugConfig.bytesToHex(response.getData()));
                    mgmtBuffer.reset();
                    response.setOpcode((short) 100);
                }
                return errorCode;

            case 101:
                if(1 == sendMgmtCommand(command.getPayload(), true, false)) {
                    errorCode = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                    response.setData(mgmtBuffer.toByteArray());
                    mgmtBuffer.reset();
                    response.setOpcode((short) 101);
                }
                return errorCode;

            case 2002:
                if(1 == aimOff()) {
                    errorCode = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                }
                return errorCode;

            case 2003:
                if(1 == aimOn()) {
                    errorCode = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                }
                return errorCode;

            case 2011:
                if(1 == pullTrigger()) {
                    errorCode = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                }
                return errorCode;

            case 2012:
                if(1 == releaseTrigger()) {
                    errorCode = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                }
                return errorCode;

            case 2013:
                if(1 == scanDisable()) {
                    errorCode = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                }
                return errorCode;

            case 2014:
                if(1 == scanEnable()) {
                    errorCode = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                }
                return errorCode;

            case 2020:
                if(1 == sendFlagCommand()) {
                    errorCode = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                }
                return errorCode;

            case 3000:
                if(1 == captureImage()) {
                    errorCode = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                }
                return errorCode;

            case 3500:
                if(1 == captureImageAndWait()) {
                    errorCode = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                }
                return errorCode;

            case 6000:
                // The command type is parsed from the text of the first item. For example, 5 with
                // an acknowledgement required goes to soundBeeper(5), 30 goes to setParamByte(30),
                // and 44 with an acknowledgement required reaches the inner default and reports
                // failure.
                int commandType = Integer.parseInt((String) ((DataField) command.getItems().get(0)).getText());
                if (commandType >= 42 && commandType <= 48 && isScannerAckRequired) {
                    switch(commandType) {
                        case 42:
                            if(1 == sendCharCommand((char) 0x01)) {
                                errorCode = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                            }
                            break;
                        case 43:
                            if(1 == sendCharParam((char) 0x01)) {
                                errorCode = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                            }
                            break;
                        case 45:
                            if(1 == sendCharParam((char) 0x04)) {
                                errorCode = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                            }
                            break;
                        case 46:
                            if(1 == sendCharCommand((char) 0x04)) {
                                errorCode = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                            }
                            break;
                        case 47:
                            if(1 == sendCharParam((char) 0x02)) {
                                errorCode = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                            }
                            break;
                        case 48:
                            if(1 == sendCharCommand((char) 0x02)) {
                                errorCode = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (commandType < 0 || commandType > 26 || !isScannerAckRequired) {
                    // Used for types below 0 or above 26, or whenever no scanner acknowledgement
                    // is required. The management reply is discarded.
                    if (1 == setParamByte((byte) commandType)) {
                        errorCode = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                        mgmtBuffer.reset();
                    }
                } else {
                    if(1 == soundBeeper((char) commandType)) {
                        errorCode = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                    }
                }
                return errorCode;

            default:
                break;
        }
        return errorCode;
    }

    @Override
    DCSSDK_RESULT accumulateData(byte[] data, boolean isFwUpdate) {
        DCSSDK_RESULT errorCode = DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        try {
            if(packetCount < 10){
                bufferedLength += data.length;
                System.arraycopy(data,0, pendingBuffer, bufferedLength-data.length, data.length);
                errorCode = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                packetCount += 1;
                if (!isFwUpdate) {
                    return errorCode;
                }
                // flush what has been collected so far
                final byte[] writeDataByte = new byte[bufferedLength];
                // This writes exactly the bytes gathered so far. Failure is reported only when
                // writeData returns 0 or less.
                System.arraycopy(pendingBuffer, 0, writeDataByte, 0, bufferedLength);
                if (0 >= writeData(writeDataByte)){
                    errorCode = DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
                }
            } else {
                // On the eleventh call the chunk is copied in first, then the whole bufferedLength
                // + data.length range is written in one writeData call.
                byte[] collected = new byte[bufferedLength + data.length];
                System.arraycopy(data, 0, pendingBuffer, bufferedLength, data.length);
                System.arraycopy(pendingBuffer, 0, collected, 0, collected.length);
                if (0 < writeData(collected)){
                    errorCode = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                }
            }
            // The buffer is replaced with a new array rather than zeroed, and the counters below
            // restart at 0, so the next chunk lands at offset 0.
            pendingBuffer = new byte[2640];//clear pendingBuffer
            // Reset counter
            bufferedLength = 0;
            packetCount = 0;
        } catch (Exception e){
            e.printStackTrace();
        }
        return errorCode;
    }

    public void setCommandStream(OutputStream os) {
        commandStream = os;
    }

    public void setDataStream(OutputStream os) {
        dataStream = os;
    }

    /**
     * Room left in the peer's window, given the pause point. For example, with pauseBase 1000,
     * pauseWindow 4000 and bytesSent 2500, 1500 bytes are in flight and 2500 remain.
     */
    public int computeAvailableWindow(int bytesSent) {
        // compute remaining capacity in unack'd window.
        int bytesInFlight = bytesSent - pauseBase;
        return pauseWindow - bytesInFlight;
    }

    /**
     * Writes the message only when it is strictly shorter than the inherited remainingWindow, then
     * charges it against the window and bytesSent. For example, with 500 bytes left, a 200-byte
     * message is written and 300 remain. A following 400-byte message waits for a bulk pause
     * packet and is retried against the recomputed window. It returns 1 once written, or 0 on an
     * I/O error or interruption.
     */
    protected int writeData(byte[] msg) {
        try {
            Log.i(logTag, msg.length + " SSI bytes sent: " + DebugConfig.bytesToHex(msg));
            boolean looping = true;
            while(looping){
                if(msg.length < remainingWindow) {
                    dataStream.write(msg);
                    remainingWindow-=msg.length;
                    bytesSent+=msg.length;
                    looping=false;
                } else {
                    // Leaves the inner loop only once bulkPaused is true. Clearing the flag after
                    // recomputing means that, if the new window is still too small, the outer loop
                    // waits for another pause packet.
                    while (!bulkPaused) {
                        Thread.sleep(10);
                        if (bulkPaused) break;
                    }
                    remainingWindow = computeAvailableWindow(bytesSent);
                    bulkPaused = false;
                }
            }
            return 1;
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return 0;
    }

    //BT SSI Receiver
    protected void onDataReceived(byte[] data, int length) {
        // Recorded on every call so writeCommand can tell when it is running on the receive thread
        // and skip the window wait.
        receiveThread = Thread.currentThread();

        // A buffer whose second byte is a delta opcode is handled whole, without frame parsing or
        // checksum checking.
        if(length >=2){
            if(isDeltaCommand((char) (data[1] & 0xFF))) {
                processDeltaCommand(data, length);
                return;
            }
        }

        SsiPacket packet = null;
        int parseEnd = length;
        int i = 0;
        // Parsing restarts at state 0 with a fresh packet on every call.
        parserState = 0;

        while(i < parseEnd) {
            char c = (char)(data[i] & 0xff);
            switch (parserState) {
                case 0x00:
                    //length
                    packet = new SsiPacket();
                    packet.setLength(c);
                    // Lengths 4 to 255 start a normal frame. The computed checksum begins at 65536
                    // minus the length byte, and each later header and data byte is subtracted in
                    // turn.
                    if(packet.getLength() >=4 && packet.getLength() <= 255) {
                        packet.setComputedChecksum(65536);
                        packet.setComputedChecksum(packet.getComputedChecksum() - c);
                        parserState = 1;
                    } else if(packet.getLength() >=2 && parseEnd > (i+1) &&  isDeltaCommand((char) (data[i+1] & 0xFF))) {
                        byte[] newData = Arrays.copyOfRange(data, i, (i+packet.getLength()+2));
                        processDeltaCommand(newData, newData.length);
                        i = i + packet.getLength() + 1;
                    } else {
                        // Any other length switches to state 7. Stepping i back makes the same
                        // byte be read again in that state, which then ends parsing.
                        parserState = 7;
                        --i;
                    }
                    break;
                case 0x01:
                    //opcode
                    packet.setOpcode(c);
                    packet.setComputedChecksum(packet.getComputedChecksum() - c);
                    parserState = 2;
                    break;
                case 0x02:
                    //source
                    packet.setSource(c);
                    parserState = 3;
                    packet.setComputedChecksum(packet.getComputedChecksum() - c);
                    break;
                case 0x03:
                    //status
                    packet.setStatus(c);
                    packet.setComputedChecksum(packet.getComputedChecksum() - c);
                    // A length of 4 means the frame has no data bytes, so parsing goes straight to
                    // the checksum.
                    if(packet.getLength() == 4)
                        parserState = 5;
                    else
                        parserState = 4;
                    // The index counts the frame bytes read so far, starting at 4 for the four
                    // header bytes, and ends equal to the length byte.
                    packet.setIndex(4);
                    break;
                case 0x04:
                    //data
                    packet.getData()[packet.getIndex()-4] = c;
                    packet.setIndex(packet.getIndex()+1);
                    packet.setComputedChecksum(packet.getComputedChecksum() - c);
                    if(packet.getIndex() == packet.getLength())
                        parserState = 5;
                    break;
                case 0x05:
                    //checksum high
                    packet.getData()[packet.getIndex()-4] = '\0';
                    packet.setReceivedChecksum(c<<8);
                    parserState = 6;
                    break;
                case 0x06:
                    //checksum low
                    packet.setReceivedChecksum(packet.getReceivedChecksum() | c);

                    // The computed value is 65536 minus the frame's byte sum, and the received
                    // value is the two checksum bytes. For example, a sum of 236 computes to 65300
                    // and matches 0xFF14. A frame that fails the check is dropped without any
                    // reply.
                    if(packet.getReceivedChecksum() == packet.getComputedChecksum()) {
                        processData(packet);
                    }
                    // Returning to state 0 makes any following bytes in the same buffer parse as
                    // another frame.
                    parserState = 0;
                    if(parseEnd > (i+1)){
                        DebugConfig.log(TYPE_DEBUG, logTag, "RECEIVED DATA CONTAINS MORE THAN ONE SSI PACKET");
                    }
                    break;
                case 0x07:
                    // unparsable data: stop
                    parseEnd = 0;
                    break;
                default:
                    break;
            }
            ++i;
        }
    }

    void setConnectionDirection(int connectionDirection) {
        DebugConfig.log(TYPE_DEBUG, logTag, "setConnectionDirection to " + connectionDirection);
        this.connectionDirection = connectionDirection;
    }

    @Override
    public void cleanUp() {}

    /**
     * Sends a four-byte frame with opcode 0x74, source 0 and the sequence number in place of the
     * status byte. For example, 300 becomes 44 after the modulo. It returns 1 after a successful
     * write and does not wait for a reply.
     */
    public int cmdMPAck(int packetSeqNum) {
        char[] cmdp = new char[257];
        cmdp[0] = 4;   /* Length */
        cmdp[1] = 0x74;   /* Packet Id */
        cmdp[2] = 0;
        if(packetSeqNum > 0xFF)
            packetSeqNum = (packetSeqNum % 256);
        cmdp[3] = (char) packetSeqNum;    /* Packet Seq Number */

        int sum = 0;
        // The sum covers the four bytes counted by the length byte, and the negated sum fills the
        // two checksum bytes as in every other frame here.
        for(int idx=0; idx<cmdp[0]; idx++)
            sum += cmdp[idx];
        sum = -sum;
        cmdp[4] = (char) ((sum >> 8) & 0xff);
        cmdp[5] = (char) (sum & 0xff);
        // Write command to stream
        try {
            int bytesWritten = writeCommand(String.valueOf(cmdp, 0, 6).getBytes("ISO-8859-1"));
            if(bytesWritten > 0) {
                ackStatus = 1;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ackStatus;
    }

    @Override
    boolean isSsiPlus() {
        // Reports the same flag as isSsiPlusSupport.
        return isSsiPlusSupport();
    }

    /**
     * Reports the value last passed to setSsiPlusSupport, which starts as false.
     */
    public boolean isSsiPlusSupport() {
        return this.ssiPlusSupported;
    }

    int getConnectionDirection() {
        return connectionDirection;
    }

    /**
     * Builds one DataField from the values 1698, 'W', 8000 and 0, wraps it in a command with
     * opcode 5 and passes it to the inherited sendCommand.
     */
    public void sendInitialParams() {
        ArrayList fields = new ArrayList<>();
        fields.add(new DataField(1698, 'W', Integer.valueOf(8000), (byte) 0x00));
        ScannerCommand cmd = new ScannerCommand((short) 5, fields);
        sendCommand(cmd);
    }

    /**
     * Sends a twelve-byte frame with opcode 0x90 and eight fixed data bytes, then waits up to 8000
     * ms on cmdAckLock. A reply with CMD_ACK, CMD_NAK or SSI_SCANNER_INIT sets the result, and an
     * SSI_SCANNER_INIT reply also runs checkFasterFirmware.
     */
    public int sendHostInit() {
        ackStatus = -1;
        char[] cmd = new char[257];
        cmd[0] = 0;
        cmd[1] = 0x90;
        cmd[2] = 4;
        cmd[3] = 0;
        cmd[4] = 0;
        cmd[5] = 2;
        cmd[6] = 0;
        cmd[7] = 5;
        cmd[8] = 0;
        cmd[9] = 9;
        cmd[10] = 2;
        cmd[11] = 40;
        cmd[0] = 12; /* length */
        int checkSum = 0;
        int length = cmd[0];
        for (int i = 0; i < length; ++i) {
            checkSum += cmd[i];
        }
        checkSum = -checkSum;
        cmd[12] = (char) ((checkSum >> 8) & 0xff);
        cmd[13] = (char) (checkSum & 0xff);
        try {
            if (0 < writeCommand(String.valueOf(cmd, 0, 14).getBytes("ISO-8859-1"))) {
                DebugConfig.log(TYPE_DEBUG, logTag, "sendHostInit command write successful. Wait for Status.");
                synchronized (cmdAckLock) {
                    try {
                        DebugConfig.log(TYPE_DEBUG, logTag, "sendHostInit wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                        cmdAckLock.wait(8000);
                        DebugConfig.log(TYPE_DEBUG, logTag, "sendHostInit Waiting completed");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ackStatus;
    }

    public void setSsiPlusSupport(boolean ssiPlusSupport) {
        this.ssiPlusSupported = ssiPlusSupport;
    }

    /**
     * Static helpers for SSI+ decode data. One extracts raw bytes from a single decode packet, and
     * the other turns assembled raw data into plain data by walking its tagged entries.
     */
    public static class SSIDecodeDataPlus {

        /**
         * Walks tag-length-value entries. Tag 0x01 has a two-byte length and its bytes are kept,
         * tag 0xc0 skips two bytes, and any other tag is skipped over its length. For example, 01
         * 00 03 x y z, then c0 n, then 05 00 02 a b keeps only x y z. A tag too close to the end
         * to hold its length makes a read throw; this is caught and the bytes gathered so far are
         * returned.
         */
        public static ByteArrayOutputStream getASCIIDataFromRawData(ByteArrayOutputStream rawDecodeDataBaos) {
            ByteArrayOutputStream processedBaos = new ByteArrayOutputStream();
            try {
                byte[] rawDecodedByteArray = rawDecodeDataBaos.toByteArray();
                int index = 0;
                while (index < rawDecodedByteArray.length) {
                    switch (rawDecodedByteArray[index]) {
                        case (byte) 0x01: //ASCII data
                            int dataSize = bytesToShort(rawDecodedByteArray[index + 1], rawDecodedByteArray[index + 2]);
                            index += 3;
                            int endIndex = index + dataSize;
                            byte[] block = Arrays.copyOfRange(rawDecodedByteArray, index, endIndex);
                            processedBaos.write(block);
                            index = endIndex;
                            break;
                        case (byte) 0xc0:
                            index += 2;
                            break;
                        default:
                            int size = bytesToShort(rawDecodedByteArray[index+1], rawDecodedByteArray[index+2]);
                            index += 3;
                            index += size;
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return processedBaos;
        }

        /**
         * Returns the length minus 5 data bytes starting at data index 1, skipping byte 0, for
         * packets longer than 8. Shorter packets give null, which processDecodeData checks for
         * before appending.
         */
        public static byte[] getRawDecodeData(SsiPacket packet) {
            byte[] tempBarcodeData = null;
            int offset = 1;
            if(packet.getLength() > 8) {
                tempBarcodeData = new byte[packet.getLength() - 4 - offset];
                char[] packetDataChars = packet.getData();
                for(int i = 0; i < tempBarcodeData.length; i++) {
                    tempBarcodeData[i] = (byte)packetDataChars[i + offset];
                }
            }

            return tempBarcodeData;
        }

    }

    private static class PayloadExtractorPlus {
        /**
         * On the first packet, 3 bytes are added to the count and reading starts at data index 7.
         * Later packets read from index 1. For example, a first packet of length 100 passes 86 and
         * gets back 89 bytes, indices 7 to 95.
         */
        public static byte[] extractPayloadPlus(SsiPacket packet, int packetDataLength, int currentPacketNumber) {
            byte[] barcodeDataPart;
            int index = 1; //offset of 1 for packet sequence number character
            if(0 == currentPacketNumber) {
                packetDataLength += 3;
                index = 7; // offset of 7 for fixed characters
            }
            barcodeDataPart = new byte[packetDataLength];
            char[] packetDataChars = packet.getData();
            for(int i = 0; i < packetDataLength; i++) {
                barcodeDataPart[i] = (byte)packetDataChars[i + index];
            }

            return barcodeDataPart;
        }
    }

    private static class StatusReader {
        /**
         * Reads data index 14 of the first image packet. The caller keeps the result in a local
         * variable only.
         */
        public static char readStatusChar(SsiPacket packet) {
            return packet.getData()[14];
        }
    }

    private static class PayloadExtractorOffset6 {
        /**
         * Reads packetDataLength bytes from data index 7 on the first packet, or from index 1 on
         * later packets.
         */
        public static byte[] extractPayload(SsiPacket packet, int packetDataLength, int currentPacketNumber) {
            byte[] barcodeDataPart;
            int index = 0;
            if(0 == currentPacketNumber) {
                index = 7; //offset of 7 for fixed characters
            } else {
                index = 1; //offset of 1 for packet sequence number character
            }
            barcodeDataPart = new byte[packetDataLength];
            char[] packetDataChars = packet.getData();
            for(int i = 0; i < barcodeDataPart.length; i++) {
                barcodeDataPart[i] = (byte)packetDataChars[i + index];
            }

            return barcodeDataPart;
        }
    }

    private static class PayloadExtractorOffset16 {
        /**
         * Reads packetDataLength bytes from data index 16 on the first packet, or from index 1 on
         * later packets. The caller has already removed the 10 extra header bytes from the count.
         */
        public static byte[] extractPayloadOffset16(SsiPacket packet, int packetDataLength, int currentPacketNumber) {
            byte[] imageDataPart;
            int index = 1; //offset of 1 for packet sequence number character
            if(0 == currentPacketNumber) {
                index = 16; // offset of 16 for fixed characters
            }
            imageDataPart = new byte[packetDataLength];
            char[] packetDataChars = packet.getData();
            for(int i = 0; i < imageDataPart.length; i++) {
                imageDataPart[i] = (byte)packetDataChars[i + index];
            }

            return imageDataPart;
        }
    }

    private static class BarcodeDataReader {
        /**
         * Copies length minus 5 data bytes starting at index 1, skipping the type byte at index 0.
         * Math.max keeps the size at 0 for a length of 4, which yields an empty array.
         */
        public static byte[] extractBarcodeData(SsiPacket packet) {
            int dataLength = Math.max(0, packet.getLength() - 4 - 1);
            byte[] tempBarcodeData = new byte[dataLength];
            char[] packetDataChars = packet.getData();
            for(int i = 1; i <= dataLength; i++) {
                tempBarcodeData[i - 1] = (byte)packetDataChars[i];
            }
            return tempBarcodeData;
        }

        public static int readBarcodeType(SsiPacket packet) {

            // The barcode type is data byte 0 of a single decode packet.
            return packet.getData()[0];
        }
    }
}
