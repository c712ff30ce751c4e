/*
 * Talks to a point-of-sale device over a USB OTG serial adapter, using either a CH34x port read by
 * a polling thread or a UsbSerialPort read by an IoManager on a single-thread executor.
 * setUsbDevice() must supply the device before openDevice(). Both readers append incoming bytes to
 * the shared readBuffer and mark the link connected. When the receiver flag is set, they call
 * doTrade(), which parses an 'M' frame and passes its mod, command and data to posService.
 * Otherwise a caller writes a command, then read() spins on the same buffer until an 'M' frame or
 * a 'D''P' update response is complete, or the timeout flag is raised.
 */
package com.gardazo.xpos;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import com.gardazo.xpos.QPOSService.UsbOTGDriver;
import com.gardazo.xpos.otg.CdcAcmDriver;
import com.gardazo.xpos.otg.Ch340Driver;
import com.gardazo.xpos.otg.Ch34xPort;
import com.gardazo.xpos.otg.Cp21xxDriver;
import com.gardazo.xpos.otg.FtdiDriver;
import com.gardazo.xpos.otg.IoManager;
import com.gardazo.xpos.otg.ProlificDriver;
import com.gardazo.xpos.otg.UsbSerialDriver;
import com.gardazo.xpos.otg.UsbSerialPort;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsbOtgChannel extends DeviceCommunicator {
    private static final int BUFFER_SIZE = 1024 * 10;
    /**
     * Static and volatile because it is written by openDevice() and close() and read by
     * UsbReadThread as its loop condition; clearing it stops that thread.
     */
    private static volatile boolean connected2 = false;
    private static UsbOtgChannel instance;
    private Object lock = new Object();
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbSerialDriver serialDriver;
    private static UsbSerialPort sPort;
    private Ch34xPort ch34Port;
    /**
     * Selects the open, write and close path; CH34XU uses ch34Port, and every other value uses
     * sPort and the IoManager.
     */
    private QPOSService.UsbOTGDriver driver = QPOSService.UsbOTGDriver.CDCACM;
    private IoManager ioManager = null;
    /**
     * Shared between the reader thread, which appends, and the parsing methods, which read from
     * index 0; onReceiveFinished() empties it.
     */
    private byte[] readBuffer = new byte[BUFFER_SIZE];
    /**
     * Volatile because the reader thread advances it while read() loops poll it on another thread.
     */
    private volatile int readLength = 0;
    private boolean writeOk = false;
    private boolean opened = false;


    /**
     * Runs on the executor thread for each chunk the IoManager receives; it goes through the
     * static instance because the class is a singleton.
     */
    private final IoManager.IoListener ioListener = new IoManager.IoListener() {
        @Override
        public void onNewData(final byte[] buffer) {
            AppLog.info("onNewData: " + ByteUtils.byteArray2Hex(buffer));
            instance.onDataReceived(buffer);
            setConnected(true);
        }

        @Override
        public void onRunError(final Exception e) {
        }
    };

    public void setDriver(QPOSService.UsbOTGDriver driver) {
        this.driver = driver;
    }

    private UsbOtgChannel() {
    }

    public static UsbOtgChannel getInstance() {
        if (instance == null) {
            instance = new UsbOtgChannel();
        }
        return instance;
    }


    private void onDataReceived(byte[] bytes) {
        // A chunk that would push the buffer past 10240 bytes is dropped entirely rather than
        // partly copied.
        if (bytes != null && bytes.length > 0 && bytes.length + readLength <= BUFFER_SIZE) {
            System.arraycopy(bytes, 0, readBuffer, readLength, bytes.length);
            if (bytes[0] != readBuffer[readLength]) {
                setConnected(false);
            }
            readLength += bytes.length;
            byte[] readbytes = new byte[bytes.length];
            System.arraycopy(bytes, 0, readbytes, 0, bytes.length);
            AppLog.verbose("MESSAGE_READ>>" + bytes.length + ", " + ByteUtils.byteArray2Hex(readbytes));
            // In receiver mode the frame is parsed here on the reader thread, and the timeout flag
            // is cleared first so readFrame() does not discard a complete frame.
            if (isReceiver()) {
                setTimedOut(false);
                doTrade();
            }

        }
    }

    /**
     * Header-derived size of the frame being checked by readFrame(); doTrade() resets it and
     * lastReadLength after each frame.
     */
    private int frameLength = 0;
    private int lastReadLength = 0;
    private byte[] response = new byte[0];

    /**
     * Non-blocking check for an 'M' frame. The frame is 'M', a two-byte length at [1] and [2],
     * then the payload, and its total size is that length plus 4. For example, [1]=0x01 and
     * [2]=0x2C give 256 + 44 + 4 = 304 bytes. It returns null when the non-CH34XU port is gone,
     * and a one-byte array when the first byte is not 'M' or more bytes arrived than the header
     * announces.
     */
    private byte[] readFrame() {
        try {
            if (driver != UsbOTGDriver.CH34XU && sPort == null) {
                AppLog.verbose("mConnService is null");
                return null;
            }

            int read_buf_len = readLength;
            if (read_buf_len > 0 && read_buf_len != lastReadLength) {
                byte[] debug_buf = new byte[read_buf_len];
                System.arraycopy(readBuffer, 0, debug_buf, 0, read_buf_len);
            }
            lastReadLength = read_buf_len;
            response = new byte[0];
            if (read_buf_len > 3) {
                if (readBuffer[0] != 'M') return new byte[1];

                frameLength = readBuffer[2] < 0 ? readBuffer[2] + 256 : readBuffer[2];
                frameLength = readBuffer[1] * 256 + frameLength + 4;
                if (frameLength == read_buf_len) {
                    response = new byte[read_buf_len];
                    System.arraycopy(readBuffer, 0, response, 0, read_buf_len);
                } else if (frameLength < read_buf_len) {
                    return new byte[1];
                }
            }

            if (isTimedOut()) {
                AppLog.info("[VPosBluetooth_2mode--]read >> isNeedQuit");
                response = new byte[0];
            }
        } catch (Exception e) {
            response = new byte[0];
            e.printStackTrace();
        }
        return response;
    }
    /**
     * Null and one-byte results from readFrame clear the read buffer through onReceiveFinished,
     * and so does a complete frame once taken. An empty result clears it only after a timeout, so
     * a partial frame keeps accumulating.
     */
    public void doTrade() {
        // Runs on whichever thread delivered the bytes, so posService callbacks arrive on the
        // IoManager executor thread or on UsbReadThread.
        byte[] data = readFrame();
        if(data ==null){
            AppLog.verbose("没有连接");
            onReceiveFinished();
            return;
        }
        if(data.length==0){
            AppLog.verbose("b.length == 0");
            if (isTimedOut()) {
                onReceiveFinished();
            }
            return;
        }
        if (data.length == 1) {
            AppLog.verbose("b.length ==1");
            onReceiveFinished();
            return;
        }
        // Receiver mode is switched off while the frame is parsed and dispatched, so bytes
        // arriving meanwhile are buffered without starting another doTrade().
        setReceiver2(false);
        AppLog.warn("doTrade()setReceiver(false);");
        frameLength = 0;
        lastReadLength = 0;
        PosResponse posResponse = parseResponse(data);
        onReceiveFinished();
        if (posResponse != null && !posResponse.isEmpty()) {
            // Layout read from the parsed response: mod at byte 2, command length at byte 3, the
            // command text, one data-length byte, then the data. For example, a command length of
            // 2 puts the command at bytes 4 and 5, the data length at 6 and the data from 7.
            int mod = ByteUtils.byteArray2Int(posResponse.subBytes(2, 1));
            int lenCommand = ByteUtils.byteArray2Int(posResponse.subBytes(3, 1));
            String command = new String(posResponse.subBytes(4, lenCommand));
            int p = 4 + lenCommand;
            int lenData = ByteUtils.byteArray2Int(posResponse.subBytes(p++, 1));
            String sData = ByteUtils.byteArray2Hex(posResponse.subBytes(p, lenData));

            AppLog.verbose("mod:" + mod);
            if(posService!=null) {
                posService.onGetPosComm(mod, command, sData);
            }
            AppLog.verbose("MESSAGE_READ:" + ByteUtils.byteArray2Hex(data));
            // Receiver mode is restored only after a non-empty response was dispatched.
            setReceiver2(true);
        }
    }
    /**
     * Blocking read for the request and response mode. It returns empty at once unless receiver
     * mode is on or the last write succeeded, then spins without sleeping until an 'M' frame of
     * the announced size is complete. It also stops on a wrong first byte, more bytes than
     * announced, a lost port or the timeout flag, and in all of these cases the result is empty.
     */
    private byte[] readFrameRaw() {
        byte[] response = new byte[0];
        try {
            if (!(isReceiver() || writeOk)) {
                return response;
            }
            int last_read_buf_len = 0;
            while (true) {
                if (driver != UsbOTGDriver.CH34XU && sPort == null) {
                    AppLog.verbose("[VPosBluetooth_2mode--]read >> is not connected");
                    return new byte[0];
                }
                int read_buf_len = readLength;
                if (read_buf_len > 0 && read_buf_len != last_read_buf_len) {
                    byte[] debug_buf = new byte[read_buf_len];
                    System.arraycopy(readBuffer, 0, debug_buf, 0, read_buf_len);
                }

                // Same size rule as readFrame(): byte 1 times 256 plus unsigned byte 2 plus 4.
                if (read_buf_len > 3) {
                    if (readBuffer[0] != 'M') {
                        break;
                    }
                    int data_len = readBuffer[2] < 0 ? readBuffer[2] + 256 : readBuffer[2];
                    data_len = readBuffer[1] * 256 + data_len + 4;
                    if (data_len == read_buf_len) {
                        response = new byte[read_buf_len];
                        System.arraycopy(readBuffer, 0, response, 0, read_buf_len);
                        break;
                    } else if (data_len < read_buf_len) {
                        break;
                    }
                }

                if (isTimedOut()) {
                    AppLog.info("[VPosBluetooth_2mode--]read >> isNeedQuit");
                    return new byte[0];
                }
                last_read_buf_len = read_buf_len;
            }
        } catch (Exception e) {
            response = new byte[0];
            e.printStackTrace();
        }
        AppLog.info("Read:" + ByteUtils.byteArray2Hex(response));
        return response;
    }

    /**
     * Blocking read of an update response: 'D', 'P', the data length in bytes 4 and 5, and a total
     * of 12 plus that length, checked by XOR at index 11. For example, a length of 16 means 28
     * bytes. It spins until exactly that many bytes are buffered, returning empty on a bad header,
     * a checksum mismatch, a lost port or the timeout flag.
     */
    private byte[] readUpdateResponse() {
        byte[] response = new byte[0];
        try {


            // Without a successful write there is no response to wait for, so the loop is never
            // entered.
            if (!writeOk) {
                AppLog.verbose("Read:!isWrite");
                LogFileConfig.getInstance().writeLog("Read:!isWrite");
                return response;
            }
            int lengthDataPart = 0;
            byte[] head = new byte[2];
            while (true) {
                if (driver != UsbOTGDriver.CH34XU && sPort == null) {
                    AppLog.verbose("[VPosBluetooth_2mode--]read >> is not connected");
                    LogFileConfig.getInstance().writeLog("[VPosBluetooth_2mode--]read >> is not connected");
                    return response;
                }

                if (isTimedOut()) {
                    response = new byte[0];
                    return response;
                }

                // Bytes are examined only after the listener or UsbReadThread has reported data,
                // since setConnected(true) is called there.
                if (readLength != 0 && isConnected()) {
                    if (readLength >= 1 + 1 + 2 + 2) {
                        AppLog.verbose("head[0]  == " + readBuffer[0]);
                        if (readBuffer[0] != 'D') {
                            AppLog.verbose("head[0] != 'D'");
                            LogFileConfig.getInstance().writeLog("read_buf_len = " + readLength + "head[0]  == " + readBuffer[0] + "head[0] != 'D'");
                            response = new byte[0];
                            return response;
                        }
                        if (readBuffer[1] != 'P') {
                            AppLog.verbose("head[1] != 'P'");
                            LogFileConfig.getInstance().writeLog("read_buf_len = " + readLength + "head[0]  == " + readBuffer[0] + "head[1] != 'P'");
                            response = new byte[0];
                            return response;
                        }
                        int count = 4;
                        for (int i = 0; i < 2; i++) {
                            if (isTimedOut()) {
                                AppLog.verbose("超时超时超时超时超时6");
                                response = new byte[0];
                                LogFileConfig.getInstance().writeLog("超时超时超时超时超时6");
                                return response;
                            }
                            head[i] = readBuffer[count++];
                        }
                        lengthDataPart = ByteUtils.byteArray2Int(head);
                    }

                    // Below six bytes lengthDataPart is still 0 and the expected size is 12, which
                    // cannot match yet, so the loop keeps waiting.
                    if (readLength >= 13 || lengthDataPart == 0) {
                        int read_buf_len = 12 + lengthDataPart;
                        if (readLength == read_buf_len) {
                            response = new byte[read_buf_len];
                            // crc check
                            System.arraycopy(readBuffer, 0,  response, 0, read_buf_len);
                            AppLog.verbose("Read: " + ByteUtils.byteArray2Hex(response));
                            int crc_data_len = read_buf_len;
                            byte[] crc_data = response;
                            byte crc_get = crc_data[11]; // crc data
                            byte crc = 0;
                            // XOR of every byte except the checksum at index 11
                            for (int i = 0; i < crc_data_len; ++i) {
                                if (i != 11) {
                                    crc = (byte) (crc ^ (crc_data[i]));
                                }
                            }
                            AppLog.verbose("crc: " + crc + ", check: " + crc_get);
                            if (crc != crc_get) {
                                AppLog.verbose("-------crc error------------- " + crc);
                                response = new byte[0];
                                LogFileConfig.getInstance().writeLog("-------crc error------------- " + crc);
                                return response;
                            } else {
                                return response;
                            }

                        }
                    }
                }

            }
        } catch (Exception e) {
            LogFileConfig.getInstance().writeLog(e.toString());
            AppLog.warn("Read:" + e.toString());
            response = new byte[0];
        }
        return response;
    }


    @SuppressLint("NewApi")
    @Override
    public boolean openDevice() {
        AppLog.debug("dsp open+++");
        // The upgrading flag is raised on every call, even when the device is already open.
        setUpgrading(true);
        // An existing connection is reused; close() must clear connected2 before a new device can
        // be opened.
        if (connected2) return connected2;
        opened = true;
        if (usbDevice == null) {
            AppLog.verbose("usbdevice======" + usbDevice);
            opened = false;
            connected2 = false;
            return false;
        }
        AppLog.verbose("usbdevice 22======" + usbDevice);
        // Both open paths use this UsbManager, so it is fetched before either runs.
        usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        if (driver == UsbOTGDriver.CH34XU ? !openCh34() : !openOtgPort()) {
            return false;
        }

        connected2 = true;
        return true;
    }

    /**
     * Opens the CH34x device and configures it at 115200 baud. It returns false, leaving
     * connected2 unchanged, if no connection results or any step throws.
     */
    private boolean openCh34() {
        boolean ret = false;
        try {
            PackageManager pm = getContext().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getContext().getPackageName(), 0);
            ch34Port = new Ch34xPort(usbManager, getContext(), pi.packageName);
            ch34Port.openDevice(usbDevice);
            if (ch34Port.deviceConnection != null) {
                ch34Port.initUart();
                ch34Port.setConfig(115200, (byte) 8, (byte) 1, (byte) 0, (byte) 0);
                // connected2 must be true before the thread starts, because UsbReadThread loops
                // only while it is true and would otherwise exit at once.
                connected2 = true;
                new UsbReadThread().start();
                ret = true;
            }
        } catch (Exception e) {
        }
        return ret;
    }

    private boolean openOtgPort() {
        // The driver and sPort are built once and kept in the static field; close() nulls sPort,
        // so a later open builds them again for the current driver.
        if (sPort == null) {
            switch (driver) {
                case FTDI:
                    serialDriver = new FtdiDriver(usbDevice);
                    break;
                case CH340:
                    serialDriver = new Ch340Driver(usbDevice);
                    break;
                case CDCACM:
                    serialDriver = new CdcAcmDriver(usbDevice);
                    break;
                case CP21XX:
                    serialDriver = new Cp21xxDriver(usbDevice);
                    break;
                case PROLIFIC:
                    serialDriver = new ProlificDriver(usbDevice);
                    break;
                default:
                    serialDriver = new CdcAcmDriver(usbDevice);
                    break;
            }
            // Only the first port the driver lists is used.
            sPort = serialDriver.ff().get(0);
            AppLog.debug("sPort" + sPort);

        }

        AppLog.verbose("=====device:" + sPort.fh().fe());
        UsbDeviceConnection connection = usbManager.openDevice(sPort.fh().fe());
        if (connection == null) {
            AppLog.debug("Opening device failed===");
            return false;
        }

        try {
            sPort.a(connection);
            sPort.a(115200, 8, 1, 0);
        } catch (IOException e) {
            AppLog.info("OTG USB OPEN EXC e: " + e.getMessage());
            // On a setup failure the port and the connection are both released and sPort is
            // nulled, so the next openDevice() starts from a fresh driver.
            if (sPort != null) {
                try {
                    sPort.close();
                } catch (IOException e2) {
                    // Ignore.
                }
                sPort = null;
            }
            connection.close();
            return false;
        }

        // The reader is started only after the port is configured, so no data is delivered before
        // open succeeds.
        restartIoManager();
        return true;
    }

    @Override
    protected void connect(String address) {

    }

    @Override
    protected String getDeviceAddress() {
        return null;
    }

    @Override
    public void close() {
        AppLog.info("[VPosOTG] close()");
        // The timeout flag is raised before taking the lock so that readFrameRaw() or
        // readUpdateResponse() spinning on another thread returns instead of waiting on a closed
        // port.
        quitFlag = true;
        setTimedOut(true);
        synchronized (lock) {
            closeDevice();
            connected2 = false;
        }
    }

    private boolean quitFlag = false;

    @Override
    public byte[] read() {
        try {
            // The update path expects 'D''P' responses; every other read expects 'M' frames.
            if(isUpdate()){
                AppLog.verbose("Read:readUpdateResponse");
                return readUpdateResponse();
            }else{
                return readFrameRaw();
            }
        }catch (Exception e){
            return new byte[0];
        }
    }

    @Override
    public void write(byte[] b) {
        // Receiver mode is off during the write so the response is gathered by read() rather than
        // parsed by doTrade() on the reader thread.
        setReceiver2(false);
        setCancelFlag(false);
        if (!TextUtils.isEmpty(ByteUtils.byteArray2Hex(b))) {
            AppLog.warn("Write:" + ByteUtils.byteArray2Hex(b));
        }

        // The bytes are turned into hex text and back by writeString(), so the device receives the
        // same bytes that were passed in.
        writeString(ByteUtils.byteArray2Hex(b));
        setCancelFlag(true);
    }
    @Override
    protected void onReceiveFinished() {
        // 清除已读
        readLength = 0;
        // The first four bytes are zeroed so that stale header bytes cannot pass the 'M' or 'D'
        // check before new data overwrites them.
        for (int i = 0;i < 4;i++) readBuffer[i] = 0;
    }

    private void writeString(String str) {
        // The buffer is emptied before writing so the response starts at index 0 and no leftover
        // bytes from an earlier exchange are parsed with it.
        onReceiveFinished();
        writeOk = false;
        try {


            if (driver == UsbOTGDriver.CH34XU) {
                byte[] buf = ByteUtils.hex2ByteArray(str);
                if (ch34Port.writeData(buf, buf.length) < 0) {
                    writeOk = false;
                } else {
                    writeOk = true;
                }
            } else {
                if (sPort != null) {
                    // Either a negative result from the port or an exception marks the write as
                    // failed, which makes readUpdateResponse() return empty.
                    if (sPort.t(ByteUtils.hex2ByteArray(str), 5000) < 0) {
                        writeOk = false;
                    } else {
                        writeOk = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            writeOk = false;
        }

    }

    @Override
    protected boolean isDeviceReady() {
        // Ready means openDevice() finished, or a CH34x port was opened, and close() has not run
        // since.
        return connected2;
    }


    @Override
    protected void destroy() {
        // Unlike close(), this does not raise the timeout flag, so a blocking read on another
        // thread keeps spinning until its own exit check is met.
        closeDevice();
    }

    private void closeDevice() {
        if (driver == UsbOTGDriver.CH34XU) {
            if (ch34Port == null) {
                connected2 = false;
                return;
            }
            ch34Port.closeDevice();
        } else {
            stopIoManager();
            try {
                // With no port open there is nothing to close; only the connected flag is cleared.
                if (sPort == null) {
                    connected2 = false;
                    return;
                }
                sPort.close();


            } catch (IOException e) {
                // Ignore.
            }
        }
        sPort = null;
        // Clearing connected2 also ends UsbReadThread's loop on the CH34x path.
        connected2 = false;
    }


    protected void setUsbDevice(UsbDevice usbDevice) {
        // A new device closes the current connection first, so the next openDevice() opens the new
        // one; passing null only clears the field without closing.
        if (usbDevice != null) {
            close();
            AppLog.debug("close+++");
        }
        this.usbDevice = usbDevice;
    }


    /**
     * Polls the CH34x port with a 4 KiB buffer for as long as connected2 is true, and treats every
     * positive read exactly as onDataReceived() treats a listener chunk. Reads that would overflow
     * the 10240-byte buffer are dropped.
     */
    private class UsbReadThread extends Thread {
        @Override
        public void run() {
            byte[] usbData = new byte[4 * 1024];
            int ret = 0;

            while (connected2) {
                ret = ch34Port.readData(usbData, usbData.length);
                if (ret > 0 && readLength + ret <= BUFFER_SIZE) {
                    System.arraycopy(usbData, 0, readBuffer, readLength, ret);
                    if (usbData[0] != readBuffer[readLength]) {
                        setConnected(false);
                    }
                    readLength += ret;
                    setConnected(true);
                    byte[] readbytes = new byte[ret];
                    System.arraycopy(usbData, 0, readbytes, 0, ret);
                    AppLog.verbose("MESSAGE_READ>>" + ret + ", " + ByteUtils.byteArray2Hex(readbytes));
                    if (isReceiver()) {
                        setTimedOut(false);
                        doTrade();
                    }

                }

            }

        }
    }
    private void stopIoManager() {
        if (ioManager != null) {

            try {
                // Failures while stopping are ignored so the reference is still cleared and a new
                // manager can be started.
                ioManager.stop();
            } catch (Exception e) {

            }
            ioManager = null;
        }
    }

    private void startIoManager() {
        if (sPort != null) {
            AppLog.info("Starting io manager ..");
            ioManager = new IoManager(sPort, ioListener);
            executor.submit(ioManager);

        }
    }

    /**
     * A single-thread executor runs tasks one after another, so the new manager starts only once
     * the stopped one has returned, and two readers never append to readBuffer at the same time.
     */
    private void restartIoManager() {
        stopIoManager();
        startIoManager();
    }

    private ExecutorService executor = Executors.newSingleThreadExecutor();

}
