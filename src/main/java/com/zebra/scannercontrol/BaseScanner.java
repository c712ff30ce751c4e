package com.zebra.scannercontrol;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The base of the Bluetooth scanner links, built on ScannerBase: it runs the read loop that hands each SSI frame
 * to onDataReceived, keeps the bulk window of fast firmware updates, and runs commands given as ScannerCommand.
 */
abstract class BaseScanner extends ScannerBase {

    /**
     * Set from the scanner's answer to host init: the scanner takes firmware as bulk data in a window.
     */
    static boolean FASTER_FIRMWARE_SUPPORTED;
    static boolean FASTER_FIRMWARE_THREAD_STARTED;

    int remainingWindow;
    int windowSize;
    int bytesSent;
    private volatile boolean reading;

    BaseScanner(Context context) {
        super(context);
    }

    abstract DCSSDKDefs.DCSSDK_RESULT processInterfaceCommand(ScannerCommand command, ApduResponse response, boolean isScannerAckRequired);

    /**
     * Collects firmware data and writes it to the data stream.
     */
    abstract DCSSDKDefs.DCSSDK_RESULT accumulateData(byte[] data, boolean isFwUpdate);

    abstract boolean isSsiPlus();

    protected abstract void onDataReceived(byte[] data, int length);

    abstract int computeAvailableWindow(int bytesSent);

    @Override
    DCSSDKDefs.DCSSDK_RESULT processInterfaceCommand(CommandPacket commandPacket, ApduResponse response, boolean isRsmAttr) {
        return processInterfaceCommand(new ScannerCommand(commandPacket.getOpCode(), commandPacket.getItems()), response, isRsmAttr);
    }

    @Override
    DCSSDKDefs.DCSSDK_RESULT handleRawData(byte[] cmdPayload, boolean isReponseSupported) {
        if (bytesSent == 0) {
            // nothing sent yet: the window the scanner offered is whole, and writeCommand waits for it whole again
            windowSize = computeAvailableWindow(0);
        }
        return accumulateData(cmdPayload, isReponseSupported);
    }

    @Override
    boolean isCommandSupported() {
        return FASTER_FIRMWARE_SUPPORTED;
    }

    DCSSDKDefs.DCSSDK_RESULT sendCommand(ScannerCommand command) {
        return processInterfaceCommand(command, new ApduResponse(), false);
    }

    DecodeMode getDecodeDataFormat() {
        return getBarcodeFlags();
    }

    /**
     * Reads the scanner's stream on a thread, one frame at a time (LEN counts itself, two checksum bytes follow),
     * until the stream ends or stopReading is called. A stream that ends by itself is a lost link.
     */
    void startReading(final InputStream in) {
        reading = true;
        Thread reader = new Thread("ssi-reader") {
            @Override
            public void run() {
                byte[] frame = new byte[257];
                try {
                    int length;
                    while (reading && (length = in.read()) >= 0) {
                        frame[0] = (byte) length;
                        int total = length >= 2 ? length + 2 : 1;
                        for (int got = 1; got < total; ) {
                            int n = in.read(frame, got, total - got);
                            if (n < 0) {
                                throw new IOException("stream ended inside a frame");
                            }
                            got += n;
                        }
                        onDataReceived(Arrays.copyOf(frame, total), total);
                    }
                } catch (IOException e) {
                    DebugConfig.log(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, "BaseScanner", "read loop ended: " + e.getMessage());
                }
                if (reading && getSdkHandler() != null) {
                    getSdkHandler().handleLinkLost(BaseScanner.this);
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    void stopReading() {
        reading = false;
    }
}
