// Stand-in for the RFID sled device (the sled controller, its RF module and barcode module, and the
// tags in its field): it answers frames behind the link's two streams (a Bluetooth socket or a
// serial port), as the sled does. Frames: H0 H1 04 LENhi LENlo payload SUMhi SUMlo.
package device.sled;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StandInSled {

    /** A tag in the field: its four memory banks (reserved, EPC, TID, user), word addressed. */
    public static final class Tag {
        final byte[][] banks = new byte[4][];
        /**
         * Every tag reports this same fixed signal strength on every read in this stub, whereas a
         * real reader reports a strength measured for each read.
         */
        final int rssi = -550;
        byte[] key;
        boolean keyActive;
        int lockBits;

        /** epc: hex text of whole words; the EPC bank gets a CRC word and the PC word before it. */
        public Tag(String epc, String tid, String user) {
            byte[] epcBytes = hex(epc);
            banks[0] = new byte[8];
            // On an EPC Gen2 tag, the first word of the EPC bank is a CRC-16 computed over the PC
            // word and the EPC. In this stub that word is left zero. Of the PC word, only its top
            // five bits (the EPC length in words) are set.
            banks[1] = new byte[4 + epcBytes.length];
            int pc = (epcBytes.length / 2) << 11;
            banks[1][2] = (byte) (pc >> 8);
            banks[1][3] = (byte) pc;
            System.arraycopy(epcBytes, 0, banks[1], 4, epcBytes.length);
            banks[2] = hex(tid);
            banks[3] = hex(user);
        }

        public String read(int bank, int word, int words) {
            return toHex(Arrays.copyOfRange(banks[bank], word * 2, (word + words) * 2));
        }
    }

    // sled settings by the sled command that reads them
    public final Map<Integer, Integer> values = new HashMap<>();
    public final Map<Integer, String> texts = new HashMap<>();
    /** RF module registers and OEM data. */
    public final Map<Integer, Integer> registers = new HashMap<>();
    public final Map<Integer, Integer> oem = new HashMap<>();
    private final Map<Integer, Integer> barcodeParams = new HashMap<>();
    public final List<Tag> field = new ArrayList<>();
    /** The barcode in front of the barcode module, read when a scan starts (none: nothing is read). */
    public volatile String barcode;
    /** The sled and RF firmware images installed: byte sums. */
    public volatile int sledImageSum;
    public volatile int moduleImageSum;
    /** Every command frame received, in order. */
    private final List<byte[]> received = new ArrayList<>();

    private final InputStream fromHost;
    private final OutputStream toHost;
    private final LinkedBlockingQueue<byte[]> commands = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Integer> acks = new LinkedBlockingQueue<>();
    private final ConcurrentLinkedQueue<byte[]> outgoing = new ConcurrentLinkedQueue<>();
    private final List<int[]> selection = new ArrayList<>();
    private final List<byte[]> selectionMasks = new ArrayList<>();
    private volatile boolean running;
    private volatile boolean streaming;
    private volatile boolean corruptNext;
    private volatile int silentCommand = -1;
    private boolean selectionEnabled;
    private boolean inventory;
    private int[] custom;
    private int dutyCycle;
    private long nextRound;
    private int round;
    private byte[] pendingAccess;
    private int fwSize;
    private int fwSum;
    private int fwNext;
    private int fwMode;

    public StandInSled(InputStream fromHost, OutputStream toHost) {
        this.fromHost = fromHost;
        this.toHost = toHost;
        texts.put(0, "SLEDFW-20190412 V1.0");
        texts.put(6, "SLED0001");
        texts.put(9, "RFR900N000000001");
        texts.put(23, "BT-4.2.1");
        texts.put(24, "BOOT-20180101 V1.0");
        texts.put(0xA3, "BCM-3.1");
        for (int preset = 0xB9; preset <= 0xBF; preset += 2) {
            texts.put(preset, "");
        }
        values.put(1, 80);
        values.put(7, 0);
        values.put(8, 1);
        values.put(17, 1);
        values.put(18, 2);
        values.put(19, 1);
        values.put(20, 1);
        values.put(21, 1);
        values.put(22, 1);
        values.put(25, 1);
        values.put(27, 5);
        values.put(0xB5, 1);
        values.put(0xB7, 0);
        resetModule();
        barcodeParams.put(1, 1);
        barcodeParams.put(136, 20);
    }

    private void resetModule() {
        registers.put(19, 200);
        registers.put(22, 0x0102);
        registers.put(26, 0);
        registers.put(28, 15);
        registers.put(31, 300);
        registers.put(33, 4);
        registers.put(40, 1);
        oem.put(352, 0);
        oem.put(353, 0);
    }

    public void start() {
        running = true;
        Thread reader = new Thread(this::readLoop, "StandInSled-reader");
        Thread worker = new Thread(this::workLoop, "StandInSled-worker");
        reader.setDaemon(true);
        worker.setDaemon(true);
        reader.start();
        worker.start();
    }

    public void stop() {
        running = false;
    }

    /** The next frame sent goes out with a wrong checksum (once). */
    public void corruptNextFrame() {
        corruptNext = true;
    }

    /** Commands with this code (sled code, or RF command byte) get no answer, as a hung sled. */
    public void ignoreCommand(int code) {
        silentCommand = code;
    }

    /** A sled notification: subcode and argument (trigger 0/1, battery 2, mode key 3, hotswap 11, ...). */
    public void notifyHost(int subcode, int argument) {
        outgoing.add(frame(0x63, 0x60, new byte[] {(byte) subcode, (byte) argument, 0, 0}));
    }

    public List<byte[]> receivedCopy() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    // ---- link ----

    private void readLoop() {
        byte[] buffer = new byte[0];
        byte[] chunk = new byte[1024];
        try {
            while (running) {
                int n = fromHost.available();
                if (n <= 0) {
                    sleep(1);
                    continue;
                }
                int read = fromHost.read(chunk, 0, Math.min(n, chunk.length));
                if (read < 0) {
                    break;
                }
                byte[] joined = Arrays.copyOf(buffer, buffer.length + read);
                System.arraycopy(chunk, 0, joined, buffer.length, read);
                buffer = extractFrames(joined);
            }
        } catch (IOException e) {
            // the host closed the link
        }
        running = false;
    }

    private byte[] extractFrames(byte[] data) {
        int i = 0;
        while (data.length - i >= 7) {
            int h0 = data[i] & 0xFF;
            int h1 = data[i + 1] & 0xFF;
            boolean header = (h0 == 0x43 && h1 == 0x40) || (h0 == 0x53 && h1 == 0x50) || (h0 == 0x73 && h1 == 0x70);
            if (!header || data[i + 2] != 4) {
                i++;
                continue;
            }
            int length = (data[i + 3] & 0xFF) << 8 | (data[i + 4] & 0xFF);
            if (length < 7) {
                i++;
                continue;
            }
            if (data.length - i < length) {
                break;
            }
            byte[] frame = Arrays.copyOfRange(data, i, i + length);
            i += length;
            if (sum(frame, length - 2) != ((frame[length - 2] & 0xFF) << 8 | (frame[length - 1] & 0xFF))) {
                continue;
            }
            if (h0 == 0x53 && (frame[5] & 0xFF) == 0x7E) {
                acks.add(frame[6] & 0xFF);
                continue;
            }
            synchronized (received) {
                received.add(frame);
            }
            commands.add(frame);
        }
        return Arrays.copyOfRange(data, i, data.length);
    }

    private void workLoop() {
        try {
            while (running) {
                byte[] out;
                while ((out = outgoing.poll()) != null) {
                    send(out);
                }
                byte[] command = commands.poll(5, TimeUnit.MILLISECONDS);
                if (command != null) {
                    handle(command);
                }
                if ((inventory || custom != null) && System.currentTimeMillis() >= nextRound) {
                    inventoryRound();
                    nextRound = System.currentTimeMillis() + 20 + dutyCycle;
                }
            }
        } catch (IOException | InterruptedException e) {
            // the host closed the link
        }
        running = false;
    }

    /**
     * Until the sled announces stream mode (notification 12), every frame waits for the host's
     * acknowledgement (sled code 0x7E) and is sent again when the host rejects it.
     */
    private void send(byte[] frame) throws IOException, InterruptedException {
        for (int attempt = 0; attempt < 3; attempt++) {
            byte[] wire = frame;
            if (corruptNext) {
                corruptNext = false;
                wire = frame.clone();
                wire[wire.length - 1] ^= 0x5A;
            }
            toHost.write(wire);
            toHost.flush();
            if (streaming) {
                return;
            }
            Integer ack = acks.poll(400, TimeUnit.MILLISECONDS);
            if (ack == null || ack == 1) {
                return;
            }
        }
    }

    private void startStreaming() throws IOException, InterruptedException {
        if (!streaming) {
            send(frame(0x63, 0x60, new byte[] {12, 0, 0, 0}));
            streaming = true;
        }
    }

    static byte[] frame(int h0, int h1, byte[] payload) {
        int length = payload.length + 7;
        byte[] frame = new byte[length];
        frame[0] = (byte) h0;
        frame[1] = (byte) h1;
        frame[2] = 4;
        frame[3] = (byte) (length >> 8);
        frame[4] = (byte) length;
        System.arraycopy(payload, 0, frame, 5, payload.length);
        int sum = sum(frame, length - 2);
        frame[length - 2] = (byte) (sum >> 8);
        frame[length - 1] = (byte) sum;
        return frame;
    }

    private static int sum(byte[] data, int n) {
        int sum = 0;
        for (int i = 0; i < n; i++) {
            sum += data[i] & 0xFF;
        }
        return sum & 0xFFFF;
    }

    // ---- commands ----

    private void handle(byte[] frame) throws IOException, InterruptedException {
        int h0 = frame[0] & 0xFF;
        int code = frame[5] & 0xFF;
        byte[] data = Arrays.copyOfRange(frame, 6, frame.length - 2);
        if (code == silentCommand) {
            return;
        }
        if (h0 == 0x43) {
            handleModule(code, data);
            return;
        }
        byte[] value = handleSled(code, data, h0 == 0x73);
        if (value == null) {
            return;
        }
        byte[] payload = new byte[value.length + 1];
        payload[0] = (byte) code;
        System.arraycopy(value, 0, payload, 1, value.length);
        send(frame(h0, frame[1] & 0xFF, payload));
        if (h0 == 0x73 && code == 0xE4 && values.get(25) != 0 && barcode != null) {
            send(frame(0x83, 0x80, barcode.getBytes()));
        }
    }

    private static int number(byte[] data) {
        int value = 0;
        for (byte b : data) {
            value = value << 8 | (b & 0xFF);
        }
        return value;
    }

    private static byte[] one(int value) {
        return new byte[] {(byte) value};
    }

    /** The value bytes of the reply, 255 for an unknown command; null for no reply. */
    private byte[] handleSled(int code, byte[] data, boolean barcodeModule) {
        boolean hasBarcode = values.get(25) != 0;
        switch (code) {
            case 0x7D:
                return null;
            case 0x96: case 0x90: case 0x85: case 0x86: case 0x89: case 0x93: case 0x94: case 0xB4: case 0xB6:
                // read back by the matching get (0x96 by 27, 0xB4 by 0xB5); the barcode ones need the module
                if (code >= 0xB0 && !hasBarcode) {
                    return one(255);
                }
                values.put(code == 0x96 ? 27 : code == 0x90 ? 7 : code == 0x85 ? 17 : code == 0x86 ? 18
                        : code == 0x89 ? 19 : code == 0x93 ? 21 : code == 0x94 ? 22 : code + 1, number(data));
                return one(0);
            case 0x83:
                texts.put(6, new String(data));
                return one(0);
            case 0xB8: case 0xBA: case 0xBC: case 0xBE:
                if (!hasBarcode) {
                    return one(255);
                }
                texts.put(code + 1, new String(data));
                return one(0);
            case 0xA0:
                values.put(7, 0);
                values.put(17, 1);
                values.put(18, 2);
                values.put(27, 5);
                return one(0);
            case 0xB3:
                if (!hasBarcode) {
                    return one(255);
                }
                barcodeParams.clear();
                return one(0);
            case 0xE9: case 0xEA: case 0xC5: case 0xC4: case 0xC1: case 0xC0: case 0xE4: case 0xE5:
                return one(hasBarcode && (code != 0xC1 || data.length <= 251) ? 0 : 255);
            case 0xC7: {
                Integer value = barcodeParams.get(param(data, data.length));
                return one(hasBarcode && value != null ? value : 255);
            }
            case 0xC6:
                if (!hasBarcode) {
                    return one(255);
                }
                barcodeParams.put(param(data, data.length - 1), data[data.length - 1] & 0xFF);
                return one(0);
            case 0xF0: case 0xF1: case 0xF2:
                return one(firmware(code - 0xF0, data, true));
            default:
                if (texts.containsKey(code) && (code != 0xA3 || barcodeModule)) {
                    return hasBarcode || code < 0xA3 ? texts.get(code).getBytes() : "255".getBytes();
                }
                if (values.containsKey(code)) {
                    return one(code >= 0xB0 && !hasBarcode ? 255 : values.get(code));
                }
                return one(255);
        }
    }

    private static int param(byte[] data, int n) {
        return n == 1 ? data[0] & 0xFF : ((data[0] & 0xFF) - 0xF0) << 8 | (data[1] & 0xFF);
    }

    /** Begin (0), block (1), end (2); 0 accepted, 1 image already installed (smart begin), 2 refused. */
    private int firmware(int step, byte[] data, boolean sled) {
        if (step == 0) {
            fwSize = number(Arrays.copyOfRange(data, 0, 4));
            fwMode = data[4];
            fwSum = 0;
            fwNext = 0;
            return 0;
        }
        if (step == 1) {
            int seq = (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
            if (seq != fwNext) {
                return 2;
            }
            fwNext++;
            for (int i = 2; i < data.length; i++) {
                fwSum += data[i] & 0xFF;
            }
            return 0;
        }
        if (number(data) != fwSum) {
            return 2;
        }
        if (sled) {
            sledImageSum = fwSum;
        } else {
            moduleImageSum = fwSum;
        }
        return 0;
    }

    // ---- RF module ----

    private void block(int kind, int status, int a, int b, int value, byte[] extra) throws IOException, InterruptedException {
        int n = extra == null ? 0 : extra.length;
        byte[] payload = new byte[8 + n];
        payload[0] = (byte) kind;
        payload[1] = (byte) status;
        payload[2] = (byte) a;
        payload[3] = (byte) b;
        payload[4] = (byte) (value >> 24);
        payload[5] = (byte) (value >> 16);
        payload[6] = (byte) (value >> 8);
        payload[7] = (byte) value;
        if (n > 0) {
            System.arraycopy(extra, 0, payload, 8, n);
        }
        send(frame(0x43, 0x40, payload));
    }

    private void packet(int type, byte[] body) throws IOException, InterruptedException {
        int words = (body.length + 3) / 4;
        int pad = words * 4 - body.length;
        byte[] payload = new byte[8 + words * 4];
        payload[0] = 1;
        payload[1] = (byte) pad;
        payload[2] = (byte) type;
        payload[3] = (byte) (type >> 8);
        payload[4] = (byte) words;
        payload[5] = (byte) (words >> 8);
        System.arraycopy(body, 0, payload, 8, body.length);
        send(frame(0x43, 0x40, payload));
    }

    private void handleModule(int code, byte[] d) throws IOException, InterruptedException {
        switch (code) {
            case 0x01: {
                int id = d[0] & 0xFF;
                Integer value = id == 36 ? Integer.valueOf(0) : registers.get(id);
                block(0x70, value == null ? 1 : 0, id, 0, value == null ? 0 : value, null);
                break;
            }
            case 0x02:
                block(0x71, writeRegister(d[0] & 0xFF, d), d[0], 0, 0, null);
                break;
            case 0x03: {
                int address = (d[0] & 0xFF) << 8 | (d[1] & 0xFF);
                Integer value = oem.get(address);
                block(0x72, 0, d[0], d[1], value == null ? 0 : value, null);
                break;
            }
            case 0x04:
                oem.put((d[0] & 0xFF) << 8 | (d[1] & 0xFF), number(Arrays.copyOfRange(d, 2, 6)));
                block(0x73, 0, d[0], d[1], 0, null);
                break;
            case 0x05: {
                int i = d[0];
                byte[] payload = new byte[48];
                payload[0] = 0x74;
                payload[1] = 1;
                payload[2] = (byte) i;
                if (i < selection.size()) {
                    int[] c = selection.get(i);
                    payload[1] = 0;
                    payload[3] = (byte) c[0];
                    payload[4] = (byte) c[1];
                    payload[5] = (byte) (c[2] >> 8);
                    payload[6] = (byte) c[2];
                    payload[7] = (byte) (c[3] >> 8);
                    payload[8] = (byte) c[3];
                    payload[9] = (byte) c[4];
                    byte[] mask = selectionMasks.get(i);
                    System.arraycopy(mask, 0, payload, 16, mask.length);
                }
                send(frame(0x43, 0x40, payload));
                break;
            }
            case 0x06: {
                int i = d[0];
                int total = d[1];
                while (selection.size() > total) {
                    selection.remove(selection.size() - 1);
                    selectionMasks.remove(selectionMasks.size() - 1);
                }
                int[] c = {d[2], d[3], (d[4] & 0xFF) << 8 | (d[5] & 0xFF), (d[6] & 0xFF) << 8 | (d[7] & 0xFF), d[8]};
                byte[] mask = Arrays.copyOfRange(d, 9, d.length);
                if (i < selection.size()) {
                    selection.set(i, c);
                    selectionMasks.set(i, mask);
                } else {
                    selection.add(c);
                    selectionMasks.add(mask);
                }
                block(0x75, 0, i, 0, 0, null);
                break;
            }
            case 0x08:
                selectionEnabled = d[0] == 1;
                block(0x76, 0, 0, 0, 0, null);
                break;
            case 0x09:
                resetModule();
                selection.clear();
                selectionMasks.clear();
                block(0x77, 0, 0, 0, 0, null);
                break;
            case 0x10:
                startStreaming();
                dutyCycle = (d[4] & 0xFF) << 8 | (d[5] & 0xFF);
                inventory = true;
                break;
            case 0x12:
                startStreaming();
                custom = new int[] {d[0], (d[1] & 0xFF) << 8 | (d[2] & 0xFF), (d[3] & 0xFF) << 8 | (d[4] & 0xFF)};
                break;
            case 0x11:
                pendingAccess = d;
                tryAccess();
                break;
            case 0x13:
                tam(d);
                break;
            case 0x20: case 0x21: case 0x22:
                block(0x78, firmware(code - 0x20, d, false), 0, 0, 0, null);
                break;
            case 0x40:
                inventory = false;
                custom = null;
                pendingAccess = null;
                send(frame(0x43, 0x40, new byte[] {0x40, 3, (byte) 0xBF, (byte) 0xFC, (byte) 0xBF, (byte) 0xFC, (byte) 0xBF, (byte) 0xFC}));
                break;
            default:
                block(0x7F, 1, code, 0, 0, null);
                break;
        }
    }

    private int writeRegister(int id, byte[] d) {
        int[] v = new int[4];
        for (int i = 0; i < 4; i++) {
            v[i] = (d[1 + 2 * i] & 0xFF) << 8 | (d[2 + 2 * i] & 0xFF);
        }
        if (id == 27) {
            selection.clear();
            selectionMasks.clear();
            return 0;
        }
        if (!registers.containsKey(id) || id == 22) {
            return 1;
        }
        if (id == 33) {
            registers.put(33, v[0]);
            if (v[1] != 0xFFFF) {
                registers.put(26, v[1]);
            }
            if (v[2] != 0xFFFF) {
                registers.put(28, v[2]);
            }
            return 0;
        }
        int limit = oem.get(353);
        registers.put(id, id == 31 && limit > 0 ? Math.min(v[0], limit) : v[0]);
        return 0;
    }

    private boolean matches(Tag tag) {
        if (!selectionEnabled) {
            return true;
        }
        for (int i = 0; i < selection.size(); i++) {
            int[] c = selection.get(i);
            byte[] bank = tag.banks[c[0] == 1 ? 1 : c[0]];
            byte[] mask = selectionMasks.get(i);
            for (int bit = 0; bit < c[3]; bit++) {
                int at = c[2] + bit;
                if (at / 8 >= bank.length) {
                    return false;
                }
                int tagBit = bank[at / 8] >> (7 - at % 8) & 1;
                int maskBit = mask[bit / 8] >> (7 - bit % 8) & 1;
                if (tagBit != maskBit) {
                    return false;
                }
            }
        }
        return true;
    }

    private Tag target() {
        for (Tag tag : field) {
            if (matches(tag)) {
                return tag;
            }
        }
        return null;
    }

    private void inventoryRound() throws IOException, InterruptedException {
        round++;
        for (Tag tag : new ArrayList<>(field)) {
            if (!matches(tag)) {
                continue;
            }
            byte[] epcBank = tag.banks[1];
            byte[] extra = new byte[0];
            if (custom != null) {
                byte[] bank = tag.banks[custom[0]];
                int from = custom[1] * 2;
                int to = from + custom[2] * 2;
                if (to > bank.length) {
                    continue;
                }
                extra = Arrays.copyOfRange(bank, from, to);
            }
            byte[] body = new byte[4 + epcBank.length - 2 + extra.length];
            body[0] = (byte) (tag.rssi >> 8);
            body[1] = (byte) tag.rssi;
            body[2] = (byte) (round * 37);
            body[3] = (byte) (round % 8);
            System.arraycopy(epcBank, 2, body, 4, epcBank.length - 2);
            System.arraycopy(extra, 0, body, 2 + epcBank.length, extra.length);
            packet(0x0005, body);
        }
    }

    /** Runs the pending access command on the first matching tag; with none in the field it waits. */
    private void tryAccess() throws IOException, InterruptedException {
        Tag tag = target();
        if (tag == null || pendingAccess == null) {
            return;
        }
        byte[] d = pendingAccess;
        pendingAccess = null;
        int op = d[0];
        int bank = d[1];
        int start = (d[2] & 0xFF) << 8 | (d[3] & 0xFF);
        int count = (d[4] & 0xFF) << 8 | (d[5] & 0xFF);
        byte[] password = Arrays.copyOfRange(d, 6, 10);
        byte[] data = Arrays.copyOfRange(d, 10, d.length);
        byte[] accessPassword = Arrays.copyOfRange(tag.banks[0], 4, 8);
        boolean open = number(accessPassword) == 0 || Arrays.equals(accessPassword, password);
        int status = 0;
        byte[] words = new byte[0];
        if (!open) {
            status = 4;
        } else if (op == 1) {
            if ((start + count) * 2 > tag.banks[bank].length) {
                status = 3;
            } else {
                words = Arrays.copyOfRange(tag.banks[bank], start * 2, (start + count) * 2);
            }
        } else if (op == 2 || op == 5 || op == 6) {
            byte[] values = op == 6 ? new byte[count * 2] : data;
            if (start * 2 + values.length > tag.banks[bank].length) {
                status = 3;
            } else if ((tag.lockBits >> (8 - 2 * (bank == 0 ? (start < 2 ? 0 : 1) : bank + 1)) & 2) != 0
                    && number(accessPassword) == 0) {
                status = 4;
            } else {
                System.arraycopy(values, 0, tag.banks[bank], start * 2, values.length);
            }
        } else if (op == 3) {
            int mask = (data[0] & 0x03) << 8 | (data[1] & 0xFF);
            int action = (data[2] & 0x03) << 8 | (data[3] & 0xFF);
            tag.lockBits = tag.lockBits & ~mask | action & mask;
        } else if (op == 4) {
            byte[] kill = Arrays.copyOfRange(tag.banks[0], 0, 4);
            if (number(kill) == 0 || !Arrays.equals(kill, data)) {
                status = 4;
            } else {
                field.remove(tag);
            }
        }
        byte[] body = new byte[3 + words.length];
        body[0] = (byte) op;
        body[1] = (byte) status;
        body[2] = (byte) (words.length / 2);
        System.arraycopy(words, 0, body, 3, words.length);
        packet(0x0006, body);
    }

    private void tam(byte[] d) throws IOException, InterruptedException {
        Tag tag = target();
        int op = d[0];
        if (tag == null) {
            block(0x79, 1, op, 0, 0, op >= 4 ? new byte[16] : null);
            return;
        }
        if (op == 1) {
            tag.key = Arrays.copyOfRange(d, 2, 18);
            tag.keyActive = false;
            block(0x79, 0, op, 0, 0, null);
        } else if (op == 2 || op == 3) {
            if (tag.key != null && op == 3) {
                tag.keyActive = true;
            }
            block(0x79, tag.key == null ? 1 : 0, op, 0, 0, null);
        } else if (tag.key == null || !tag.keyActive) {
            // an authentication answer always carries its 16-byte block
            block(0x79, 1, op, 0, 0, new byte[16]);
        } else {
            // the tag answers the challenge enciphered with its key (AES-128)
            byte[] challenge = new byte[16];
            System.arraycopy(d, op == 4 ? 1 : 4, challenge, 0, 10);
            if (op == 5) {
                challenge[10] = d[1];
                challenge[11] = d[2];
                challenge[12] = d[3];
            }
            block(0x79, 0, op, 0, 0, aes(tag.key, challenge));
        }
    }

    public static byte[] aes(byte[] key, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- helpers ----

    static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static String toHex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
