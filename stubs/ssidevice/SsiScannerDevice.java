// Stand-in for an SSI barcode scanner, the device at the far end of the Bluetooth socket or USB link: it reads
// the host's SSI frames ([LEN][OPCODE][SOURCE][STATUS][DATA...][CK_HI][CK_LO]) from a stream, answers them
// (ACK or NAK, host init and the bulk window it offers, management answers from its own attribute table), and
// sends decode data, multipacket decode data and images of its own, resending multipacket data the host refuses.
package ssidevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SsiScannerDevice {

    /** Answers host init (0x90) with 0x91; else with a NAK. */
    public volatile boolean answersHostInit = true;
    /** Bytes of firmware data the scanner takes in one bulk window; 0 for none (firmware as flash records). */
    public volatile int bulkWindow;
    /** Opcodes of host commands answered with a NAK. */
    public final Set<Integer> refused = ConcurrentHashMap.newKeySet();
    /** Answers nothing at all. */
    public volatile boolean silent;
    /** Decode data sent after a trigger pull, with its symbology. */
    public volatile String triggerBarcode = "";
    public volatile int triggerBarcodeType = 3;
    /** Image sent after an image capture command. */
    public volatile byte[] image = new byte[0];
    /** Attributes: id to type letter and value bytes. */
    public final Map<Integer, Object[]> attributes = Collections.synchronizedMap(new TreeMap<Integer, Object[]>());
    /** Every well-formed frame the host sent, in order. */
    public final List<byte[]> fromHost = new CopyOnWriteArrayList<>();

    private final List<OutputStream> links = new CopyOnWriteArrayList<>();
    private volatile List<byte[]> multipacket = new ArrayList<>();
    private volatile int lastAcked = -1;
    private volatile boolean running = true;

    /** Serves one link: reads the host's frames from in on a thread and answers on out. */
    public void attach(final InputStream in, final OutputStream out) {
        links.add(out);
        Thread t = new Thread("ssi-device") {
            @Override
            public void run() {
                byte[] frame = new byte[257];
                while (running) {
                    try {
                        // a writer that does not flush wakes a blocked pipe reader only once a second: poll
                        if (in.available() == 0) {
                            pause(2);
                            continue;
                        }
                        int length = in.read();
                        if (length < 0) {
                            return;
                        }
                        frame[0] = (byte) length;
                        int total = length >= 2 ? length + 2 : 1;
                        for (int got = 1; got < total; ) {
                            int n = in.read(frame, got, total - got);
                            if (n < 0) {
                                return;
                            }
                            got += n;
                        }
                        handle(Arrays.copyOf(frame, total), out);
                    } catch (IOException e) {
                        // A pipe whose writer thread ended says so while empty: keep serving unless stopped.
                        pause(20);
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        running = false;
    }

    /** An SSI frame from the scanner (source 0) with its checksum. */
    public static byte[] frame(int opcode, int status, byte... data) {
        byte[] f = new byte[data.length + 6];
        f[0] = (byte) (data.length + 4);
        f[1] = (byte) opcode;
        f[3] = (byte) status;
        System.arraycopy(data, 0, f, 4, data.length);
        int sum = 0;
        for (int i = 0; i < f.length - 2; i++) {
            sum += f[i] & 0xFF;
        }
        f[f.length - 2] = (byte) (-sum >> 8);
        f[f.length - 1] = (byte) -sum;
        return f;
    }

    /** Sends bytes as they are on every link. */
    public void send(byte[] bytes) {
        for (OutputStream out : links) {
            try {
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                links.remove(out);
            }
        }
    }

    /** Decode data in one frame: symbology, then the data (as SSI+ blocks once host init was answered). */
    public void sendDecode(int type, byte[] data, int status) {
        send(frame(0xF3, status, decodeBody(type, data)));
    }

    private byte[] decodeBody(int type, byte[] data) {
        if (!answersHostInit) {
            return concat(new byte[]{(byte) type}, data);
        }
        byte[] block = concat(new byte[]{(byte) type, 0x01, (byte) (data.length >> 8), (byte) data.length}, data);
        return concat(block, new byte[]{(byte) 0xC0, 0x00});
    }

    /**
     * Payload of type 0xF3 (decode data, after its symbology) or 0xB1 (image, after a 10-byte header) in
     * multipacket frames of chunk bytes; the packet numbered skip is held back once, as if lost.
     */
    public void sendMultipacket(int payloadType, int type, byte[] data, int chunk, int skip) {
        List<byte[]> packets = new ArrayList<>();
        byte[] header = payloadType == 0xF3 ? new byte[]{(byte) type} : new byte[10];
        for (int offset = 0, seq = 0; offset < data.length; offset += chunk, seq++) {
            byte[] part = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + chunk));
            byte[] body;
            if (seq == 0) {
                int n = data.length;
                byte[] lead = {0, (byte) payloadType, (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
                body = concat(concat(lead, header), part);
            } else {
                body = concat(new byte[]{(byte) seq}, part);
            }
            packets.add(frame(0x73, 0, body));
        }
        multipacket = packets;
        lastAcked = -1;
        for (int i = 0; i < packets.size(); i++) {
            if (i != skip) {
                send(packets.get(i));
                pause(15);
            }
        }
    }

    private void handle(byte[] f, OutputStream out) throws IOException {
        if (f.length < 4) {
            return;
        }
        int sum = 0;
        for (int i = 0; i < f.length - 2; i++) {
            sum += f[i] & 0xFF;
        }
        if (((-sum) & 0xFFFF) != (((f[f.length - 2] & 0xFF) << 8) | (f[f.length - 1] & 0xFF))) {
            return;
        }
        fromHost.add(f);
        int opcode = f[1] & 0xFF;
        byte[] data = Arrays.copyOfRange(f, Math.min(4, f.length - 2), f.length - 2);
        switch (opcode) {
            case 0xD0: case 0x96: case 0x71:
                return;
            case 0x74:
                lastAcked = f[3] & 0xFF;
                return;
            case 0xD1:
                // the host refused a multipacket frame: send again what follows the last one it acknowledged
                List<byte[]> packets = multipacket;
                for (int i = lastAcked + 1; i < packets.size(); i++) {
                    reply(out, packets.get(i));
                }
                return;
            default:
                break;
        }
        if (silent) {
            return;
        }
        if (opcode == 0x80) {
            reply(out, frame(0x80, 0, manage(data)));
            return;
        }
        if (refused.contains(opcode) || (opcode == 0x90 && !answersHostInit)) {
            reply(out, frame(0xD1, 0, (byte) 1));
            return;
        }
        if (opcode == 0x90) {
            // byte 36 of the answer is the bulk queue size: set when firmware may come as bulk data
            byte[] init = new byte[bulkWindow > 0 ? 40 : 2];
            init[bulkWindow > 0 ? 36 : 1] = 1;
            reply(out, frame(0x91, 0, init));
            if (bulkWindow > 0) {
                int w = bulkWindow;
                reply(out, frame(0x79, 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w));
            }
            return;
        }
        reply(out, frame(0xD0, 0));
        if (opcode == 0xE4 && triggerBarcode.length() > 0) {
            pause(10);
            reply(out, frame(0xF3, 0, decodeBody(triggerBarcodeType, triggerBarcode.getBytes("ISO-8859-1"))));
        } else if (opcode == 0xF7 && image.length > 0) {
            new Thread() {
                @Override
                public void run() {
                    pause(20);
                    sendMultipacket(0xB1, 0, image, 200, -1);
                }
            }.start();
        }
    }

    /**
     * Answers a management payload [LEN_HI][LEN_LO][OPCODE][0][BODY]: 1 lists the attribute ids, 2 and 4 give
     * id, type, value and property of each id asked (status 1 for an unknown id), 5 and 6 store the fields given;
     * other opcodes are taken as they are.
     */
    private byte[] manage(byte[] request) {
        int opcode = request[2] & 0xFF;
        List<byte[]> body = new ArrayList<>();
        int status = 0;
        if (opcode == 1) {
            synchronized (attributes) {
                for (int id : attributes.keySet()) {
                    body.add(new byte[]{(byte) (id >> 8), (byte) id});
                }
            }
        } else if (opcode == 2 || opcode == 4) {
            for (int i = 4; i + 1 < request.length; i += 2) {
                int id = ((request[i] & 0xFF) << 8) | (request[i + 1] & 0xFF);
                Object[] attribute = attributes.get(id);
                if (attribute == null) {
                    status = 1;
                    body.clear();
                    break;
                }
                body.add(new byte[]{(byte) (id >> 8), (byte) id, (byte) (char) (Character) attribute[0]});
                body.add((byte[]) attribute[1]);
                body.add(new byte[]{0});
            }
        } else if (opcode == 5 || opcode == 6) {
            int i = 4;
            while (i + 3 < request.length) {
                int id = ((request[i] & 0xFF) << 8) | (request[i + 1] & 0xFF);
                char type = (char) (request[i + 2] & 0xFF);
                int size = "BFX".indexOf(type) >= 0 ? 1 : type == 'W' ? 2 : type == 'D' ? 4
                        : 2 + (((request[i + 3] & 0xFF) << 8) | (request[i + 4] & 0xFF));
                attributes.put(id, new Object[]{type, Arrays.copyOfRange(request, i + 3, i + 3 + size)});
                i += 3 + size + 1;
            }
        }
        byte[] answer = {0, 0, (byte) opcode, (byte) status};
        for (byte[] part : body) {
            answer = concat(answer, part);
        }
        answer[0] = (byte) (answer.length >> 8);
        answer[1] = (byte) answer.length;
        return answer;
    }

    private void reply(OutputStream out, byte[] f) throws IOException {
        // a moment for the host to start waiting for the answer
        pause(30);
        out.write(f);
        out.flush();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
