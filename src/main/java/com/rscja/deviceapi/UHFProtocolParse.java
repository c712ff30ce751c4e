/*
 * Turns reader commands into byte frames and reader replies into Java values, with one builder and
 * one parser per command. Builders check their hex-string and numeric arguments and hand them to a
 * DeviceAPI encoder. Most then pass the encoder's [status][length][payload] result through
 * getSendData to get the bytes to send, and a few return fixed literal frames instead. Most
 * parsers give the reply to the matching DeviceAPI decoder and map status 0 to true, a number, a
 * string or tag objects; parserUhfTagBuff_EPC_TID_USER splits each tag record for the single-tag
 * and multi-record tag parsers. The single shared instance from getInstance keeps no state between
 * calls, so nothing here enforces or needs a call order.
 */
package com.rscja.deviceapi;

import android.text.TextUtils;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.IUHFProtocolParse;
import com.rscja.utility.StringUtility;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class UHFProtocolParse implements IUHFProtocolParse {

    /**
     * Filled lazily by getInstance and never reset, so one instance serves every caller in the
     * process.
     */
    private static UHFProtocolParse single = null;
    private String TAG = "DeviceAPI_UHF_Parse";
    private final boolean isDebug = false;

    protected UHFProtocolParse() {
    }

    /**
     * Both the static synchronized modifier and the inner block lock on UHFProtocolParse.class, so
     * only one thread can create the instance; every later call returns that same object.
     */
    public static synchronized UHFProtocolParse getInstance() {
        if (single == null) {
            synchronized (UHFProtocolParse.class) {
                if (single == null) {
                    single = new UHFProtocolParse();
                }
            }
        }
        return single;
    }

    /**
     * Hook for the DeviceAPI used by many methods below. Write, read, lock, kill, protocol, power,
     * single-inventory, stop-inventory and tag-read methods call DeviceAPI.getInstance() directly,
     * so a subclass overriding this hook changes only the other DeviceAPI calls.
     */
    protected DeviceAPI getDeviceAPI() {
        return DeviceAPI.getInstance();
    }

    /**
     * Returns one of two fixed literal frames, picked by isOpen; it doesn't go through DeviceAPI
     * or getSendData, so the bytes are sent exactly as written.
     */
    @Override
    public byte[] getBeepSendData(boolean isOpen) {

        if (isOpen) {
            final String hexString = "A55A000AE40301EC0D0A";

            return StringUtility.hexString2Bytes(hexString);
        } else {
            final String hexString = "A55A000AE40300ED0D0A";

            return StringUtility.hexString2Bytes(hexString);
        }


    }

    /**
     * A null reply returns false rather than throwing, unlike most parsers here; an empty array
     * still reaches the decoder. Success means the decoder returned 0.
     */
    @Override
    public boolean parseBeepData(byte[] inData) {
        if (inData == null) {
            return false;
        }
        int result = getDeviceAPI().UHFBTSetBeepRecvData(inData, inData.length);
        return result == 0;
    }

    @Override
    public byte[] getScanBarcodeSendData() {
        // Fixed literal frame, returned without the status/length unwrapping that DeviceAPI-built
        // frames get.
        String hexString = "A55A0009E402EF0D0A";
        return StringUtility.hexString2Bytes(hexString);
    }

    /**
     * Returns the decoder's array unchanged, without stripping a status or length prefix as
     * getSendData does; a null reply gives null.
     */
    @Override
    public byte[] parseBarcodeData(byte[] inData) {
        if (inData == null) {
            return null;
        }
        byte[] result = getDeviceAPI().UHFBTOpen2DRecvData(inData, inData.length);
        return result;
    }

    @Override
    public byte[] getBatterySendData() {
        String hexString = "A55A0009E401EC0D0A";
        return StringUtility.hexString2Bytes(hexString);
    }

    /**
     * -1 marks a null reply; otherwise the decoder's int is passed through unmapped, so a -1 from
     * the decoder reads the same way.
     */
    @Override
    public int parseBatteryData(byte[] inData) {
        if (inData == null) {
            return -1;
        }
        int result = getDeviceAPI().UHFBTGetPowerValueRecvData(inData, inData.length);
        return result;
    }

    /**
     * Validates the arguments, converts the hex strings to bytes and lets DeviceAPI encode the
     * frame. The password must decode to exactly 4 bytes, and writeData must hold at least
     * ceil(cnt / 8) bytes. Each failed check throws IllegalArgumentException; a null return comes
     * from getSendData when the encoder's result is null or has a non-zero status.
     */
    @Override
    public byte[] getWriteSendData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData,
                                   int bank, int ptr, int cnt, String writeData) {
        byte[] uAccessPwd = StringUtility.hexString2Bytes(accessPwd);
        if (uAccessPwd == null || uAccessPwd.length != 4) {
            throw new IllegalArgumentException("accessPwd illegal !");
        }
        if (bank < 0 || ptr < 0 || cnt < 0) {
            throw new IllegalArgumentException("bank or ptr or cnt error !");
        }
        byte[] uDatabuf = StringUtility.hexString2Bytes(writeData);
        // Bit count rounded up to whole bytes: cnt 20 gives 20 / 8 = 2 plus 1 for the remainder,
        // so 3 bytes (6 hex characters) are required.
        final int tempLen = cnt / 8 + (cnt % 8 == 0 ? 0 : 1);
        if (uDatabuf.length < tempLen) {
            throw new IllegalArgumentException("writeData cnt error!");
        }
        byte[] ufilterData = null;
        // A zero filter count replaces filterBank, filterPtr and the filter bytes with 1, 0 and a
        // single zero byte, and filterData is never parsed. Because this branch is taken first,
        // negative filter values are rejected only when filterCnt is non-zero.
        if (filterCnt == 0) {
            filterBank = 1;
            filterPtr = 0;
            ufilterData = new byte[1];
        } else {
            if (filterBank < 0 || filterPtr < 0 || filterCnt < 0) {
                throw new IllegalArgumentException("filterBank or filterPtr or filterCnt error!");
            }
            ufilterData = StringUtility.hexString2Bytes(filterData);
            if (ufilterData == null || ufilterData.length == 0) {
                throw new IllegalArgumentException("filterCnt error !");
            }
            final int tempLen1 = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);
            if (ufilterData.length < tempLen1) {
                throw new IllegalArgumentException("filterCnt error 2!");
            }
        }

        // Casting to char keeps the low 16 bits of filterBank, bank and cnt; the checks above keep
        // them non-negative, while filterPtr, ptr and filterCnt stay ints.
        byte[] sendData = DeviceAPI.getInstance().UHFWriteDataSendData(uAccessPwd, (char) filterBank, filterPtr, filterCnt,
                ufilterData, (char) bank, ptr, (char) cnt, uDatabuf);

        return getSendData(sendData);
    }

    /**
     * Null or empty replies throw instead of returning false; success is a decoder result of 0.
     */
    @Override
    public boolean parseWriteData(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException("inData is null!");
        }
        PrintLog(inData);
        int result = DeviceAPI.getInstance().UHFWriteDataRecvData(inData, inData.length);
        return result == 0;
    }

    /**
     * Same checks as getWriteSendData without the data-length check: a 4-byte password,
     * non-negative bank, ptr and cnt, and the filter rules below.
     */
    @Override
    public byte[] getReadSendData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData,
                                  int bank, int ptr, int cnt) {
        byte[] uAccessPwd = StringUtility.hexString2Bytes(accessPwd);
        if (uAccessPwd == null || uAccessPwd.length != 4) {
            throw new IllegalArgumentException("accessPwd illegal !");
        }
        if (bank < 0 || ptr < 0 || cnt < 0) {
            throw new IllegalArgumentException("bank or ptr or cnt error !");
        }
        byte[] ufilterData = null;
        // Same zero-count filter default as in getWriteSendData; filterData may then be null or
        // anything, since it is not read.
        if (filterCnt == 0) {
            filterBank = 1;
            filterPtr = 0;
            ufilterData = new byte[1];
        } else {
            if (filterBank < 0 || filterPtr < 0 || filterCnt < 0) {
                throw new IllegalArgumentException("filterBank or filterPtr or filterCnt error!");
            }
            ufilterData = StringUtility.hexString2Bytes(filterData);
            if (ufilterData == null || ufilterData.length == 0) {
                throw new IllegalArgumentException("filterData cannot be empty!");
            }
            final int tempLen = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);
            if (ufilterData.length < tempLen) {
                throw new IllegalArgumentException("filterCnt error !");
            }
        }

        byte[] sendData = DeviceAPI.getInstance().UHFReadDataSendData(uAccessPwd, (char) filterBank, filterPtr, filterCnt,
                ufilterData, (char) bank, ptr, (char) cnt);
        return getSendData(sendData);
    }


    /**
     * The decoder's array is [status][length][payload...]; status 0 yields the payload as a hex
     * string, and any other status or a null decode yields null.
     */
    @Override
    public String parseReadData(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException("inData is null!");
        }
        byte[] data = DeviceAPI.getInstance().UHFReadDataRecvData(inData, inData.length);
        String s = null;
        PrintLog(data);
        if (data != null && data[0] == 0) {
            int len = data[1] & 0xFF;
            PrintLog("len=" + len);
            // Copies exactly len bytes after the two header bytes: {0x00, 0x02, 0x12, 0x34} gives
            // {0x12, 0x34}. The length is masked to 0..255, and a len past the array end pads the
            // copy with zero bytes.
            data = Arrays.copyOfRange(data, 2, len + 2);
            s = StringUtility.bytes2HexString2(data, data.length);
        }
        return s;
    }

    /**
     * Builds a lock frame from a 4-byte password, a 3-byte lock code and an optional filter with
     * the same zero-count default as the read and write builders.
     */
    @Override
    public byte[] getLockSendData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData,
                                  String lockCode) {
        byte[] uAccessPwd = StringUtility.hexString2Bytes(accessPwd);
        byte[] bCode = StringUtility.hexString2Bytes(lockCode);
        if (uAccessPwd == null || uAccessPwd.length != 4) {
            throw new IllegalArgumentException("accessPwd illegal !");
        }
        // Three bytes means six hex characters, the exact width generateLockCode pads its result
        // to.
        if (bCode == null || bCode.length != 3) {
            throw new IllegalArgumentException("lockCode error !");
        }
        byte[] ufilterData = null;
        if (filterCnt == 0) {
            filterBank = 1;
            filterPtr = 0;
            ufilterData = new byte[1];
        } else {
            if (filterBank < 0 || filterPtr < 0 || filterCnt < 0) {
                throw new IllegalArgumentException("filterBank or filterPtr or filterCnt error!");
            }
            ufilterData = StringUtility.hexString2Bytes(filterData);
            if (ufilterData == null || ufilterData.length == 0) {
                throw new IllegalArgumentException("ufilterData cannot be empty!");
            }
            final int tempLen = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);
            if (ufilterData.length < tempLen) {
                throw new IllegalArgumentException("filterCnt error !");
            }
        }

        byte[] sendData = DeviceAPI.getInstance().UHFLockTagSendData(uAccessPwd, (char) filterBank, filterPtr, filterCnt,
                ufilterData, bCode);
        return getSendData(sendData);
    }

    @Override
    public boolean parseLockData(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException("inData is null!");
        }
        int result = DeviceAPI.getInstance().UHFLockTagRecvData(inData, inData.length);
        return result == 0;
    }

    /**
     * Turns a list of bank values and one mode into a 6-hex-digit code by OR-ing bits into iCode.
     * Accepted modes are 16, 32, 48 and 64; any other mode, or a null or empty list, throws. Bank
     * values other than 16, 32, 48, 64 and 80 are skipped, and repeating a bank changes nothing
     * because OR is idempotent.
     */
    @Override
    public String generateLockCode(ArrayList<Integer> lockBank, int lockMode) {
        if (lockBank == null || lockBank.size() == 0) {
            throw new IllegalArgumentException();
        }
        String zero = "000000";
        int iCode = 0;

        switch (lockMode) {
            case 16:
            case 32:
            case 48:
            case 64: {
                // accumulate the lock bits of every requested bank
                for (Integer bank : lockBank) {
                    // Each bank owns four bits, listed as A, B, C, D: 16 has 19, 18, 9, 8; 32 has
                    // 17, 16, 7, 6; 48 has 15, 14, 5, 4; 64 has 13, 12, 3, 2; 80 has 11, 10, 1, 0.
                    // Mode 16 adds C, mode 48 adds B, C and D, mode 64 adds B and D, mode 32 adds
                    // none of them, and the line after each inner switch always adds A.
                    switch (bank) {
                        case 16: {
                            switch (lockMode) {
                                case 16:
                                    iCode = iCode | (int) Math.pow(2, 9);
                                    break;
                                case 48:
                                    iCode = iCode | (int) Math.pow(2, 9) | (int) Math.pow(2, 8) | (int) Math.pow(2, 18);
                                    break;
                                case 64:
                                    iCode = iCode | (int) Math.pow(2, 8) | (int) Math.pow(2, 18);
                                    break;
                                default:
                                    break;
                            }
                            // Set for bank 16 under every accepted mode, so bank 16 with mode 32
                            // yields only bit 19: 0x80000, returned as "080000".
                            iCode = iCode | (int) Math.pow(2, 19);
                        }
                        break;
                        case 32: {
                            switch (lockMode) {
                                case 16:
                                    iCode = iCode | (int) Math.pow(2, 7);
                                    break;
                                case 48:
                                    iCode = iCode | (int) Math.pow(2, 7) | (int) Math.pow(2, 6) | (int) Math.pow(2, 16);
                                    break;
                                case 64:
                                    iCode = iCode | (int) Math.pow(2, 6) | (int) Math.pow(2, 16);
                                    break;
                                default:
                                    break;
                            }
                            iCode = iCode | (int) Math.pow(2, 17);
                        }
                        break;
                        case 48: {
                            switch (lockMode) {
                                case 16:
                                    iCode = iCode | (int) Math.pow(2, 5);
                                    break;
                                case 48:
                                    iCode = iCode | (int) Math.pow(2, 5) | (int) Math.pow(2, 4) | (int) Math.pow(2, 14);
                                    break;
                                case 64:
                                    iCode = iCode | (int) Math.pow(2, 4) | (int) Math.pow(2, 14);
                                    break;
                                default:
                                    break;
                            }
                            iCode = iCode | (int) Math.pow(2, 15);
                        }
                        break;
                        case 64: {
                            switch (lockMode) {
                                case 16:
                                    iCode = iCode | (int) Math.pow(2, 3);
                                    break;
                                case 48:
                                    iCode = iCode | (int) Math.pow(2, 3) | (int) Math.pow(2, 2) | (int) Math.pow(2, 12);
                                    break;
                                case 64:
                                    iCode = iCode | (int) Math.pow(2, 2) | (int) Math.pow(2, 12);
                                    break;
                                default:
                                    break;
                            }
                            iCode = iCode | (int) Math.pow(2, 13);
                        }
                        break;
                        case 80: {
                            switch (lockMode) {
                                case 16:
                                    iCode = iCode | (int) Math.pow(2, 1);
                                    break;
                                case 48:
                                    iCode = iCode | (int) Math.pow(2, 1) | (int) Math.pow(2, 0) | (int) Math.pow(2, 10);
                                    break;
                                case 64:
                                    iCode = iCode | (int) Math.pow(2, 0) | (int) Math.pow(2, 10);
                                    break;
                                default:
                                    break;
                            }
                            iCode = iCode | (int) Math.pow(2, 11);
                        }
                        break;
                        default:
                            break;
                    }
                }

            }
            break;
            default:
                throw new IllegalArgumentException();
        }
        // The highest possible bit is 19, so the hex has at most 5 digits and is always
        // left-padded to 6. Example: banks 16 and 48 with mode 16 set bits 19, 15, 9 and 5, giving
        // 0x88220, hex "88220", padded to "088220".
        String hexCode = Integer.toHexString(iCode).toUpperCase();
        if (hexCode.length() != 6) {
            hexCode = zero.substring(hexCode.length()) + hexCode;
        }
        return hexCode;
    }

    /**
     * Same password check and zero-count filter default as the other filtered builders; there is
     * no target bank or data to validate.
     */
    @Override
    public byte[] getKillSendData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData) {
        byte[] uAccessPwd = StringUtility.hexString2Bytes(accessPwd);
        if (uAccessPwd == null || uAccessPwd.length != 4) {
            throw new IllegalArgumentException("accessPwd illegal !");
        }
        byte[] ufilterData = null;
        if (filterCnt == 0) {
            filterBank = 1;
            filterPtr = 0;
            ufilterData = new byte[1];
        } else {
            if (filterBank < 0 || filterPtr < 0 || filterCnt < 0) {
                throw new IllegalArgumentException("filterBank or filterPtr or filterCnt error!");
            }
            ufilterData = StringUtility.hexString2Bytes(filterData);
            if (ufilterData == null || ufilterData.length == 0) {
                throw new IllegalArgumentException("filterData cannot be empty!");
            }
            final int tempLen = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);
            if (ufilterData.length < tempLen) {
                throw new IllegalArgumentException("filterCnt error !");
            }
        }
        byte[] sendData = DeviceAPI.getInstance().UHFKillTagSendData(uAccessPwd, (char) filterBank, filterPtr, filterCnt,
                ufilterData);
        return getSendData(sendData);
    }

    @Override
    public boolean parseKillData(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException("inData is null!");
        }
        int result = DeviceAPI.getInstance().UHFKillTagRecvData(inData, inData.length);
        return result == 0;
    }

    @Override
    public byte[] getProtocolSendData() {
        byte[] sendData = DeviceAPI.getInstance().UHFGetProtocolTypeSendData();
        return getSendData(sendData);
    }

    @Override
    public int parseGetProtocolData(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException("inData is null!");
        }
        byte[] result = DeviceAPI.getInstance().UHFGetProtocolTypeRecvData(inData, inData.length);
        // A status of 0 returns byte 2 sign-extended, so values of 0x80 and up come back negative.
        // Any other status, or no result, gives -1.
        return result != null && result[0] == 0 ? (int) result[2] : -1;
    }

    /**
     * protocol is cast to char, so only its low 16 bits reach the encoder; no range check is made
     * here.
     */
    @Override
    public byte[] setProtocolSendData(int protocol) {
        byte[] sendData = DeviceAPI.getInstance().UHFSetProtocolTypeSendData((char) protocol);
        return getSendData(sendData);
    }

    @Override
    public boolean parseSetProtocolData(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException("inData is null!");
        }
        int result = DeviceAPI.getInstance().UHFSetProtocolTypeRecvData(inData, inData.length);
        return result == 0;
    }

    @Override
    public byte[] getPowerSendData() {
        byte[] sendData = DeviceAPI.getInstance().UHFGetPowerSendData();
        return getSendData(sendData);
    }

    /**
     * Reads byte 2 of the decoded reply as an unsigned value, 0 to 255; an array of 2 bytes or
     * fewer, a non-zero status or a null decode gives -1.
     */
    @Override
    public int parseGetPowerData(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }
        byte[] data = DeviceAPI.getInstance().UHFGetPowerRecvData(inData, inData.length);

        if (data != null && data.length > 2 && data[0] == 0) {
            return (data[2] & 0xFF);
        } else {
            return -1;
        }
    }

    @Override
    public byte[] setPowerSendData(int power) {
        // Only 1 to 30 inclusive is accepted; the frame is built with a fixed flag value of 1
        // ahead of the power.
        if (power < 1 || power > 30) {
            throw new IllegalArgumentException();
        }
        char saveFlag = 1;
        byte[] sendData = DeviceAPI.getInstance().UHFSetPowerSendData(saveFlag, (char) power);
        return getSendData(sendData);
    }

    @Override
    public boolean parseSetPowerData(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }
        return DeviceAPI.getInstance().UHFSetPowerRecvData(inData, inData.length) == 0;
    }

    @Override
    public byte[] getInventorySingleTagSendData() {
        byte[] sendData = DeviceAPI.getInstance().UHFInventorySingleSendData();
        return getSendData(sendData);
    }

    /**
     * Unwraps the decoder's [status][length][payload] result and splits the payload into tag
     * fields. A zero length leaves an empty payload, which parserUhfTagBuff_EPC_TID_USER rejects
     * with IllegalArgumentException; a record whose EPC string is empty gives null.
     */
    @Override
    public UHFTAGInfo parseInventorySingleTagData(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }
        byte[] data = DeviceAPI.getInstance().UHFInventorySingleRecvData(inData, inData.length);
        PrintLog(data);
        UHFTAGInfo result = null;
        if (data != null && data.length > 0 && data[0] == 0) {
            final int len = data[1] & 0xFF;
            data = Arrays.copyOfRange(data, 2, len + 2);
            result = parserUhfTagBuff_EPC_TID_USER(data);
        }
        return result;
    }

    @Override
    public byte[] getStopInventorySendData() {
        byte[] sendData = DeviceAPI.getInstance().UHFStopInventorySendData();
        return getSendData(sendData);
    }

    @Override
    public boolean parseStopInventoryData(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }
        return DeviceAPI.getInstance().UHFStopInventoryRecvData(inData, inData.length) == 0;
    }

    @Override
    public byte[] getReadTagSendData() {
        byte[] sendData = DeviceAPI.getInstance().UHFGetTagsDataSendData();
        return getSendData(sendData);
    }

    /**
     * Reads a flat list of EPCs from the decoded reply: byte 4 is the tag count, byte 5 the first
     * EPC length, and each EPC is followed directly by the next length byte. Returns null rather
     * than an empty list when no tag is read.
     */
    @Override
    public ArrayList<UHFTAGInfo> parseReadTagData_EPC(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }
        byte[] data = DeviceAPI.getInstance().UHFGetTagsDataRecvData(inData, inData.length);
        ArrayList<UHFTAGInfo> list = new ArrayList<UHFTAGInfo>();
        if (data != null) {
            // Signed byte, so a count of 0x80 or more is negative and the loop doesn't run, giving
            // null.
            int cardNum = data[4];
            int epcStart = 6;
            int lenIndex = 5;
            for (int i = 0; i < cardNum; i++) {
                UHFTAGInfo tag = new UHFTAGInfo();
                int epcLen = data[lenIndex] & 0xFF;
                // lenIndex becomes both the end of this EPC and the position of the next length
                // byte. Example: length 4 at index 5 puts the EPC at 6..9, the next length at 10
                // and the next EPC from 11. An EPC that would end past the array stops the loop,
                // keeping the tags read so far.
                lenIndex = epcStart + epcLen;
                if (lenIndex > data.length) {
                    break;
                }
                String epc = StringUtility.bytes2HexString(data, epcStart, epcLen);
                tag.setEPC(epc);
                list.add(tag);
                epcStart = lenIndex + 1;
            }
        }
        if (list.size() <= 0) {
            list = null;
        }
        return list;
    }

    /**
     * Parses a reply holding several tag records, each split by parserUhfTagBuff_EPC_TID_USER.
     * Returns null when the status is non-zero, the buffer is too short, or no record yields a
     * tag.
     */
    @Override
    public ArrayList<UHFTAGInfo> parseReadTagDataEPC_TID_USER(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }
        PrintLog("parseReadTagDataEPC_TID_USER \u539f\u59cb\u6570\u636e:");
        PrintLog(inData, inData.length);
        byte[] data = DeviceAPI.getInstance().UHFGetTagsDataRecvData(inData, inData.length);
        PrintLog("parseReadTagDataEPC_TID_USER  data[0]" + (data == null ? "null" : String.valueOf(data[0])));

        ArrayList<UHFTAGInfo> list = new ArrayList<UHFTAGInfo>();
        if (data != null && data[0] == 0) {
            // len is the payload length plus the two header bytes, so it is the exclusive end
            // index of the payload.
            final int len = (data[1] & 0xFF) + 2;
            PrintLog("parseReadTagDataEPC_TID_USER len:" + len);

            // The decoded array must reach at least two bytes past the payload end; otherwise null
            // is returned before anything is copied.
            if (data.length < len + 2) {
                return null;
            }

            // After this copy, fewer than 4 payload bytes returns null. Payload bytes 0 and 1 are
            // not read below; byte 2 is the record count and byte 3 the first record's length.
            data = Arrays.copyOfRange(data, 2, len);
            PrintLog("parseReadTagDataEPC_TID_USER\u89e3\u6790\u540e\u6570\u636e:");
            PrintLog(data, data.length);

            if (data.length < 4) {
                return null;
            }

            int epc_lenIndex = 3;//the first epc data len index
            int epc_cnt = data[2] & 0xFF;
            // Each record is a length byte followed by that many bytes, and the next length byte
            // comes right after. Example: count 2 and byte 3 = 5 put the first record at 4..8, the
            // next length at 9 and the second record from 10. Records the parser turns into null
            // are skipped; a zero-length record makes it throw.
            for (int i = 0; i < epc_cnt; i++) {
                int epc_startIndex = epc_lenIndex + 1;
                int epc_endIndex = epc_startIndex + (data[epc_lenIndex] & 0xFF);
                if (epc_endIndex > data.length) {
                    break;
                }

                byte[] epcBuff = Arrays.copyOfRange(data, epc_startIndex, epc_endIndex);
                UHFTAGInfo info = parserUhfTagBuff_EPC_TID_USER(epcBuff);
                if (info != null) {
                    list.add(info);
                }
                epc_lenIndex = epc_endIndex;
                // Stops once the next length byte would lie past the payload, even if fewer than
                // epc_cnt records were read.
                if (epc_lenIndex >= data.length) {
                    break;
                }
            }
        }
        if (list.size() <= 0) {
            list = null;
        }
        return list;
    }

    @Override
    public byte[] getStartInventoryTagSendData() {
        byte[] sendData = getDeviceAPI().UHFInventorySendData();
        return getSendData(sendData);
    }

    /**
     * inData isn't examined: the method waits 500 ms on the calling thread and then reports
     * success. An interrupt ends the wait early, prints the stack trace and still returns true.
     */
    @Override
    public boolean parseStartInventoryTagData(byte[] inData) {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public byte[] getVersionSendData() {
        byte[] sendData = getDeviceAPI().UHFGetSoftwareVersionSendData();
        return getSendData(sendData);
    }

    /**
     * Decodes the version payload as text with the platform default charset; a non-zero status or
     * null decode gives null.
     */
    @Override
    public String parseVersionData(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }
        byte[] version = getDeviceAPI().UHFGetSoftwareVersionRecvData(inData, inData.length);
        String s = null;
        if (version != null && version[0] == 0) {
            // Uses the masked length byte, so up to 255 bytes; a length past the array end pads
            // the copy with zero bytes, which become characters in the string.
            byte[] arrs = Arrays.copyOfRange(version, 2, (version[1] & 0xFF) + 2);
            s = new String(arrs);
        }
        return s;
    }

    @Override
    public byte[] getFrequencyModeSendData() {
        byte[] sendData = getDeviceAPI().UHFGetRegionSendData();
        return getSendData(sendData);
    }

    /**
     * freMode is cast to char and sent with a fixed flag value of 1; no range check is made.
     */
    @Override
    public byte[] setFrequencyModeSendData(int freMode) {
        char saveflag = 1;
        char region = (char) freMode;
        byte[] sendData = getDeviceAPI().UHFSetRegionSendData(saveflag, region);
        return getSendData(sendData);
    }

    /**
     * inData must be non-null, since its length is read before any check. Returns the raw signed
     * byte 2 on status 0, so a stored 0xFF reads as -1, the same value used for failure.
     */
    @Override
    public byte parseGetFrequencyModeData(byte[] inData) {
        byte[] result = getDeviceAPI().UHFGetRegionRecvData(inData, inData.length);
        return result != null && result[0] == 0 ? result[2] : -1;
    }

    /**
     * inData must be non-null for the same reason; true only when the decoder returns 0.
     */
    @Override
    public boolean parseSetFrequencyModeData(byte[] inData) {
        int result = getDeviceAPI().UHFSetRegionRecvData(inData, inData.length);
        return result == 0;
    }

    @Override
    public byte[] getTemperatureSendData() {
        byte[] sendData = getDeviceAPI().UHFGetTemperatureSendData();
        return getSendData(sendData);
    }

    /**
     * Reads bytes 2 and 3 of the decoded reply as one 16-bit hex number, byte 2 first, and divides
     * by 100 with integer division, truncating toward zero. -1 is returned for a non-zero status
     * or null decode.
     */
    @Override
    public int parseTemperatureData(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }
        byte[] result = getDeviceAPI().UHFGetTemperatureRecvData(inData, inData.length);
        int temperature =  -1;
        if (result != null && result[0] == 0) {
            PrintLog(result, 4);
            // A first byte of 0xF0 or more is taken as a negative reading. Example: F0 00 is
            // 61440; 65535 - 61440 = 4095, / 100 = 40, so -40. FF FF gives 0.
            if ((result[2] & 0xff) >= 240) {
                String hex = StringUtility.bytes2HexString2(new byte[]{result[2], result[3]}, 2);
                int t = Integer.valueOf(hex, 16);
                temperature = -((65535 - t) / 100);
            } else {
                String hex = StringUtility.bytes2HexString2(new byte[]{result[2], result[3]}, 2);
                // Example: 0A 28 is 2600, giving 26; 0A 27 is 2599, giving 25 because integer
                // division truncates.
                temperature = Integer.valueOf(hex, 16) / 100;
            }
        }
        return  temperature;
    }

    /**
     * Splits one tag record by length alone: 2 PC bytes, an EPC whose size comes from the PC, then
     * 12 TID bytes if enough remain, then USER, then a 2-byte RSSI at the end. Returns null when
     * the EPC string is empty; an empty or null buffer throws.
     */
    protected UHFTAGInfo parserUhfTagBuff_EPC_TID_USER(byte[] tagsBuff) {

        if (tagsBuff == null || tagsBuff.length == 0) {
            throw new IllegalArgumentException();
        }

        UHFTAGInfo info = new UHFTAGInfo();

        int len = tagsBuff.length;

        // Arrays.copyOfRange pads with zeros, so a 1-byte buffer still gives a 2-byte PC, and an
        // EPC longer than the data is zero-filled.
        byte[] pcBuff = Arrays.copyOfRange(tagsBuff, 0, 2);
        int i = (pcBuff[0] & 0xFF) | ((pcBuff[1] & 0xFF) << 8);

        info.setPc(StringUtility.bytes2HexString2(pcBuff, pcBuff.length));

        // EPC length in bytes, taken from the word count in the upper bits of the PC
        int epclen = (pcBuff[0] & 0xFF);
        epclen = (epclen >> 3) * 2;

        // Example: PC first byte 0x30 gives 0x30 >> 3 = 6 words, so 12 EPC bytes at indices 2..13
        // and a uiiLen of 14.
        byte[] epc = Arrays.copyOfRange(tagsBuff, 2, 2 + epclen);

        String strEPC = StringUtility.bytes2HexString2(epc, epc.length);
        info.setEPC(strEPC);

        byte[] rssi = null;
        byte[] ant_data = null;
        int uiiLen = 2 + epclen;
        // With uiiLen 14: a 14-byte record has EPC only; 16 to 25 bytes are read as EPC plus RSSI
        // at 14..15, not TID; 26 bytes and more take TID from 14..25.
        if (len >= uiiLen + 12) {//读取EPC、TID
            int tidStart = uiiLen;
            int tidEnd = tidStart + 12;
            byte[] tidBuff = Arrays.copyOfRange(tagsBuff, tidStart, tidEnd);
            info.setTid(StringUtility.bytes2HexString2(tidBuff, tidBuff.length));

            // USER needs at least 4 bytes after the TID, the last two being RSSI. With tidEnd 26:
            // 27 bytes give TID only, 28 or 29 give TID plus RSSI at 26..27, and 30 give USER at
            // 26..27 and RSSI at 28..29.
            if (len - 3 > tidEnd) {//读取EPC、TID、USER
                int userStart = tidEnd;
                int userEnd = len - 2;
                byte[] userBuff = Arrays.copyOfRange(tagsBuff, userStart, userEnd);
                info.setUser(StringUtility.bytes2HexString2(userBuff, userBuff.length));
                if (len >= userEnd + 2) {//if including RSSI
                    int rssiStart = userEnd;
                    int rssiEnd = userEnd + 2;
                    rssi = Arrays.copyOfRange(tagsBuff, rssiStart, rssiEnd);
                }
            } else {
                if (len >= tidEnd + 2) {//if including RSSI
                    int rssiStart = tidEnd;
                    int rssiEnd = tidEnd + 2;
                    rssi = Arrays.copyOfRange(tagsBuff, rssiStart, rssiEnd);
                }
            }

        } else {
            if (len >= uiiLen + 2) {//if including RSSI
                int rssiStart = uiiLen;
                int rssiEnd = uiiLen + 2;
                rssi = Arrays.copyOfRange(tagsBuff, rssiStart, rssiEnd);
            }

        }

        if (rssi != null) {
            String strRssi = StringUtility.bytes2HexString2(rssi, rssi.length);
            // RSSI is two bytes read as one 16-bit hex number and turned into a positive magnitude
            // in tenths: FC18 is 64536, 65535 - 64536 = 999, so 99.9 and the string "-99.90".
            float dBm = (65535 - Integer.parseInt(strRssi, 16)) / 10.0f;
            String strdBm = "N/A";
            // Magnitudes of 0, negative ones or 200 and above are shown as "N/A"; DecimalFormat
            // uses the default locale, so the decimal separator can differ.
            if (dBm < 200 && dBm > 0) {
                DecimalFormat fnum = new DecimalFormat("##0.00");
                strdBm = "-" + fnum.format(dBm);
            }
            info.setRssi(strdBm);
        }
        if (ant_data != null) {
            String strAnt = new StringBuilder(String.valueOf((ant_data[0] & 0xFF))).toString();
            info.setAnt(strAnt);
        }
        // Drops a record whose EPC string is empty or null by returning null; the multi-record
        // parser skips such records and the single-tag parser returns that null.
        if (info != null && TextUtils.isEmpty(info.getEPC())) {
            info = null;
        }

        return info;
    }

    /**
     * The three mode setters share UHFSetEPCTIDModeSendData and differ in the second argument: 0
     * here, 1 for EPC and TID, 2 for EPC, TID and USER. Their replies all go through
     * UHFSetEPCTIDModeRecvData.
     */
    @Override
    public byte[] setEPCModeSendData() {
        byte[] sendData = getDeviceAPI().UHFSetEPCTIDModeSendData((char) 0, (char) 0, (char) 0, (char) 0);
        return getSendData(sendData);
    }

    @Override
    public boolean parseSetEPCModeData(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }
        int result = getDeviceAPI().UHFSetEPCTIDModeRecvData(inData, inData.length);
        return result == 0;
    }

    @Override
    public byte[] setEPCAndTIDModeSendData() {
        byte[] sendData = getDeviceAPI().UHFSetEPCTIDModeSendData((char) 0, (char) 1, (char) 0, (char) 0);
        return getSendData(sendData);
    }

    @Override
    public boolean parseSetEPCAndTIDModeData(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }
        int result = getDeviceAPI().UHFSetEPCTIDModeRecvData(inData, inData.length);
        return result == 0;
    }

    @Override
    public byte[] setEPCAndTIDUserModeSendData(int user_prt, int user_len) {
        // user_prt and user_len are cast to char and sent unchecked together with mode value 2.
        byte[] sendData = getDeviceAPI().UHFSetEPCTIDModeSendData((char) 0, (char) 2, (char) user_prt, (char) user_len);
        return getSendData(sendData);
    }

    @Override
    public boolean parseSetEPCAndTIDUserModeData(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }
        int result = getDeviceAPI().UHFSetEPCTIDModeRecvData(inData, inData.length);
        return result == 0;
    }

    /**
     * Passes all fourteen values straight to the encoder; nothing is checked here.
     */
    @Override
    public byte[] setGen2SendData(char Target, char Action, char T, char Q_Q, char StartQ, char MinQ, char MaxQ, char D_D, char C_C, char P_P, char Sel, char Session, char G_G, char LF) {
        byte[] sendData = getDeviceAPI().UHFSetGen2SendData(Target, Action, T, Q_Q, StartQ, MinQ, MaxQ, D_D, C_C, P_P, Sel, Session, G_G, LF);
        return getSendData(sendData);
    }

    @Override
    public boolean parseSetGen2Data(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }
        int result = getDeviceAPI().UHFSetGen2RecvData(inData, inData.length);
        return result == 0;
    }

    @Override
    public byte[] getGen2SendData() {
        byte[] sendData = getDeviceAPI().UHFGetGen2SendData();
        return getSendData(sendData);
    }

    /**
     * Does the same unwrap as getSendData inline: status 0 gives the payload, else null. The
     * decoded array is indexed without a null check, so the decoder must return an array.
     */
    @Override
    public byte[] parseGetGen2Data(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }
        byte[] data = getDeviceAPI().UHFGetGen2RecvData(inData, inData.length);
        byte[] outData = data[0] == 0x00 ? Arrays.copyOfRange(data, 2, (data[1] & 0xFF) + 2) : null;
        return outData;
    }

    /**
     * The check helpers either return true or throw IllegalArgumentException, so bad input ends in
     * an exception and a null result comes from getSendData. Unlike getWriteSendData, a zero
     * filter count doesn't replace the filter: ufData must still be even-length hex.
     */
    @Override
    public byte[] blockWriteDataSendData(String pszuAccessPwd, char ufBank, int ufPtr, int ufCnt, String ufData, char uBank, int uPtr, char uCnt, String writeDatabuf) {
        if (!checkFilterData(ufData, ufPtr, ufCnt, ufBank)) {
            return null;
        }
        if (!checkPwd(pszuAccessPwd)) {
            return null;
        }
        if (!checkWriterData(uBank, uPtr, uCnt, writeDatabuf)) {
            return null;
        }
        byte[] pwd = StringUtility.hexString2Bytes(pszuAccessPwd);
        byte[] filterData = StringUtility.hexString2Bytes(ufData);
        byte[] data = StringUtility.hexString2Bytes(writeDatabuf);

        byte[] sendData = getDeviceAPI().UHFBlockWriteDataSendData(pwd, ufBank, ufPtr, ufCnt, filterData, uBank, uPtr, uCnt, data);
        return getSendData(sendData);
    }

    @Override
    public boolean parseBlockWriteData(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }
        int data = getDeviceAPI().UHFBlockWriteDataRecvData(inData, inData.length);
        return data == 0;
    }

    /**
     * Same filter and password checks as blockWriteDataSendData; the target bank, pointer and
     * count are then checked inline, and there is no data to validate.
     */
    @Override
    public byte[] blockEraseDataSendData(String pszuAccessPwd, char ufBank, int ufPtr, int ufCnt, String ufData, char uBank, int uPtr, char uCnt) {
        if (!checkFilterData(ufData, ufPtr, ufCnt, ufBank)) {
            return null;
        }
        if (!checkPwd(pszuAccessPwd)) {
            return null;
        }
        if (uBank < 0 || uPtr < 0 || uCnt < 0) {
            throw new IllegalArgumentException("bank or ptr or cnt error !");
        }

        byte[] pwd = StringUtility.hexString2Bytes(pszuAccessPwd);
        byte[] filterData = StringUtility.hexString2Bytes(ufData);
        byte[] sendData = getDeviceAPI().UHFBlockEraseDataSendData(pwd, ufBank, ufPtr, ufCnt, filterData, uBank, uPtr, uCnt);
        return getSendData(sendData);
    }

    @Override
    public boolean parseBlockEraseDataData(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }
        int data = getDeviceAPI().UHFBlockEraseDataRecvData(inData, inData.length);
        return data == 0;
    }

    /**
     * Checks only the filter and password; jmemory, jconfig and jaction go to the encoder
     * unchanged.
     */
    @Override
    public byte[] GBTagLockSendData(String pszuAccessPwd, char ufBank, int ufPtr, int ufCnt, String ufData, char jmemory, char jconfig, char jaction) {
        if (!checkFilterData(ufData, ufPtr, ufCnt, ufBank)) {
            return null;
        }
        if (!checkPwd(pszuAccessPwd)) {
            return null;
        }

        byte[] pwd = StringUtility.hexString2Bytes(pszuAccessPwd);
        byte[] filterData = StringUtility.hexString2Bytes(ufData);
        byte[] sendData = getDeviceAPI().UHFGBTagLockSendData(pwd, ufBank, ufPtr, ufCnt, filterData, jmemory, jconfig, jaction);
        return getSendData(sendData);
    }

    @Override
    public boolean parseGBTagLockData(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }
        int data = getDeviceAPI().UHFGBTagLockRecvData(inData, inData.length);
        return data == 0;
    }

    @Override
    public byte[] setFilterSendData(char ufBank, int ufPtr, int datalen, String databuf) {
        // databuf must be even-length hex or the call throws.
        if (!StringUtility.isHexNumberRex(databuf) || databuf.length() % 2 != 0) {//非十六进制
            throw new IllegalArgumentException("filterData not hex!");
        }
        byte[] fData = StringUtility.hexString2Bytes(databuf);

        // datalen is capped at half the decoded byte length: "AABBCCDD" decodes to 4 bytes, so
        // datalen 32 is sent as 2 and datalen 1 stays 1. The first encoder argument is a fixed 0.
        int count = datalen > fData.length / 2 ? fData.length / 2 : datalen;
        byte[] sendData = getDeviceAPI().UHFSetFilterSendData((char) 0, ufBank, ufPtr, count, fData);
        return getSendData(sendData);
    }

    @Override
    public boolean parseSetFilterData(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }
        int data = getDeviceAPI().UHFSetFilterRecvData(inData, inData.length);
        return data == 0;
    }

    @Override
    public byte[] setCWSendData(char flag) {
        byte[] sendData = getDeviceAPI().UHFSetCWSendData(flag);
        return getSendData(sendData);
    }

    @Override
    public boolean parseSetCWData(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }
        int data = getDeviceAPI().UHFSetCWRecvData(inData, inData.length);
        return data == 0;
    }

    @Override
    public byte[] getCWSendData() {
        byte[] sendData = getDeviceAPI().UHFGetCWSendData();
        return getSendData(sendData);
    }

    @Override
    public int parseGetCWData(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }
        byte[] data = getDeviceAPI().UHFGetCWRecvData(inData, inData.length);
        // Byte 2 is returned sign-extended on status 0, so 0x80 and up come back negative; -1 also
        // marks failure.
        return data != null && data[0] == 0 ? data[2] : -1;
    }

    @Override
    public byte[] setJumpFrequencySendData(int Freqbuf) {
        // Wraps the single value in a one-element array sent with a count of 1.
        int[] freqbuf = {Freqbuf};
        byte[] sendData = getDeviceAPI().UHFSetJumpFrequencySendData((char) 1, freqbuf);
        return getSendData(sendData);
    }

    @Override
    public boolean parseSetJumpFrequencyData(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }
        int result = getDeviceAPI().UHFSetJumpFrequencyRecvData(inData, inData.length);
        return result == 0;
    }

    @Override
    public byte[] btDeleteAllTagToFlashSendData() {
        byte[] sendData = getDeviceAPI().UHFBTDeleteAllTagToFlashSendData();
        return getSendData(sendData);
    }

    @Override
    public boolean parseBtDeleteAllTagToFlashData(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }
        int result = getDeviceAPI().UHFBTDeleteAllTagToFlashRecvData(inData, inData.length);
        return result == 0;
    }

    @Override
    public byte[] btGetAllTagNumFromFlashSendData() {
        byte[] sendData = getDeviceAPI().UHFBTGetAllTagNumFromFlashSendData();
        return getSendData(sendData);
    }

    @Override
    public int parseBtGetAllTagNumFromFlashData(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }
        // Returns the decoder's int without mapping it to a status.
        int result = getDeviceAPI().UHFBTGetAllTagNumFromFlashRecvData(inData, inData.length);
        return result;
    }

    @Override
    public byte[] btGetTagDataFromFlashSendData() {
        byte[] sendData = getDeviceAPI().UHFBTGetTagDataFromFlashSendData();
        return getSendData(sendData);
    }

    @Override
    public byte[] parseBtGetTagDataFromFlashData(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }
        byte[] data = getDeviceAPI().UHFBTGetTagDataFromFlashRecvData(inData, inData.length);
        // Unlike most parsers it strips the decoder's status and length header through
        // getSendData, so null means a non-zero status or null decode.
        return getSendData(data);
    }

    @Override
    public byte[] setR6WorkmodeSendData(char flag) {
        byte[] sendData = getDeviceAPI().UHTSetR6WorkmodeSendData(flag);
        return getSendData(sendData);
    }

    @Override
    public boolean parseSetR6WorkModeData(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }
        int result = getDeviceAPI().UHTSetR6WorkmodeRecvData(inData, inData.length);
        return result == 0;
    }

    @Override
    public byte[] uhfJump2BootSendData(char flag) {

        byte[] sendData = getDeviceAPI().UHFJump2BootSendData(flag);
        return getSendData(sendData);
    }

    @Override
    public boolean parseUHFJump2BootData(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }
        int result = getDeviceAPI().UHFJump2BootRecvData(inData, inData.length);
        return result == 0;
    }

    @Override
    public byte[] uhfStartUpdateSendData() {

        byte[] sendData = getDeviceAPI().UHFStartUpdateSendData();
        return getSendData(sendData);
    }

    @Override
    public boolean parseUHFStartUpdateData(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }
        int result = getDeviceAPI().UHFStartUpdateRecvData(inData, inData.length);
        return result == 0;
    }

    @Override
    public byte[] uhfUpdatingSendData(byte[] buf) {
        // A null or empty buf throws before the encoder is called.
        if (buf == null || buf.length == 0) {
            throw new IllegalArgumentException();
        }
        byte[] sendData = getDeviceAPI().UHFUpdatingSendData(buf);
        return getSendData(sendData);
    }

    @Override
    public boolean parseUHFUpdatingData(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }
        int result = getDeviceAPI().UHFUpdatingRecvData(inData, inData.length);
        return result == 0;
    }

    @Override
    public byte[] UHFStopUpdateSendData() {

        byte[] sendData = getDeviceAPI().UHFStopUpdateSendData();
        return getSendData(sendData);
    }

    @Override
    public boolean parseUHFStopUpdateData(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }
        int result = getDeviceAPI().UHFStopUpdateRecvData(inData, inData.length);
        return result == 0;
    }

    @Override
    public byte[] getSTM32VersionSendData() {
        byte[] sendData = getDeviceAPI().UHFGetSTM32VersionSendData();
        return getSendData(sendData);
    }

    @Override
    public String parseSTM32VersionData(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }
        byte[] result = getDeviceAPI().UHFGetSTM32VersionRecvData(inData, inData.length);
        // Builds the string from the length byte at index 1 with the platform default charset;
        // unlike getSendData there is no zero padding, so a length past the array end throws an
        // IndexOutOfBoundsException.
        return result != null && result[0] == 0 ? new String(result, 2, result[1] & 0xFF) : null;
    }

    @Override
    public byte[] getEPCTIDModeSendData(char rev1, char rev2) {
        byte[] sendData = getDeviceAPI().UHFGetEPCTIDModeSendData(rev1, rev2);
        return getSendData(sendData);
    }

    @Override
    public byte[] parseGetEPCTIDModeData(byte[] inData) {
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }
        byte[] result = getDeviceAPI().UHFGetEPCTIDModeRecvData(inData, inData.length);
        // Strips the status and length header via getSendData and returns the remaining payload
        // bytes.
        return getSendData(result);
    }

    /**
     * Unwraps a DeviceAPI result laid out as [status][length][payload...]. Status 0 returns the
     * payload; any other status, or null, returns null. Example: {0x00, 0x03, a, b, c, x} gives
     * {a, b, c}. The length byte is masked, so lengths up to 255 are read correctly. A length
     * longer than the data pads the copy with zero bytes.
     */
    public byte[] getSendData(byte[] sendData) {
        byte[] outData;
        // A status-0 array needs at least two bytes, since index 1 is read for the length.
        if (sendData != null && sendData[0] == 0x00) {
            outData = Arrays.copyOfRange(sendData, 2, (sendData[1] & 0xFF) + 2);
        } else {
            outData = null;
        }

        return outData;
    }

    /**
     * Shared by the block and GB builders. Rejects negative values, then requires filterData to be
     * even-length hex with at least ceil(filterCnt / 8) bytes; it never returns false. Example:
     * filterCnt 20 needs 3 bytes, so at least 6 hex characters.
     */
    private boolean checkFilterData(String filterData, int filterPtr, int filterCnt, int filterBank) {
        if (filterBank < 0 || filterPtr < 0 || filterCnt < 0) {
            throw new IllegalArgumentException("filterBank or filterPtr or filterCnt error!");
        }
        if (!StringUtility.isHexNumberRex(filterData) || filterData.length() % 2 != 0) {//非十六进制
            throw new IllegalArgumentException("filterData not hex!");
        }
        final int tempLen = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);
        if (filterData.length() / 2 < tempLen) {
            throw new IllegalArgumentException("filterCnt error 2!");
        }
        return true;
    }

    private boolean checkPwd(String accessPwd) {
        // Requires even-length hex of exactly 8 characters, which is 4 bytes; any other input
        // throws rather than returning false.
        if (!StringUtility.isHexNumberRex(accessPwd) || accessPwd.length() % 2 != 0) {//非十六进制
            throw new IllegalArgumentException("accessPwd not hex!");
        }
        if (accessPwd.length() != 8) {
            throw new IllegalArgumentException("accessPwd illegal !");
        }
        return true;
    }

    /**
     * Same shape as checkFilterData for the write target: non-negative bank, ptr and cnt,
     * even-length hex writeData, and at least ceil(cnt / 8) bytes of it.
     */
    private boolean checkWriterData(int bank, int ptr, int cnt, String writeData) {
        if (bank < 0 || ptr < 0 || cnt < 0) {
            throw new IllegalArgumentException("bank or ptr or cnt error !");
        }
        if (!StringUtility.isHexNumberRex(writeData) || writeData.length() % 2 != 0) {//非十六进制
            throw new IllegalArgumentException("writeData not hex!");
        }

        final int tempLen = cnt / 8 + (cnt % 8 == 0 ? 0 : 1);
        if (writeData.length() / 2 < tempLen) {
            throw new IllegalArgumentException("writeData cnt error!");
        }
        return true;
    }

    /**
     * The three PrintLog overloads do nothing here; parsing calls them at fixed points, so a
     * subclass can override them to trace raw and decoded bytes.
     */
    protected void PrintLog(String msg) {
    }

    protected void PrintLog(byte[] hex) {
    }

    protected void PrintLog(byte[] hex, int len) {
    }
}
