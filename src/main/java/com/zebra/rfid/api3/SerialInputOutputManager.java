package com.zebra.rfid.api3;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Runs on its own thread: sends what writeAsync queued, then reads from the port and hands each
 * chunk to the listener, until stop() is called or the port fails. A failure is passed to the
 * listener unless stop() came first.
 */
public class SerialInputOutputManager implements Runnable {

	/**
	 * Reads wait no longer than this (ms), so queued writes go out soon.
	 */
	private static final int READ_TIMEOUT = 100;
	private static final int WRITE_TIMEOUT = 2000;

	public interface Listener {
		void onNewData(byte[] data);

		void onRunError(Exception e);
	}

	private final UsbSerialPort port;
	private final Listener listener;
	private final ByteArrayOutputStream writeBuffer = new ByteArrayOutputStream();
	private volatile boolean running = true;

	public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
		this.port = port;
		this.listener = listener;
	}

	public void stop() {
		running = false;
	}

	public void writeAsync(byte[] data) {
		synchronized (writeBuffer) {
			writeBuffer.write(data, 0, data.length);
		}
	}

	@Override
	public void run() {
		byte[] buffer = new byte[4096];
		try {
			while (running) {
				byte[] out;
				synchronized (writeBuffer) {
					out = writeBuffer.toByteArray();
					writeBuffer.reset();
				}
				if (out.length > 0)
					port.write(out, WRITE_TIMEOUT);
				int n = port.read(buffer, READ_TIMEOUT);
				if (n > 0 && running)
					listener.onNewData(Arrays.copyOf(buffer, n));
			}
		} catch (Exception e) {
			if (running)
				listener.onRunError(e);
		}
	}
}
