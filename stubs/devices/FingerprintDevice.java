// Stand-in for the fingerprint / display device (a device): a card terminal (see CardTerminal)
// that also shows text (class 0x41 code 0x10) and carries
// fingerprint messages (0x41 0xA0). Those come in segments (index byte, or FF for the last) that
// join into chunks "000002xx" + sequence + escaped payload (1B 12 = 11, 1B 14 = 13, 1B 1B = 1B) +
// CRC-16/XMODEM (low byte first) + "1B03". A bad CRC is answered B6. The payload 0501002F asks
// for the module information (tags 29 product, 2B sensor, 2A software, 2-byte little-endian
// lengths); any other payload is the fingerprint data the host sends, answered with its CRC.
// Answers: 3 bytes, E1 (one frame), the sequence, the payload, CRC and trailer.
package devices;

import java.io.ByteArrayOutputStream;

public class FingerprintDevice extends CardTerminal {
    public volatile String shownText;
    public final String product = "Product Name: FP20 Board OEM S/N: 7731 OEM P/N: 5";
    private final ByteArrayOutputStream segments = new ByteArrayOutputStream();
    private final ByteArrayOutputStream chunks = new ByteArrayOutputStream();

    private static int crc16(byte[] d) {
        int reg = 0;
        for (byte b : d) {
            reg ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) reg = (reg & 0x8000) != 0 ? (reg << 1) ^ 0x1021 : reg << 1;
        }
        return reg & 0xFFFF;
    }

    private static byte[] unescape(byte[] d, int from, int to) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = from; i < to; i++) {
            if (d[i] == 0x1B && i + 1 < to) {
                int n = d[++i];
                out.write(n == 0x12 ? 0x11 : n == 0x14 ? 0x13 : n);
            } else {
                out.write(d[i]);
            }
        }
        return out.toByteArray();
    }

    private static byte[] le16tlv(int tag, String text) {
        byte[] v = text.getBytes();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(tag);
        b.write(v.length);
        b.write(v.length >> 8);
        b.write(v, 0, v.length);
        return b.toByteArray();
    }

    // the payload of one chunk (4-byte position, sequence, escaped payload, CRC low byte first, 1B 03), null on a bad CRC
    private static byte[] payload(byte[] chunk) {
        byte[] payload = unescape(chunk, 5, chunk.length - 4);
        int crc = crc16(payload);
        boolean good = (chunk[chunk.length - 4] & 0xFF) == (crc & 0xFF) && (chunk[chunk.length - 3] & 0xFF) == (crc >> 8);
        return good ? payload : null;
    }

    private Answer message(byte[] payload, int seq) {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        if (hex(payload).equals("0501002F")) {
            byte[][] tags = {le16tlv(0x29, product), le16tlv(0x2B, "Optical 500dpi"), le16tlv(0x2A, "SW 3.1")};
            for (byte[] t : tags) answer.write(t, 0, t.length);
        } else {
            int crc = crc16(payload);
            answer.write(crc >> 8);
            answer.write(crc);
        }
        byte[] a = answer.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0, 0, 2, (byte) 0xE1, (byte) seq}, 0, 5);
        out.write(a, 0, a.length);
        out.write(new byte[]{0, 0, 0x1B, 0x03}, 0, 4);
        return ok(0, out.toByteArray());
    }

    @Override
    protected Answer answer(int cls, int code, int param, byte[] d) {
        if (cls == 0x41 && code == 0x10) {
            shownText = d.length > 2 ? new String(d, 1, d.length - 2) : "";
            return ok(0, new byte[0]);
        }
        if (cls != 0x41 || code != 0xA0) {
            return super.answer(cls, code, param, d);
        }
        // segments: index 00 then the text; index 01.. and the last (FF) have two zero bytes first,
        // unless the last is the only one (FF, then the chunk's 000002)
        boolean last = (d[0] & 0xFF) == 0xFF;
        int skip = d[0] == 0 || (last && d.length > 3 && d[3] == 0x02) ? 1 : 3;
        segments.write(d, skip, d.length - skip);
        if (!last) {
            return ok(0, new byte[0]);
        }
        byte[] chunk = segments.toByteArray();
        segments.reset();
        byte[] payload = payload(chunk);
        if (payload == null) {
            chunks.reset();
            return ok(0xB6, new byte[0]);
        }
        chunks.write(payload, 0, payload.length);
        int position = chunk[3] & 0xFF;
        if (position == 0x41 || position == 0x01) {
            return ok(0, new byte[0]);
        }
        byte[] whole = chunks.toByteArray();
        chunks.reset();
        return message(whole, chunk[4] & 0xFF);
    }
}
