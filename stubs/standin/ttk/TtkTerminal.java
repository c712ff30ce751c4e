// Stand-in for the TTK card terminal (a device): a TCP server on 127.0.0.1. Each frame is a 2-byte
// big-endian length and flat BER-TLV items. It answers the service login (01 "SRV", 1A 45) by
// checking the "email:password" of tag 5F00 and the POS number, settlement (1A 32), and purchase,
// void and refund ("PUR", "VOI", "REF") once logged in, echoing 81/82/83, with A1 "Y" and an RRN
// in 98, or A1 "N" with 9B code and A0 message (cp1251). Approved operations go to the payment
// server stand-in through its host link, as the terminal's bank host would pass them on.
package standin.ttk;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import standin.payment.PaymentServer;

public class TtkTerminal {
    private static final Charset CP1251 = Charset.forName("cp1251");

    private final PaymentServer host;
    private final String credentials;
    private final String posID;
    private ServerSocket server;
    private volatile boolean loggedIn;

    /** Requests as received, each as tag (hex) to value (text). */
    public final List<Map<String, String>> requests = new ArrayList<>();
    /** When above the RRN's length, the RRN goes out right-padded with spaces to this width. */
    public volatile int rrnFieldWidth;

    public TtkTerminal(PaymentServer host, String email, String password, String posID) {
        this.host = host;
        this.credentials = email + ":" + password;
        this.posID = posID;
    }

    /** Starts listening on a free port of 127.0.0.1 and returns the address as "127.0.0.1:port". */
    public String start() throws IOException {
        server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread t = new Thread(() -> serve(socket), "TtkTerminal-conn");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "TtkTerminal");
        accept.setDaemon(true);
        accept.start();
        return "127.0.0.1:" + server.getLocalPort();
    }

    /** A restart of the terminal: it forgets the login. */
    public void reboot() {
        loggedIn = false;
    }

    public void stop() throws IOException {
        if (server != null) server.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                byte[] reply = answer(parse(frame));
                out.write(new byte[]{(byte) (reply.length >> 8), (byte) reply.length});
                out.write(reply);
                out.flush();
            }
        } catch (IOException e) {
            // the client closed the connection
        }
    }

    private static Map<Integer, byte[]> parse(byte[] data) {
        Map<Integer, byte[]> items = new LinkedHashMap<>();
        int i = 0;
        while (i < data.length) {
            int tag = data[i++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                int b;
                do { b = data[i++] & 0xFF; tag = (tag << 8) | b; } while ((b & 0x80) != 0);
            }
            int len = data[i++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                len = 0;
                while (n-- > 0) len = (len << 8) | (data[i++] & 0xFF);
            }
            byte[] value = new byte[len];
            System.arraycopy(data, i, value, 0, len);
            i += len;
            items.put(tag, value);
        }
        return items;
    }

    private static void put(ByteArrayOutputStream out, int tag, byte[] value) {
        out.write(tag);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    private static String text(Map<Integer, byte[]> items, int tag) {
        byte[] v = items.get(tag);
        return v == null ? null : new String(v, CP1251);
    }

    private synchronized byte[] answer(Map<Integer, byte[]> items) {
        Map<String, String> log = new LinkedHashMap<>();
        for (Map.Entry<Integer, byte[]> e : items.entrySet())
            log.put(Integer.toHexString(e.getKey()), e.getKey() == 0x1A || e.getKey() == 0x1E || e.getKey() == 0x08
                    ? toHex(e.getValue()) : new String(e.getValue(), CP1251));
        requests.add(log);

        String op = text(items, 0x01), pos = text(items, 0x02), ern = text(items, 0x03);
        String error = null, rrn = null;
        if (!posID.equals(pos)) {
            error = "Wrong POS number";
        } else if ("SRV".equals(op) && "45".equals(log.get("1a"))) {
            loggedIn = credentials.equals(text(items, 0x5F00));
            if (!loggedIn) error = "Login refused";
        } else if (!loggedIn) {
            error = "\u041d\u0435\u0442 \u0432\u0445\u043e\u0434\u0430"; // "no login"
        } else if ("SRV".equals(op) && "32".equals(log.get("1a"))) {
            error = null;
        } else if ("PUR".equals(op) || "VOI".equals(op) || "REF".equals(op)) {
            try {
                BigDecimal amount = new BigDecimal(text(items, 0x04)).movePointLeft(2);
                JSONObject t = "PUR".equals(op)
                        ? host.hostPayment(amount, "RUB", 3, text(items, 0x0D))
                        : host.hostReversal(text(items, 0x18), amount, "VOI".equals(op) ? "Cancel" : "Return");
                if (t == null) error = "Original operation not found";
                else rrn = t.getString("RRN");
            } catch (Exception e) {
                error = "Bad request";
            }
        } else {
            error = "Unknown operation";
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put(out, 0x81, op == null ? new byte[0] : op.getBytes(CP1251));
        put(out, 0x82, pos == null ? new byte[0] : pos.getBytes(CP1251));
        put(out, 0x83, ern == null ? new byte[0] : ern.getBytes(CP1251));
        put(out, 0xA1, (error == null ? "Y" : "N").getBytes(CP1251));
        if (rrn != null) {
            StringBuilder padded = new StringBuilder(rrn);
            while (padded.length() < rrnFieldWidth) padded.append(' ');
            put(out, 0x98, padded.toString().getBytes(CP1251));
        }
        if (error != null) {
            put(out, 0x9B, "05".getBytes(CP1251));
            put(out, 0xA0, error.getBytes(CP1251));
        }
        return out.toByteArray();
    }

    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(String.format("%02x", b & 0xFF));
        return sb.toString();
    }
}
