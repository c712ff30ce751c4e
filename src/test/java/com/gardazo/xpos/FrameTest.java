/*
 * Checks the byte layout of commands built by PosCommand and validated by Packet, the MAC that
 * Packet computes from its static key, TlvParser's handling of one- and two-byte tags and lengths,
 * and TerminalInfo's toString as JSON. Each test builds its input by hand, so the expected bytes
 * can be traced directly.
 */
package com.gardazo.xpos;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** 'M' frames, the frame MAC, TLV lists and the terminal details as JSON. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    @Test
    public void commandFrameLayoutAndChecksum() {
        byte[] f = new PosCommand(0x17, 0x90, 10, new byte[]{0x00, (byte) 0xC8, 0x05}).getBytes();
        // The frame traced: 4D, then length 0009 for the nine bytes that follow up to the end of
        // the data, then 10, class 17, code 90, 10 as 0A, data length 0003, and the data 00C805.
        assertEquals("4D00091017900A000300C805", ByteUtils.byteArray2Hex(f).substring(0, 24));
        byte x = 0;
        // The last byte is the XOR of all bytes before it.
        for (int i = 0; i < f.length - 1; i++) x ^= f[i];
        assertEquals(x, f[f.length - 1]);
        assertTrue(new Packet(f).isValid());
        // In this layout byte 9 is the first data byte; flipping one bit of it must fail the
        // checksum.
        f[9] ^= 1;
        assertFalse(new Packet(f).isChecksumValid());
        // This constructor form has no 10 byte after the length. Here 0006 covers 22, 00, 00, 0F
        // and data length 0000, with the fourth argument, 15, appearing as 0F.
        assertEquals("4D00062200000F0000", ByteUtils.byteArray2Hex(new PosCommand(0x22, 0, 0, 15).getBytes()).substring(0, 18));
    }

    @Test
    public void macIsDesOfTheFoldedZeroPaddedData() throws Exception {
        byte[] key16 = ByteUtils.hex2Byte("0123456789ABCDEFFEDCBA9876543210");
        Packet.setTck(key16);
        byte[] data = ByteUtils.hex2Byte("4D0006101130050000");
        byte[] folded = new byte[8];
        // The data is XOR-folded into eight bytes, and the ninth byte lands on byte 0 again. The
        // buffer starts zeroed, which acts as the padding.
        for (int i = 0; i < data.length; i++) folded[i % 8] ^= data[i];
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        // The DES key is the XOR of the two halves of key16: 01^FE, 23^DC and so on each give FF.
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ByteUtils.hex2Byte("FFFFFFFFFFFFFFFF"), "DES"));
        assertArrayEquals(des.doFinal(folded), Packet.macData(data, data.length));
        // The key is static, so it is replaced here before other tests run.
        Packet.setTck(new byte[8]);
    }

    @Test
    public void tlvLengthsOfOneAndTwoBytes() {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < 0x102; i++) value.append("AB");
        // Tag 70 has length 82 0102, a two-byte length of 258 that matches the 0x102 bytes of AB.
        // 9F02 is a two-byte tag with length 81 01 and the value 00.
        List<TlvItem> items = new TlvParser().parseTlv("5A021234" + "70820102" + value + "9F02810100");
        assertEquals(3, items.size());
        // Tags come back in lower-case hex.
        assertEquals("5a", items.get(0).getTag());
        assertEquals("1234", ByteUtils.byteArray2Hex(items.get(0).getValue()));
        assertEquals("70", items.get(1).getTag());
        assertEquals(0x102, items.get(1).getValue().length);
        assertEquals("9f02", items.get(2).getTag());
        assertEquals("00", ByteUtils.byteArray2Hex(items.get(2).getValue()));
    }

    @Test
    public void tlvTwoByteTagWithTwoByteLength() {
        // BF0C is a two-byte tag with the two-byte length 0002; parsing must then go on to the 5A
        // item.
        List<TlvItem> items = new TlvParser().parseTlv("BF0C820002ABCD" + "5A021234");
        assertEquals(2, items.size());
        assertEquals("ABCD", ByteUtils.byteArray2Hex(items.get(0).getValue()));
        assertEquals("1234", ByteUtils.byteArray2Hex(items.get(1).getValue()));
    }

    @Test
    public void terminalInfoIsJson() throws Exception {
        TerminalInfo info = new TerminalInfo();
        info.setTerminalNo("T01");
        info.setDlResult(true);
        JSONObject json = new JSONObject(info.toString());
        assertEquals("T01", json.getString("terminalNo"));
        // A boolean reads back as the string "true", and an unset field reads back as "null".
        assertEquals("true", json.getString("DLResult"));
        assertEquals("null", json.getString("ICCResutl"));
    }
}
