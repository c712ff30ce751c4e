package com.meltavik.bt.control.utils;

import java.security.SecureRandom;

/**
 * Helpers for the scan-to-connect id and for framing data written to the scanner.
 */
public class CommonUtils {

    /**
     * Prefix of every command sent by writeData: SYN, 'M', CR.
     */
    private static final byte[] SPECIAL_BYTES = {0x16, 0x4D, 0x0D};

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * @return 12 random upper-case hex digits (six bytes).
     */
    public static String generateRandomHexString() {
        byte[] bytes = new byte[6];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Puts a colon between every two characters: "A1B2C3" becomes "A1:B2:C3".
     */
    public static String formatWithColons(String data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length(); i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(data, i, Math.min(i + 2, data.length()));
        }
        return sb.toString();
    }

    public static byte[] prependSpecialBytes(byte[] data) {
        return prependCsutomFormat(SPECIAL_BYTES, data);
    }

    public static byte[] prependCsutomFormat(byte[] format, byte[] data) {
        byte[] result = new byte[format.length + data.length];
        System.arraycopy(format, 0, result, 0, format.length);
        System.arraycopy(data, 0, result, format.length, data.length);
        return result;
    }
}
