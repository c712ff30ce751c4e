// Stand-in for the A01 native EMV kernel (a JNI library that can't be had): a small host kernel
// that runs a contact EMV flow by asking EmvHandler's poller for each step through the status
// word and the shared buffer (power on, APDUs, application choice, card number, PIN, online and
// its result), as the native kernel does. It reads the applications (tag 50 of the payment
// directory) and the PAN (tag 5A of record 1) from the card; it checks no cryptogram.
package com.gardazo.xpos;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class A01Kernel {
    private static final int POWER_ON = 1, ICC_TRANSMIT = 3, GET_PIN = 4, SELECT_APP = 5, GET_CARD_NO = 6,
            GO_ONLINE = 8, GO_ONLINE_RESULT = 9, NODATA_PACKET = 11, DONE = 13;
    private static A01Kernel instance;

    private volatile int status = 0;
    private volatile byte[] buf = new byte[0];
    private volatile int bufLen = 0;
    private byte[] amount = new byte[0];
    private byte[] currency = new byte[0];
    private byte[] dateTime = new byte[0];
    private int forceOnline = 0;
    private int selectedApp = 0;
    private byte[] pin = new byte[0];
    private byte[] lastTlv = new byte[0];

    public static synchronized A01Kernel getInstance() {
        if (instance == null) {
            instance = new A01Kernel();
        }
        return instance;
    }

    public int java_get_emv_status() {
        return status;
    }

    public void java_set_emv_status(byte s) {
        status = s;
    }

    public byte[] java_get_jni_temp_buf() {
        return buf;
    }

    public int java_get_jni_temp_buf_len() {
        return buf.length;
    }

    public void java_set_jni_temp_buf(byte[] data, int len) {
        buf = data;
        bufLen = len;
    }

    public void java_set_emv_pin(byte[] data, int len) {
        pin = java.util.Arrays.copyOf(data, len);
    }

    public void java_set_emv_app(int index) {
        selectedApp = index;
    }

    public void java_set_data_encryption_mode(byte[] mode, int len) {
        AppLog.debug("kernel encryption mode " + ByteUtils.byteArray2Hex(mode));
    }

    public int java_initializeEMVFile() {
        return 0;
    }

    public int java_initializeEMVOper() {
        return 0;
    }

    public void java_initEMVSession() {
        selectedApp = 0;
        pin = new byte[0];
        lastTlv = new byte[0];
    }

    public void java_set_start_with_force_online(int force) {
        forceOnline = force;
    }

    public void java_set_trans_datatime(byte[] data, int len) {
        dateTime = java.util.Arrays.copyOf(data, Math.min(len, data.length));
    }

    public void java_set_amount(byte[] data, int len) {
        amount = java.util.Arrays.copyOf(data, len);
    }

    public void java_set_trans_currency_code(byte[] data, int len) {
        currency = java.util.Arrays.copyOf(data, len);
    }

    public void java_a01kernel_init() {
        status = 0;
    }

    public void java_a01kernel_release() {
        status = 0;
    }

    // asks the poller for one step and waits (at most two minutes) for it to be done
    private byte[] ask(int step, byte[] data) {
        buf = data;
        bufLen = data.length;
        status = step;
        long end = System.currentTimeMillis() + 120000;
        while (status != DONE && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                break;
            }
        }
        status = 0;
        return buf;
    }

    private byte[] apdu(String hex) {
        byte[] r = ask(ICC_TRANSMIT, ByteUtils.hex2Byte(hex));
        return r.length >= 2 && r[r.length - 2] == (byte) 0x90 && r[r.length - 1] == 0 ? r : null;
    }

    // the values of every tag found, walking constructed tags (first bit 0x20) into their content
    private static void find(byte[] d, int from, int to, int tag, List<byte[]> found) {
        int i = from;
        while (i + 1 < to) {
            int t = d[i++] & 0xFF;
            if ((t & 0x1F) == 0x1F) t = (t << 8) | (d[i++] & 0xFF);
            int len = d[i++] & 0xFF;
            if (i + len > to) return;
            if (t == tag) found.add(java.util.Arrays.copyOfRange(d, i, i + len));
            if (((t > 0xFF ? t >> 8 : t) & 0x20) != 0) find(d, i, i + len, tag, found);
            i += len;
        }
    }

    private static byte[] first(byte[] d, int tag) {
        List<byte[]> found = new ArrayList<byte[]>();
        if (d != null) find(d, 0, d.length - 2, tag, found);
        return found.isEmpty() ? null : found.get(0);
    }

    private static String panText(byte[] pan) {
        String hex = ByteUtils.byteArray2Hex(pan);
        int f = hex.indexOf('F');
        return f < 0 ? hex : hex.substring(0, f);
    }

    // card number of the card in the reader (type 1) or its first record (other types)
    public byte[] java_get_icc_card_no(int timeout, byte type) {
        if (ask(POWER_ON, new byte[0]).length == 0) {
            return new byte[0];
        }
        byte[] record = apdu("00B2010C00");
        byte[] pan = first(record, 0x5A);
        if (type == 1) {
            return pan == null ? new byte[0] : panText(pan).getBytes();
        }
        return record == null ? new byte[0] : java.util.Arrays.copyOf(record, record.length - 2);
    }

    public byte[] java_get_tag(byte[] tag) {
        byte[] v = first(lastTlv, ByteUtils.byteArray2Int(tag));
        return v == null ? new byte[0] : v;
    }

    // the online data as the device would give it: here the plain TLV
    public byte[] java_get_packet_emv_online_data(byte[] data) {
        return data;
    }

    private static void tlv(ByteArrayOutputStream out, int tag, byte[] value) {
        if (tag > 0xFF) out.write(tag >> 8);
        out.write(tag);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    // the EMV result packet EmvHandler.parseEmvResponse reads
    private static byte[] resultPacket(int transResult, int packType, byte[] tlv) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        out.write(transResult);
        out.write(packType);
        out.write(0);
        out.write(1);
        out.write(0);
        out.write(tlv.length >> 8);
        out.write(tlv.length);
        out.write(tlv, 0, tlv.length);
        return out.toByteArray();
    }

    public void java_startEmvApp(byte type) {
        if (ask(POWER_ON, new byte[0]).length == 0) {
            ask(NODATA_PACKET, new byte[]{49});
            return;
        }
        byte[] fci = apdu("00A404000E325041592E5359532E444446303100");
        List<byte[]> apps = new ArrayList<byte[]>();
        if (fci != null) find(fci, 0, fci.length - 2, 0x50, apps);
        if (apps.isEmpty()) {
            ask(NODATA_PACKET, new byte[]{68});
            return;
        }
        if (apps.size() > 1) {
            ByteArrayOutputStream list = new ByteArrayOutputStream();
            list.write(apps.size());
            for (byte[] label : apps) {
                list.write(0);
                list.write(0);
                list.write(label.length);
                list.write(label, 0, label.length);
            }
            ask(SELECT_APP, list.toByteArray());
            if (selectedApp < 0 || selectedApp >= apps.size()) {
                ask(NODATA_PACKET, new byte[]{69});
                return;
            }
        }
        byte[] pan = first(apdu("00B2010C00"), 0x5A);
        if (pan == null) {
            ask(NODATA_PACKET, new byte[]{68});
            return;
        }
        byte[] panText = panText(pan).getBytes();
        ask(GET_CARD_NO, panText);
        ask(GET_PIN, new byte[]{0, 4, 12});
        if (bufLen < 0) {
            ask(NODATA_PACKET, new byte[]{40});
            return;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        tlv(data, 0x5A, pan);
        tlv(data, 0x9F02, amount);
        tlv(data, 0x5F2A, currency);
        tlv(data, 0x9A, java.util.Arrays.copyOfRange(dateTime, 1, Math.min(4, dateTime.length)));
        tlv(data, 0x9F39, new byte[]{(byte) (forceOnline == 1 ? 0x01 : 0x05)});
        lastTlv = data.toByteArray();
        byte[] host = ask(GO_ONLINE, resultPacket(0x03, 0x00, lastTlv));
        byte[] answer = first(java.util.Arrays.copyOf(host, host.length + 2), 0x8A);
        boolean approved = answer != null && answer.length == 2 && answer[0] == 0x30 && answer[1] == 0x30;
        ask(GO_ONLINE_RESULT, resultPacket(approved ? 0x01 : 0x02, approved ? 0x03 : 0x06, lastTlv));
    }
}
