/*
 * Polls the port on whichever thread runs it, with reads of up to 200 ms into one reused 4096-byte
 * buffer, and gives the listener a new array sized to each read. stop() only clears a flag, which
 * the loop checks between reads.
 */
package com.gardazo.xpos.otg;

import java.io.IOException;

/**
 * Reads a port until stop(), handing each chunk to its listener; a read error goes to onRunError
 * and ends it.
 */
public class IoManager implements Runnable {
    private final UsbSerialPort port;
    private final IoListener listener;
    private volatile boolean running = true;

    public IoManager(UsbSerialPort port, IoListener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        while (running) {
            try {
                int n = port.s(buffer, 200);
                // Checking running again drops a chunk that came in after stop() was called during
                // the read.
                if (n > 0 && running) {
                    byte[] data = new byte[n];
                    System.arraycopy(buffer, 0, data, 0, n);
                    listener.onNewData(data);
                }
            } catch (IOException e) {
                running = false;
                listener.onRunError(e);
            }
        }
    }

    public interface IoListener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }
}
