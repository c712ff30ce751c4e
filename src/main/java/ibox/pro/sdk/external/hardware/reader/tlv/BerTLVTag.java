package ibox.pro.sdk.external.hardware.reader.tlv;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;

import ibox.pro.sdk.external.hardware.reader.Utils;

/**
 * One flat BER-TLV item: the tag number as written on the wire (0x5F00 is the two bytes 5F 00) and
 * its value bytes. Text goes as cp1251.
 */
public class BerTLVTag {

    static final Charset TEXT = Charset.forName("cp1251");

    private final int tag;
    private byte[] value = new byte[0];

    public BerTLVTag(int tag) {
        this.tag = tag;
    }

    int getTag() {
        return tag;
    }

    /**
     * A null string gives an empty value.
     */
    public BerTLVTag putString(String text) {
        value = text == null ? new byte[0] : text.getBytes(TEXT);
        return this;
    }

    /**
     * Packed BCD of the decimal digits, left-padded to whole bytes: 45 gives 0x45, 123 gives 01 23.
     */
    public BerTLVTag putBCD(long number) {
        String digits = Long.toString(number);
        return putHex(digits.length() % 2 == 0 ? digits : "0" + digits);
    }

    public BerTLVTag putArray(byte[] data) {
        value = data == null ? new byte[0] : data.clone();
        return this;
    }

    /**
     * The bytes the hex digits spell: "20261216" gives 20 26 12 16.
     */
    public BerTLVTag putHex(String hex) {
        value = Utils.hexStringToByteArray(hex);
        return this;
    }

    /**
     * The amount in minor units as decimal text: 10.50 gives "1050".
     */
    public BerTLVTag putAmount(BigDecimal amount) {
        return putString(amount == null ? null : amount.unscaledValue().toString());
    }

    public String getString() {
        return new String(value, TEXT);
    }

    public byte[] getArray() {
        return value.clone();
    }

    byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int shift = 24; shift > 0; shift -= 8) {
            if ((tag >>> shift) != 0) {
                out.write(tag >>> shift);
            }
        }
        out.write(tag);
        int len = value.length;
        if (len < 0x80) {
            out.write(len);
        } else if (len < 0x100) {
            out.write(0x81);
            out.write(len);
        } else {
            out.write(0x82);
            out.write(len >> 8);
            out.write(len);
        }
        out.write(value, 0, len);
        return out.toByteArray();
    }

    /**
     * Reads a flat run of items. A first tag byte with all five low bits set starts a multi-byte
     * tag that goes on while bytes have the high bit set; lengths are definite (short form or
     * 0x81/0x82 long form). Constructed tags are not opened. Null for truncated data.
     */
    public static BerTLVParseResult Parse(byte[] data) {
        BerTLVParseResult result = new BerTLVParseResult();
        int i = 0;
        try {
            while (i < data.length) {
                int tag = data[i++] & 0xFF;
                if ((tag & 0x1F) == 0x1F) {
                    int b;
                    do {
                        b = data[i++] & 0xFF;
                        tag = (tag << 8) | b;
                    } while ((b & 0x80) != 0);
                }
                int len = data[i++] & 0xFF;
                if (len > 0x80) {
                    int count = len & 0x7F;
                    len = 0;
                    for (int k = 0; k < count; k++) {
                        len = (len << 8) | (data[i++] & 0xFF);
                    }
                }
                if (i + len > data.length) {
                    return null;
                }
                byte[] value = new byte[len];
                System.arraycopy(data, i, value, 0, len);
                i += len;
                result.add(new BerTLVTag(tag).putArray(value));
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
        return result;
    }
}
