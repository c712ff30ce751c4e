/*
 * Manages one Bluetooth RFCOMM link and turns the bytes it receives into framed events for a
 * BTProtocol. connect() resets and then starts a ConnectionThread, which opens the socket off the
 * caller's thread and reports the outcome back through ControlHandler. On success,
 * handleControlMessage starts a CommunicationThread on that same socket and moves state from 1 to
 * 2. The reader splits incoming bytes into frames with parseSinglePacket or parsePackets,
 * depending on protocol.busy, and hands each frame to a PacketAnalyzer that calls into protocol on
 * the reading thread. State changes, connection results and losses reach the caller's Handler as
 * Messages, and reset(), disconnect() and connectionLost() tear both threads down.
 */
package co.kr.veldazo.sled;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresPermission;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

class BluetoothInterface {

    private static final String TAG = BluetoothInterface.class.getSimpleName();

    /**
     * UUID passed to createInsecureRfcommSocketToServiceRecord for each ConnectionThread; the
     * remote device must offer a service record with this UUID for connect() to succeed.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter bluetoothAdapter;

    private final Handler handler;

    /**
     * Receives every parsed frame and is also read for busy, getState() and barcodeController. Its
     * busy flag decides which parser run() uses: reset() clears it and a control frame sets it.
     */
    private BTProtocol protocol;
    /**
     * Set only through setState: 0 after reset or loss, 1 while ConnectionThread connects, 2 once
     * CommunicationThread has started. It is guarded by this object's lock, and write2 and
     * resetIgnoreAbort2 act only at 2.
     */
    private int state = 0;
    private int previousState = 0;

    /**
     * Kept after the connect succeeds because its socket is the one the reader uses, and
     * killConnectionThread closes that socket.
     */
    private ConnectionThread connectionThread;
    /**
     * Non-null only from a successful connect until the next reset.
     */
    protected CommunicationThread communicationThread;

    /**
     * Carries ConnectionThread's outcome (what 1 for failure, 2 for connected) back to the thread
     * whose Looper it was built on, so handleControlMessage never runs on the connecting thread.
     * The weak reference keeps queued messages from holding the interface alive; once the
     * interface is collected, messages are dropped.
     */
    static final class ControlHandler extends Handler {

        private final WeakReference<BluetoothInterface> ownerRef;

        ControlHandler(BluetoothInterface bi) {
            ownerRef = new WeakReference<BluetoothInterface>(bi);
        }

        @Override
        public final void handleMessage(Message msg) {
            BluetoothInterface bi = ownerRef.get();

            if (bi != null) {
                bi.handleControlMessage(msg);
            }
        }
    }

    /**
     * Built with the no-argument Handler constructor during field initialisation. The interface
     * must therefore be constructed on a thread that has a Looper, and that thread handles every
     * control message.
     */
    private final ControlHandler controlHandler = new ControlHandler(this);

    /**
     * The default adapter obtained here is used only in ConnectionThread.run, to cancel discovery
     * before a socket connects.
     */
    BluetoothInterface(BTProtocol protocol, Handler handler) {
        new ReceiveHandler(this);
        Logger.log(3, false, TAG, "BluetoothInterface");

        this.protocol = protocol;
        this.handler = handler;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Only a real change is reported. It records the old value, clears the protocol's hotswap
     * state and posts what 1 with arg1 as the new state and arg2 as the old one. For example,
     * going from 0 to 1 in connect() posts (1, 1, 0), while setState(0) when already at 0 posts
     * nothing.
     */
    private synchronized void setState(int newState) {
        Logger.log(3, false, TAG, "setState");

        if (state != newState) {
            previousState = state;
            state = newState;

            Logger.log(3, false, TAG, "setState changed " + previousState + " -> " + state);

            protocol.clearHotswapState();
            handler.obtainMessage(1, state, previousState).sendToTarget();
        }
    }

    protected final synchronized int getState() {
        Logger.log(3, false, TAG, "getState");

        return state;
    }

    /**
     * Because setState(0) runs first, the following connectionLost() always finds state 0. It
     * therefore posts what 7 rather than 5 and resets a second time, so the caller sees a state
     * change (if the state was not already 0) followed by 7.
     */
    protected final synchronized void disconnect() {
        Logger.log(3, false, TAG, "disconnect");

        killCommunicationThread();
        killConnectionThread();
        setState(0);
        connectionLost();
    }

    protected final synchronized void reset() {
        Logger.log(3, false, TAG, "reset");

        // The reader is killed before the connection thread on purpose. cancel() clears active
        // first, so when killConnectionThread then closes the shared socket, run() ends its read
        // without calling connectionLost again.
        killCommunicationThread();
        killConnectionThread();
        setState(0);
        // The next connection starts in single-frame parsing until a control frame sets busy
        // again.
        protocol.busy = false;
    }

    /**
     * Not synchronized itself; it is only called from the synchronized reset().
     */
    private void killConnectionThread() {
        Logger.log(3, false, TAG, "killConnectionThread");

        if (connectionThread != null) {
            connectionThread.cancel2();
            connectionThread = null;
        }
    }

    private void killCommunicationThread() {
        Logger.log(3, false, TAG, "killCommunicationThread");

        if (communicationThread != null) {
            communicationThread.cancel();
            communicationThread = null;
        }
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH)
    protected final synchronized void connect(BluetoothDevice device) {
        Logger.log(3, false, TAG, "connect");

        // Any earlier link is torn down first, so calling connect while connected replaces the
        // link. The socket opens on ConnectionThread, the result arrives later through
        // controlHandler, and the state stays 1 until then.
        reset();
        connectionThread = new ConnectionThread(device);
        connectionThread.setName("ConnectionThread");
        connectionThread.start();
        setState(1);
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public final void handleControlMessage(Message msg) {
        // Runs on controlHandler's thread. what 1 means the socket could not be created or
        // connected, so everything is reset and the caller gets what 6. what 2 means
        // ConnectionThread's socket is connected.
        switch (msg.what) {
            default:
                break;
            case 1:
                reset();
                handler.obtainMessage(6).sendToTarget();
                break;
            case 2:
                // Reuses the connecting thread's socket. connectionThread stays set so that
                // getDevice below and a later killConnectionThread still refer to it.
                communicationThread = new CommunicationThread(connectionThread.getSocket(), false);
                // Priority 10 is Thread.MAX_PRIORITY.
                communicationThread.setPriority(10);
                communicationThread.setName("CommunicationThread");
                communicationThread.start();
                // The state becomes 2 before the connected message is sent, so a caller reacting
                // to what 4 can already write through write2.
                setState(2);
                // Message 4 carries the peer's name and address under the keys device_name and
                // device_addr.
                Message connectedMsg = handler.obtainMessage(4);
                Bundle bundle = new Bundle();
                BluetoothDevice device = connectionThread.getDevice();
                bundle.putString("device_name", device.getName());
                bundle.putString("device_addr", device.getAddress());
                connectedMsg.setData(bundle);
                handler.sendMessage(connectedMsg);
                break;
        }

    }

    /**
     * Feeds a Message straight into the analyzer: what becomes the event type (processQueue
     * handles 4 to 8) and obj must be a byte[] or null. This does nothing once run() has ended,
     * since run() nulls packetAnalyzer.
     */
    public final void dispatchMessage(Message msg) {
        if ((msg != null) && (communicationThread != null) && (communicationThread.packetAnalyzer != null))
            communicationThread.packetAnalyzer.enqueue(msg.what, (byte[]) msg.obj);
    }

    /**
     * The state check and the write share the interface lock, and reset takes that lock too, so
     * communicationThread cannot be nulled between them. Writes made before state 2 are dropped
     * without notice.
     */
    protected final void write2(byte[] data) {
        synchronized (this) {
            if (state == 2)
                communicationThread.write(data);
        }
    }

    /**
     * Same guard as write2. It clears the analyzer flag that makes the next matching 8-byte
     * pattern be dropped.
     */
    protected final void resetIgnoreAbort2() {
        synchronized (this) {
            if (state == 2)
                communicationThread.resetIgnoreAbort();
        }
    }

    /**
     * Can be reached from the reader, from a writer or from the control thread. A live link (state
     * not 0) is moved to 0 and reported as what 5; if the state was already 0, it posts what 7. In
     * both cases buffered bytes are dropped, and reset() kills both threads and clears busy.
     */
    protected final void connectionLost() {
        Logger.log(3, false, TAG, "lostConnnection");

        if (getState() != 0) {
            setState(0);
            if (handler != null)
                handler.obtainMessage(5).sendToTarget();
        } else {
            if (handler != null)
                handler.obtainMessage(7).sendToTarget();
        }
        // Cleared before reset() because reset() nulls communicationThread.
        if (communicationThread != null)
            communicationThread.clearCollections();
        reset();
    }

    /**
     * Owns the streams of one connection. Its run() is the only reader, while write() may be
     * called from any thread.
     */
    public class CommunicationThread extends Thread {

        private TimerTask flushTask;
        private Timer flushTimer;
        private InputStream inputStream;
        private OutputStream outputStream;
        private BluetoothSocket socket;
        /**
         * Read target for both the drain loops and the main loop; each read overwrites it from
         * index 0.
         */
        private byte[] buffer;
        /**
         * Volatile because cancel() clears it from another thread. Both loops and both IOException
         * handlers test it.
         */
        private volatile boolean active;
        protected PacketAnalyzer packetAnalyzer;
        /**
         * Bytes of an incomplete frame or header carried over to the next read. Both parsers place
         * them in front of the new bytes and then clear the list.
         */
        private CopyOnWriteArrayList<byte[]> pendingData;
        private final Object writeLock = new Object();
        /**
         * Set true before each drain loop; the loop spins until this flag or active turns false.
         */
        boolean running;

        /**
         * Runs on controlHandler's thread. Both streams are fetched up front, and if that fails,
         * connectionLost() is called from inside this constructor.
         */
        public CommunicationThread(BluetoothSocket socket, boolean secure) {
            Logger.log(3, false, TAG, "CommunicationThread");

            this.socket = socket;
            buffer = new byte[4096];
            active = false;
            pendingData = new CopyOnWriteArrayList<byte[]>();
            packetAnalyzer = new PacketAnalyzer();
            clearCollections();

            try {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
            } catch (IOException e) {
                Logger.log(0, true, TAG, "CommunicationThread IOException");
                connectionLost();
            }
        }

        /**
         * Does nothing once run() has ended and nulled packetAnalyzer.
         */
        public void resetIgnoreAbort() {
            if (packetAnalyzer != null)
                packetAnalyzer.resetIgnoreAbort();
        }

        /**
         * Drains whatever input is already waiting, then reads and parses until cancel() clears
         * active. protocol.busy picks the parser on each read: one frame at a time while false, a
         * stream of frames while true.
         */
        @Override
        public void run() {
            Logger.log(3, false, TAG, "CommunicationThread run");

            // Drops anything left from an earlier run before reading.
            clearCollections();
            running = true;
            active = true;
            scheduleFlush();

            // drop stale input; every read restarts the 100 ms timer
            try {
                // Polls available() without blocking, so the thread spins for as long as no bytes
                // arrive.
                while (running && active) {
                    if (inputStream.available() > 0) {
                        inputStream.read(buffer);
                        scheduleFlush();
                    }
                }
            } catch (IOException e) {
                if (active)
                    connectionLost();
                return;
            }

            // A separate 4096-byte copy of each read. The parsers copy again into merged arrays,
            // so neither array needs clearing between reads.
            byte data[] = new byte[4096];
            while (active) {
                try {
                    // Blocks until bytes arrive. When cancel() closes the stream, a blocked read
                    // ends with an IOException.
                    int read = inputStream.read(buffer);
                    if (read > 0) {
                        System.arraycopy(buffer, 0, data, 0, read);

                        if (!protocol.busy) {
                            // In single-frame mode only a checksum mismatch returns a negative
                            // value. The input is then drained until running turns false, and
                            // sendModeCommand(false) follows, whereas each good frame sent
                            // sendModeCommand(true).
                            if (parseSinglePacket(data, read) < 0) {
                                running = true;
                                scheduleFlush();

                                while (running && active) {
                                    if (inputStream.available() > 0) {
                                        scheduleFlush();
                                        inputStream.read(buffer);
                                    }
                                }

                                protocol.sendModeCommand(false);
                            }
                        } else {
                            // Here -1 means a checksum mismatch and -2 an index error. Both are
                            // drained the same way, but no mode command is sent.
                            if (parsePackets(data, read) < 0) {
                                running = true;
                                scheduleFlush();

                                while (running && active) {
                                    if (inputStream.available() > 0) {
                                        scheduleFlush();
                                        inputStream.read(buffer);
                                    }
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    // Any read failure ends the loop through connectionLost, which resets the
                    // interface and cancels this thread. A thread already cancelled only ends.
                    if (active)
                        connectionLost();
                    break;
                }
            }

            // Clearing and then nulling packetAnalyzer makes later dispatchMessage and
            // resetIgnoreAbort calls no-ops for this thread.
            if (packetAnalyzer != null)
                Logger.log(3, false, TAG, "PacketAnalyzerThread cancel");
            clearCollections();
            packetAnalyzer = null;
        }

        /**
         * Timer.cancel() discards an earlier task that has not run yet, so a pending FlushTask
         * from a previous call never fires; only the latest one runs, 100 ms after it was
         * scheduled. Each call starts a fresh Timer thread.
         */
        private void scheduleFlush() {
            if (flushTimer != null) {
                flushTimer.cancel();
                flushTimer = null;
            }

            flushTask = new FlushTask(this);
            flushTimer = new Timer();
            flushTimer.schedule(flushTask, 100L);
        }

        /**
         * Used while protocol.busy is true. It searches the merged bytes for frames at any offset,
         * skipping bytes that cannot start one, queues each valid frame and keeps an incomplete
         * tail in pendingData. It returns -1 on the first checksum mismatch and -2 on an index
         * error. In those cases the merged bytes and any frames after the bad one are dropped,
         * because pendingData was already cleared.
         */
        private int parsePackets(byte[] chunk, int length) {
            int i = 0;

            Logger.log(3, false, TAG, "makePacket");

            // A zero or negative length leaves pendingData untouched.
            if (length <= 0)
                return 0;
            int pendingLength;
            // Bytes left from earlier reads go in front of the new ones. With 3 pending bytes and
            // a 10-byte read, length becomes 13: the old bytes fill 0..2 and the new ones
            // 3..12.
            if (pendingData.size() > 0) {
                pendingLength = 0;
                for (byte[] temp : pendingData) {
                    pendingLength += temp.length;
                }
                length += pendingLength;
            } else {
                pendingLength = 0;
            }
            byte[] data = new byte[length];

            if (pendingLength > 0) {
                int offset = 0;
                for (byte[] temp : pendingData) {
                    System.arraycopy(temp, 0, data, offset, temp.length);
                    offset += temp.length;
                }
                // length - pendingLength equals the original read length, so only the new bytes
                // are copied from chunk.
                System.arraycopy(chunk, 0, data, pendingLength, length - pendingLength);
                pendingData.clear();
            } else {
                System.arraycopy(chunk, 0, data, 0, length);
            }

            // Five bytes or fewer cannot hold a header plus its length, so they wait whole in
            // pendingData.
            if (length > 5) {
                int pos = 0;

                byte packet[];
                try {
                    // pos stops at length - 6, which keeps the header pair, mode byte and two
                    // length bytes at pos..pos+4 in range.
                    for (; pos < length - 5; pos++) {
                        // A frame starts with one of five fixed two-byte header pairs; any other
                        // byte is skipped one at a time.
                        if (data[pos] != 83 || data[(pos + 1)] != 80)
                            if (data[pos] != 67 || data[(pos + 1)] != 64)
                                if (data[pos] != 99 || data[(pos + 1)] != 96)
                                    if (data[pos] != 115 || data[(pos + 1)] != 112)
                                        if ((data[pos] != -125) || (data[(pos + 1)] != -128))
                                            continue;
                        // Byte pos+2 must be 4; otherwise the search goes on at the next byte.
                        if (data[(pos + 2)] != 4)
                            continue;
                        // The length is big-endian in pos+3 (high) and pos+4 (low) and counts the
                        // whole frame, header and checksum included: bytes 0x00 0x0C give 12.
                        int frameLength = (0xFF & data[(pos + 4)]) + 256 * (0xFF & data[(pos + 3)]);
                        // Fewer than 7 bytes cannot hold the five header bytes plus the two
                        // checksum bytes.
                        if (frameLength < 7)
                            continue;
                        // A frame not yet fully received ends the scan. Its bytes, from pos
                        // onward, go to pendingData below and are completed by the next read.
                        if (pos + frameLength > length)
                            break;

                        // Sums every byte before the two checksum bytes, each read unsigned.
                        int sum = 0;
                        for (int index = 0; index < frameLength - 2; index++)
                            sum += (0xFF & data[(pos + index)]);

                        // Keeps only the low 16 bits by taking the last four hex digits: a sum of
                        // 0x12345 becomes 0x2345.
                        String s = Integer.toHexString(sum);
                        if (s.length() > 4)
                            sum = ByteUtil.parseRadix(s.substring(s.length() - 4, s.length()), 16);

                        if (sum != (256 * (data[(pos + frameLength - 2)] & 0xFF) + (data[(pos + frameLength - 1)] & 0xFF)))  // 16-bit sum checksum
                            return -1;

                        // Frames with the first header pair (67) are queued as type 4 with only
                        // the payload, bytes 5 to frameLength - 3. The other four pairs keep the
                        // whole frame and are queued as types 5, 6, 7 and 8.
                        if (data[pos] == 67) {
                            packet = new byte[frameLength - 7];
                            System.arraycopy(data, pos + 5, packet, 0, frameLength - 7);
                            // enqueue processes the event at once on this thread, so protocol
                            // callbacks finish before the scan continues.
                            packetAnalyzer.enqueue(4, packet);
                        } else {
                            packet = new byte[frameLength];
                            System.arraycopy(data, pos, packet, 0, frameLength);
                            if (data[pos] == 83)
                                packetAnalyzer.enqueue(5, packet);
                            else if (data[pos] == 99)
                                packetAnalyzer.enqueue(6, packet);
                            else if (data[pos] == 115)
                                packetAnalyzer.enqueue(7, packet);
                            else if (data[pos] == -125)
                                packetAnalyzer.enqueue(8, packet);
                        }
                        // Together with the loop's pos++, this lands on the first byte after the
                        // frame. A 10-byte frame at 3 resumes the scan at 13.
                        pos += frameLength - 1;
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    return -2;
                }
                // When the loop runs out without finding a frame, pos ends at length - 5, so the
                // last five bytes are kept in case a header starts there. With 20 bytes and no
                // frame, bytes 15 to 19 are kept; after a frame that ends exactly at the end,
                // nothing is kept.
                if (pos < length) {
                    byte[] temp = new byte[length - pos];
                    for (int j = 0; j < length - pos; j++)
                        temp[j] = data[(pos + j)];
                    pendingData.add(temp);
                }

            } else
                pendingData.add(data);
            // i is not changed above, so a completed scan returns 0.
            return i;
        }

        /**
         * Used while protocol.busy is false. The merged bytes must start with a header at offset 0
         * and hold at least one whole frame; bytes past it are parsed after it. Only a checksum
         * mismatch returns -1. Header, mode, length and index errors log and return 0 with the
         * bytes dropped, since pendingData was cleared during the merge.
         */
        private int parseSinglePacket(byte[] chunk, int paramInt1) {
            int sum = 0;

            // m first holds the pending byte count and later the frame length. paramInt1 is reused
            // in turn as the total length, the low length byte and the checksum loop index.
            int m;

            if (pendingData.size() > 0) {
                m = 0;
                for (byte[] temp : pendingData) {
                    m += temp.length;
                }
                paramInt1 += m;
            } else
                m = 0;
            byte[] frame = new byte[paramInt1];

            if (m > 0) {
                int offset = 0;
                for (byte[] temp : pendingData) {
                    System.arraycopy(temp, 0, frame, offset, temp.length);
                    offset += temp.length;
                }
                // Copies only the new bytes from chunk, as parsePackets does.
                System.arraycopy(chunk, 0, frame, m, paramInt1 - m);
                pendingData.clear();
            } else {
                System.arraycopy(chunk, 0, frame, 0, paramInt1);
            }

            if (paramInt1 > 5)
                try {
                    // Accepts the same five header pairs as parsePackets, but only at offset 0.
                    if (((frame[0] == 67) && (frame[1] == 64)) || ((frame[0] == 83) && (frame[1] == 80)) || ((frame[0] == 99) && (frame[1] == 96)) || ((frame[0] == 115) && (frame[1] == 112)) || ((frame[0] == -125) && (frame[1] == -128))) {
                        if (frame[2] == 4) {
                            paramInt1 = 0xFF & frame[4];
                            // Same big-endian total length as in parsePackets: 0x00 0x0C gives 12.
                            m = 256 * (0xFF & frame[3]) + paramInt1;
                            if (m < 7) {
                                Logger.log(0, true, TAG, "length error");
                                return 0;
                            }
                            // A buffer shorter than the declared length is kept whole and is
                            // retried with the next read appended.
                            if (m <= frame.length) {
                                paramInt1 = 0;
                                while (paramInt1 < m - 2) {
                                    sum += (0xFF & frame[paramInt1]);
                                    paramInt1 += 1;
                                }
                                // Keeps the low 16 bits, as parsePackets does.
                                String str = Integer.toHexString(sum);
                                if (str.length() > 4)
                                    sum = ByteUtil.parseRadix(str.substring(str.length() - 4, str.length()), 16);
                                if (sum == 256 * (0xFF & frame[m - 2]) + (0xFF & frame[m - 1])) {
                                    // Sent for every frame whose checksum matches, before the
                                    // frame is queued.
                                    protocol.sendModeCommand(true);
                                    // rest is empty when the frame fills the buffer exactly; a
                                    // 12-byte frame in 12 bytes returns 0 below.
                                    byte[] rest = Arrays.copyOfRange(frame, m, frame.length);
                                    if (frame[0] != 67) {
                                        byte[] payload = new byte[m];
                                        System.arraycopy(frame, 0, payload, 0, m);
                                        if (frame[0] == 83)
                                            packetAnalyzer.enqueue(5, payload);
                                        else if (frame[0] == 99)
                                            packetAnalyzer.enqueue(6, payload);
                                        else if (frame[0] == 115)
                                            packetAnalyzer.enqueue(7, payload);
                                        else if (frame[0] == -125)
                                            packetAnalyzer.enqueue(8, payload);
                                    } else {
                                        // Type 4 drops the five header bytes and the two checksum
                                        // bytes, so a 12-byte frame gives a 5-byte payload.
                                        m -= 7;
                                        byte[] payload = new byte[m];
                                        System.arraycopy(frame, 5, payload, 0, m);
                                        packetAnalyzer.enqueue(4, payload);
                                    }
                                    // Bytes past this frame are parsed at once: as the next frame,
                                    // or as a stream once this frame has set busy.
                                    if (rest.length == 0)
                                        return 0;
                                    // The recursive call's result is returned unchanged, so a
                                    // checksum error in a later frame also reaches run() as -1.
                                    return protocol.busy ? parsePackets(rest, rest.length) : parseSinglePacket(rest, rest.length);
                                }
                                Logger.log(0, true, TAG, "checksum error");
                                return -1;
                            }
                            pendingData.add(frame);
                            return 0;
                        }
                        Logger.log(0, true, TAG, "mode error");
                        return 0;
                    }
                    Logger.log(0, true, TAG, "header error");
                    return 0;
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    Logger.log(0, true, TAG, "index error");
                    return 0;
                }
            pendingData.add(frame);
            return 0;
        }

        /**
         * Holds both this thread's monitor and writeLock while writing. An IOException reports the
         * link as lost, which resets the whole interface.
         */
        public synchronized void write(byte[] data) {
            try {
                synchronized (writeLock) {
                    outputStream.write(data);
                }
            } catch (IOException e) {
                Logger.log(0, true, TAG, "write io Exceptioon");
                connectionLost();
            }
        }

        /**
         * active is cleared before the streams close, so a read that fails because of the close
         * ends run() without a second connectionLost. Nulling the streams makes a repeated cancel
         * skip them.
         */
        public void cancel() {
            Logger.log(3, false, TAG, "CommunicationThread cancel");
            try {
                active = false;
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                    outputStream = null;
                }

                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            } catch (IOException e) {
                Logger.log(0, true, TAG, "CommunicationThread cancel Exception");
            }
        }

        /**
         * Called from the constructor, run(), connectionLost and control frames; each part is
         * skipped while its field is null.
         */
        protected final void clearCollections() {
            Logger.log(3, false, TAG, "clearCollections");
            if (pendingData != null)
                pendingData.clear();

            if (packetAnalyzer != null)
                packetAnalyzer.clearDataList();
        }

        /**
         * Runs no thread of its own. enqueue and processQueue run synchronously on the caller,
         * usually the reader in run(), and are serialised by this analyzer's monitor.
         */
        public class PacketAnalyzer {

            private CommunicationThread owner = CommunicationThread.this;

            /**
             * Type-4 bytes held between events: either until the size threshold for the current
             * protocol state is reached, or as the tail of an incomplete record.
             */
            private CopyOnWriteArrayList<byte[]> pendingFragments;
            /**
             * enqueue adds an event and processQueue removes each one right after handling it, so
             * the list is normally empty between calls.
             */
            private CopyOnWriteArrayList<PacketEvent> eventQueue;
            /**
             * While set, the next 8-byte pattern that this flag controls in type-4 data is dropped
             * once instead of passed on. Control frames with byte 5 equal to 7 set and clear it,
             * and resetIgnoreAbort clears it.
             */
            private boolean ignoreAbort;

            private final Object rfLock = new Object();
            private final Object receiveLock = new Object();
            private final Object bbbcLock = new Object();

            public PacketAnalyzer() {
                Logger.log(3, false, TAG, "PacketAnalyzerThread");
                pendingFragments = new CopyOnWriteArrayList<byte[]>();
                eventQueue = new CopyOnWriteArrayList<>();
                setIgnoreAbort(false);
            }

            public void resetIgnoreAbort() {
                Logger.log(3, false, TAG, "PacketAnalyzerThread resetIgnoreAbort");
                ignoreAbort = false;
            }


            private synchronized void setIgnoreAbort(boolean ignore) {
                Logger.log(3, false, TAG, "PacketAnalyzerThread setIgnoreAbort");
                ignoreAbort = ignore;
            }

            private synchronized boolean getIgnoreAbort() {
                Logger.log(3, false, TAG, "PacketAnalyzerThread getIgnoreAbort");
                return ignoreAbort;
            }

            /**
             * Events are blanked (type 0, data null) before the list is cleared. A processQueue
             * loop still walking its snapshot then meets only type 0 and handles none of them.
             */
            public void clearDataList() {
                Logger.log(3, false, TAG, "PacketAnalyzerThread clearDataList");

                if (pendingFragments != null)
                    pendingFragments.clear();

                if ((eventQueue != null) && (eventQueue.size() > 0)) {
                    for (PacketEvent event : eventQueue) {
                        event.data = null;
                        event.type = 0;
                    }
                    eventQueue.clear();
                }
            }

            /**
             * Walks a snapshot of the CopyOnWriteArrayList and removes each event after its case
             * has run, including events whose case ended early with break.
             */
            private synchronized void processQueue() {
                if (eventQueue != null && eventQueue.size() > 0) {
                    for (PacketEvent event : eventQueue) {
                        switch (event.type) {
                            // Type 4 carries frame payload routed by protocol.getState(). In the
                            // seven states from 512 to 32768, data is gathered until a per-state
                            // byte count is reached and then sent as one block; in any other state
                            // it is split into records.
                            case 4: {
                                byte data[] = event.data;
                                Logger.log(3, false, TAG, "GetDataForRF");
                                int nReceive = data.length;
                                int idx = 0;
                                if (owner.getOuter().protocol.getState() == 2048 ||
                                    owner.getOuter().protocol.getState() == 4096 ) {

                                    byte[] tempData = new byte[nReceive];
                                    System.arraycopy(data, 0, tempData, 0, nReceive);
                                    pendingFragments.add(tempData);

                                    // Example for state 2048: fragments of 20 and 20 bytes wait
                                    // (40 < 48). A further 10 bytes make 50, so that 10-byte copy
                                    // is removed again and the merge below sends 20 + 20 + 10 = 50
                                    // bytes in one call.
                                    int buffered = 0;
                                    for (byte[] temp : pendingFragments) {
                                        buffered = temp.length + buffered;
                                    }

                                    if (owner.getOuter().protocol.getState() == 2048) {
                                        // This break leaves the event switch, not the loop, so the
                                        // event is still removed below; its bytes live on only in
                                        // pendingFragments.
                                        if (buffered < 48)
                                            break;
                                        else
                                            pendingFragments.remove(pendingFragments.size() - 1);
                                    } else if (owner.getOuter().protocol.getState() == 4096) {
                                        if (buffered < 32)
                                            break;
                                        else
                                            pendingFragments.remove(pendingFragments.size() - 1);
                                    }
                                }

                                if (owner.getOuter().protocol.getState() == 512 ||
                                        owner.getOuter().protocol.getState() == 1024) {

                                    // States 512 and 1024 use the same scheme with an 8-byte
                                    // threshold, removing the just-added copy once it is reached.
                                    byte[] tempData = new byte[nReceive];
                                    System.arraycopy(data, idx, tempData, 0, nReceive);

                                    pendingFragments.add(tempData);

                                    int buffered = 0;
                                    for (byte[] temp : pendingFragments) {
                                        buffered = temp.length + buffered;
                                    }

                                    if (buffered < 8)
                                        break;
                                    else
                                        pendingFragments.remove(pendingFragments.size() - 1);
                                }

                                if (owner.getOuter().protocol.getState() == 8192 ||
                                        owner.getOuter().protocol.getState() == 16384 ||
                                        owner.getOuter().protocol.getState() == 32768) {

                                    byte[] tempData = new byte[nReceive];
                                    System.arraycopy(data, 0, tempData, 0, nReceive);
                                    pendingFragments.add(tempData);

                                    int buffered = 0;
                                    for (byte[] temp : pendingFragments) {
                                        buffered = temp.length + buffered;
                                    }

                                    // 8192 waits for 64 bytes, while 16384 and 32768 wait for 16.
                                    if (owner.getOuter().protocol.getState() == 8192) {
                                        if (buffered < 64)
                                            break;
                                        else
                                            pendingFragments.remove(pendingFragments.size() - 1);
                                    } else if (owner.getOuter().protocol.getState() == 16384) {
                                        if (buffered < 16)
                                            break;
                                        else
                                            pendingFragments.remove(pendingFragments.size() - 1);
                                    } else if (owner.getOuter().protocol.getState() == 32768) {
                                        if (buffered < 16)
                                            break;
                                        else
                                            pendingFragments.remove(pendingFragments.size() - 1);
                                    }
                                }

                                // Places any held fragments in front of data: in the threshold
                                // states these are the earlier parts, otherwise the tail of an
                                // incomplete record from a previous event.
                                int pendingLength = 0;
                                if (pendingFragments.size() > 0) {
                                    pendingLength = 0;
                                    for (byte[] temp : pendingFragments) {
                                        pendingLength += temp.length;
                                    }
                                    nReceive += pendingLength;
                                }

                                byte[] allData = new byte[nReceive];

                                if (pendingLength > 0) {
                                    idx = 0;
                                    for (byte[] temp : pendingFragments) {
                                        System.arraycopy(temp, 0, allData, idx, temp.length);
                                        idx = temp.length + idx;
                                    }
                                    System.arraycopy(data, 0, allData, pendingLength, nReceive - pendingLength);
                                    pendingFragments.clear();
                                } else {
                                    System.arraycopy(data, 0, allData, 0, nReceive);
                                }

                                // The same seven states pass the merged block on unparsed; every
                                // other state splits it into records.
                                switch (owner.getOuter().protocol.getState()) {
                                    case 512:
                                    case 1024:
                                    case 2048:
                                    case 4096:
                                    case 8192:
                                    case 16384:
                                    case 32768:
                                        sendRfData(allData);
                                        break;
                                    default: {
                                        if (allData.length > 5) {
                                            idx = 0;
                                            // Stops when fewer than six bytes remain after idx, so
                                            // idx + 5 stays inside the array.
                                            while ((idx < allData.length - 5)) {

                                                // Each record's size is readPacketLength at idx + 5,
                                                // times 4, plus 8; a value of 3 gives a 20-byte
                                                // record. A record that is not complete yet ends the
                                                // loop.
                                                int nLength = (ByteUtil.readPacketLength(allData, 5 + idx) * 4) + 8;

                                                // Check length
                                                if(allData.length < idx+nLength)
                                                    break;

                                                byte[] tempData = new byte[nLength];
                                                System.arraycopy(allData, idx, tempData, 0, tempData.length);

                                                sendRfData(tempData);
                                                idx += tempData.length;
                                            }

                                            // Eight or more leftover bytes are checked against two
                                            // fixed 8-byte patterns, and either match is skipped.
                                            // The first, whose byte 6 may take either of two
                                            // values, is passed on unless ignoreAbort is set, in
                                            // which case it is dropped once and the flag cleared.
                                            // The second is simply dropped. Only one pattern is
                                            // checked per event.
                                            if ((allData.length - idx) >= 8) {
                                                boolean b = (allData[idx] == 64)
                                                        && (allData[(idx + 1)] == 3)
                                                        && (allData[(idx + 2)] == -65)
                                                        && (allData[(idx + 3)] == -4)
                                                        && (allData[(idx + 4)] == -65)
                                                        && (allData[(idx + 5)] == -4)
                                                        && (((allData[(idx + 6)] == -65) || (allData[(idx + 6)] == -66)))
                                                        && (allData[(idx + 7)] == -4);

                                                if (b) {
                                                    if (getIgnoreAbort()) {
                                                        setIgnoreAbort(false);
                                                    } else {
                                                        byte[] tempData = new byte[8];
                                                        System.arraycopy(allData, idx, tempData, 0, 8);
                                                        sendRfData(tempData);
                                                    }
                                                    idx += 8;
                                                } else {
                                                    if ((allData[idx] == 0)
                                                            && (allData[(idx + 1)] == 0)
                                                            && (allData[(idx + 2)] == 9)
                                                            && (allData[(idx + 3)] == 0)
                                                            && (allData[(idx + 4)] == 0)
                                                            && (allData[(idx + 5)] == 0)
                                                            && (allData[(idx + 6)] == 0)
                                                            && (allData[(idx + 7)] == 0)) {
                                                        idx += 8;
                                                    }
                                                }
                                            }

                                            // Whatever is left waits in pendingFragments and goes
                                            // in front of the next type-4 event's data.
                                            if (idx < allData.length) {
                                                byte[] tempData = new byte[allData.length - idx];
                                                System.arraycopy(allData, idx, tempData, 0, allData.length - idx);
                                                pendingFragments.add(tempData);
                                            }
                                            break;
                                        } else {
                                            // Five bytes or fewer all wait for the next event.
                                            pendingFragments.add(allData);
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            // Type 5 frames are passed whole, header and checksum included.
                            case 5: {
                                byte data[] = event.data;
                                Logger.log(3, false, TAG, "nReceive = " + data.length);
                                synchronized (receiveLock) {
                                    owner.getOuter().protocol.handleSdResponse(data);
                                }
                                break;
                            }
                            // Type 6 is a control frame: byte 5 selects the action and bytes 6 and
                            // 7 are its argument, so frames of 8 bytes or fewer are ignored.
                            case 6: {
                                byte data[] = event.data;
                                if (data.length > 8) {
                                    // Byte 5 equal to 0 is a press and 1 a release. Byte 6 values
                                    // 0, 1 and 2, each with byte 7 zero, select the indy calls,
                                    // the barcode controller or the newTrigger calls.
                                    if (data[5] == 0) {
                                        if ((data[6] == 0) && (data[7] == 0)) {
                                            if (owner.getOuter().protocol != null)
                                                owner.getOuter().protocol.indyPress();
                                        } else if ((data[6] == 1) && (data[7] == 0)) {
                                            if ((owner.getOuter().protocol != null) && (owner.getOuter().protocol.barcodeController != null))
                                                owner.getOuter().protocol.barcodeController.pressTrigger();
                                        } else if ((data[6] == 2) && (data[7] == 0) && (owner.getOuter().protocol != null)) {
                                            owner.getOuter().protocol.newTriggerPress();
                                        }
                                    } else if (data[5] == 1) {
                                        if ((data[6] == 0) && (data[7] == 0)) {
                                            if (owner.getOuter().protocol != null)
                                                owner.getOuter().protocol.indyRelease();
                                        } else if ((data[6] == 1) && (data[7] == 0)) {
                                            if ((owner.getOuter().protocol != null) && (owner.getOuter().protocol.barcodeController != null))
                                                owner.getOuter().protocol.barcodeController.releaseTrigger(false);
                                        } else if ((data[6] == 2) && (data[7] == 0) && (owner.getOuter().protocol != null)) {
                                            owner.getOuter().protocol.newTriggerRelease();
                                        }
                                    } else if (data[5] == 2) {
                                        // Byte 5 equal to 2 reports a battery level in byte 6. At
                                        // 7 or below, while protocol.getState() is 2, what 2 with
                                        // arg1 2 is posted to protocol.handler.
                                        byte level = data[6];
                                        if (owner.getOuter().protocol != null)
                                            owner.getOuter().protocol.batteryChanged(data[6]);
                                        if ((level <= 7) && (owner.getOuter().protocol != null) && (owner.getOuter().protocol.getState() == 2) &&
                                                (owner.getOuter().protocol != null)) {
                                            owner.getOuter().protocol.handler.obtainMessage(2, 2, 0).sendToTarget();
                                        }
                                    } else if (data[5] == 3) {
                                        if (data[6] == 0) {
                                            if (owner.getOuter().protocol != null) {
                                                owner.getOuter().protocol.releaseBarcodeTrigger(true);
                                                owner.getOuter().protocol.modeChanged(0);
                                            }
                                        } else if ((data[6] == 1) && (owner.getOuter().protocol != null)) {
                                            owner.getOuter().protocol.modeChanged(1);
                                        }
                                    } else if (data[5] == 5) {
                                        if (owner.getOuter().protocol != null)
                                            owner.getOuter().protocol.sendSimpleCommand(data[6]);
                                        owner.clearCollections();
                                    } else if (data[5] == 7) {
                                        if (data[6] == 0)
                                            setIgnoreAbort(true);
                                        if (data[6] == 1)
                                            setIgnoreAbort(false);
                                    } else if (data[5] == 11) {
                                        if (data[6] == 0)
                                            owner.getOuter().protocol.hotswapChanged(0);
                                        // All buffered bytes are dropped before hotswapChanged(1)
                                        // is called.
                                        if (data[6] == 1) {
                                            owner.clearCollections();
                                            owner.getOuter().protocol.hotswapChanged(1);
                                        }
                                    } else if (data[5] == 8) {
                                        owner.getOuter().protocol.sendCachedStatus();
                                    } else if (data[5] == 12) {
                                        // From the next read on, run() uses parsePackets, and
                                        // inside parseSinglePacket the bytes after this frame
                                        // already go to parsePackets. reset() clears the flag
                                        // again.
                                        owner.getOuter().protocol.busy = true;
                                        Logger.log(3, false, TAG, "============== SET SLED ACK = " + owner.getOuter().protocol.busy + " ==============");
                                    }
                                }
                                break;
                            }
                            // Types 7 and 8 are both passed whole to handleAccessResponse.
                            case 7: {
                                byte data[] = event.data;
                                int nReceive = data.length;
                                Logger.log(3, false, TAG, "GetDataForBBBCNotification::nReceive = " + nReceive);
                                sendBbbcData(data);
                                break;
                            }
                            case 8: {
                                byte data[] = event.data;
                                int nReceive = data.length;
                                Logger.log(3, false, TAG, "GetDataForBBBC::nReceive = " + nReceive);
                                sendBbbcData(data);
                                break;
                            }
                        }

                        // remove the processed event
                        eventQueue.remove(event);

                    }

                }
            }

            /**
             * All type-4 output, whether a threshold block, a record or an 8-byte pattern, reaches
             * handleInventoryResponse through here.
             */
            private void sendRfData(byte[] data) {
                synchronized (rfLock) {
                    owner.getOuter().protocol.handleInventoryResponse(data);
                }
            }

            private void sendBbbcData(byte[] data) {
                synchronized (bbbcLock) {
                    owner.getOuter().protocol.handleAccessResponse(data);
                }
            }

            /**
             * Copies data so the caller can reuse its array, then processes the queue at once on
             * the calling thread; a null array is ignored. Protocol callbacks therefore run inside
             * the parser that found the frame.
             */
            protected final synchronized void enqueue(int type, byte[] data) {
                if (data != null) {

                    PacketEvent ev = new PacketEvent();
                    ev.type = type;
                    ev.data = new byte[data.length];
                    System.arraycopy(data, 0, ev.data, 0, data.length);
                    eventQueue.add(ev);
                    processQueue();
                }
            }
        }

        /**
         * Lets PacketAnalyzer reach the interface's protocol through its owning thread.
         */
        final BluetoothInterface getOuter() {
            return BluetoothInterface.this;
        }

    }

    /**
     * Forwards each Message to dispatchMessage of the interface it was built for. It runs on the
     * Looper of the thread that constructed it, and the weak reference drops messages once that
     * interface has been collected.
     */
    static final class ReceiveHandler extends Handler {

        private WeakReference<BluetoothInterface> ownerRef;

        public ReceiveHandler(BluetoothInterface bi) {
            ownerRef = new WeakReference<BluetoothInterface>(bi);
        }

        @Override
        public final void handleMessage(Message msg) {
            BluetoothInterface bi = ownerRef.get();

            if (bi != null) {
                bi.dispatchMessage(msg);
            }
        }
    }

    /**
     * Opens one socket to one device. It reports back only through controlHandler and never
     * changes state itself.
     */
    final class ConnectionThread extends Thread {

        private BluetoothDevice device;
        private BluetoothInterface owner;

        private BluetoothSocket socket;

        @RequiresPermission(Manifest.permission.BLUETOOTH)
        public ConnectionThread(BluetoothDevice device) {
            super();
            this.owner = BluetoothInterface.this;

            Logger.log(3, false, TAG, "ConnectionThread");

            this.device = device;

            // If creating the socket fails, socket stays null and run() reports failure without
            // trying to connect.
            try {
                socket = device.createInsecureRfcommSocketToServiceRecord(BluetoothInterface.SPP_UUID);
            } catch (IOException e) {
                Logger.log(0, true, TAG, "ConnectionThread init failed");
                e.printStackTrace();
            }
        }

        @Override
        @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
        public final void run() {
            Logger.log(3, false, TAG, "ConnectionThread run");

            // Discovery is stopped first because an ongoing scan slows down connect().
            owner.bluetoothAdapter.cancelDiscovery();
            if (socket == null) {
                notifyConnectFailed();

            } else {
                try {
                    // Blocks until connected or failed. If cancel2 closes the socket from another
                    // thread, this throws, which also ends in notifyConnectFailed.
                    socket.connect();
                } catch (IOException e) {
                    notifyConnectFailed();
                    return;
                }

                // Success is posted as what 2; the reader is started by handleControlMessage on
                // the handler's thread, not here.
                if (socket != null)
                    owner.controlHandler.obtainMessage(2).sendToTarget();
            }
        }

        /**
         * Closing the socket also closes the streams the reader uses, since both share it. Nulling
         * it makes repeated calls no-ops.
         */
        public final void cancel2() {
            Logger.log(3, false, TAG, "ConnectionThread cancel");
            try {
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            } catch (IOException e) {
                Logger.log(0, true, TAG, "ConnectionThread cancel IOException");
            }
        }

        /**
         * what 1 makes handleControlMessage reset the interface and post what 6 to the caller.
         */
        private void notifyConnectFailed() {
            owner.controlHandler.obtainMessage(1).sendToTarget();
        }

        /**
         * Read by handleControlMessage when it starts the reader; null after cancel2.
         */
        protected final BluetoothSocket getSocket() {
            return socket;
        }

        protected final BluetoothDevice getDevice() {
            return device;
        }
    }

}
