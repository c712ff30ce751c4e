package ibox.pro.sdk.external.hardware.reader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Locale;

public class Utils {

    /**
     * Upper-case hex with a space after each byte: {0x4D, 0x0A} gives "4D 0A ".
     */
    public static String byteArrayToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        if (data != null) {
            for (byte b : data) {
                sb.append(String.format(Locale.ENGLISH, "%02X ", b & 0xFF));
            }
        }
        return sb.toString();
    }

    /**
     * Reads hex in either case; spaces are skipped, so the output of byteArrayToHexString reads
     * back. Throws IllegalArgumentException on any other character or an odd digit count.
     */
    public static byte[] hexStringToByteArray(String hex) {
        String s = hex.replace(" ", "");
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("invalid hex");
            }
            data[i] = (byte) ((hi << 4) | lo);
        }
        return data;
    }

    /**
     * True when some activity answers the intent.
     */
    public static boolean isAccessible(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        return pm != null && !pm.queryIntentActivities(intent, 0).isEmpty();
    }
}
