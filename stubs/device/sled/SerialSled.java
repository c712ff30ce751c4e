// Stand-in for the terminal's serial port service ("serial") and the RFID sled on its line: it lists
// one port and hands out its descriptor; the port's bytes go to and from the stand-in sled
// (StandInSled answers the frames). The sled's UART runs at one speed: what is sent at another
// speed is lost both ways. The sled sleeps until a break on the line wakes it and falls asleep when
// the port closes; awake it answers sled command 8 with its connect state, 0 after waking, 1 after
// connect (0x70), 0 after disconnect (0x71). The host writes whole frames.
package device.sled;

import android.hardware.ISerialManager;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SerialSled extends ISerialManager.Stub {
    public static final String PORT = "/dev/ttyS1";

    public final StandInSled sled;
    /** The sled's line speed. */
    public volatile int speed = 230400;
    /** The speed of every port opened, in order. */
    public final List<Integer> opens = new CopyOnWriteArrayList<>();

    private final Bytes toSled = new Bytes();
    private volatile Port current;
    private volatile boolean awake;

    public SerialSled() {
        sled = new StandInSled(toSled, new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                Port port = current;
                if (port != null && port.hears()) {
                    port.fromSled.put(b, off, len);
                }
            }
        });
        // the sled controller's serial link: connect state, connect, disconnect, wake-up notice
        sled.values.put(8, 0);
        sled.values.put(0x70, 0);
        sled.values.put(0x71, 0);
        sled.values.put(47, 0);
        sled.start();
    }

    @Override
    public String[] getSerialPorts() {
        return new String[] {PORT};
    }

    /** The line has no device node here: the descriptor is /dev/null, the bytes go through open(). */
    @Override
    public ParcelFileDescriptor openSerialPort(String name) {
        if (!PORT.equals(name)) {
            return null;
        }
        try {
            return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /** The port's end of the line, opened at a speed. */
    public Port open(int portSpeed) {
        Port port = new Port(portSpeed);
        current = port;
        opens.add(portSpeed);
        return port;
    }

    public final class Port {
        private final int portSpeed;
        private final Bytes fromSled = new Bytes();
        private volatile boolean closed;

        Port(int portSpeed) {
            this.portSpeed = portSpeed;
        }

        boolean hears() {
            return !closed && awake && portSpeed == speed;
        }

        /** Blocks until the sled sent something; an IOException once the port is closed. */
        public int read(byte[] buffer, int length) throws IOException {
            int n = fromSled.read(buffer, 0, length);
            if (n < 0) {
                throw new IOException("port closed");
            }
            return n;
        }

        public void write(byte[] buffer, int length) throws IOException {
            if (closed) {
                throw new IOException("port closed");
            }
            if (!hears()) {
                return;
            }
            if (length >= 7 && buffer[0] == 0x53 && buffer[1] == 0x50 && buffer[2] == 4) {
                int code = buffer[5] & 0xFF;
                if (code == 0x70 || code == 0x71) {
                    sled.values.put(8, code == 0x70 ? 1 : 0);
                }
            }
            toSled.put(buffer, 0, length);
        }

        /** A break is heard at any speed: it wakes a sleeping sled, not yet connected. */
        public void sendBreak() {
            if (!closed && !awake) {
                sled.values.put(8, 0);
                awake = true;
            }
        }

        public void close() {
            closed = true;
            fromSled.close();
            if (current == this) {
                current = null;
                awake = false;
            }
        }
    }

    /** Bytes on their way one way along the line. */
    static final class Bytes extends InputStream {
        private byte[] data = new byte[256];
        private int head;
        private int tail;
        private boolean closed;

        synchronized void put(byte[] b, int off, int len) {
            if (tail + len > data.length) {
                byte[] grown = new byte[Math.max(data.length, (tail - head + len) * 2)];
                System.arraycopy(data, head, grown, 0, tail - head);
                tail -= head;
                head = 0;
                data = grown;
            }
            System.arraycopy(b, off, data, tail, len);
            tail += len;
            notifyAll();
        }

        @Override
        public synchronized void close() {
            closed = true;
            notifyAll();
        }

        @Override
        public synchronized int available() {
            return tail - head;
        }

        @Override
        public int read() {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) {
            while (head == tail && !closed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return -1;
                }
            }
            if (head == tail) {
                return -1;
            }
            int n = Math.min(len, tail - head);
            System.arraycopy(data, head, b, off, n);
            head += n;
            return n;
        }
    }
}
