/*
 * Turns terminal operations such as key setup, device queries, buzzer and sleep settings,
 * trade-log access and card checks into PosCommand packets, sends them through the
 * DeviceCommunicator passed to each command method, and waits with receiveCommandWaitResult2.
 * Replies are checked with qposService.isResponseValid, their payloads are parsed, mostly as runs
 * of fields that each start with a length byte, and the results go back through qposService
 * callbacks. Session-key setup unwraps a device-supplied key with DES under desKey and re-encrypts
 * it with RSA-OAEP under the public key the device returns, over two rounds that share the
 * enPinKey and enPinKcvKey fields. Trade-log senders store tradeLogNum and oneTradeLogTag from the
 * reply, and the handlers that call them read those fields next, so that order must hold.
 */
package com.gardazo.xpos;

import android.text.TextUtils;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Holds no connection of its own: the command methods take the DeviceCommunicator to use, while
 * qposService supplies response validation, the session-key round flag and every result callback,
 * so one instance can serve whichever link the caller passes in.
 */
public class QposCommandProcessor {
    /**
     * Index of the most recent GetOne or ClearOne request, recorded by sendTradeLogCommand when it
     * builds that command.
     */
    private int tradeLogIndex = 0;
    // placeholder DES key for decrypting the key data returned by the device
    byte[] desKey = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
    /**
     * Hex of the PIN key after RSA re-encryption, stored by the session-key round that runs while
     * qposService.isGeneratingPinKey() is true and reported later by the round that stores the
     * data key.
     */
    private String enPinKey = "";
    /**
     * Hex of the data key after RSA re-encryption, stored by the session-key round that takes the
     * data-key branch just before the combined callback is sent.
     */
    private String enDataCardKey = "";
    /**
     * Check value that came with the PIN key, kept with enPinKey so both can be reported together
     * in a later round.
     */
    private String enPinKcvKey = "";
    /**
     * Check value that came with the data key, reported beside enDataCardKey.
     */
    private String enKcvDataCardKey = "";
    /**
     * Registration string decoded as ASCII from the latest successful session-key reply; each such
     * reply overwrites it.
     */
    private String rsaRegisterString = "";
    private String pendingValue = "";
    /**
     * Trade-log count as two hex characters, cut by sendTradeLogCommand from a GetAll reply and
     * read by handleTradeLog right after that call returns.
     */
    private String tradeLogNum = "";
    /**
     * Two-hex-character record type taken from byte 10 of a GetOne or GetOneByBatchID reply. It
     * keeps its value between calls, and the handlers branch on it only after the sender has
     * refreshed it.
     */
    private String oneTradeLogTag = "";

    /**
     * Hex of the last encryptData reply payload, stored whether or not the device reported
     * success.
     */
    private String encryptedData = "";


    /**
     * Source of response validation and target of every callback; all command methods depend on
     * it, so it must be set before any of them runs.
     */
    private QPOSService qposService;
    protected QposCommandProcessor(QPOSService qposService) {
        this.qposService = qposService;
    }

    /**
     * Sets sleep time.
     *
     * @param sTime the s time
     */

    protected void setSleepTime(DeviceCommunicator deviceCommunicator, int sTime) {
        // Unlike most setters here, the callback always fires: the result is whether the reply
        // passed isResponseValid, so an invalid reply reports false and the result code is never
        // inspected.
        PosResponse uc = sendSleepTimeRaw(deviceCommunicator, sTime);

        qposService.onReturnSetSleepTimeResult(qposService.isResponseValid(uc));
    }

    /**
     * Is card exist boolean.
     *
     * @param cardTimeout the card timeout
     * @return the boolean
     */

    protected boolean isCardExist(DeviceCommunicator deviceCommunicator, int cardTimeout) {
        // The query and the wait both use cardTimeout, so the device gets as long to answer as the
        // caller allows.
        PosResponse response = sendCardExistQuery(deviceCommunicator, cardTimeout);
        if (!qposService.isResponseValid(response)) {
            return false;
        }

        // The whole payload must be exactly one byte: 00 reports no card, 01 reports a card, and
        // any other payload, empty or longer, returns false with no callback at all.
        String cardStatus = ByteUtils.byteArray2Hex(response.subArray(0, response.length()));
        if (cardStatus.equals("00")) {
            qposService.onQposIsCardExist(false);
            return false;
        }
        if (cardStatus.equals("01")) {
            qposService.onQposIsCardExist(true);
            return true;
        }

        return false;
    }

    /**
     * Sets management key. Set new management key. If set successfully, the old key will invalid.
     *
     * @param newManagementKey the new management key
     */

    protected void setManagementKey(DeviceCommunicator deviceCommunicator, String newManagementKey) {
        PosResponse uc = sendManagementKey(deviceCommunicator, newManagementKey);

        int returnStatus = 0;
        // An invalid reply returns without a callback; otherwise only result code 0 reports
        // success and any other code reports false.
        if (!qposService.isResponseValid(uc)) {
            return;
        }
        returnStatus = uc.getResultCode();
        qposService.onSetManagementKey(returnStatus == 0);
    }

    /**
     * Query pos internal number.
     *
     * @param queryTimeout the query timeout
     */

    protected void queryPosId(DeviceCommunicator deviceCommunicator, int queryTimeout) {
        // Reads the device identity reply and reports it as a table through onQposIdResult; an
        // invalid reply returns with no callback.
        PosResponse response = sendPosIdQuery(deviceCommunicator, queryTimeout);
        if (!qposService.isResponseValid(response)) {
            return; // return identity error
        }

        AppLog.info("pos id : " + ByteUtils.byteArray2Hex(response.subArray(0, response.length())));

        // The payload is a run of fields, each one length byte followed by that many bytes, and
        // cur always points at the next length byte, advancing by 1 + length. Example: a payload
        // starting 04 A1 A2 A3 A4 gives psamId A1A2A3A4 and moves cur to 5, where the serial
        // number's length byte sits.
        int restLen = response.length();
        int cur = 0;
        /**
         * PSAM ID
         */
        int posIDLen = response.getByte(0); // PSAM id len
        String psamId = ByteUtils.byteArray2Hex(response.subArray(cur + 1,
                posIDLen));
        cur = 1 + posIDLen; // new cur
        // Device serial number
        posIDLen = response.getByte(cur); // PosId len
        String posID = ByteUtils.byteArray2Hex(response.subArray(cur + 1,
                posIDLen));
        cur = cur + 1 + posIDLen; // new cur
        // merchant name
        posIDLen = response.getByte(cur); // MerchantId len
        // Merchant name and vendor code are built as text straight from the raw bytes, while the
        // PSAM ID and serial number above are hex strings.
        String merchantId = new String(response.subArray(cur + 1,
                posIDLen));
        cur = cur + 1 + posIDLen; // new cur
        // vendor code
        posIDLen = response.getByte(cur); // vendorCode len
        String vendorCode = new String(response.subArray(cur + 1,
                posIDLen));
        cur = cur + 1 + posIDLen; // new cur
        String SAMId = "";
        String ICCID = "";
        String csn = "";
        // The remaining groups are optional: each is read only while cur is still inside the
        // payload, so a reply that stops after the vendor code leaves every later value as an
        // empty string.
        if (cur < restLen) {
            // General PSAM number
            posIDLen = response.getByte(cur); // get SAMId len
            // SAMId and ICCID are read as a pair once the group starts, so a reply carrying the
            // first must also carry the second's length byte.
            SAMId = new String(response.subArray(cur + 1,
                    posIDLen));
            cur = cur + 1 + posIDLen; // new cur
            // ICC ID
            posIDLen = response.getByte(cur); // get ICCID len
            ICCID = new String(response.subArray(cur + 1,
                    posIDLen));
            cur = cur + 1 + posIDLen; // new cur
        }

        if (cur < restLen) {
            // CSN
            posIDLen = response.getByte(cur); // get CSN len
            csn = ByteUtils.byteArray2Hex(response.subArray(cur + 1, posIDLen));
            cur = cur + 1 + posIDLen; // new cur
        }
        String tmk0CheckValue = "";
        String tmk1CheckValue = "";
        String tmk2CheckValue = "";
        String tmk3CheckValue = "";
        String tmk4CheckValue = "";
        String isKeyboard = "";
        // The five key check values form one group: once its first length byte is present all five
        // are read in order, each as hex.
        if (cur < restLen) {
            posIDLen = response.getByte(cur); // readkey len
            tmk0CheckValue = ByteUtils.byteArray2Hex(response.subArray(cur + 1, posIDLen));
            cur = cur + 1 + posIDLen; // new cur
            posIDLen = response.getByte(cur); // get mk201CheckValue len
            tmk1CheckValue = ByteUtils.byteArray2Hex(response.subArray(cur + 1, posIDLen));
            cur = cur + 1 + posIDLen; // new cur
            posIDLen = response.getByte(cur); // get mk202CheckValue len
            tmk2CheckValue = ByteUtils.byteArray2Hex(response.subArray(cur + 1, posIDLen));
            cur = cur + 1 + posIDLen; // new cur
            posIDLen = response.getByte(cur); // get mk203CheckValue len
            tmk3CheckValue = ByteUtils.byteArray2Hex(response.subArray(cur + 1, posIDLen));
            cur = cur + 1 + posIDLen; // new cur
            posIDLen = response.getByte(cur); // get mk204CheckValue len
            tmk4CheckValue = ByteUtils.byteArray2Hex(response.subArray(cur + 1, posIDLen));
            cur = cur + 1 + posIDLen; // new cur
        }
        if (cur < restLen) {
            posIDLen = response.getByte(cur); // get isKeyboard len
            String IsKeyboard = ByteUtils.byteArray2Hex(response.subArray(cur + 1, posIDLen));
            cur = cur + 1 + posIDLen; // new cur
            // Any keyboard value other than the single byte 00 counts as true; the stored value is
            // the text true or false, or empty when the field is absent.
            boolean mKeyboard = !("00".equals(IsKeyboard));
            isKeyboard = String.valueOf(mKeyboard);
        }
        String macAddress = "";
        if (cur < restLen) {
            // A length byte that cannot be followed by its bytes is skipped on its own, and the
            // address stays empty rather than aborting the whole query.
            try {
                posIDLen = response.getByte(cur); // get macAddress len
                macAddress = ByteUtils.byteArray2Hex(response.subArray(cur + 1, posIDLen));
                cur = cur + 1 + posIDLen; // new cur
            } catch (Exception ex) {
                // only the length byte is skipped when the field cannot be read
                macAddress = "";
                cur = cur + 1;
            }
            try {
                if (macAddress.length() != 0) {
                    // reverse the byte order and separate the bytes with ':'
                    byte[] macb = macAddress.getBytes();
                    // tmpMac has room for the hex digits plus five separators, which fits a 6-byte
                    // address. Digit pairs are taken from the end of the string and each pair is
                    // written in its own order, so 112233445566 becomes 66:55:44:33:22:11.
                    byte[] tmpMac = new byte[macb.length + 5];
                    for (int i = macb.length - 1, j = 0; i >= 0; i--) {
                        tmpMac[j + 1] = macb[i];
                        i--;
                        tmpMac[j] = macb[i];
                        j += 2;
                        // The pair taken from the start of the string is written last, so no
                        // separator follows it.
                        if (i != 0) {
                            tmpMac[j++] = ':';
                        }
                    }
                    macAddress = new String(tmpMac);
                }
            } catch (Exception ex) {
                // keep the unformatted value
            }
        }

        // The NFC ID is read from the current length byte without advancing cur, as it is the last
        // field looked for.
        String nfcID = cur < restLen
                ? ByteUtils.byteArray2Hex(response.subArray(cur + 1, response.getByte(cur)))
                : "";

        // deviceNumber and psamNo carry SAMId and ICCID, the tmk statuses carry raw check-value
        // hex, and isKeyboard holds true, false or an empty string when the device sent no such
        // field.
        Hashtable<String, String> rslt = new Hashtable<String, String>();
        rslt.put("posId", posID);
        rslt.put("psamId", psamId);
        rslt.put("merchantId", merchantId);
        rslt.put("vendorCode", vendorCode);
        rslt.put("deviceNumber", SAMId);
        rslt.put("psamNo", ICCID);
        rslt.put("csn", csn);
        rslt.put("tmk0Status", tmk0CheckValue);
        rslt.put("tmk1Status", tmk1CheckValue);
        rslt.put("tmk2Status", tmk2CheckValue);
        rslt.put("tmk3Status", tmk3CheckValue);
        rslt.put("tmk4Status", tmk4CheckValue);
        rslt.put("isKeyboard", String.valueOf(isKeyboard));
        rslt.put("macAddress", macAddress);
        rslt.put("nfcID", nfcID);
        qposService.onQposIdResult(rslt);

    }

    /**
     * Walks the reply the same way as queryPosId up to the keyboard flag, but returns the table to
     * the caller instead of calling back, and has no macAddress or nfcID entries; an invalid reply
     * yields an empty table.
     */
    protected Hashtable<String, String> queryPosIdTable(DeviceCommunicator deviceCommunicator, int queryTimeout) {
        Hashtable<String, String> result = new Hashtable<String, String>();

        PosResponse response = sendPosIdQuery(deviceCommunicator, queryTimeout);
        if (!qposService.isResponseValid(response)) {
            return result; // return identity error
        }

        AppLog.info("pos id : " + ByteUtils.byteArray2Hex(response.subArray(0, response.length())));

        int restLen = response.length();
        int cur = 0;
        /**
         * PSAM ID
         */
        int posIDLen = response.getByte(0); // PSAM id len
        String psamId = ByteUtils.byteArray2Hex(response.subArray(cur + 1, posIDLen));

        cur = 1 + posIDLen; // new cur
        // Device serial number
        posIDLen = response.getByte(cur); // PosId len
        String posID = ByteUtils.byteArray2Hex(response.subArray(cur + 1, posIDLen));
        cur = cur + 1 + posIDLen; // new cur
        // merchant name
        posIDLen = response.getByte(cur); // MerchantId len
        String merchantId = new String(response.subArray(cur + 1, posIDLen));
        cur = cur + 1 + posIDLen; // new cur
        // vendor code
        posIDLen = response.getByte(cur); // vendorCode len
        String vendorCode = new String(response.subArray(cur + 1, posIDLen));
        cur = cur + 1 + posIDLen; // new cur

        String SAMId = "";
        String ICCID = "";
        String csn = "";
        if (cur < restLen) {
            // General PSAM number
            posIDLen = response.getByte(cur); // get SAMId len
            SAMId = new String(response.subArray(cur + 1, posIDLen));
            cur = cur + 1 + posIDLen; // new cur
            // ICC ID
            posIDLen = response.getByte(cur); // get ICCID len
            ICCID = new String(response.subArray(cur + 1, posIDLen));
            cur = cur + 1 + posIDLen; // new cur
        }

        if (cur < restLen) {
            // CSN
            posIDLen = response.getByte(cur); // get CSN len
            csn = ByteUtils.byteArray2Hex(response.subArray(cur + 1, posIDLen));
            cur = cur + 1 + posIDLen; // new cur
        }

        String tmk0CheckValue = "";
        String tmk1CheckValue = "";
        String tmk2CheckValue = "";
        String tmk3CheckValue = "";
        String tmk4CheckValue = "";
        String isKeyboard = "";
        if (cur < restLen) {
            posIDLen = response.getByte(cur); // readkey len
            tmk0CheckValue = ByteUtils.byteArray2Hex(response.subArray(cur + 1, posIDLen));
            cur = cur + 1 + posIDLen; // new cur
            posIDLen = response.getByte(cur); // get mk201CheckValue len
            tmk1CheckValue = ByteUtils.byteArray2Hex(response.subArray(cur + 1, posIDLen));
            cur = cur + 1 + posIDLen; // new cur
            posIDLen = response.getByte(cur); // get mk202CheckValue len
            tmk2CheckValue = ByteUtils.byteArray2Hex(response.subArray(cur + 1, posIDLen));
            cur = cur + 1 + posIDLen; // new cur
            posIDLen = response.getByte(cur); // get mk203CheckValue len
            tmk3CheckValue = ByteUtils.byteArray2Hex(response.subArray(cur + 1, posIDLen));
            cur = cur + 1 + posIDLen; // new cur
            posIDLen = response.getByte(cur); // get mk204CheckValue len
            tmk4CheckValue = ByteUtils.byteArray2Hex(response.subArray(cur + 1, posIDLen));
            cur = cur + 1 + posIDLen; // new cur
        }

        if (cur < restLen) {
            posIDLen = response.getByte(cur); // get isKeyboard len
            String IsKeyboard = ByteUtils.byteArray2Hex(response.subArray(cur + 1, posIDLen));

            cur = cur + 1 + posIDLen; // new cur
            boolean mKeyboard = !("00".equals(IsKeyboard));
            isKeyboard = String.valueOf(mKeyboard);
        }

        result.put("posId", posID);
        result.put("psamId", psamId);
        result.put("merchantId", merchantId);
        result.put("vendorCode", vendorCode);
        result.put("deviceNumber", SAMId);
        result.put("psamNo", ICCID);
        result.put("csn", csn);
        result.put("tmk0Status", tmk0CheckValue);
        result.put("tmk1Status", tmk1CheckValue);
        result.put("tmk2Status", tmk2CheckValue);
        result.put("tmk3Status", tmk3CheckValue);
        result.put("tmk4Status", tmk4CheckValue);
        result.put("isKeyboard", String.valueOf(isKeyboard));

        return result;
    }

    /**
     * Queries the ksn values and reports them.
     */

    protected void queryKsn(DeviceCommunicator deviceCommunicator) {
        // The reply holds four length-prefixed fields in fixed order, uid, track KSN, EMV KSN and
        // PIN KSN, all turned into hex and all required, since none of them is guarded by a length
        // check.
        PosResponse response = requestKsn(deviceCommunicator);

        if (!qposService.isResponseValid(response)) {
            return;
        }

        AppLog.info("ksn : " + ByteUtils.byteArray2Hex(response.subArray(0, response.length())));
        int cur = 0;
        // uid
        int len = response.getByte(0);
        String uid = ByteUtils.byteArray2Hex(response.subArray(cur + 1, len));
        cur = cur + 1 + len; // new cur
        // track ksn
        len = response.getByte(cur);
        String trackKsn = ByteUtils.byteArray2Hex(response.subArray(cur + 1, len));
        cur = cur + 1 + len; // new cur
        // emv ksn
        len = response.getByte(cur);
        String emvKsn = ByteUtils.byteArray2Hex(response.subArray(cur + 1, len));
        cur = cur + 1 + len; // new cur
        // pin ksn
        len = response.getByte(cur);
        String pinKsn = ByteUtils.byteArray2Hex(response.subArray(cur + 1, len));

        Hashtable<String, String> table = new Hashtable<String, String>();
        table.put("pinKsn", pinKsn);
        table.put("trackKsn", trackKsn);
        table.put("emvKsn", emvKsn);
        table.put("uid", uid);
        qposService.onQposKsnResult(table);
    }

    /**
     * Sends the RSA register request used for session key generation.
     */

    protected PosResponse sendRsaRequest(DeviceCommunicator deviceCommunicator, String modulus, String exponent, String pinKeyLen, String dataKeyLen,
                                         String kcvPinLen) {

        // Each length field states the byte count of the hex value that follows it. The PIN key
        // length is padded to an even number of hex digits, normally one byte: a 16-byte key (32
        // hex characters) gives 10, an 8-byte key gives 8, padded to 08.
        String pinKeyLenLen = Integer.toHexString(pinKeyLen.length() / 2);
        if (pinKeyLenLen.length() % 2 != 0) {
            pinKeyLenLen = "0" + pinKeyLenLen;
        }
        // Data key and KCV lengths are left-padded to four hex digits, a two-byte field: 16 bytes
        // gives 0010 and 300 bytes gives 012C.
        String dataKeyLenLen = Integer.toHexString(dataKeyLen.length() / 2);
        if (dataKeyLenLen.length() == 1) {
            dataKeyLenLen = "000" + dataKeyLenLen;
        } else if (dataKeyLenLen.length() == 2) {
            dataKeyLenLen = "00" + dataKeyLenLen;
        } else if (dataKeyLenLen.length() == 3) {
            dataKeyLenLen = "0" + dataKeyLenLen;
        }

        String kcvPinLenLen = Integer.toHexString(kcvPinLen.length() / 2);
        if (kcvPinLenLen.length() == 1) {
            kcvPinLenLen = "000" + kcvPinLenLen;
        } else if (kcvPinLenLen.length() == 2) {
            kcvPinLenLen = "00" + kcvPinLenLen;
        } else if (kcvPinLenLen.length() == 3) {
            kcvPinLenLen = "0" + kcvPinLenLen;
        }

        exponent.equals("0A");
        String keyLen = "0A";
        String registerMode = "18";
        String data = "";
        // With all three values empty, the fixed tail 0000000000 equals what the padded lengths of
        // three empty values would give (00, 0000, 0000), so both branches send the same layout.
        if (pinKeyLen.equals("") && dataKeyLen.equals("") && kcvPinLen.equals("")) {
            data = "00" + modulus + keyLen + registerMode + "0000000000";
        } else {
            data = "00" + modulus + keyLen + registerMode + pinKeyLenLen + pinKeyLen +
                    dataKeyLenLen + dataKeyLen + kcvPinLenLen + kcvPinLen;
        }

        // The payload is 00, the modulus hex, the keyLen and registerMode bytes and the
        // length-prefixed values, all hex-decoded to bytes, so every piece must have an even
        // number of hex digits.
        deviceCommunicator.sendCommand(new PosCommand(0x10, 0xF3, 0x0A, ByteUtils.hexStringToBytes(data)));

        // receive result
        return deviceCommunicator.receiveCommandWaitResult2(5);
    }


    /**
     * Qpos rsa process.
     */
    protected void processSessionKeys(DeviceCommunicator deviceCommunicator, String modulus, String exponent,
                                      String pinKeyLen, String dataKeyLen, String kcvPinLen) throws Exception {

        // Runs one session-key round: sends the RSA request, unwraps and re-encrypts the key the
        // device returns, and either stores a PIN key for a later round or reports both key pairs;
        // decryption and RSA errors propagate to the caller.
        PosResponse response = sendRsaRequest(deviceCommunicator, modulus, exponent, pinKeyLen, dataKeyLen, kcvPinLen);
        if (!qposService.isResponseValid(response)) {
            return; // return identity error
        }
        AppLog.debug("rsa:" + ByteUtils.byteArray2Hex(response.subArray(0, response.length())));

        String hex = ByteUtils.byteArray2Hex(response.subArray(0, response.length()));
        // Only result code 0 carries the layout parsed below; any other code reports a null key
        // table, and an invalid reply reports nothing.
        if (response.getResultCode() == 0) {
            // The reply starts with a length byte and the registration string, which is
            // hex-decoded back to ASCII before being kept in rsaRegisterString.
            int reginStringLen = response.getByte(0);

            String rsaReginString = ByteUtils.hexToAscii(ByteUtils.byteArray2Hex(response.subArray(1, reginStringLen)));
            AppLog.debug("rsaReginString:" + rsaReginString);
            rsaRegisterString = rsaReginString;

            // Modulus and exponent lengths are two-byte counts parsed from hex. Example: a 4-byte
            // registration string puts the modulus length at offset 5; with 0100 (256 bytes) and
            // an exponent length of 0003, the wrapped key's length byte sits at 5 + 258 + 5 = 268.
            int modulusLen = Integer.parseInt(ByteUtils.byteArray2Hex(response.subArray(1 + reginStringLen, 1 + 1)), 16);
            String deviceModulus = ByteUtils.byteArray2Hex(response.subArray(1 + reginStringLen + 1 + 1, modulusLen));
            int exponentLen = Integer.parseInt(ByteUtils.byteArray2Hex(response.subArray((1 + reginStringLen) + (1 + 1 + modulusLen), 1 + 1)), 16);
            String deviceExponent = ByteUtils.byteArray2Hex(response.subArray((1 + reginStringLen) + (1 + 1 + modulusLen) + (1 + 1), exponentLen));
            int cur = (1 + reginStringLen) + (1 + 1 + modulusLen) + (1 + 1 + exponentLen);
            RSAPublicKey publicKey = buildRsaPublicKey(deviceModulus, deviceExponent);

            // The wrapped key is a length byte and that many bytes; it is DES-decrypted with
            // desKey and the plain key is re-encrypted under the public key the device just sent.
            int rsalen = ByteUtils.byteToInt(response.getByte(cur));
            String rsa = ByteUtils.byteArray2Hex(response.subArray(cur + 1, rsalen));

            // desDecrypt accepts only whole 8-byte blocks, so the wrapped key length must be a
            // multiple of 8 or this line throws.
            String keyHex = ByteUtils.byteArray2Hex(desDecrypt(desKey, ByteUtils.hexStringToBytes(rsa)));
            String encryptedKey = rsaEncrypt(publicKey, keyHex);
            AppLog.info("enpda:==========" + encryptedKey);

            // The key check value directly follows the wrapped key, again as a length byte plus
            // bytes.
            int kcvOffset = cur + 1 + rsalen;
            int kcvValueLen = ByteUtils.byteToInt(response.getByte(kcvOffset));
            String kcvPinKey = ByteUtils.byteArray2Hex(response.subArray(kcvOffset + 1, kcvValueLen));

            // While isGeneratingPinKey is true, this round stores the PIN key pair, clears the
            // pending session-key callback and starts generateSessionKeys again after 100 ms
            // instead of reporting. A round taking the else branch stores the data key pair and
            // reports it with the PIN-key values kept from an earlier round, which are still empty
            // strings if no such round ran in this instance.
            if (qposService.isGeneratingPinKey()) {
                enPinKey = encryptedKey;
                enPinKcvKey = kcvPinKey;
                qposService.clearPendingCallback("onQposGenerateSessionKeysResult");
                try {
                    // An interrupt during the pause skips the restart; it is only printed.
                    Thread.sleep(100);
                    qposService.generateSessionKeys();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                enDataCardKey = encryptedKey;
                enKcvDataCardKey = kcvPinKey;
                Hashtable<String, String> key = new Hashtable<String, String>();
                // rsaReginLen is the registration string's byte count as decimal text.
                key.put("rsaReginLen", reginStringLen + "");
                key.put("rsaReginString", rsaReginString);
                key.put("enPinKey", enPinKey);
                key.put("enPinKcvKey", enPinKcvKey);
                key.put("enDataCardKey", enDataCardKey);
                key.put("enKcvDataCardKey", enKcvDataCardKey);

                qposService.onQposGenerateSessionKeysResult(key);
            }
        } else {
            qposService.onQposGenerateSessionKeysResult(null);
        }
    }


    /**
     * Decrypts data with DES/ECB/NoPadding.
     *
     * @param key  the key
     * @param data the data
     * @return the decrypted bytes
     */

    public static byte[] desDecrypt(byte[] key, byte[] data) throws NoSuchAlgorithmException,
            NoSuchProviderException, NoSuchPaddingException, InvalidKeyException,
            ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        // DES needs an 8-byte key. ECB with no padding decrypts each 8-byte block on its own, and
        // data that is not a whole number of blocks makes doFinal throw IllegalBlockSizeException.
        SecretKeySpec secretKey = new SecretKeySpec(key, "DES");

        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding", new BouncyCastleProvider());

        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        // Without padding getOutputSize equals the input length, so the buffer holds exactly the
        // plaintext.
        byte[] decrypted = new byte[cipher.getOutputSize(data.length)];
        // update writes what it can and doFinal appends the rest at offset lastEncLen, so the full
        // plaintext ends up in one buffer.
        int lastEncLen = cipher.update(data, 0, data.length,
                decrypted, 0);
        cipher.doFinal(decrypted, lastEncLen);
        return decrypted;
    }

    /**
     * Rsa encrypt hex data.
     *
     * @param publicKey the rsa public key
     * @param hexData   the hex data
     * @return the encrypted data as hex
     * @throws Exception the exception
     */

    protected String rsaEncrypt(RSAPublicKey publicKey, String hexData)
            throws Exception {
        // addProvider runs on every call; once the provider is installed it returns -1 and changes
        // nothing. getInstance names no provider, so the first installed one that supports this
        // transformation is used.
        Security.addProvider(new BouncyCastleProvider());
        byte[] data = ByteUtils.hexStringToBytes(hexData);
        // OAEP with SHA-1 limits the plaintext to the modulus size minus 42 bytes, for example 214
        // bytes under a 2048-bit key.
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] encryptedData = cipher.doFinal(data);
        return ByteUtils.byteArray2Hex(encryptedData);
    }

    /**
     * Build rsa public key have module, exponent.
     *
     * @param modulus  the modulus
     * @param exponent the exponent
     * @return the public key
     */
    private RSAPublicKey buildRsaPublicKey(String modulus, String exponent) {
        // Both values are unsigned hex, so BigInteger parses them as non-negative. Any KeyFactory
        // failure is only printed, and null is returned in its place.
        RSAPublicKey publicK = null;
        BigInteger big = new BigInteger(modulus, 16);
        BigInteger bigExponent = new BigInteger(exponent, 16);
        RSAPublicKeySpec rsaPublicK = new RSAPublicKeySpec(big, bigExponent);
        //generate key
        KeyFactory factory = null;
        try {
            factory = KeyFactory.getInstance("RSA");
            publicK = (RSAPublicKey) factory.generatePublic(rsaPublicK);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return publicK;
    }


    /**
     * Sends the rsa register request and reports whether it succeeded.
     */

    protected void checkRsaKey(DeviceCommunicator deviceCommunicator, String keyLen, String keyType, String modulus, String exponent, String rsaCaIndex){
        // Reuses the session-key request, passing keyLen, keyType and rsaCaIndex into the PIN key,
        // data key and KCV slots, each length-prefixed as in sendRsaRequest; only the result code
        // of a valid reply is reported.
        PosResponse response = sendRsaRequest(deviceCommunicator, modulus, exponent, keyLen, keyType, rsaCaIndex);

        if (!qposService.isResponseValid(response)) {
            return;
        }

        AppLog.debug("rsa:" + ByteUtils.byteArray2Hex(response.subArray(0, response.length())));
        String rsa = ByteUtils.byteArray2Hex(response.subArray(0, response.length()));

        if (response.getResultCode() == 0) {
            qposService.onRsaKeyCheckResult(true);
        } else {
            qposService.onRsaKeyCheckResult(false);
        }

    }


    /**
     * Query device information: set device version information, power status, serial number.
     */

    protected void queryDeviceInfo(DeviceCommunicator deviceCommunicator) {
        // Reads the device information reply and reports it as a table through onQposInfoResult;
        // an invalid reply returns with no callback.
        PosResponse response = sendDeviceInfoQuery(deviceCommunicator);

        if (!qposService.isResponseValid(response)) {
            return; // return identity error
        }

        AppLog.info("device info : "
                + ByteUtils.byteArray2Hex(response.subArray(0,
                response.length())));

        // The first eight fields are read unconditionally in fixed order: bootloader, firmware and
        // hardware versions as text, battery voltage, then the charging, USB and three
        // track-support flags.
        int restLen = response.length();
        int cur = 0;
        // bootloader Version
        int bootloaderVersionLen = response.getByte(0); // bootloaderVersion len
        String bootloaderVersion = new String(response.subArray(cur + 1, bootloaderVersionLen));
        cur = 1 + bootloaderVersionLen; // new cur
        // device Version
        int firmwareVersionLen = response.getByte(cur); // firmwareVersionLen len
        String firmwareVersion = new String(response.subArray(cur + 1, firmwareVersionLen));
        cur = cur + 1 + firmwareVersionLen; // new cur
        // hardware Version
        int hardwareVersionLen = response.getByte(cur); // hardwareVersionLen len
        String hardwareVersion = new String(response.subArray(cur + 1, hardwareVersionLen));
        cur = cur + 1 + hardwareVersionLen; // new cur
        // battery voltage
        int batteryLevelLen = response.getByte(cur); // batteryLevelLen len
        AppLog.info("batteryLevelLen:" + batteryLevelLen);
        // The voltage bytes become a decimal string through bytesToDecimalString, with the unit
        // text mV appended after a space.
        String batteryLevel = ByteUtils.bytesToDecimalString(response.subArray(
                cur + 1, batteryLevelLen)) + " mV";
        cur = cur + 1 + batteryLevelLen; // new cur
        // charging status
        int isChargingLen = response.getByte(cur); // isChargingLen len
        String isCharging = ByteUtils.byteArray2Hex(response.subArray(cur + 1,isChargingLen));
        // Each flag is true for any value other than the single byte 00, so a longer value such as
        // 0000 also counts as true.
        boolean mIsCharging = !"00".equals(isCharging);
        cur = cur + 1 + isChargingLen; // new cur
        // isUsbConnected
        int isUsbConnectedLen = response.getByte(cur); // isUsbConnectedLen len
        String isUsbConnected = ByteUtils.byteArray2Hex(response.subArray(cur + 1,isUsbConnectedLen));
        boolean mUsbConnected = !"00".equals(isUsbConnected);
        cur = cur + 1 + isUsbConnectedLen; // new cur
        // support track1
        int isSupportTrack1Len = response.getByte(cur); // isSupportTrack1Len len
        String isSupportedTrack1 = ByteUtils.byteArray2Hex(response.subArray(cur + 1,isSupportTrack1Len));
        boolean mSupportTrack1 = !"00".equals(isSupportedTrack1);
        cur = cur + 1 + isSupportTrack1Len; // new cur
        // support track2
        int isSupportTrack2Len = response.getByte(cur); // isSupportTrack2Len len
        String isSupportedTrack2 = ByteUtils.byteArray2Hex(response.subArray(cur + 1,isSupportTrack2Len));
        boolean mSupportTrack2 = !"00".equals(isSupportedTrack2);
        cur = cur + 1 + isSupportTrack2Len; // new cur
        // support track3
        int isSupportTrack3Len = response.getByte(cur); // isSupportTrack3Len len
        String isSupportedTrack3 = ByteUtils.byteArray2Hex(response.subArray(cur + 1,isSupportTrack3Len));
        boolean mSupportTrack3 = !"00".equals(isSupportedTrack3);
        cur = cur + 1 + isSupportTrack3Len; // new cur
        String dataEncryptionFlag = "";
        String dataEncryptionMode = "";
        String updateWorkKeyFlag = "";
        // The fields from here on are optional, each read only while cur is still inside the
        // payload.
        if (cur < restLen) {
            // Data Encryption Mode
            int dataEncryptionLen = response
                    .getByte(cur); // dataEncryptionFlag len
            dataEncryptionMode = ByteUtils.byteArray2Hex(response.subArray(cur + 1,
                    dataEncryptionLen));

            cur = cur + 1 + dataEncryptionLen; // new cur
        }

        // The encryption mode is only logged; it is not placed in the result table.
        AppLog.warn("dataEncryptionMode: " + dataEncryptionMode);
        if (cur < restLen) {
            // UpdateKey
            int updateWorkKeyFlagLen = response
                    .getByte(cur); // UpdateWorkKey len
            String updateWorkKey = ByteUtils.byteArray2Hex(response.subArray(cur + 1,
                    updateWorkKeyFlagLen));
            updateWorkKeyFlag = String.valueOf(!("00".equals(updateWorkKey)));
            cur = cur + 1 + updateWorkKeyFlagLen; // new cur
        }
        String isKeyboard = "";
        if (cur < restLen) {
            // keyboard
            int isKeyboardLen = response.getByte(cur); // isKeyboard len
            String isKeyboardstr = ByteUtils.byteArray2Hex(response.subArray(cur + 1,
                    isKeyboardLen));
            boolean mKeyboard = !("00".equals(isKeyboardstr));
            isKeyboard = String.valueOf(mKeyboard);
            cur = cur + 1 + isKeyboardLen; // new cur
        }
        String batteryPercent = "";
        if (cur < restLen) {
            // battery percent
            int batteryPerLen = response.getByte(cur); // batteryPerLen len
            byte data[] = response.subArray(cur + 1, batteryPerLen);
            byte percent = (byte) 0;
            // The first byte is a signed Java byte: 0 to 100 pass through, 101 to 127 are capped
            // at 100, and 0x80 to 0xFF read as negative and give 0. Example: 0x65 (101) gives 100%
            // and 0x90 gives 0%.
            if (data[0] > (byte) 100)
                percent = 100;
            else if (data[0] >= 0)
                percent = data[0];
            batteryPercent = String.valueOf(percent) + "%";
            cur = cur + 1 + batteryPerLen; // new cur
        }

        String PCIFirmwareVersion = "";
        if (cur < restLen) {
            // PCI firmware Version
            int PCIFirmwareVersionLen = response.getByte(cur); // PCIFirmwareVersionLen len
            // The PCI versions are hex-decoded back to ASCII text, unlike the plain versions
            // above, which are built from the bytes directly.
            PCIFirmwareVersion = ByteUtils.hexToAscii(ByteUtils.byteArray2Hex(response.subArray(cur + 1,
                    PCIFirmwareVersionLen)));
            cur = cur + 1 + PCIFirmwareVersionLen; // new cur
        }
        String PCIHardwareVersion = "";
        if (cur < restLen) {
            // PCI hardware Version
            int PCIHardwareVersionLen = response.getByte(cur); // PCIHardwareVersionLen len
            PCIHardwareVersion = ByteUtils.hexToAscii(ByteUtils.byteArray2Hex(response.subArray(cur + 1,
                    PCIHardwareVersionLen)));
            cur = cur + 1 + PCIHardwareVersionLen; // new cur
        }
        // Voltage and batteryLevel carry the same string.
        Hashtable<String, String> result = new Hashtable<String, String>();
        result.put("isSupportedTrack1", String.valueOf(mSupportTrack1));
        result.put("isSupportedTrack2", String.valueOf(mSupportTrack2));
        result.put("isSupportedTrack3", String.valueOf(mSupportTrack3));
        result.put("bootloaderVersion", bootloaderVersion);
        result.put("firmwareVersion", firmwareVersion);
        result.put("isUsbConnected", String.valueOf(mUsbConnected));
        result.put("isCharging", String.valueOf(mIsCharging));
        result.put("batteryLevel", batteryLevel);
        result.put("Voltage", batteryLevel);
        result.put("hardwareVersion", hardwareVersion);
        result.put("SUB", dataEncryptionFlag);
        result.put("updateWorkKeyFlag", updateWorkKeyFlag);
        result.put("isKeyboard", isKeyboard);
        result.put("batteryPercentage", batteryPercent);
        result.put("PCI_hardwareVersion", PCIHardwareVersion);
        result.put("PCI_firmwareVersion", PCIFirmwareVersion);
        qposService.onQposInfoResult(result);

    }

    protected void setBuzzerTime(DeviceCommunicator deviceCommunicator, int setTimeOfBuzzer) {

        // An invalid reply returns silently; otherwise only result code 0 reports success.
        PosResponse uc = sendBuzzerTime(deviceCommunicator, setTimeOfBuzzer);
        if (!qposService.isResponseValid(uc)) {
            return; // return error
        }
        if (uc.getResultCode() == 0) {
            qposService.onSetBuzzerTimeResult(true);
        } else {
            qposService.onSetBuzzerTimeResult(false);
        }
    }

    protected void setBuzzerStatus(DeviceCommunicator deviceCommunicator, int status) {
        PosResponse uc = sendBuzzerStatus(deviceCommunicator, status);
        if (!qposService.isResponseValid(uc)) {
            return;
        }
        if (uc.getResultCode() == 0) {
            qposService.onSetBuzzerStatusResult(true);
        } else {
            qposService.onSetBuzzerStatusResult(false);
        }
    }

    protected void getBuzzerStatus(DeviceCommunicator deviceCommunicator) {
        // The command is built inline with a timeout of 20 while the reply wait is 10; a zero
        // result reports the whole payload as hex and any other code reports null.
        PosCommand command = new PosCommand(0x23, 0x11, 20);
        deviceCommunicator.sendCommand(command);
        PosResponse uc = deviceCommunicator.receiveCommandWaitResult2(10);
        if (!qposService.isResponseValid(uc)) {
            return;
        }

        AppLog.info("buzzer===" + ByteUtils.byteArray2Hex(uc.subArray(0,
                uc.length())));
        if (uc.getResultCode() == 0) {
            qposService.onGetBuzzerStatusResult(ByteUtils.byteArray2Hex(uc.subArray(0, uc.length())));
        } else {
            qposService.onGetBuzzerStatusResult(null);
        }
    }


    /**
     * Sets buzzer.
     *
     * @param buzzerTimeInMills the buzzer time beep in mills
     */

    protected void setBuzzer(DeviceCommunicator deviceCommunicator, int buzzerTimeInMills) {

        // Success here is judged from the error code, not the result code: only 0x24 counts as
        // success.
        PosResponse uc = sendBuzzerCommand(deviceCommunicator, buzzerTimeInMills);
        if (!qposService.isResponseValid(uc)) {
            return;
        }
        byte errorCode = uc.getErrorCode();

        AppLog.info("-->uc.length" + uc.length());

        qposService.onSetBuzzerResult(errorCode == 0x24);
    }


    /**
     * send req for ksn.
     *
     */

    private PosResponse requestKsn(DeviceCommunicator deviceCommunicator) {
        // Asks for the KSN values; the command timeout and the reply wait are both 5.
        deviceCommunicator.sendCommand(new PosCommand(0x11, 0x40, 0x05));
        return deviceCommunicator.receiveCommandWaitResult2(5);
    }


    private PosResponse sendBuzzerCommand(DeviceCommunicator deviceCommunicator, int buzzerTimeInMills) {
        // The payload is 00C8 followed by the time as hex, padded to an even number of digits: 500
        // ms is 1f4, sent as 00C801f4, four bytes in all.
        String time = "00C8";
        if (Integer.toHexString(buzzerTimeInMills).length() % 2 != 0) {
            time += "0" + Integer.toHexString(buzzerTimeInMills);
        } else {
            time += Integer.toHexString(buzzerTimeInMills);
        }

        deviceCommunicator.sendCommand(new PosCommand(0x17, 0x90, 0x0a, ByteUtils.hexStringToBytes(time)));
        return deviceCommunicator.receiveCommandWaitResult2(10);
    }

    private PosResponse sendBuzzerTime(DeviceCommunicator deviceCommunicator, int setTimeOfBuzzer) {
        // The time is left-padded to eight hex digits, a four-byte big-endian field: 3000 becomes
        // 00000bb8. The command's third argument is the buzzer time plus 10.
        String timeHex = Integer.toHexString(setTimeOfBuzzer);
        int len = timeHex.length();
        for (int i = 0; i < 8 - len; i++) {
            timeHex = "0" + timeHex;
        }
        deviceCommunicator.sendCommand(new PosCommand(0x17, 0xC0,
                setTimeOfBuzzer + 10, ByteUtils.hexStringToBytes(timeHex)));
        return deviceCommunicator.receiveCommandWaitResult2(10);
    }

    private PosResponse sendBuzzerStatus(DeviceCommunicator deviceCommunicator, int status) {
        // A status below 16 is padded to two hex digits so it decodes to one byte, e.g. 1 becomes
        // 01.
        String statusHex = Integer.toHexString(status);
        int len = statusHex.length();
        if (len == 1)
            statusHex = "0" + statusHex;
        deviceCommunicator.sendCommand(new PosCommand(0x23, 0x10,
                status + 10, ByteUtils.hexStringToBytes(statusHex)));
        return deviceCommunicator.receiveCommandWaitResult2(10);
    }

    /**
     * send card exist query.
     *
     * @return the response
     */

    private PosResponse sendCardExistQuery(DeviceCommunicator deviceCommunicator, int cardTimeout) {
        // The command and the reply wait share cardTimeout.
        deviceCommunicator.sendCommand(new PosCommand(0x17, 0x70, cardTimeout));
        return deviceCommunicator.receiveCommandWaitResult2(cardTimeout);
    }

    /**
     * send pos id query.
     *
     * @return if success return response.
     */

    private PosResponse sendPosIdQuery(DeviceCommunicator deviceCommunicator, int queryTimeout) {
        // The command and the reply wait share queryTimeout.
        deviceCommunicator.sendCommand(new PosCommand(0x10, 0x00, queryTimeout));
        return deviceCommunicator.receiveCommandWaitResult2(queryTimeout);
    }


    /**
     * Do trade log: GetAll, GetOne, ClearOne, ClearLast, Clear.
     *
     * @param operationType the operation type
     * @param index         the index
     */

    protected void handleTradeLog(DeviceCommunicator deviceCommunicator, QPOSService.DoTransactionType operationType, int index) {
        // sendTradeLogCommand must run first: it fills tradeLogNum for GetAll and oneTradeLogTag
        // for GetOne, and the branches below read those fields.
        PosResponse response = sendTradeLogCommand(deviceCommunicator, operationType, index);

        if (!qposService.isResponseValid(response)) {
            return;
        }

        if (response.getResultCode() == 0) {
            if (operationType == QPOSService.DoTransactionType.GetAll) {
                // The count is reported as the two hex characters stored by the sender.
                qposService.onQposDoGetTradeLogNum(tradeLogNum);
            } else if (operationType == QPOSService.DoTransactionType.GetOne) {
                // An empty tag produces no callback at all.
                if (oneTradeLogTag != null && oneTradeLogTag.length() > 0) {
                    AppLog.info("=====2222" + oneTradeLogTag);
                    AppLog.debug("---------------dataOne go0");
                    // Tag 00: the whole reply is handed to TradeResultHandler as an MCR result,
                    // which does its own reporting.
                    if (oneTradeLogTag.equals("00")) {
                        AppLog.debug("---------------dataOne 00" + ByteUtils.byteArray2Hex(response.getData()));
                        QPOSService.DoTradeResult result = QPOSService.DoTradeResult.MCR;
                        TradeResultHandler tradeHandler = new TradeResultHandler(qposService);
                        tradeHandler.handleTradeResult(result, response);
                    } else if (oneTradeLogTag.equals("99")) {
                        AppLog.debug("---------------dataOne 99");
                        EmvHandler emvHandler = new EmvHandler(qposService);
                        emvHandler.decode(response.subArray(1, response.length()));
                        Hashtable<String, String> emvRes = emvHandler.getTradeLogData(response.subArray(1, response.length()));
                        String iccData = emvRes.get("iccData");
                        AppLog.info("icc===" + iccData);
                        String tagC = emvRes.get("tagC");
                        qposService.onQposDoGetTradeLog(iccData, tagC);
                    } else if (oneTradeLogTag.equals("03") || oneTradeLogTag.equals("05")) {

                        AppLog.info("usstr++++" + ByteUtils.byteArray2Hex(response.subArray(0, response.length())));
                        QPOSService.DoTradeResult result = QPOSService.DoTradeResult.NFC_OFFLINE;
                        TradeResultHandler tradeHandler = new TradeResultHandler(qposService);
                        tradeHandler.handleTradeResult(result, response);
                    } else {
                        qposService.onQposDoGetTradeLog(null, null);
                    }
                }
            } else if (operationType == QPOSService.DoTransactionType.ClearOne) {
                // The clear operations only need a zero result code to report success.
                qposService.onQposDoTradeLog(true);
            } else if (operationType == QPOSService.DoTransactionType.ClearLast) { //  清除最后一条
                qposService.onQposDoTradeLog(true);
            } else if (operationType == QPOSService.DoTransactionType.Clear) { //   清除全部
                qposService.onQposDoTradeLog(true);
            }

        } else {
            // A nonzero result code reports false for every operation type, including the two
            // reads.
            qposService.onQposDoTradeLog(false);
        }
    }

    /**
     * Gets or clears one trade log entry selected by batch number.
     */

    protected void handleTradeLogByBatch(DeviceCommunicator deviceCommunicator, QPOSService.DoTransactionType operationType, String byBatchNumber) {

        // The batch number is converted with toBcd before sending. For GetOneByBatchID with tag
        // 99, that converted value is returned as the second callback argument where
        // handleTradeLog passes tagC.
        String bcd = ByteUtils.toBcd(byBatchNumber);

        PosResponse response = sendTradeLogBatchCommand(deviceCommunicator, operationType, bcd);
        if (!qposService.isResponseValid(response)) {
            return;
        }

        if (response.getResultCode() == 0) {
            // Clearing by batch reports success on a zero result code.
            if (operationType == QPOSService.DoTransactionType.ClearOneByBatchID) {
                qposService.onQposDoTradeLog(true);
            } else if (operationType == QPOSService.DoTransactionType.GetOneByBatchID) {
                if (oneTradeLogTag != null && oneTradeLogTag.length() > 0) {
                    AppLog.info("=====2222" + oneTradeLogTag);
                    AppLog.debug("---------------dataOne go0");
                    if (oneTradeLogTag.equals("00")) {
                        QPOSService.DoTradeResult result = QPOSService.DoTradeResult.MCR;
                        TradeResultHandler tradeHandler = new TradeResultHandler(qposService);
                        tradeHandler.handleTradeResult(result, response);
                    } else if (oneTradeLogTag.equals("99")) {
                        AppLog.debug("---------------dataOne 99");
                        EmvHandler emvHandler = new EmvHandler(qposService);
                        emvHandler.decode(response.subArray(1, response.length()));
                        Hashtable<String, String> emvRes = emvHandler.getTradeLogData(response.subArray(1, response.length()));
                        String iccData = emvRes.get("iccData");
                        AppLog.info("icc===" + iccData);
                        qposService.onQposDoGetTradeLog(iccData, bcd);
                    } else if (oneTradeLogTag.equals("03") || oneTradeLogTag.equals("05")) {

                        AppLog.info("usstr++++" + ByteUtils.byteArray2Hex(response.subArray(0, response.length())));
                        QPOSService.DoTradeResult result = QPOSService.DoTradeResult.NFC_OFFLINE;
                        TradeResultHandler tradeHandler = new TradeResultHandler(qposService);
                        tradeHandler.handleTradeResult(result, response);
                    } else {
                        qposService.onQposDoGetTradeLog(null, null);
                    }
                }
            }

        } else {
            qposService.onQposDoTradeLog(false);
        }
    }

    /**
     * Send trade log command raw pos response.
     *
     * @param operationType the operation type
     * @param index         the index
     */

    private PosResponse sendTradeLogCommand(DeviceCommunicator deviceCommunicator, QPOSService.DoTransactionType operationType, int index) {
        String logCommand = "";
        // The first payload byte selects the operation: 00 clear all, 01 count, 02 get one, 03
        // clear one, 04 clear last.
        switch (operationType) {
            case Clear:
                operationType = QPOSService.DoTransactionType.Clear;
                logCommand = String.format("%02x", 0x00);
                break;
            case GetAll: //  获取数量
                logCommand = String.format("%02x", 0x01);
                break;
            case GetOne:
                // Get one and clear one append the index as eight hex digits, four bytes: 5 gives
                // 0200000005 and 20 gives 0200000014. A negative index leaves the payload empty.
                if (index >= 0 && index < 16) {
                    logCommand = "020000000" + Integer.toHexString(index);
                } else if (index >= 16) {
                    logCommand = "02000000" + Integer.toHexString(index);
                }
                tradeLogIndex = index;
                operationType = QPOSService.DoTransactionType.GetOne;
                AppLog.info("p: " + logCommand);
                break;
            case ClearOne:
                if (index >= 0 && index < 16) {
                    logCommand = "030000000" + Integer.toHexString(index);
                } else if (index >= 16) {
                    logCommand = "03000000" + Integer.toHexString(index);
                }
                tradeLogIndex = index;
                operationType = QPOSService.DoTransactionType.ClearOne;
                break;
            case ClearLast: //   清除最后一条
                operationType = QPOSService.DoTransactionType.ClearLast;
                logCommand = String.format("%02x", 0x04);
                break;

        }


        // Trade-log commands wait up to 30 for the reply.
        deviceCommunicator.sendCommand(new PosCommand(0x17, 0xB0, 0x0a, ByteUtils.hexStringToBytes(logCommand)));
        PosResponse response = deviceCommunicator.receiveCommandWaitResult2(30);
        // An invalid reply returns null before the shared fields are touched, so tradeLogNum and
        // oneTradeLogTag keep their previous values.
        if (!qposService.isResponseValid(response)) {
            return null;
        }
        AppLog.warn("DoTransactionType end");

        if (operationType == QPOSService.DoTransactionType.GetAll) {//得到交易数量
            // The count is the second-to-last payload byte: for payload 00000A00 the hex has 8
            // characters and characters 4 to 5 give 0A.
            tradeLogNum = ByteUtils.byteArray2Hex(response.getData());
            int tradeLog_len = tradeLogNum.length();
            tradeLogNum = tradeLogNum.substring(tradeLog_len - 4, tradeLog_len - 2);
        } else if (operationType == QPOSService.DoTransactionType.GetOne) { //获取一条交易
            String str = ByteUtils.byteArray2Hex(response.getData());

            oneTradeLogTag = str;
            // The record type is byte 10 of the payload, hex characters 20 and 21, so the payload
            // must be at least 11 bytes long for this substring.
            oneTradeLogTag = oneTradeLogTag.substring(20, 22);
            AppLog.info("dataOne: " + oneTradeLogTag);

        }

        return response;
    }

    /**
     * Send trade log command raw pos response.
     *
     * @param operationType the operation type
     * @param batchNo       the batch number
     * @return pos response
     */
    private PosResponse sendTradeLogBatchCommand(DeviceCommunicator deviceCommunicator, QPOSService.DoTransactionType operationType, String batchNo) {
        String logCommand = "";

        // The batch value is prefixed by its byte count in hex, padded to an even number of
        // digits: 123456 (3 bytes) gives 03, so get-one sends 0603123456 and clear-one sends
        // 0503123456.
        String length = Integer.toHexString(batchNo.length() / 2);
        if (length.length() % 2 == 1) {
            length = "0" + length;
        }

        switch (operationType) {
            case ClearOneByBatchID:
                logCommand = String.format("%02x", 0x05) + length + batchNo;
                break;
            case GetOneByBatchID:
                logCommand = String.format("%02x", 0x06) + length + batchNo;
                break;
        }

        deviceCommunicator.sendCommand(new PosCommand(0x17, 0xB0, 0x0a, ByteUtils.hexStringToBytes(logCommand)));
        PosResponse response = deviceCommunicator.receiveCommandWaitResult2(30);
        if (!qposService.isResponseValid(response)) {
            return null;
        }
        AppLog.warn("DoTransactionType end");

        // As in sendTradeLogCommand, the record type is byte 10 of the payload, read only for the
        // get operation.
        if (operationType == QPOSService.DoTransactionType.GetOneByBatchID) { //获取一条交易
            String str = ByteUtils.byteArray2Hex(response.getData());

            oneTradeLogTag = str;
            oneTradeLogTag = oneTradeLogTag.substring(20, 22);
            AppLog.info("dataOne: " + oneTradeLogTag);
        }


        return response;
    }

    /**
     * send encrypted data block(key index encrypted.)
     *
     * @param data            the data
     * @param checkSum        the check sum
     * @param keyIndex        the key index
     * @param timeout the timeout
     */

    private PosResponse sendEncryptedBlock(DeviceCommunicator deviceCommunicator, String data, String checkSum, String keyIndex,
                                           int timeout) {
        // The data length in bytes is padded to four hex digits: 20 bytes gives 0014 and 300 bytes
        // gives 012c. The payload is then 0000, checkSum, keyIndex, that length and the data, all
        // as hex.
        int dataLen = data.length() / 2;
        String dataPack;
        String dataLength = "";
        if (dataLen >= 0 && dataLen < 0x10)
            dataLength = "000" + Integer.toHexString(dataLen);
        else if (dataLen >= 0x10 && dataLen < 0x100)
            dataLength = "00" + Integer.toHexString(dataLen);
        else if (dataLen >= 0x100 && dataLen < 0x1000)
            dataLength = "0" + Integer.toHexString(dataLen);
        else
            dataLength = Integer.toHexString(dataLen);
        dataPack = "0000" + checkSum + keyIndex + dataLength + data;

        AppLog.debug("++++++++=data:" + dataPack);
        deviceCommunicator.sendCommand(new PosCommand(0x11, 0x21, timeout,
                ByteUtils.hexStringToBytes(dataPack)));
        return deviceCommunicator.receiveCommandWaitResult2(timeout);
    }


    /**
     * send un encrypted data block(key index un encrypted.)
     *
     * @param data            the data
     * @param timeout the timeout
     */

    private PosResponse sendRawBlock(DeviceCommunicator deviceCommunicator, String data, int timeout) {
        // Sends the data as it is under the same command as sendEncryptedBlock, without the header
        // or length field.
        int dataLen = data.length() / 2;
        deviceCommunicator.sendCommand(new PosCommand(0x11, 0x21, timeout,
                ByteUtils.hexStringToBytes(data)));
        return deviceCommunicator.receiveCommandWaitResult2(timeout);
    }

    /**
     * Encrypt block data.
     *
     * @param data            the data
     * @param checkSum        the check sum
     * @param keyIndex        the key index
     * @param timeout the timeout
     */

    protected void encryptData(DeviceCommunicator deviceCommunicator, String data, String checkSum, String keyIndex,
                               int timeout) {
        // encryptedData keeps the payload hex even when the result code is nonzero; in that case
        // the callback gets null.
        PosResponse response = sendEncryptedBlock(deviceCommunicator, data, checkSum, keyIndex, timeout);

        if (!qposService.isResponseValid(response)) {
            return;
        }
        encryptedData = ByteUtils.byteArray2Hex(response.subArray(0, response
                .length()));
        if (response.getResultCode() == 0) {
            qposService.onEncryptData(encryptedData);
        } else {
            qposService.onEncryptData(null);
        }


    }

    private PosResponse sendKeyPacket(DeviceCommunicator deviceCommunicator, String keyPacket) {
        // The command timeout 0x1e (30) matches the reply wait.
        deviceCommunicator.sendCommand(new PosCommand(0x11, 0x41, 0x1e, ByteUtils.hexStringToBytes(keyPacket)));
        return deviceCommunicator.receiveCommandWaitResult2(30);
    }

    /**
     * Write key.
     *
     * @param keyPacket the key packet
     */

    protected void addKey(DeviceCommunicator deviceCommunicator, String keyPacket) {
        // An invalid reply returns silently; otherwise only result code 0 reports that the key was
        // written.
        PosResponse response = sendKeyPacket(deviceCommunicator, keyPacket);

        if (!qposService.isResponseValid(response)) {
            return;
        }

        if (response.getResultCode() == 0) {
            qposService.onAddKey(true);
        } else {
            qposService.onAddKey(false);
        }
    }

    /**
     * Send req for device info.
     *
     * @return the response
     */

    private PosResponse sendDeviceInfoQuery(DeviceCommunicator device) {
        // The command timeout and the reply wait are both 5.
        device.sendCommand(new PosCommand(0x11, 0x30, 0x05));
        return device.receiveCommandWaitResult2(5);
    }


    /**
     * Sends management rsa public key data.
     *
     * @param keyData the hex data
     */

    private PosResponse sendManagementRsaKey(DeviceCommunicator deviceCommunicator, String keyData) {
        String result = keyData;
        if (keyData != null && !"".equals(keyData))
            result = ByteUtils.byteArray2Hex(keyData.getBytes());

        // The key data is sent hex-decoded; the command timeout 0x3C equals the wait of 60.
        byte[] keyBytes = ByteUtils.hexStringToBytes(keyData);
        deviceCommunicator.sendCommand(new PosCommand(0x30, 0x60, 0x3C, keyBytes));
        return deviceCommunicator.receiveCommandWaitResult2(60);
    }

    /**
     * Sends a new management key.
     *
     * @param newKey the new key
     */

    private PosResponse sendManagementKey(DeviceCommunicator deviceCommunicator, String newKey) {
        // newKey must be hex, and the command timeout 0x1E (30) equals the reply wait.
        deviceCommunicator.sendCommand(new PosCommand(0x30, 0x60, 0x1E, ByteUtils.hexStringToBytes(newKey)));
        return deviceCommunicator.receiveCommandWaitResult2(30);
    }

    /**
     * Sets sleepTime.
     *
     * @param sTime the s time
     */

    protected void setSleepModeTime(DeviceCommunicator deviceCommunicator, int sTime) {
        // An invalid reply gives no callback; otherwise only result code 0 reports success.
        PosResponse uc = sendSleepModeTime(deviceCommunicator, sTime);
        if (!qposService.isResponseValid(uc)) {
            return;
        }
        boolean result = uc.getResultCode() == 0;
        qposService.onSetSleepModeTime(result);
    }

    /**
     * Send get sleepTime.
     */
    protected void getSleepModeTime(DeviceCommunicator deviceCommunicator) {
        // Reports the first four payload bytes as eight hex digits, or null on a nonzero result;
        // an invalid reply gives no callback.
        PosCommand command = new PosCommand(0x22, 0x80, 10);
        deviceCommunicator.sendCommand(command);
        PosResponse uc = deviceCommunicator.receiveCommandWaitResult2(5);
        if (!qposService.isResponseValid(uc)) {
            return;
        }
        String sleepTime = null;
        if (uc.getResultCode() == 0) {
            sleepTime = ByteUtils.byteArray2Hex(uc.subArray(0, 4));
        }
        qposService.onGetSleepModeTime(sleepTime);
    }

    protected void getShutDownTime(DeviceCommunicator deviceCommunicator) {
        // A zero result reports the whole payload as hex, any other code reports null, and an
        // invalid reply gives no callback.
        PosCommand command = new PosCommand(0x20, 0xE0, 10);
        deviceCommunicator.sendCommand(command);
        PosResponse uc = deviceCommunicator.receiveCommandWaitResult2(10);
        if (!qposService.isResponseValid(uc)) {
            return;
        }
        String shutDownTime = null;
        if (uc.getResultCode() == 0) {
            AppLog.info("timer:++++" + ByteUtils.byteArray2Hex(uc.getData()));
            shutDownTime = ByteUtils.byteArray2Hex(uc.subArray(0, uc.length()));
        }
        qposService.onGetShutDownTime(shutDownTime);
    }

    /**
     * Send sleepTime.
     *
     * @return if success return response, else return null.
     */

    private PosResponse sendSleepModeTime(DeviceCommunicator deviceCommunicator, int sTime) {
        // Right-aligns the bytes from intToBytes in a four-byte field: a one-byte result r becomes
        // 00 00 00 r and two bytes a b become 00 00 a b. A four-byte result is used as it is, and
        // a longer one keeps its first four bytes.
        String temp = Integer.toHexString(sTime);
        byte[] arry = new byte[4];
        byte[] parry = ByteUtils.intToBytes(sTime);

        if (parry.length <= 4) {
            switch (parry.length) {
                case 1:
                    arry[0] = 0x00;
                    arry[1] = 0x00;
                    arry[2] = 0x00;
                    arry[3] = parry[0];
                    break;
                case 2:
                    arry[0] = 00;
                    arry[1] = 00;
                    arry[2] = parry[0];
                    arry[3] = parry[1];
                    break;
                case 3:
                    arry[0] = 00;
                    arry[1] = parry[0];
                    arry[2] = parry[1];
                    arry[3] = parry[2];
                    break;
                case 4:
                    arry = parry;
                    break;
            }
        } else {
            arry[0] = parry[0];
            arry[1] = parry[1];
            arry[2] = parry[2];
            arry[3] = parry[3];
        }

        deviceCommunicator.sendCommand(new PosCommand(0x22, 0x70, 0x05, arry));
        return deviceCommunicator.receiveCommandWaitResult2(5);
    }

    /**
     * Builds the same four-byte field as sendSleepModeTime but sends it under a different command
     * with a timeout of 0x0a.
     */
    private PosResponse sendShutDownTime(DeviceCommunicator deviceCommunicator, int sTime) {
        String temp = Integer.toHexString(sTime);
        byte[] arry = new byte[4];
        byte[] parry = ByteUtils.intToBytes(sTime);

        if (parry.length <= 4) {
            switch (parry.length) {
                case 1:
                    arry[0] = 0x00;
                    arry[1] = 0x00;
                    arry[2] = 0x00;
                    arry[3] = parry[0];
                    break;
                case 2:
                    arry[0] = 00;
                    arry[1] = 00;
                    arry[2] = parry[0];
                    arry[3] = parry[1];
                    break;
                case 3:
                    arry[0] = 00;
                    arry[1] = parry[0];
                    arry[2] = parry[1];
                    arry[3] = parry[2];
                    break;
                case 4:
                    arry = parry;
                    break;
            }
        } else {
            arry[0] = parry[0];
            arry[1] = parry[1];
            arry[2] = parry[2];
            arry[3] = parry[3];
        }

        deviceCommunicator.sendCommand(new PosCommand(0x22, 0x90, 0x0a, arry));
        return deviceCommunicator.receiveCommandWaitResult2(5);
    }


    private PosResponse sendSleepTimeRaw(DeviceCommunicator deviceCommunicator, int sTime) {
        // A two-byte field: a single byte r becomes 00 r, otherwise the first two bytes of the
        // intToBytes result are sent.
        byte[] arry = new byte[2];
        byte[] parry = ByteUtils.intToBytes(sTime);

        if (parry.length > 1) {
            arry[0] = parry[0];
            arry[1] = parry[1];
        } else {
            arry[0] = 0;
            arry[1] = parry[0];
        }
        deviceCommunicator.sendCommand(new PosCommand(0x20, 0xD0, 0x05, arry));
        return deviceCommunicator.receiveCommandWaitResult2(5);
    }

    protected void setManagementRsaPublicKey(DeviceCommunicator deviceCommunicator, String keyData) {
        // Only logs the reply; no callback is made whether the reply is valid or not.
        PosResponse deviceResponse = sendManagementRsaKey(deviceCommunicator, keyData);

        if (!qposService.isResponseValid(deviceResponse)) {
            return;
        }

        int length = deviceResponse.length();
        AppLog.info("doSetManagementRsaPublicKey: "
                + ByteUtils.byteArray2Hex(deviceResponse.subArray(0, length))
                + length);

    }

    /**
     * Gets the key check values.
     *
     * @param checkValueType the check value type
     */

    public void getKeyCheckValue(DeviceCommunicator deviceCommunicator, int keyIndex, QPOSService.CHECKVALUE_KEYTYPE checkValueType, int timeout, int checkValuelength) {
        // Requests key check values and reports them as a list, split into single values only for
        // the all-type request.
        PosResponse response = sendKeyCheckValueRequest(deviceCommunicator, keyIndex, checkValueType, timeout, checkValuelength);
        if (!qposService.isResponseValid(response)) {
            return;
        }

        List<String> checkValueList = new ArrayList<String>();
        String checkValue = "";
        int checkValueLen = response.length();
        checkValue = ByteUtils.byteArray2Hex(response.subArray(0, checkValueLen));
        // step is the width of one check value in hex characters, e.g. a checkValuelength of 4
        // gives 8.
        int step = checkValuelength * 2;
        if ((checkValueType == QPOSService.CHECKVALUE_KEYTYPE.DUKPT_MKSK_ALLTYPE)) {
            String tmpStr = checkValue;
            int cur = 0;
            // The switch to 10-byte values happens only when exactly 60 hex characters remain, so
            // the part before it must be a whole number of checkValuelength-byte values. Example
            // with length 4 and a 76-character reply: values at 0 and 8, then three 20-character
            // values from 16.
            while (cur < tmpStr.length()) {
                // the last 30 bytes are split into 10-byte values
                if (tmpStr.length() - cur == 30 * 2) {
                    step = 20;
                }
                checkValueList.add(tmpStr.substring(cur, cur + step));
                cur = cur + step;
            }
        } else {
            // Other key types report the whole payload as one entry.
            checkValueList.add(checkValue);
        }
        qposService.onGetKeyCheckValue(checkValueList);
    }

    private PosResponse sendKeyCheckValueRequest(DeviceCommunicator deviceCommunicator, int keyIndex, QPOSService.CHECKVALUE_KEYTYPE checkValueType, int timeout, int checkValuelength) {
        // The payload is five bytes: 00 00, the key index, the type and the check value length.
        // The type byte is 0xFF for DUKPT_MKSK_ALLTYPE and otherwise the enum ordinal, so
        // reordering CHECKVALUE_KEYTYPE changes what the device receives.
        byte temp[] = new byte[512];
        temp[0] = 0x00;
        temp[1] = 0x00;
        // The cast keeps only the low 8 bits of the index, so 256 is sent as 00.
        temp[2] = (byte) keyIndex;
        if (checkValueType == QPOSService.CHECKVALUE_KEYTYPE.DUKPT_MKSK_ALLTYPE)
            temp[3] = (byte) 0xff;
        else
            temp[3] = (byte) checkValueType.ordinal();
        temp[4] = (byte) checkValuelength;
        byte[] finalData = new byte[5];
        System.arraycopy(temp, 0, finalData, 0, 5);
        deviceCommunicator.sendCommand(new PosCommand(0x23, 0x20, timeout, finalData));
        return deviceCommunicator.receiveCommandWaitResult2(5);
    }

    public void getDevicePubKey(DeviceCommunicator deviceCommunicator, int timeout) {
        // Reports the whole payload as one hex string; an invalid reply gives no callback.
        PosResponse response = sendDevicePubKeyRequest(deviceCommunicator, timeout);
        if (!qposService.isResponseValid(response)) {
            return;
        }

        String pubKey = ByteUtils.byteArray2Hex(response.subArray(0, response.length()));
        qposService.onGetDevicePubKey(pubKey);
    }

    private PosResponse sendDevicePubKeyRequest(DeviceCommunicator deviceCommunicator, int timeout) {
        // The request payload is the two fixed bytes 01 08.
        byte temp[] = new byte[512];
        temp[0] = 0x01;
        temp[1] = 0x08;
        byte[] finaldata = new byte[2];
        System.arraycopy(temp, 0, finaldata, 0, 2);
        deviceCommunicator.sendCommand(new PosCommand(0x21, 0xa0, timeout, finaldata));
        return deviceCommunicator.receiveCommandWaitResult2(5);
    }


    /**
     * type must decode to at least four bytes, and only the first four are sent. A length of more
     * than eight hex digits is replaced by 0400, and any shorter value is left-padded: 200 becomes
     * 00000200 and 0400 becomes 00000400. Returns the payload hex, or null on an invalid reply.
     */
    public String sendDeviceConfig(DeviceCommunicator deviceCommunicator, String type, String length, int timeout) {
        byte temp[] = new byte[512];
        int cur = 0;

        byte[] typeBytes = ByteUtils.hexStringToBytes(type);
        for (int i = 0; i < 4; i++) {
            temp[cur++] = typeBytes[i];
        }
        if (length.length() > 8) {
            length = "0400";
        }
        if (length.length() < 8) {
            int padding = 8 - length.length();
            for (int i = 0; i < padding; i++) {
                length = "0" + length;
            }
        }
        byte[] lengthBytes = ByteUtils.hexStringToBytes(length);
        for (int i = 0; i < 4; i++) {
            temp[cur++] = lengthBytes[i];
        }

        byte[] finalData = new byte[cur];
        System.arraycopy(temp, 0, finalData, 0, cur);
        deviceCommunicator.sendCommand(new PosCommand(0x41, 0xB0, timeout, finalData));
        PosResponse response = deviceCommunicator.receiveCommandWaitResult2(5);
        if (!qposService.isResponseValid(response)) {
            return null;
        }
        return ByteUtils.byteArray2Hex(response.subArray(0, response.length()));
    }


    /**
     * Sets pos device ble pin code.
     *
     * @param blePinCode the ble pin code
     * @param timeout    the timeout
     */
    public void setPosBlePinCode(DeviceCommunicator deviceCommunicator, String blePinCode, int timeout) {
        // An empty or null PIN reports false without talking to the device.
        if (TextUtils.isEmpty(blePinCode)) {

            qposService.onSetPosBlePinCode(false);
            return;
        }
        PosResponse response = sendBlePinPacket(deviceCommunicator, blePinCode, timeout);
        if (!qposService.isResponseValid(response)) {
            return;
        }
        if (response.getResultCode() == 0) {
            qposService.onSetPosBlePinCode(true);
        } else {
            qposService.onSetPosBlePinCode(false);
        }

    }

    private PosResponse sendBlePinPacket(DeviceCommunicator deviceCommunicator, String blePin, int timeout) {
        // The payload is 00 00, the letters T S B, 02, the PIN length and then the PIN characters:
        // PIN 1234 is sent as that header, 04 and the four ASCII digits. A character above 127
        // returns null before anything is sent.
        byte buffer[] = new byte[512];
        int cur = 0;
        buffer[cur++] = (byte) 0x00;
        buffer[cur++] = (byte) 0x00;
        buffer[cur++] = (byte) 'T';
        buffer[cur++] = (byte) 'S';
        buffer[cur++] = (byte) 'B';
        buffer[cur++] = (byte) 0x02;
        buffer[cur++] = (byte) blePin.length();
        for (int i = 0; i < blePin.length(); i++) {
            char ch = blePin.charAt(i);
            if ((ch > 127) || (ch < 0)) {
                return null;
            } else {
                buffer[cur++] = (byte) ch;
            }
        }
        byte[] finalData = new byte[cur];

        System.arraycopy(buffer, 0, finalData, 0, cur);
        deviceCommunicator.sendCommand(new PosCommand(0x21, 0x50, timeout, finalData));
        return deviceCommunicator.receiveCommandWaitResult2(10);
    }


    public void getSignature(DeviceCommunicator deviceCommunicator, String prompt) {
        // The prompt is encoded with the platform default charset, and a successful reply is
        // decoded the same way.
        byte[] outputByte = prompt.getBytes();
        deviceCommunicator.sendCommand(new PosCommand(0x18, 0x10, 15, outputByte));
        PosResponse response = deviceCommunicator.receiveCommandWaitResult2(10);
        if (!qposService.isResponseValid(response)) {
            return;
        }
        if (response.getResultCode() == 0) {
            byte[] data = response.getData();
            qposService.onReturnSignature(true, new String(data));
        } else {
            qposService.onReturnSignature(false, null);
        }

    }


    private PosResponse sendMppeslMessage(DeviceCommunicator deviceCommunicator, byte[] data) {
        // The caller's bytes are passed through unchanged under a fixed command with a timeout of
        // 5.
        PosCommand pck = new PosCommand(0xff, 0x01, 0x05, data);

        AppLog.info("doMPPESLMessage" + ByteUtils.byteArray2Hex(pck.getBytes()));
        deviceCommunicator.sendCommand(pck);
        return deviceCommunicator.receiveCommandWaitResult2(5);

    }


    protected void handleMppeslResult(DeviceCommunicator deviceCommunicator, byte[] data) {
        // Any valid reply is reported with its result code and payload, whether or not the code is
        // zero.
        PosResponse response = sendMppeslMessage(deviceCommunicator, data);

        if (!qposService.isResponseValid(response)) {
            return;
        }
        qposService.onMPPESLMessageResult(response.getResultCode(), response.subArray(0, response.length()));
    }


    /**
     * Converts the format of an encrypted block.
     *
     * @param dataType     the data type
     * @param encryptBlock the block parts separated by "//"
     */
    public void convertEncryptedBlockFormat(DeviceCommunicator deviceCommunicator, int dataType, String encryptBlock) {
        // The payload is the dataType byte, then each part of encryptBlock as a length byte plus
        // its bytes, all within a 512-byte buffer. Example: dataType 1 and A1B2//abc//C3 send 01,
        // 02 A1 B2, 03 and the bytes of abc, then 01 C3.
        byte temp[] = new byte[512];
        int cur = 0;
        temp[cur++] = (byte) dataType;

        String[] parts = encryptBlock.split("//");

        for (int i = 0; i < parts.length; i++) {
            byte partBytes[] = null;
            // The first and last parts are hex-decoded and the middle ones are sent as their
            // characters' bytes; a block with no separator is a single hex part.
            if (i == 0 || i == (parts.length - 1)) {
                partBytes = ByteUtils.hexStringToBytes(parts[i]);
            } else {
                partBytes = parts[i].getBytes();
            }

            temp[cur++] = (byte) partBytes.length;
            System.arraycopy(partBytes, 0, temp, cur, partBytes.length);
            cur = cur + partBytes.length;
        }
        byte[] finalData = new byte[cur];
        System.arraycopy(temp, 0, finalData, 0, cur);
        deviceCommunicator.sendCommand(new PosCommand(0x10, 0x80, 5, finalData));
        PosResponse response = deviceCommunicator.receiveCommandWaitResult2(5);
        if (!qposService.isResponseValid(response)) {
            return;
        }
        // Only a zero result code produces a callback; any other code returns silently.
        if (response.getResultCode() == 0) {
            String encryptedBlock = ByteUtils.byteArray2Hex(response.subArray(0, response.length()));
            qposService.onReturnConverEncryptedBlockFormat(encryptedBlock);
        }


    }

    /**
     * Same check as isCardExist, with the same one-byte rule, but reported through
     * onQposIsCardExistInOnlineProcess.
     */
    protected boolean isCardExistInOnlineProcess(DeviceCommunicator deviceCommunicator, int cardTimeout) {
        PosResponse response = sendCardExistQuery(deviceCommunicator, cardTimeout);
        if (!qposService.isResponseValid(response)) {
            return false;
        }

        String cardStatus = ByteUtils.byteArray2Hex(response.subArray(0, response.length()));
        if (cardStatus.equals("00")) {
            qposService.onQposIsCardExistInOnlineProcess(false);
            return false;
        }
        if (cardStatus.equals("01")) {
            qposService.onQposIsCardExistInOnlineProcess(true);
            return true;
        }

        return false;
    }

}
