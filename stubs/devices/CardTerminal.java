// Stand-in for the card terminal (a device), answering the SDK's 'M' commands by class and code:
// identity (POS id, device info, KSN, public key, configuration), RSA session keys, buzzer, sleep and
// shutdown times, key check values, keys, encryption (DES under its data key), signature,
// the trade (the card that is "presented": ICC, MCR, NFC or none), the device-run EMV flow
// (application list, PIN, online request, approval when the host answers 8A023030), contact and
// contactless cards (power, APDUs of a card that knows SELECT and READ RECORD), batch APDUs
// (DES under its data key), card reads (a chip card is left to the host kernel), the trade log of
// the trades it ran, and firmware upgrade frames.
// Commands it does not know get 0x35 (not available).
package devices;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CardTerminal extends MFrameDevice {
    public volatile String card = "ICC";
    public volatile String[] apps = {"VISA CREDIT"};
    public volatile boolean pinRequired = true;
    public volatile boolean showCardNo = false;
    public final String pan = "4761739001010010";
    public final String posId = "0102030405060708";
    public volatile String lastPin;
    public volatile String lastOnlineData;
    private int buzzerStatus = 1;
    private int sleepModeTime = 300;
    private final byte[] dataKey = hex("0123456789ABCDEF");
    private final List<byte[]> tradeLog = new ArrayList<byte[]>();
    private boolean iccPowered = false;
    private byte[] amountAscii = new byte[0];

    private static java.security.KeyPair rsa;

    // RSA session keys: the register text, the device's RSA public key (2-byte lengths), a fresh
    // 16-byte session key encrypted under the all-zero DES key, and its check value
    private static synchronized java.security.interfaces.RSAPublicKey publicKey() throws Exception {
        if (rsa == null) {
            java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            rsa = g.generateKeyPair();
        }
        return (java.security.interfaces.RSAPublicKey) rsa.getPublic();
    }

    private Answer sessionKey() {
        try {
            java.security.interfaces.RSAPublicKey pub = publicKey();
            byte[] mod = pub.getModulus().toByteArray();
            mod = mod[0] == 0 ? Arrays.copyOfRange(mod, 1, mod.length) : mod;
            byte[] exp = pub.getPublicExponent().toByteArray();
            byte[] key = new byte[16];
            new java.security.SecureRandom().nextBytes(key);
            Cipher zero = Cipher.getInstance("DES/ECB/NoPadding");
            zero.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[8], "DES"));
            Cipher kcv = Cipher.getInstance("DES/ECB/NoPadding");
            kcv.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
            byte[] reg = "REG1".getBytes();
            return ok(0, cat(new byte[]{(byte) reg.length}, reg, new byte[]{(byte) (mod.length >> 8), (byte) mod.length}, mod,
                    new byte[]{0, (byte) exp.length}, exp, fields(zero.doFinal(key), Arrays.copyOf(kcv.doFinal(new byte[8]), 3))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (tag > 0xFF) b.write(tag >> 8);
        b.write(tag);
        b.write(value.length);
        b.write(value, 0, value.length);
        return b.toByteArray();
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) b.write(p, 0, p.length);
        return b.toByteArray();
    }

    private byte[] des(byte[] data) {
        try {
            Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(dataKey, "DES"));
            return c.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // the card's answer to an APDU: SELECT gives the application labels, READ RECORD the PAN
    private byte[] cardApdu(byte[] apdu) {
        if (apdu.length >= 2 && (apdu[1] & 0xFF) == 0xA4) {
            ByteArrayOutputStream list = new ByteArrayOutputStream();
            for (String a : apps) {
                byte[] t = tlv(0x61, tlv(0x50, a.getBytes()));
                list.write(t, 0, t.length);
            }
            return cat(tlv(0x6F, list.toByteArray()), hex("9000"));
        }
        if (apdu.length >= 2 && (apdu[1] & 0xFF) == 0xB2) {
            return cat(tlv(0x70, cat(tlv(0x5A, hex(pan)), tlv(0x5F24, hex("301231")))), hex("9000"));
        }
        return hex("6D00");
    }

    // the EMV result packet: reply type, transaction result, packing, script result, force accept, ICC data
    private static byte[] emvResult(int transResult, int packType, byte[] tlv) {
        return cat(new byte[]{0, 0, (byte) transResult, (byte) packType, 0, 1, 0,
                (byte) (tlv.length >> 8), (byte) tlv.length}, tlv);
    }

    private byte[] iccData() {
        return cat(tlv(0x5A, hex(pan)), tlv(0x9F02, amountAscii), tlv(0x95, hex("0000000000")));
    }

    // the next step of the EMV flow after the application is chosen: the card number to confirm (0x43), or on
    private Answer afterApp() {
        return showCardNo ? new Answer(0x43, 0, pan.getBytes()) : afterCardNo();
    }

    private Answer afterCardNo() {
        if (pinRequired) {
            return ok(0x0A, new byte[0]);
        }
        return ok(0, emvResult(0x03, 0x00, iccData()));
    }

    // swiped or tapped card data: ICC data (empty), two bytes, the tracks, then text fields
    private byte[] cardData() {
        byte[] track2 = des((pan + "=30121011234").getBytes());
        return cat(new byte[]{0, 0, 0, 0}, fields(new byte[0], track2, new byte[0], "1".getBytes(),
                (pan.substring(0, 6) + "******" + pan.substring(12)).getBytes(), new byte[0], "101".getBytes(),
                "CARD/HOLDER".getBytes(), new byte[0], hex("FFFF9876543210E00001"), new byte[0]));
    }

    @Override
    protected Answer answer(int cls, int code, int param, byte[] d) {
        switch ((cls << 8) | code) {
            case 0x1000: // POS id
                return ok(0, fields(hex("A1A2A3A4"), hex(posId), "MERCHANT".getBytes(), "GZ".getBytes()));
            case 0x10F3: // RSA session keys
                return sessionKey();
            case 0x21A0: // the device's public key
                try {
                    byte[] mod = publicKey().getModulus().toByteArray();
                    return ok(0, mod[0] == 0 ? Arrays.copyOfRange(mod, 1, mod.length) : mod);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            case 0x1080: // convert an encrypted block: its parts, under the data key
            case 0xFF01: // MPPESL message
                return ok(0, des(Arrays.copyOfRange(d, cls == 0x10 ? 1 : 0, d.length)));
            case 0x1810: // signature of the text shown
                return ok(0, ("SIG:" + hex(Arrays.copyOf(des(d), 4))).getBytes());
            case 0x20E0: // shutdown time
                return ok(0, new byte[]{0, 0, 0x0E, 0x10});
            case 0x41B0: // device configuration: type and length asked
                return ok(0, d);
            case 0x1130: // device info
                return ok(0, fields("B1.0".getBytes(), "F2.3".getBytes(), "H10".getBytes(), hex("0FA0"),
                        hex("01"), hex("00"), hex("01"), hex("01"), hex("00"), hex("01"), hex("00"), hex("01"),
                        new byte[]{80}));
            case 0x1140: // KSN
                return ok(0, fields(hex("11223344"), hex("FFFF9876543210E00001"), hex("FFFF9876543210E00002"),
                        hex("FFFF9876543210E00003")));
            case 0x1121: // encrypt: 2 zero bytes, check sum, key index, 2-byte length, data
                return ok(0, des(Arrays.copyOfRange(d, Math.min(d.length, 6), d.length)));
            case 0x1141: // add key
            case 0x3060: // management key
            case 0x2150: // BLE PIN
            case 0x17C0: // buzzer time
            case 0x20D0: // sleep time
                return ok(d.length == 0 ? 1 : 0, new byte[0]);
            case 0x1790: // buzzer
                return ok(0, new byte[0]);
            case 0x2310: // buzzer status
                buzzerStatus = d.length > 0 ? d[0] : buzzerStatus;
                return ok(0, new byte[0]);
            case 0x2311:
                return ok(0, new byte[]{(byte) buzzerStatus});
            case 0x2270: // sleep mode time
                sleepModeTime = ((d[0] & 0xFF) << 24) | ((d[1] & 0xFF) << 16) | ((d[2] & 0xFF) << 8) | (d[3] & 0xFF);
                return ok(0, new byte[0]);
            case 0x2280:
                return ok(0, new byte[]{(byte) (sleepModeTime >> 24), (byte) (sleepModeTime >> 16),
                        (byte) (sleepModeTime >> 8), (byte) sleepModeTime});
            case 0x2320: { // key check values: index, type (FF all), length
                byte[] kcv = Arrays.copyOf(des(new byte[8]), d[4]);
                return ok(0, (d[3] & 0xFF) == 0xFF ? cat(kcv, kcv, kcv, kcv, kcv, new byte[30]) : kcv);
            }
            case 0x1610: // trade
                amountAscii = Arrays.copyOfRange(d, 6, 6 + d[5]);
                if ("ICC".equals(card)) return ok(1, new byte[0]);
                if ("MCR".equals(card)) return ok(0, cardData());
                if ("NFC".equals(card)) return ok(2, cardData());
                return ok(6, new byte[0]);
            case 0x16B0: // card read: a chip card is read by the host kernel (0x49), otherwise the number or card data
                if ("ICC".equals(card)) return new Answer(0x49, 0, new byte[0]);
                return ok(0, d[0] == 1 ? pan.getBytes() : cardData());
            case 0x1630: { // EMV start
                if (apps.length > 1) {
                    ByteArrayOutputStream list = new ByteArrayOutputStream();
                    list.write(apps.length);
                    for (String a : apps) {
                        list.write(0);
                        list.write(0);
                        list.write(a.length());
                        list.write(a.getBytes(), 0, a.length());
                    }
                    return ok(2, list.toByteArray());
                }
                return afterApp();
            }
            case 0x1631: // application chosen
                return (d[0] & 0xFF) < apps.length ? afterApp() : ok(0, emvResult(0x02, 0x06, new byte[0]));
            case 0x1634: // the host's answer to the card number: 1 go on
                return d[0] == 1 ? afterCardNo() : ok(0, emvResult(0x02, 0x06, new byte[0]));
            case 0x1632: // PIN: flag (00 cancel, 01 set, FF none), length, PIN
                if (d[0] == 0) return ok(0, emvResult(0x02, 0x06, iccData()));
                lastPin = new String(d, 2, d[1] & 0xFF);
                return ok(0, emvResult(0x03, 0x00, iccData()));
            case 0x1640: { // online result
                lastOnlineData = hex(d);
                boolean approved = lastOnlineData.contains("8A023030");
                byte[] result = emvResult(approved ? 0x01 : 0x02, approved ? 0x03 : 0x06, iccData());
                tradeLog.add(cat(new byte[]{0}, emvResult(approved ? 0x01 : 0x02, approved ? 0x03 : 0x06,
                        cat(hex("9900"), iccData()))));
                return ok(0, result);
            }
            case 0x1660: // ICC power on: result, KSN, ATR length twice, ATR
                if (!"ICC".equals(card)) return ok(0, new byte[]{0});
                iccPowered = true;
                return ok(0, cat(new byte[]{1}, hex("FFFF9876543210E00004"), new byte[]{4, 4}, hex("3B021450")));
            case 0x1670: // ICC APDU: type, lengths, card answer
            case 0x1710: { // NFC APDU
                if (cls == 0x16 && !iccPowered) return ok(0, new byte[]{0});
                byte[] r = cardApdu(d);
                return ok(0, cat(new byte[]{1, (byte) r.length, (byte) r.length}, r));
            }
            case 0x1680: // ICC power off
                iccPowered = false;
                return ok(0, new byte[0]);
            case 0x16C0: { // batch APDU: type, header (7), 80, then the command
                int type = d[0] & 0xFF;
                byte[] body = Arrays.copyOfRange(d, 9, d.length);
                if (type == 0xFE) return ok(0, cardApdu(body));
                byte[] blocks = Arrays.copyOfRange(body, 5, body.length);
                byte[] enc = des(blocks);
                return ok(0, cat(type == 0x15 ? Arrays.copyOfRange(enc, enc.length - 8, enc.length) : enc, hex("9000")));
            }
            case 0x1700: // NFC power on: result, ATR (10), card type, UID length, UID
                if (!"NFC".equals(card)) return ok(0, new byte[]{0});
                return ok(0, cat(new byte[]{1}, hex("3B8F8001804F0CA00000"), new byte[]{2, 4}, hex("A1B2C3D4")));
            case 0x1720: // NFC power off
                return ok(0, new byte[0]);
            case 0x1770: // card present
                return ok(0, new byte[]{(byte) ("ICC".equals(card) ? 1 : 0)});
            case 0x17B0: { // trade log: 00 clear, 01 count, 02 one (4-byte index), 03 clear one, 04 clear last
                int op = d[0];
                if (op == 1) return ok(0, new byte[]{(byte) tradeLog.size(), 0});
                if (op == 0) tradeLog.clear();
                if (op == 2 || op == 3) {
                    int i = d[4] & 0xFF;
                    if (i >= tradeLog.size()) return ok(1, new byte[0]);
                    if (op == 2) return ok(0, tradeLog.get(i));
                    tradeLog.remove(i);
                }
                if (op == 4 && !tradeLog.isEmpty()) tradeLog.remove(tradeLog.size() - 1);
                return ok(0, new byte[0]);
            }
            case 0xF001: { // upgrade data: its last byte is the XOR of the others
                byte x = 0;
                for (int i = 0; i < d.length - 1; i++) x ^= d[i];
                return new Answer(d.length > 0 && x == d[d.length - 1] ? 0x24 : 0x27, 0, new byte[0]);
            }
            default:
                return new Answer(0x35, 0, new byte[0]);
        }
    }

    // an upgrade frame is taken when its checksum (byte 11) holds
    @Override
    protected boolean upgrade(byte[] f) {
        byte x = 0;
        for (int i = 0; i < f.length; i++) if (i != 11) x ^= f[i];
        return x == f[11];
    }
}
