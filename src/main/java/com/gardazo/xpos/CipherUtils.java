package com.gardazo.xpos;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Single-DES block encryption for the frame MAC.
 */
public class CipherUtils {

    // DES/ECB/NoPadding of an 8-byte block under an 8-byte key; null if the JCE refuses
    public static byte[] encrypt(byte[] key, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
            return cipher.doFinal(block);
        } catch (Exception e) {
            AppLog.error("DES: " + e);
            return null;
        }
    }
}
