/*
 * Builds request frames and parses reply frames for the reader module and its sled, with no I/O of
 * its own. Every Send method goes through send(), which sizes the frame, copies the command and
 * data, and computes the XOR. Every Recv method goes through unwrap(), which checks the sync
 * bytes, length, trailer, checksum and command before status() or reply() reads the status byte.
 * The class keeps no state, so calls may come in any order and need no matching Send call.
 */
package com.rscja.deviceapi;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Frame layer of the UHF reader module and its sled. A frame is
 * A5 5A | total length, 2 bytes big-endian | command bytes | data | XOR of the bytes from the
 * length through the data | 0D 0A, e.g. A5 5A 00 09 E4 01 EC 0D 0A. A reply carries the command
 * bytes of its request, then a status byte (0x00 done, else the module's error code), then its
 * values.
 * <p>
 * Send methods return [0x00][frame length][frame]. Recv methods take the reply frame and return 0
 * or the module's status (int), or [status][n][n payload bytes] (byte[]); a frame that is short,
 * badly framed, of another command or has a bad checksum gives -1 or [0xFF][0].
 * Multi-byte numbers are big-endian; single values take one byte.
 */
public class DeviceAPI {

    /**
     * Created lazily by getInstance. With no instance fields, it only gives callers one shared
     * object.
     */
    private static DeviceAPI single = null;

    /**
     * reply() puts this status byte first for a frame that unwrap rejected, or for a successful
     * reply shorter than required.
     */
    private static final byte BAD_FRAME = (byte) 0xFF;

    // sled commands
    private static final byte[] CMD_BATTERY = {(byte) 0xE4, 0x01};
    /**
     * Sled commands are two bytes, E4 followed by a sub-code, and unwrap compares both bytes
     * against the reply.
     */
    private static final byte[] CMD_BARCODE = {(byte) 0xE4, 0x02};
    private static final byte[] CMD_BEEP = {(byte) 0xE4, 0x03};
    private static final byte[] CMD_FLASH_TAG_NUM = {(byte) 0xE4, 0x04};
    private static final byte[] CMD_FLASH_TAG_DATA = {(byte) 0xE4, 0x05};
    private static final byte[] CMD_FLASH_DELETE_ALL = {(byte) 0xE4, 0x06};
    private static final byte[] CMD_STM32_VERSION = {(byte) 0xE4, 0x07};
    // module commands
    private static final byte[] CMD_SOFTWARE_VERSION = {0x01};
    /**
     * Module commands are one byte, so their frames are one byte shorter than sled frames with the
     * same data. A module request without data is 4 + 1 + 3 = 8 bytes.
     */
    private static final byte[] CMD_TEMPERATURE = {0x02};
    private static final byte[] CMD_SET_POWER = {0x03};
    private static final byte[] CMD_GET_POWER = {0x04};
    private static final byte[] CMD_SET_REGION = {0x05};
    private static final byte[] CMD_GET_REGION = {0x06};
    private static final byte[] CMD_SET_PROTOCOL = {0x07};
    private static final byte[] CMD_GET_PROTOCOL = {0x08};
    private static final byte[] CMD_SET_GEN2 = {0x09};
    private static final byte[] CMD_GET_GEN2 = {0x0A};
    private static final byte[] CMD_SET_EPC_TID_MODE = {0x0B};
    private static final byte[] CMD_GET_EPC_TID_MODE = {0x0C};
    private static final byte[] CMD_SET_FILTER = {0x0D};
    private static final byte[] CMD_SET_CW = {0x0E};
    private static final byte[] CMD_GET_CW = {0x0F};
    private static final byte[] CMD_SET_JUMP_FREQUENCY = {0x10};
    private static final byte[] CMD_SET_R6_WORKMODE = {0x11};
    private static final byte[] CMD_INVENTORY_SINGLE = {0x20};
    private static final byte[] CMD_INVENTORY = {0x21};
    private static final byte[] CMD_STOP_INVENTORY = {0x22};
    private static final byte[] CMD_GET_TAGS = {0x23};
    private static final byte[] CMD_READ = {0x30};
    private static final byte[] CMD_WRITE = {0x31};
    private static final byte[] CMD_LOCK = {0x32};
    private static final byte[] CMD_KILL = {0x33};
    private static final byte[] CMD_BLOCK_WRITE = {0x34};
    private static final byte[] CMD_BLOCK_ERASE = {0x35};
    private static final byte[] CMD_GB_LOCK = {0x36};
    private static final byte[] CMD_JUMP_TO_BOOT = {0x40};
    private static final byte[] CMD_START_UPDATE = {0x41};
    private static final byte[] CMD_UPDATING = {0x42};
    private static final byte[] CMD_STOP_UPDATE = {0x43};

    private DeviceAPI() {
    }

    /**
     * synchronized, so two threads calling it for the first time cannot create two instances.
     */
    public static synchronized DeviceAPI getInstance() {
        if (single == null) {
            single = new DeviceAPI();
        }
        return single;
    }

    // ---- sled

    public int UHFBTSetBeepRecvData(byte[] inData, int len) {
        // Gives 0 on success, the module's nonzero status, or -1 for a rejected frame.
        return status(inData, len, CMD_BEEP);
    }

    /**
     * The scanned barcode bytes, or null for a bad frame or a failed scan.
     */
    public byte[] UHFBTOpen2DRecvData(byte[] inData, int len) {
        // A minimum of 1 means a successful reply must carry at least one barcode byte. For the
        // reply data [00]['A']['B'], reply gives [0][2]['A']['B'], and copying from index 2 yields
        // "AB". A failed status or a bad frame gives null.
        byte[] data = reply(inData, len, CMD_BARCODE, 1);
        return data[0] == 0 ? Arrays.copyOfRange(data, 2, data.length) : null;
    }

    /**
     * Battery level in percent (one byte), or -1.
     */
    public int UHFBTGetPowerValueRecvData(byte[] inData, int len) {
        byte[] data = reply(inData, len, CMD_BATTERY, 1);
        // Masked with 0xFF, so the byte 0xC8 reads as 200 rather than a negative number. 0x55
        // reads as 85.
        return data[0] == 0 ? data[2] & 0xFF : -1;
    }

    public byte[] UHFBTGetAllTagNumFromFlashSendData() {
        return send(CMD_FLASH_TAG_NUM, new byte[0]);
    }

    /**
     * Number of tags stored in the sled's flash (two bytes), or -1.
     */
    public int UHFBTGetAllTagNumFromFlashRecvData(byte[] inData, int len) {
        byte[] data = reply(inData, len, CMD_FLASH_TAG_NUM, 2);
        // The two payload bytes form a big-endian count, e.g. 01 2C gives 300.
        return data[0] == 0 ? ((data[2] & 0xFF) << 8) | (data[3] & 0xFF) : -1;
    }

    public byte[] UHFBTGetTagDataFromFlashSendData() {
        return send(CMD_FLASH_TAG_DATA, new byte[0]);
    }

    public byte[] UHFBTGetTagDataFromFlashRecvData(byte[] inData, int len) {
        // A minimum of 0 means a success reply with no payload is valid and gives [0][0].
        return reply(inData, len, CMD_FLASH_TAG_DATA, 0);
    }

    public byte[] UHFBTDeleteAllTagToFlashSendData() {
        return send(CMD_FLASH_DELETE_ALL, new byte[0]);
    }

    public int UHFBTDeleteAllTagToFlashRecvData(byte[] inData, int len) {
        return status(inData, len, CMD_FLASH_DELETE_ALL);
    }

    public byte[] UHFGetSTM32VersionSendData() {
        return send(CMD_STM32_VERSION, new byte[0]);
    }

    /**
     * Payload: the main board's version as ASCII text.
     */
    public byte[] UHFGetSTM32VersionRecvData(byte[] inData, int len) {
        return reply(inData, len, CMD_STM32_VERSION, 0);
    }

    // ---- information

    public byte[] UHFGetSoftwareVersionSendData() {
        return send(CMD_SOFTWARE_VERSION, new byte[0]);
    }

    /**
     * Payload: the module's firmware version as ASCII text.
     */
    public byte[] UHFGetSoftwareVersionRecvData(byte[] inData, int len) {
        return reply(inData, len, CMD_SOFTWARE_VERSION, 0);
    }

    public byte[] UHFGetTemperatureSendData() {
        return send(CMD_TEMPERATURE, new byte[0]);
    }

    /**
     * Payload: two bytes, hundredths of a degree.
     */
    public byte[] UHFGetTemperatureRecvData(byte[] inData, int len) {
        // The bytes are returned raw. For example 0A 28 is 2600, which is 26.00 degrees by the
        // unit above, and the caller decodes it.
        return reply(inData, len, CMD_TEMPERATURE, 2);
    }

    // ---- settings

    public byte[] UHFSetPowerSendData(char saveFlag, char power) {
        // Each char keeps only its low 8 bits. saveFlag 1 and power 30 give A5 5A 00 0A 03 01 1E
        // 16 0D 0A, where 16 is 00 ^ 0A ^ 03 ^ 01 ^ 1E.
        return send(CMD_SET_POWER, new byte[]{(byte) saveFlag, (byte) power});
    }

    public int UHFSetPowerRecvData(byte[] inData, int len) {
        return status(inData, len, CMD_SET_POWER);
    }

    public byte[] UHFGetPowerSendData() {
        return send(CMD_GET_POWER, new byte[0]);
    }

    public byte[] UHFGetPowerRecvData(byte[] inData, int len) {
        return reply(inData, len, CMD_GET_POWER, 1);
    }

    public byte[] UHFSetRegionSendData(char saveFlag, char region) {
        return send(CMD_SET_REGION, new byte[]{(byte) saveFlag, (byte) region});
    }

    public int UHFSetRegionRecvData(byte[] inData, int len) {
        return status(inData, len, CMD_SET_REGION);
    }

    public byte[] UHFGetRegionSendData() {
        return send(CMD_GET_REGION, new byte[0]);
    }

    public byte[] UHFGetRegionRecvData(byte[] inData, int len) {
        return reply(inData, len, CMD_GET_REGION, 1);
    }

    public byte[] UHFSetProtocolTypeSendData(char protocol) {
        return send(CMD_SET_PROTOCOL, new byte[]{(byte) protocol});
    }

    public int UHFSetProtocolTypeRecvData(byte[] inData, int len) {
        return status(inData, len, CMD_SET_PROTOCOL);
    }

    public byte[] UHFGetProtocolTypeSendData() {
        return send(CMD_GET_PROTOCOL, new byte[0]);
    }

    public byte[] UHFGetProtocolTypeRecvData(byte[] inData, int len) {
        return reply(inData, len, CMD_GET_PROTOCOL, 1);
    }

    public byte[] UHFSetGen2SendData(char Target, char Action, char T, char Q_Q, char StartQ, char MinQ, char MaxQ,
                                     char D_D, char C_C, char P_P, char Sel, char Session, char G_G, char LF) {
        // Fourteen values, one byte each, in parameter order, give a 4 + 1 + 14 + 3 = 22-byte
        // frame.
        return send(CMD_SET_GEN2, new byte[]{(byte) Target, (byte) Action, (byte) T, (byte) Q_Q, (byte) StartQ,
                (byte) MinQ, (byte) MaxQ, (byte) D_D, (byte) C_C, (byte) P_P, (byte) Sel, (byte) Session,
                (byte) G_G, (byte) LF});
    }

    public int UHFSetGen2RecvData(byte[] inData, int len) {
        return status(inData, len, CMD_SET_GEN2);
    }

    public byte[] UHFGetGen2SendData() {
        return send(CMD_GET_GEN2, new byte[0]);
    }

    /**
     * Payload: the Gen2 values in the order UHFSetGen2SendData sends them.
     */
    public byte[] UHFGetGen2RecvData(byte[] inData, int len) {
        return reply(inData, len, CMD_GET_GEN2, 1);
    }

    public byte[] UHFSetEPCTIDModeSendData(char saveFlag, char mode, char userPtr, char userLen) {
        return send(CMD_SET_EPC_TID_MODE, new byte[]{(byte) saveFlag, (byte) mode, (byte) userPtr, (byte) userLen});
    }

    public int UHFSetEPCTIDModeRecvData(byte[] inData, int len) {
        return status(inData, len, CMD_SET_EPC_TID_MODE);
    }

    public byte[] UHFGetEPCTIDModeSendData(char rev1, char rev2) {
        return send(CMD_GET_EPC_TID_MODE, new byte[]{(byte) rev1, (byte) rev2});
    }

    public byte[] UHFGetEPCTIDModeRecvData(byte[] inData, int len) {
        return reply(inData, len, CMD_GET_EPC_TID_MODE, 1);
    }

    /**
     * Data: save flag, bank, pointer (2 bytes), length (2 bytes), then all of fData.
     */
    public byte[] UHFSetFilterSendData(char saveFlag, char ufBank, int ufPtr, int datalen, byte[] fData) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write(int) keeps the low byte of each char.
        out.write(saveFlag);
        out.write(ufBank);
        // Pointer and length are put as 16-bit big-endian numbers, e.g. ufPtr 0x20 becomes 00 20.
        put16(out, ufPtr);
        put16(out, datalen);
        // Unlike access(), all of fData is written whatever datalen says.
        out.write(fData, 0, fData.length);
        return send(CMD_SET_FILTER, out.toByteArray());
    }

    public int UHFSetFilterRecvData(byte[] inData, int len) {
        return status(inData, len, CMD_SET_FILTER);
    }

    public byte[] UHFSetCWSendData(char flag) {
        return send(CMD_SET_CW, new byte[]{(byte) flag});
    }

    public int UHFSetCWRecvData(byte[] inData, int len) {
        return status(inData, len, CMD_SET_CW);
    }

    public byte[] UHFGetCWSendData() {
        return send(CMD_GET_CW, new byte[0]);
    }

    public byte[] UHFGetCWRecvData(byte[] inData, int len) {
        return reply(inData, len, CMD_GET_CW, 1);
    }

    /**
     * Data: the count, then the first nums frequencies, 4 bytes each.
     */
    public byte[] UHFSetJumpFrequencySendData(char nums, int[] freqbuf) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The count goes out as one byte. freqbuf must hold at least nums entries, or the loop
        // throws ArrayIndexOutOfBoundsException.
        out.write(nums);
        for (int i = 0; i < nums; i++) {
            // Each frequency is split into its high and low 16 bits. 920125 (0x000E0A3D) is
            // written as 00 0E 0A 3D.
            put16(out, freqbuf[i] >>> 16);
            put16(out, freqbuf[i]);
        }
        return send(CMD_SET_JUMP_FREQUENCY, out.toByteArray());
    }

    public int UHFSetJumpFrequencyRecvData(byte[] inData, int len) {
        return status(inData, len, CMD_SET_JUMP_FREQUENCY);
    }

    public byte[] UHTSetR6WorkmodeSendData(char flag) {
        return send(CMD_SET_R6_WORKMODE, new byte[]{(byte) flag});
    }

    public int UHTSetR6WorkmodeRecvData(byte[] inData, int len) {
        return status(inData, len, CMD_SET_R6_WORKMODE);
    }

    // ---- inventory

    public byte[] UHFInventorySingleSendData() {
        return send(CMD_INVENTORY_SINGLE, new byte[0]);
    }

    /**
     * Payload: one tag record, [PC 2][EPC][TID][USER][RSSI 2].
     */
    public byte[] UHFInventorySingleRecvData(byte[] inData, int len) {
        // A minimum of 2 covers the two-byte PC that starts every tag record.
        return reply(inData, len, CMD_INVENTORY_SINGLE, 2);
    }

    public byte[] UHFInventorySendData() {
        return send(CMD_INVENTORY, new byte[0]);
    }

    public byte[] UHFStopInventorySendData() {
        return send(CMD_STOP_INVENTORY, new byte[0]);
    }

    public int UHFStopInventoryRecvData(byte[] inData, int len) {
        return status(inData, len, CMD_STOP_INVENTORY);
    }

    public byte[] UHFGetTagsDataSendData() {
        return send(CMD_GET_TAGS, new byte[0]);
    }

    /**
     * The reply's values are a batch [x][y][count]{[len][record]} and then two bytes outside it:
     * gives [0][batch length][batch][the two bytes]. Anything else, a failed status included, gives
     * null.
     */
    public byte[] UHFGetTagsDataRecvData(byte[] inData, int len) {
        byte[] data = unwrap(inData, len, CMD_GET_TAGS);
        // Six bytes is the least possible: the status, three header bytes and the two trailing
        // bytes. A failed status gives null here, not [status][0] as from reply().
        if (data == null || data.length < 1 + 3 + 2 || data[0] != 0) {
            return null;
        }
        // The status slot is reused for the batch length, which excludes the status and the two
        // trailing bytes. Data [00][x][y][01][02][r1][r2][t1][t2] (9 bytes) gives [0][6][x y 01 02
        // r1 r2][t1 t2].
        data[0] = (byte) (data.length - 3);
        return concat(new byte[]{0}, data);
    }

    // ---- tag memory

    public byte[] UHFReadDataSendData(byte[] pwd, char filterBank, int filterPtr, int filterCnt, byte[] filterData,
                                      char bank, int ptr, char cnt) {
        // With a filter length of 0, the data is the 9-byte access block plus the 5-byte area, so
        // the frame is 4 + 1 + 14 + 3 = 22 bytes.
        ByteArrayOutputStream out = access(pwd, filterBank, filterPtr, filterCnt, filterData);
        putArea(out, bank, ptr, cnt);
        return send(CMD_READ, out.toByteArray());
    }

    /**
     * Payload: the data read.
     */
    public byte[] UHFReadDataRecvData(byte[] inData, int len) {
        return reply(inData, len, CMD_READ, 0);
    }

    public byte[] UHFWriteDataSendData(byte[] pwd, char filterBank, int filterPtr, int filterCnt, byte[] filterData,
                                       char bank, int ptr, char cnt, byte[] data) {
        ByteArrayOutputStream out = access(pwd, filterBank, filterPtr, filterCnt, filterData);
        putArea(out, bank, ptr, cnt);
        // All of data is written. cnt is not checked against its length.
        out.write(data, 0, data.length);
        return send(CMD_WRITE, out.toByteArray());
    }

    public int UHFWriteDataRecvData(byte[] inData, int len) {
        return status(inData, len, CMD_WRITE);
    }

    public byte[] UHFBlockWriteDataSendData(byte[] pwd, char filterBank, int filterPtr, int filterCnt, byte[] filterData,
                                            char bank, int ptr, char cnt, byte[] data) {
        ByteArrayOutputStream out = access(pwd, filterBank, filterPtr, filterCnt, filterData);
        putArea(out, bank, ptr, cnt);
        out.write(data, 0, data.length);
        return send(CMD_BLOCK_WRITE, out.toByteArray());
    }

    public int UHFBlockWriteDataRecvData(byte[] inData, int len) {
        return status(inData, len, CMD_BLOCK_WRITE);
    }

    public byte[] UHFBlockEraseDataSendData(byte[] pwd, char filterBank, int filterPtr, int filterCnt, byte[] filterData,
                                            char bank, int ptr, char cnt) {
        ByteArrayOutputStream out = access(pwd, filterBank, filterPtr, filterCnt, filterData);
        putArea(out, bank, ptr, cnt);
        return send(CMD_BLOCK_ERASE, out.toByteArray());
    }

    public int UHFBlockEraseDataRecvData(byte[] inData, int len) {
        return status(inData, len, CMD_BLOCK_ERASE);
    }

    public byte[] UHFLockTagSendData(byte[] pwd, char filterBank, int filterPtr, int filterCnt, byte[] filterData,
                                     byte[] lockCode) {
        ByteArrayOutputStream out = access(pwd, filterBank, filterPtr, filterCnt, filterData);
        // lockCode is copied in full, at whatever length the caller gives.
        out.write(lockCode, 0, lockCode.length);
        return send(CMD_LOCK, out.toByteArray());
    }

    public int UHFLockTagRecvData(byte[] inData, int len) {
        return status(inData, len, CMD_LOCK);
    }

    public byte[] UHFKillTagSendData(byte[] pwd, char filterBank, int filterPtr, int filterCnt, byte[] filterData) {
        // A kill carries only the access block: password and filter.
        return send(CMD_KILL, access(pwd, filterBank, filterPtr, filterCnt, filterData).toByteArray());
    }

    public int UHFKillTagRecvData(byte[] inData, int len) {
        return status(inData, len, CMD_KILL);
    }

    public byte[] UHFGBTagLockSendData(byte[] pwd, char filterBank, int filterPtr, int filterCnt, byte[] filterData,
                                       char memory, char config, char action) {
        ByteArrayOutputStream out = access(pwd, filterBank, filterPtr, filterCnt, filterData);
        // memory, config and action are one byte each, after the access block.
        out.write(memory);
        out.write(config);
        out.write(action);
        return send(CMD_GB_LOCK, out.toByteArray());
    }

    public int UHFGBTagLockRecvData(byte[] inData, int len) {
        return status(inData, len, CMD_GB_LOCK);
    }

    // ---- firmware update

    public byte[] UHFJump2BootSendData(char flag) {
        return send(CMD_JUMP_TO_BOOT, new byte[]{(byte) flag});
    }

    public int UHFJump2BootRecvData(byte[] inData, int len) {
        return status(inData, len, CMD_JUMP_TO_BOOT);
    }

    public byte[] UHFStartUpdateSendData() {
        return send(CMD_START_UPDATE, new byte[0]);
    }

    public int UHFStartUpdateRecvData(byte[] inData, int len) {
        return status(inData, len, CMD_START_UPDATE);
    }

    public byte[] UHFUpdatingSendData(byte[] buf) {
        // buf is the whole data part. The two-byte length field limits a frame to 65535 bytes, so
        // buf must stay under that less 8.
        return send(CMD_UPDATING, buf);
    }

    public int UHFUpdatingRecvData(byte[] inData, int len) {
        return status(inData, len, CMD_UPDATING);
    }

    public byte[] UHFStopUpdateSendData() {
        return send(CMD_STOP_UPDATE, new byte[0]);
    }

    public int UHFStopUpdateRecvData(byte[] inData, int len) {
        return status(inData, len, CMD_STOP_UPDATE);
    }

    // ---- framing

    /**
     * Access password (4 bytes), filter bank, filter pointer (2 bytes), filter length in bits (2
     * bytes), then the filter bytes those bits take: none for a length of 0.
     */
    private static ByteArrayOutputStream access(byte[] pwd, char filterBank, int filterPtr, int filterCnt,
                                                byte[] filterData) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the first 4 bytes of pwd are used. pwd must have at least 4 bytes, or
        // ByteArrayOutputStream throws IndexOutOfBoundsException.
        out.write(pwd, 0, 4);
        out.write(filterBank);
        put16(out, filterPtr);
        put16(out, filterCnt);
        // The bit count is rounded up to whole bytes: 96 bits take 12 bytes, 12 bits take 2, 1 bit
        // takes 1 and 0 takes none. filterData must hold that many bytes.
        out.write(filterData, 0, (filterCnt + 7) / 8);
        return out;
    }

    private static void putArea(ByteArrayOutputStream out, char bank, int ptr, char cnt) {
        out.write(bank);
        put16(out, ptr);
        // cnt is a char but goes out as two bytes, like ptr.
        put16(out, cnt);
    }

    private static void put16(ByteArrayOutputStream out, int value) {
        // write(int) keeps the low 8 bits, so value >> 8 gives the high byte and value the low
        // byte. 0x1234 becomes 12 34, and any bits above 16 are dropped.
        out.write(value >> 8);
        out.write(value);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static byte[] send(byte[] cmd, byte[] data) {
        // 4 bytes of sync and length, then the command and data, then 3 bytes of XOR and CR LF. A
        // two-byte sled command with no data gives 4 + 2 + 0 + 3 = 9.
        int total = 4 + cmd.length + data.length + 3;
        byte[] frame = new byte[total];
        frame[0] = (byte) 0xA5;
        frame[1] = 0x5A;
        frame[2] = (byte) (total >> 8);
        frame[3] = (byte) total;
        System.arraycopy(cmd, 0, frame, 4, cmd.length);
        System.arraycopy(data, 0, frame, 4 + cmd.length, data.length);
        // The XOR covers the length bytes, command and data, which are the bytes before its own
        // slot. For the battery request, 00 ^ 09 ^ E4 ^ 01 = EC.
        frame[total - 3] = xor(frame, total - 3);
        frame[total - 2] = 0x0D;
        frame[total - 1] = 0x0A;
        // The prefix holds only the low byte of total.
        return concat(new byte[]{0x00, (byte) total}, frame);
    }

    private static byte xor(byte[] frame, int end) {
        byte x = 0;
        // Starting at 2 leaves out the A5 5A sync bytes; end is exclusive.
        for (int i = 2; i < end; i++) {
            x ^= frame[i];
        }
        return x;
    }

    /**
     * The reply's bytes after the command bytes (status first), or null when the first len bytes
     * of inData are not a whole, well-formed reply to cmd.
     */
    private static byte[] unwrap(byte[] inData, int len, byte[] cmd) {
        // The shortest reply has the header, the command, a status byte and the trailer: 9 bytes
        // for a one-byte command, 10 for a sled command. Bytes of inData past len are ignored.
        if (inData == null || len > inData.length || len < 4 + cmd.length + 1 + 3) {
            return null;
        }
        // The length field must equal len exactly. A buffer holding two frames, or one frame with
        // extra bytes counted in len, is rejected.
        if (inData[0] != (byte) 0xA5 || inData[1] != 0x5A
                || (((inData[2] & 0xFF) << 8) | (inData[3] & 0xFF)) != len
                || inData[len - 2] != 0x0D || inData[len - 1] != 0x0A
                || xor(inData, len - 3) != inData[len - 3]) {
            return null;
        }
        // Every command byte must match, so a reply to another command gives null even when it is
        // well formed.
        for (int i = 0; i < cmd.length; i++) {
            if (inData[4 + i] != cmd[i]) {
                return null;
            }
        }
        // The copy drops the XOR and CR LF and keeps the status at index 0. It is never empty,
        // thanks to the minimum length.
        return Arrays.copyOfRange(inData, 4 + cmd.length, len - 3);
    }

    private static int status(byte[] inData, int len, byte[] cmd) {
        byte[] data = unwrap(inData, len, cmd);
        // Masked so that a status such as 0x80 reads as 128. -1 therefore only means the frame was
        // rejected.
        return data == null ? -1 : data[0] & 0xFF;
    }

    /**
     * [status][n][payload] for a reply of status 0 with at least min payload bytes, [status][0]
     * for a failed status, [0xFF][0] for a bad or too short reply.
     */
    private static byte[] reply(byte[] inData, int len, byte[] cmd, int min) {
        byte[] data = unwrap(inData, len, cmd);
        // The minimum applies only to a successful status. A failed status skips it and falls
        // through to [status][0].
        if (data == null || (data[0] == 0 && data.length - 1 < min)) {
            return new byte[]{BAD_FRAME, 0};
        }
        if (data[0] != 0) {
            return new byte[]{data[0], 0};
        }
        // The status slot is reused for the payload length, and a 0 is put in front. Data
        // [00][41][42] gives [0][2][41][42]. A payload over 255 bytes wraps this length byte.
        data[0] = (byte) (data.length - 1);
        return concat(new byte[]{0}, data);
    }
}
