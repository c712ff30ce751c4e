/*
 * Tests the UHF protocol parser singleton in both directions: request builders must produce
 * exactly the bytes the frame helper assembles, and reply parsers are fed frames built by that
 * same helper. Replies with a bad checksum, a cut frame, a wrong header or command byte, or a
 * failed status are refused; boolean parsers then return false, int parsers -1 and the others
 * null. Request builders check their arguments and throw IllegalArgumentException, whose message
 * assertRejected can compare.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.utility.StringUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The reader module is not here: each test hands the parser the reply frames a module sends.
 */
@RunWith(RobolectricTestRunner.class)
public class UHFProtocolParseTest {

    private final UHFProtocolParse p = UHFProtocolParse.getInstance();

    /** A5 5A | total length | body (command bytes, status, values) | XOR | 0D 0A. */
    private static byte[] frame(int... body) {
        // Seven bytes wrap the body: two header bytes, two length bytes, the checksum and CR LF;
        // the length counts the whole frame.
        byte[] f = new byte[body.length + 7];
        f[0] = (byte) 0xA5;
        f[1] = 0x5A;
        f[2] = (byte) (f.length >> 8);
        f[3] = (byte) f.length;
        for (int i = 0; i < body.length; i++) {
            f[4 + i] = (byte) body[i];
        }
        // The checksum is the XOR of the length bytes and the body, built up in its slot, which
        // starts at zero; for body E4 02 it is 00 ^ 09 ^ E4 ^ 02 = EF, matching the scan-barcode
        // frame below.
        for (int i = 2; i < f.length - 3; i++) {
            f[f.length - 3] ^= f[i];
        }
        f[f.length - 2] = 0x0D;
        f[f.length - 1] = 0x0A;
        return f;
    }

    private static String hex(byte[] b) {
        // Uppercase hex with no separators, the form the expected strings are written in.
        return StringUtility.bytes2HexString2(b, b.length);
    }

    /**
     * Passes only when the call throws IllegalArgumentException, and a null message skips the text
     * check; the AssertionError from fail is not caught, and any other exception propagates and
     * fails the test.
     */
    private static void assertRejected(String message, Runnable call) {
        try {
            call.run();
            fail("accepted: " + message);
        } catch (IllegalArgumentException e) {
            if (message != null) {
                assertEquals(message, e.getMessage());
            }
        }
    }

    @Test
    public void sledFramesBuiltInJavaAndTheirReplies() {
        // Beep on and off differ only in the last body byte, 01 or 00, which also moves the
        // checksum from EC to ED.
        assertEquals("A55A000AE40301EC0D0A", hex(p.getBeepSendData(true)));
        assertEquals("A55A000AE40300ED0D0A", hex(p.getBeepSendData(false)));
        assertEquals("A55A0009E402EF0D0A", hex(p.getScanBarcodeSendData()));
        assertArrayEquals(frame(0xE4, 0x01), p.getBatterySendData());

        // A reply body repeats the command bytes, then a status byte (00 for success), then any
        // values; the battery value 85 comes back as 85 and the barcode as its raw bytes.
        assertTrue(p.parseBeepData(frame(0xE4, 0x03, 0x00)));
        assertEquals(85, p.parseBatteryData(frame(0xE4, 0x01, 0x00, 85)));
        assertEquals("6901", new String(p.parseBarcodeData(frame(0xE4, 0x02, 0x00, '6', '9', '0', '1'))));
    }

    @Test
    public void tagMemoryRequestsAndReplies() {
        // The filter data 3000FF is cut to the 16 bits of filterCnt, so only 30 00 is sent;
        // pointers and counts each go out as two big-endian bytes.
        assertArrayEquals(frame(0x30, 0, 0, 0, 0, 1, 0, 32, 0, 16, 0x30, 0x00, 3, 0, 0, 0, 2),
                p.getReadSendData("00000000", 1, 32, 16, "3000FF", 3, 0, 2));
        assertEquals("1234", p.parseReadData(frame(0x30, 0x00, 0x12, 0x34)));

        // With filterCnt 0 the frame carries filter bank 1 and pointer 0 rather than the passed 2
        // and 8, and no filter data.
        assertArrayEquals(frame(0x31, 0x12, 0x34, 0x56, 0x78, 1, 0, 0, 0, 0, 3, 0, 4, 0, 16, 0xAB, 0xCD),
                p.getWriteSendData("12345678", 2, 8, 0, null, 3, 4, 16, "ABCD"));
        assertTrue(p.parseWriteData(frame(0x31, 0x00)));

        // The code from generateLockCode is copied verbatim after the empty filter, as 08 02 00.
        String code = p.generateLockCode(new ArrayList<Integer>(Arrays.asList(16)), 16);
        assertArrayEquals(frame(0x32, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0x08, 0x02, 0x00),
                p.getLockSendData("00000000", 1, 0, 0, "", code));
        assertTrue(p.parseLockData(frame(0x32, 0x00)));

        // For kill, block erase and GB lock only the command byte is checked, at index 4 right
        // after header and length.
        assertEquals(0x33, p.getKillSendData("00000000", 1, 32, 8, "30")[4]);
        assertTrue(p.parseKillData(frame(0x33, 0x00)));
        assertArrayEquals(frame(0x34, 0, 0, 0, 0, 1, 0, 32, 0, 8, 0x30, 3, 0, 0, 0, 16, 0xAB, 0xCD),
                p.blockWriteDataSendData("00000000", (char) 1, 32, 8, "30", (char) 3, 0, (char) 16, "ABCD"));
        assertTrue(p.parseBlockWriteData(frame(0x34, 0x00)));
        assertEquals(0x35, p.blockEraseDataSendData("00000000", (char) 1, 32, 0, "00", (char) 3, 0, (char) 4)[4]);
        assertTrue(p.parseBlockEraseDataData(frame(0x35, 0x00)));
        assertEquals(0x36, p.GBTagLockSendData("00000000", (char) 1, 32, 0, "00", (char) 1, (char) 2, (char) 3)[4]);
        assertTrue(p.parseGBTagLockData(frame(0x36, 0x00)));
    }

    @Test
    public void lockCodeSetsTheBitsOfEachBankAndMode() {
        // The result is three bytes as six hex digits; mode 20 and an empty bank list are both
        // refused with IllegalArgumentException.
        assertEquals("080200", p.generateLockCode(new ArrayList<Integer>(Arrays.asList(16)), 16));
        assertEquals("030CC3", p.generateLockCode(new ArrayList<Integer>(Arrays.asList(32, 80)), 48));
        assertEquals("003004", p.generateLockCode(new ArrayList<Integer>(Arrays.asList(64, 64)), 64));
        assertEquals("002000", p.generateLockCode(new ArrayList<Integer>(Arrays.asList(64, 99)), 32));
        assertRejected(null, () -> p.generateLockCode(new ArrayList<Integer>(Arrays.asList(16)), 20));
        assertRejected(null, () -> p.generateLockCode(new ArrayList<Integer>(), 16));
    }

    @Test
    public void inventoryRepliesGiveTags() {
        assertArrayEquals(frame(0x20), p.getInventorySingleTagSendData());
        // The PC word 30 00 gives an EPC of six words (twelve bytes) from its top five bits, as in
        // EPC Gen2; the two bytes after the EPC, FC 18, become the RSSI text -99.90, and no TID is
        // read.
        UHFTAGInfo single = p.parseInventorySingleTagData(frame(0x20, 0x00, 0x30, 0x00,
                0xE2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x01, 0xFC, 0x18));
        assertEquals("E20000000000000000000001", single.getEPC());
        assertEquals("3000", single.getPc());
        assertEquals("-99.90", single.getRssi());
        assertNull(single.getTid());

        assertArrayEquals(frame(0x21), p.getStartInventoryTagSendData());
        assertArrayEquals(frame(0x23), p.getReadTagSendData());
        assertTrue(p.parseStopInventoryData(frame(0x22, 0x00)));

        // After the status, the bytes 0, 0, 2 give two records, each opening with a length byte
        // that covers PC, EPC, any TID and user data, and RSSI. The first, 6 bytes, holds PC 08
        // 00, a one-word EPC and RSSI; the second, 22 bytes, adds a 12-byte TID and 4 user bytes,
        // and its RSSI FF FF is shown as N/A.
        ArrayList<UHFTAGInfo> tags = p.parseReadTagDataEPC_TID_USER(frame(0x23, 0x00, 0, 0, 2,
                6, 0x08, 0x00, 0xAA, 0xBB, 0xFC, 0x18,
                22, 0x08, 0x00, 0xCC, 0xDD, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 0xA1, 0xA2, 0xA3, 0xA4, 0xFF, 0xFF,
                0, 0));
        assertEquals(2, tags.size());
        assertEquals("AABB", tags.get(0).getEPC());
        assertEquals("0800", tags.get(0).getPc());
        assertEquals("-99.90", tags.get(0).getRssi());
        assertNull(tags.get(0).getTid());
        assertEquals("CCDD", tags.get(1).getEPC());
        assertEquals("0102030405060708090A0B0C", tags.get(1).getTid());
        assertEquals("A1A2A3A4", tags.get(1).getUser());
        assertEquals("N/A", tags.get(1).getRssi());

        // In EPC-only mode a record is a length byte followed by that many EPC bytes.
        ArrayList<UHFTAGInfo> epcs = p.parseReadTagData_EPC(frame(0x23, 0x00, 0, 0, 2, 2, 0xAA, 0xBB, 3, 1, 2, 3, 0, 0));
        assertEquals("AABB", epcs.get(0).getEPC());
        assertEquals("010203", epcs.get(1).getEPC());
    }

    @Test
    public void tagBatchesThatFallShortKeepWhatFits() {
        // count 3, one record: the next length byte read is past the batch
        ArrayList<UHFTAGInfo> epcs = p.parseReadTagData_EPC(frame(0x23, 0x00, 0, 0, 3, 2, 0xAA, 0xBB, 5, 0));
        assertEquals(1, epcs.size());
        assertEquals("AABB", epcs.get(0).getEPC());

        // EPC, TID and RSSI, but the second record runs past the batch
        ArrayList<UHFTAGInfo> tags = p.parseReadTagDataEPC_TID_USER(frame(0x23, 0x00, 0, 0, 2,
                16, 0x08, 0x00, 0xAA, 0xBB, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
                9, 0x08, 0x00, 0xCC, 0, 0));
        // The first record's length 16 covers PC, EPC and a 12-byte TID, leaving nothing for RSSI,
        // so RSSI stays null; the second claims 9 bytes when fewer remain, so it is dropped.
        assertEquals(1, tags.size());
        assertEquals("0102030405060708090A0B0C", tags.get(0).getTid());
        assertNull(tags.get(0).getRssi());

        // a record whose PC gives no EPC is dropped; a failed status or a short reply gives no list
        assertNull(p.parseReadTagDataEPC_TID_USER(frame(0x23, 0x00, 0, 0, 1, 4, 0x00, 0x00, 0xFC, 0x18, 0, 0)));
        assertNull(p.parseInventorySingleTagData(frame(0x20, 0x00, 0x00, 0x00, 0xFC, 0x18)));
        assertNull(p.parseReadTagDataEPC_TID_USER(frame(0x23, 0x05)));
        // A count of 0 also gives null rather than an empty list.
        assertNull(p.parseReadTagData_EPC(frame(0x23, 0x00, 0, 0, 0)));
    }

    @Test
    public void settingsRequestsAndReplies() {
        assertArrayEquals(frame(0x08), p.getProtocolSendData());
        assertEquals(1, p.parseGetProtocolData(frame(0x08, 0x00, 1)));
        assertArrayEquals(frame(0x07, 1), p.setProtocolSendData(1));
        assertTrue(p.parseSetProtocolData(frame(0x07, 0x00)));

        // Power goes out as 01 followed by the value; 20 is accepted, while 0 and 31 are refused.
        assertArrayEquals(frame(0x03, 1, 20), p.setPowerSendData(20));
        assertTrue(p.parseSetPowerData(frame(0x03, 0x00)));
        assertArrayEquals(frame(0x04), p.getPowerSendData());
        assertEquals(30, p.parseGetPowerData(frame(0x04, 0x00, 30)));
        assertRejected(null, () -> p.setPowerSendData(0));
        assertRejected(null, () -> p.setPowerSendData(31));

        assertArrayEquals(frame(0x05, 1, 4), p.setFrequencyModeSendData(4));
        assertTrue(p.parseSetFrequencyModeData(frame(0x05, 0x00)));
        assertArrayEquals(frame(0x06), p.getFrequencyModeSendData());
        assertEquals(4, p.parseGetFrequencyModeData(frame(0x06, 0x00, 4)));

        // Fourteen Gen2 parameters, one byte each after command 09, make a 15-byte body and a
        // 22-byte frame.
        assertEquals(14 + 8, p.setGen2SendData('\1', '\0', '\0', '\1', '\4', '\0', '\17', '\0', '\0', '\0',
                '\0', '\1', '\0', '\0').length);
        assertTrue(p.parseSetGen2Data(frame(0x09, 0x00)));
        assertArrayEquals(frame(0x0A), p.getGen2SendData());
        assertArrayEquals(new byte[]{1, 0, 4}, p.parseGetGen2Data(frame(0x0A, 0x00, 1, 0, 4)));

        // The byte after 0B 00 picks EPC, EPC+TID or EPC+TID+user mode; only the last carries the
        // user pointer and length, here 2 and 6, and the others send zeros there.
        assertArrayEquals(frame(0x0B, 0, 0, 0, 0), p.setEPCModeSendData());
        assertArrayEquals(frame(0x0B, 0, 1, 0, 0), p.setEPCAndTIDModeSendData());
        assertArrayEquals(frame(0x0B, 0, 2, 2, 6), p.setEPCAndTIDUserModeSendData(2, 6));
        assertTrue(p.parseSetEPCAndTIDUserModeData(frame(0x0B, 0x00)));
        assertArrayEquals(frame(0x0C, 0, 0), p.getEPCTIDModeSendData('\0', '\0'));
        assertArrayEquals(new byte[]{2, 2, 6}, p.parseGetEPCTIDModeData(frame(0x0C, 0x00, 2, 2, 6)));

        assertArrayEquals(frame(0x0D, 0, 1, 0, 32, 0, 2, 0xAA, 0xBB, 0xCC, 0xDD),
                p.setFilterSendData((char) 1, 32, 96, "AABBCCDD"));
        assertTrue(p.parseSetFilterData(frame(0x0D, 0x00)));
        assertRejected("filterData not hex!", () -> p.setFilterSendData((char) 1, 32, 8, "AXBB"));

        assertArrayEquals(frame(0x0E, 1), p.setCWSendData('\1'));
        assertTrue(p.parseSetCWData(frame(0x0E, 0x00)));
        assertArrayEquals(frame(0x0F), p.getCWSendData());
        assertEquals(1, p.parseGetCWData(frame(0x0F, 0x00, 1)));

        // The frequency 915250 is 0x000DF732, so after 01 it goes out as the four big-endian bytes
        // 00 0D F7 32.
        assertArrayEquals(frame(0x10, 1, 0x00, 0x0D, 0xF7, 0x32), p.setJumpFrequencySendData(915250));
        assertTrue(p.parseSetJumpFrequencyData(frame(0x10, 0x00)));
        assertArrayEquals(frame(0x11, 1), p.setR6WorkmodeSendData('\1'));
        assertTrue(p.parseSetR6WorkModeData(frame(0x11, 0x00)));
    }

    @Test
    public void badOrFailedRepliesAreRefused() {
        // Flipping one checksum bit is enough for an otherwise valid reply to be refused.
        byte[] badSum = frame(0x03, 0x00);
        badSum[badSum.length - 3] ^= 1;
        assertFalse(p.parseSetPowerData(badSum));
        // Copying 8 of the 9 bytes drops the final LF.
        byte[] cut = Arrays.copyOf(frame(0x03, 0x00), 8);
        assertFalse(p.parseSetPowerData(cut));
        byte[] badHead = frame(0xE4, 0x03, 0x00);
        badHead[0] = 0x5A;
        assertFalse(p.parseBeepData(badHead));
        // A well-formed reply to another command (frequency mode) is refused by the power parser.
        assertFalse(p.parseSetPowerData(frame(0x05, 0x00)));
        assertEquals(-1, p.parseGetProtocolData(frame(0x04, 0x00, 1)));

        // Status 09 marks a failed operation; a 00 status whose value bytes are missing also gives
        // -1 or null.
        assertFalse(p.parseWriteData(frame(0x31, 0x09)));
        assertNull(p.parseReadData(frame(0x30, 0x09)));
        assertNull(p.parseBarcodeData(frame(0xE4, 0x02, 0x01)));
        assertEquals(-1, p.parseBatteryData(frame(0xE4, 0x01, 0x00)));
        assertEquals(-1, p.parseGetPowerData(frame(0x04, 0x00)));
        assertEquals(-1, p.parseGetProtocolData(frame(0x08, 0x00)));
        assertEquals(-1, p.parseTemperatureData(frame(0x02, 0x00, 0x0A)));
        assertNull(p.parseGetGen2Data(frame(0x0A, 0x00)));

        // A null frame gives -1, whereas an empty array makes parseWriteData throw.
        assertEquals(-1, p.parseBatteryData(null));
        assertRejected("inData is null!", () -> p.parseWriteData(new byte[0]));
    }

    @Test
    public void requestArgumentsAreChecked() {
        // A six-digit password and one with a non-hex digit get the same message, while
        // GBTagLockSendData reports a non-hex password as accessPwd not hex!.
        assertRejected("accessPwd illegal !", () -> p.getReadSendData("000000", 1, 0, 0, null, 3, 0, 2));
        assertRejected("accessPwd illegal !", () -> p.getWriteSendData("0000000G", 1, 0, 0, null, 3, 0, 16, "ABCD"));
        // A count of 20 does not match the four hex digits given, unlike 16 above; a filterCnt of
        // 24 asks for more bits than 3000 holds.
        assertRejected("writeData cnt error!", () -> p.getWriteSendData("00000000", 1, 0, 0, null, 3, 0, 20, "ABCD"));
        assertRejected("filterCnt error !", () -> p.getReadSendData("00000000", 1, 32, 24, "3000", 3, 0, 2));
        assertRejected("filterData cannot be empty!", () -> p.getKillSendData("00000000", 1, 32, 8, "3"));
        // A lock code of four hex digits instead of six is refused.
        assertRejected("lockCode error !", () -> p.getLockSendData("00000000", 1, 0, 0, null, "0802"));
        assertRejected("writeData not hex!", () -> p.blockWriteDataSendData("00000000", (char) 1, 32, 8, "30",
                (char) 3, 0, (char) 8, "ABC"));
        assertRejected("accessPwd not hex!", () -> p.GBTagLockSendData("0000000Z", (char) 1, 32, 8, "30",
                (char) 1, (char) 2, (char) 3));
        // Block erase refuses a filterCnt of 16 against the one-byte filter 30, and a negative
        // pointer, each with its own message.
        assertRejected("filterCnt error 2!", () -> p.blockEraseDataSendData("00000000", (char) 1, 32, 16, "30",
                (char) 3, 0, (char) 4));
        assertRejected("bank or ptr or cnt error !", () -> p.blockEraseDataSendData("00000000", (char) 1, 32, 8,
                "30", (char) 3, -1, (char) 4));
    }

    @Test
    public void informationReplies() {
        assertArrayEquals(frame(0x01), p.getVersionSendData());
        // Version replies are the ASCII bytes after the status; an STM32 status of 02 gives null.
        assertEquals("V1.2", p.parseVersionData(frame(0x01, 0x00, 'V', '1', '.', '2')));
        assertArrayEquals(frame(0xE4, 0x07), p.getSTM32VersionSendData());
        assertEquals("M7", p.parseSTM32VersionData(frame(0xE4, 0x07, 0x00, 'M', '7')));
        assertNull(p.parseSTM32VersionData(frame(0xE4, 0x07, 0x02)));

        assertArrayEquals(frame(0x02), p.getTemperatureSendData());
        // The two bytes 0A 28, that is 2600, are reported as 26.
        assertEquals(26, p.parseTemperatureData(frame(0x02, 0x00, 0x0A, 0x28)));
        assertEquals(-1, p.parseTemperatureData(frame(0x02, 0x00, 0xFF, 0x9B)));
    }

    @Test
    public void tagsStoredInTheSledFlash() {
        assertArrayEquals(frame(0xE4, 0x04), p.btGetAllTagNumFromFlashSendData());
        // The flash tag count is two big-endian bytes, 01 2C being 300; with only one byte present
        // the result is -1.
        assertEquals(300, p.parseBtGetAllTagNumFromFlashData(frame(0xE4, 0x04, 0x00, 0x01, 0x2C)));
        assertEquals(-1, p.parseBtGetAllTagNumFromFlashData(frame(0xE4, 0x04, 0x00, 0x01)));
        assertArrayEquals(frame(0xE4, 0x05), p.btGetTagDataFromFlashSendData());
        // Stored tag data is the raw bytes after the status; status 03 gives null.
        assertArrayEquals(new byte[]{1, 2, 3}, p.parseBtGetTagDataFromFlashData(frame(0xE4, 0x05, 0x00, 1, 2, 3)));
        assertNull(p.parseBtGetTagDataFromFlashData(frame(0xE4, 0x05, 0x03)));
        assertArrayEquals(frame(0xE4, 0x06), p.btDeleteAllTagToFlashSendData());
        assertTrue(p.parseBtDeleteAllTagToFlashData(frame(0xE4, 0x06, 0x00)));
    }

    @Test
    public void firmwareUpdateSteps() {
        // The update steps are jump to boot (40), start (41), chunks (42) and stop (43), each
        // confirmed by a status 00 reply; a chunk reply of 01 gives false, and an empty chunk is
        // refused.
        assertArrayEquals(frame(0x40, 1), p.uhfJump2BootSendData('\1'));
        assertTrue(p.parseUHFJump2BootData(frame(0x40, 0x00)));
        assertArrayEquals(frame(0x41), p.uhfStartUpdateSendData());
        assertTrue(p.parseUHFStartUpdateData(frame(0x41, 0x00)));
        assertArrayEquals(frame(0x42, 0x10, 0x20, 0x30), p.uhfUpdatingSendData(new byte[]{0x10, 0x20, 0x30}));
        assertTrue(p.parseUHFUpdatingData(frame(0x42, 0x00)));
        assertFalse(p.parseUHFUpdatingData(frame(0x42, 0x01)));
        assertRejected(null, () -> p.uhfUpdatingSendData(new byte[0]));
        assertArrayEquals(frame(0x43), p.UHFStopUpdateSendData());
        assertTrue(p.parseUHFStopUpdateData(frame(0x43, 0x00)));
    }

    @Test
    public void firmwareChunkOf128BytesIsFramed() {
        // A 128-byte chunk makes a 136-byte frame, so the length bytes are 00 88; chunk and body
        // hold the same values 0 to 127.
        byte[] chunk = new byte[128];
        int[] body = new int[1 + chunk.length];
        body[0] = 0x42;
        for (int i = 0; i < chunk.length; i++) {
            chunk[i] = (byte) i;
            body[1 + i] = i;
        }
        assertArrayEquals(frame(body), p.uhfUpdatingSendData(chunk));
    }
}
