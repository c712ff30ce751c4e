/*
 * Drives a point-of-sale device over a local serial port opened through a root helper at 115200
 * baud. A caller writes a command with write(), then calls read(), which polls the input stream
 * and gathers bytes into readBuffer. Each time bytes arrive it tries to parse a complete response,
 * either an 'M' frame or a 'D''P' update response, depending on isUpdate(). A parse error or a
 * call to close() from another thread raises the timeout flag, and the polling loop then returns
 * whatever it has.
 */
package com.gardazo.xpos;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UartChannel extends DeviceCommunicator {
    /**
     * Single shared instance, created lazily by getInstance(); the constructor is private, so
     * every caller shares the one port and its buffer.
     */
    private static UartChannel instance;

    public SerialPort serialPort = null;
    public InputStream inputStream = null;
    public OutputStream outputStream = null;
    /**
     * Cached open state: openDevice() returns early while this is true, and close() clears it so
     * the next openDevice() reopens the port.
     */
    private boolean opened = false;

    /**
     * Device path handed to SerialPort by openPort() through getDeviceAddress(); connect()
     * replaces it.
     */
    private String address = "/dev/ttyS1";

    private UartChannel() {
    }

    public static UartChannel getInstance() {
        if (instance == null) {
            instance = new UartChannel();
        }
        return instance;
    }

    private boolean openPort() {
        try {
            AppLog.info("VPosUart uart_s: " + address);
            // If the constructor throws, serialPort and the streams stay null and false is
            // returned, so openDevice() records the port as closed.
            serialPort = new SerialPort(true, "/system/xbin/su", new File(getDeviceAddress()), 115200, 0);
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
        } catch (java.lang.SecurityException e) {
            AppLog.verbose("UART SerialPort SecurityException");
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            AppLog.verbose("UART SerialPort IOException");
            return false;
        }
        return true;
    }

    @Override
    protected void connect(String address) {
        AppLog.info("VPosUart setBluetoothAddress +++ " + address);
        // This only stores the path; it takes effect at the next openPort(), and openDevice()
        // skips that while opened is true, so close() must come first to switch devices.
        this.address = address;
    }

    @Override
    protected String getDeviceAddress() {
        AppLog.info("VPosUart getBluetoothAddress +++");
        return address;
    }

    @Override
    public boolean openDevice() {
        if (opened) return opened;
        opened = openPort();
        AppLog.verbose("[VPosUart] open: " + opened);
        return opened;
    }

    @Override
    public void close() {
        AppLog.verbose("[VPosUart] close");
        AppLog.verbose("[VPosUart] close   satrt");

        // Raising the timeout flag and stopFlag makes a readLoop() running on another thread
        // return at its next check instead of polling a closed stream.
        setTimedOut(true);
        stopFlag = true;
        // Each close failure is swallowed so the remaining stream and the port are still released,
        // and every reference is nulled whether its close succeeded or not.
        if (serialPort != null) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
                outputStream = null;
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
                inputStream = null;
            }
            try {
                serialPort.close();
            } catch (Exception e) {

            }
            serialPort = null;
        }

        opened = false;
        AppLog.verbose("[VPosUart] close   end");
    }

    /**
     * Parses an update response: 'D', 'P', the data length in bytes 4 and 5, and a total size of
     * 12 plus that length, with an XOR checksum at index 11. For example, a length of 4 needs
     * exactly 16 bytes. An incomplete buffer yields an empty array, so readLoop() keeps reading; a
     * bad header or checksum also yields empty but raises the timeout flag, which ends the loop.
     */
    private byte[] readUpdateResponse() {
        byte[] response = new byte[0];
        try {
            byte[] head = new byte[2];
            int lengthDataPart = 0;
            // Six bytes are needed before the length field at indexes 4 and 5 can be read; below
            // that lengthDataPart stays 0.
            if (readLength >= 1 + 1 + 2 + 2) {
                //读取头
                if (readBuffer[0] != 'D') {
                    AppLog.verbose("head[0] != 'D'");
                    setTimedOut(true);
                    return new byte[0];
                }
                if (readBuffer[1] != 'P') {
                    AppLog.verbose("head[1] != 'P'");
                    setTimedOut(true);
                    return new byte[0];
                }
                int count = 4;
                for (int i = 0; i < 2; i++) {
                    if (isTimedOut()) {
                        AppLog.verbose("超时超时超时超时超时6");
                        response = new byte[0];
                        return response;
                    }
                    head[i] = readBuffer[count++];
                }
                lengthDataPart = ByteUtils.byteArray2Int(head);
            }
            if (readLength >= 13 || lengthDataPart == 0) {
                int read_buf_len = 12 + lengthDataPart;
                // Only an exact size match is accepted; a shorter buffer falls through to the
                // empty result so more bytes can be read.
                if (readLength == read_buf_len) {
                    response = new byte[read_buf_len];
                    System.arraycopy(readBuffer, 0, response, 0, read_buf_len);
                    AppLog.verbose("Read: " + ByteUtils.byteArray2Hex(response));

                    int crc_data_len = read_buf_len;
                    byte[] crc_data = response;
                    byte crc_get = crc_data[11];
                    byte crc = 0;
                    // XOR of every byte except the checksum at index 11
                    for (int i = 0; i < crc_data_len; ++i) {
                        if (i == 11) {
                            continue;
                        }
                        crc = (byte) (crc ^ (crc_data[i]));
                    }
                    AppLog.verbose("crc: " + crc + ", check: " + crc_get);

                    if (crc != crc_get) {
                        AppLog.verbose("-------crc error------------- " + crc);
                        setTimedOut(true);
                        return new byte[0];
                    }

                    return response;
                }
            }
        } catch (Exception e) {
            AppLog.warn("Read:" + e.toString());
            setTimedOut(true);
            response = new byte[0];
            e.printStackTrace();
        }
        return response;
    }

    /**
     * A frame is dropped when the timeout flag is set, even if it is complete, because readFrame()
     * raises the flag on bad input.
     */
    private byte[] readData() {
        byte[] response = readFrame();

        if (isTimedOut()) {
            AppLog.verbose("[VPosUart] read need exit");
            return new byte[0];
        }
        if (response.length > 0) {
            AppLog.debug("READ: " + ByteUtils.byteArray2Hex(response));
        } else {
            AppLog.debug("[VPosUart] UART read frame failed");
        }

        return response;
    }

    private int lastReadLength = 0;

    /**
     * Checks for an 'M' frame whose total size is byte 1 times 256 plus unsigned byte 2 plus 4;
     * for example, 0x00 and 0x10 give 20. It returns empty while bytes are still missing, and
     * raises the timeout flag when the first byte is not 'M' or more bytes arrived than announced.
     */
    private byte[] readFrame() {
        byte[] response = new byte[0];
        try {
            int read_buf_len = readLength;
            if (read_buf_len > 0 && read_buf_len != lastReadLength) {
                byte[] debug_buf = new byte[read_buf_len];
                System.arraycopy(readBuffer, 0, debug_buf, 0, read_buf_len);
            }
            lastReadLength = read_buf_len;
            if (read_buf_len > 3) {
                if (readBuffer[0] != 'M') {
                    setTimedOut(true);
                    return new byte[0];
                }
                // Bytes are signed in Java, so 0xC8 reads as -56 and adding 256 gives 200.
                int data_len = readBuffer[2] < 0 ? readBuffer[2] + 256 : readBuffer[2];
                data_len = readBuffer[1] * 256 + data_len + 4;
                if (data_len == read_buf_len) {
                    response = new byte[read_buf_len];
                    System.arraycopy(readBuffer, 0, response, 0, read_buf_len);
                    return response;
                } else if (data_len < read_buf_len) {
                    setTimedOut(true);
                    return new byte[0];
                }
            }
        } catch (Exception e) {
            response = new byte[0];
            setTimedOut(true);
            e.printStackTrace();
        }
        return response;
    }


    /**
     * Holds the bytes of one response from index 0; readLength counts them and readLoop() resets
     * it to 0 before each response.
     */
    private byte[] readBuffer = new byte[2048];
    private int readLength = 0;

    /**
     * True whenever no readLoop() is running; close() sets it to stop a running loop.
     */
    private boolean stopFlag = true;

    /**
     * Polls available() every 10 ms and appends each chunk to readBuffer. After each chunk it runs
     * the parser chosen by isUpdate(), returning on a complete response, on the timeout flag, or
     * when stopFlag is set.
     */
    private byte[] readLoop(InputStream is) throws IOException {
        readLength = 0;
        setTimedOut(false);
        byte[] responseData = new byte[0];
        stopFlag = false;
        lastReadLength = 0;
        while (!stopFlag) {
            int length = is.available();

            if (length != 0) {

                int responseLength;
                byte[] chunk = new byte[1024];
                // With 2048 bytes already buffered and no frame found, reading stops and the
                // timeout flag marks the read as failed.
                int room = this.readBuffer.length - this.readLength;
                if (room <= 0) {
                    AppLog.verbose("[VPosUart] read buffer full, read_buf_len = " + this.readLength);
                    setTimedOut(true);
                    return new byte[0];
                }
                // The read is capped at the remaining room so the arraycopy below never writes
                // past the end of readBuffer.
                responseLength = is.read(chunk, 0, Math.min(chunk.length, room));
                if (responseLength <= 0) {
                    continue;
                }
                System.arraycopy(chunk, 0, this.readBuffer, readLength, responseLength);
                this.readLength += responseLength;
                AppLog.verbose("len = " + length + ", read_buf_len = " + this.readLength + ", isUpdate() = " + isUpdate());
                if (isUpdate()) {
                    responseData = readUpdateResponse();
                } else {
                    responseData = readData();
                }
                // The parsers report bad input only by raising the timeout flag, so the loop
                // returns their empty result here rather than reading on.
                if (isTimedOut()) {
                    return responseData;
                }
                if (responseData != null && responseData.length > 0) {
                    return responseData;
                }
            }
            if (isTimedOut()) {
                return responseData;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
        return responseData;
    }


    /**
     * Set only by a write() whose write and flush both succeeded; read() refuses to poll without
     * it.
     */
    private boolean writeOk = false;

    @Override
    public byte[] read() {
        byte[] readData;

        AppLog.verbose("[VPosUart] read");

        if (!writeOk) {
            AppLog.verbose("[VPosUart] write error");
            return new byte[0];
        }
        try {
            // An IOException from available() or read() ends the read with an empty result.
            readData = readLoop(inputStream);
        } catch (Exception e) {
            return new byte[0];
        }

        return readData;
    }

    @Override
    public void write(byte[] b) {
        // Both flags stay false if the write or flush throws, and become true only after the bytes
        // were flushed.
        writeOk = false;
        setCancelFlag(false);
        try {
            outputStream.write(b);
            outputStream.flush();
            AppLog.debug("[VPosUart] WRITE: " + ByteUtils.byteArray2Hex(b));
            writeOk = true;
            setCancelFlag(true);
        } catch (IOException e) {
            AppLog.verbose("write IOException");
        }
    }


    protected void reset() {

    }

    @Override
    protected boolean isDeviceReady() {
        // Always reports ready; whether the port is actually open is tracked only by opened.
        return true;
    }

    @Override
    protected void destroy() {
        // Releases the port through the same path as close(), including stopping a running
        // readLoop().
        close();
    }
}
