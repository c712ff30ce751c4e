// Stand-in for the USB RFID reader, the device end of its USB link. Bytes the host writes on the bulk
// OUT endpoint are cut into CRLF lines; the responder answers each line, and the answer goes back on
// bulk IN reads at most chunkSize bytes at a time, so the host has to join the chunks into lines.
// Control transfers: CDC SET_CONTROL_LINE_STATE sets dtr; HID SET_REPORT keeps the data of a report id
// and GET_REPORT gives it back. After unplug() every transfer fails, as with a pulled cable.
package com.zebra.rfid.usbreader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class UsbReaderDevice {

    /** Returns the reader's answer to one line (without its CRLF), or null for none. */
    public interface Responder {
        String answer(String line);
    }

    private final Responder responder;
    private final int chunkSize;
    private final StringBuilder lineBuffer = new StringBuilder();
    private final ByteArrayOutputStream toHost = new ByteArrayOutputStream();
    private final Map<Integer, byte[]> featureReports = new HashMap<>();
    private boolean unplugged = false;
    public volatile boolean dtr = false;

    public UsbReaderDevice(Responder responder, int chunkSize) {
        this.responder = responder;
        this.chunkSize = chunkSize;
    }

    /** Bulk OUT: the host sends len bytes of data from offset. Returns len, or -1 when unplugged. */
    public int hostOut(byte[] data, int offset, int len) {
        StringBuilder answers = new StringBuilder();
        synchronized (this) {
            if (unplugged)
                return -1;
            lineBuffer.append(new String(data, offset, len, StandardCharsets.UTF_8));
            int end;
            while ((end = lineBuffer.indexOf("\r\n")) >= 0) {
                String answer = responder.answer(lineBuffer.substring(0, end));
                lineBuffer.delete(0, end + 2);
                if (answer != null)
                    answers.append(answer);
            }
        }
        if (answers.length() > 0)
            send(answers.toString().getBytes(StandardCharsets.UTF_8));
        return len;
    }

    /**
     * Bulk or interrupt IN: waits up to timeout ms (0: for ever) for bytes and copies at most
     * min(len, chunkSize) of them to data at offset. Returns the count, or -1 on timeout or unplug.
     */
    public synchronized int hostIn(byte[] data, int offset, int len, int timeout) {
        long deadline = System.currentTimeMillis() + timeout;
        while (!unplugged && toHost.size() == 0) {
            long wait = timeout == 0 ? 0 : deadline - System.currentTimeMillis();
            if (timeout != 0 && wait <= 0)
                return -1;
            try {
                wait(wait);
            } catch (InterruptedException e) {
                return -1;
            }
        }
        if (unplugged)
            return -1;
        byte[] pending = toHost.toByteArray();
        int n = Math.min(Math.min(len, chunkSize), pending.length);
        System.arraycopy(pending, 0, data, offset, n);
        toHost.reset();
        toHost.write(pending, n, pending.length - n);
        return n;
    }

    /** Control transfer with the setup fields of the request. Returns the data length, or -1 (stall). */
    public synchronized int control(int requestType, int request, int value, int index, byte[] data, int len) {
        if (unplugged)
            return -1;
        boolean in = (requestType & 0x80) != 0;
        if (!in && request == 0x22) {            // CDC SET_CONTROL_LINE_STATE
            dtr = (value & 0x01) != 0;
            return 0;
        } else if (!in && request == 0x09) {     // HID SET_REPORT
            featureReports.put(value & 0xFF, Arrays.copyOf(data, len));
            return len;
        } else if (in && request == 0x01) {      // HID GET_REPORT
            byte[] report = featureReports.get(value & 0xFF);
            if (report == null)
                return -1;
            int n = Math.min(len, report.length);
            System.arraycopy(report, 0, data, 0, n);
            return n;
        }
        return -1;
    }

    /** The reader sends bytes of its own (an event line, an input report). */
    public synchronized void send(byte[] data) {
        toHost.write(data, 0, data.length);
        notifyAll();
    }

    public synchronized void unplug() {
        unplugged = true;
        notifyAll();
    }
}
