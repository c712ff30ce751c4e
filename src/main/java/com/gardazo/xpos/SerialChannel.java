/*
 * Device channel whose streams are assigned from outside through exposedInput and exposedOutput
 * and taken over by openDevice. write sends a frame and marks the channel ready only if writing
 * succeeds; read returns nothing until then. Once ready, read gathers incoming chunks into a
 * 2048-byte buffer until a complete frame is recognised, using update framing while the updating
 * flag is set and normal framing otherwise. Any framing error, stream failure or call to close
 * sets the timed-out flag, which ends the current read with an empty array.
 */
package com.gardazo.xpos;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialChannel extends DeviceCommunicator {
    private OutputStream out = null;
    private InputStream in = null;

    /**
     * Set by the code that owns the connection; openDevice copies them into in and out.
     */
    public InputStream exposedInput = null;
    public OutputStream exposedOutput = null;


    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static SerialChannel instance;
    private boolean updating = false;
    private String portName = "COM4";

    /**
     * Holds the bytes of the frame in progress; receiveLength is its fill level and is reset at
     * the start of every readStream.
     */
    private byte[] receiveBuffer = new byte[2048];
    private int receiveLength = 0;
    /**
     * readStream clears this and loops while it stays false, so that loop ends only through a
     * break or a return.
     */
    private boolean receiving = true;
    private int lastReceiveLength = 0;

    /**
     * Set true only by a successful write, through setCancelFlag. read returns an empty array
     * while it is false, so each read must follow a write.
     */
    private boolean ready = false;

    protected void setPortName(String portName) {
        this.portName = portName;
    }

    protected String getPortName() {
        return portName;
    }

    public static SerialChannel getInstance() {
        if (instance == null) {
            instance = new SerialChannel();
        }
        return instance;
    }


    protected void onOpened() {

    }

    @Override
    protected void destroy() {

    }


    @Override
    protected boolean isDeviceReady() {


        return false;
    }


    @Override
    public boolean openDevice() {
        in = exposedInput;
        out = exposedOutput;
        return in != null && out != null;
    }

    @Override
    protected void connect(String address) {
        // Only records the address as the port name; nothing is opened here.
        setPortName(address);
    }

    @Override
    public void close() {
        // Only raises the timed-out flag, which stops a readStream loop in progress; the streams
        // stay open.
        setTimedOut(true);
    }

    @Override
    protected boolean isUpdate() {
        return this.updating;
    }

    @Override
    protected void setUpdating(boolean updating) {
        this.updating = updating;
    }

    @Override
    protected String getDeviceAddress() {
        return null;
    }
    /**
     * Busy-polls available() without sleeping. It appends each chunk of up to 1024 bytes and
     * re-parses the whole buffer after each one. It returns once the parser yields a non-empty
     * frame or the timed-out flag is set; with no incoming data it keeps spinning until something
     * sets that flag. A read of -1 or a chunk that would overflow the buffer sets the flag and
     * returns empty.
     */
    private byte[] readStream(InputStream inStream) throws IOException {
        byte[] revdata=new byte[0];
        receiveLength = 0;
        // Clearing the flag first keeps a timeout left from an earlier frame from ending this read
        // at once.
        setTimedOut(false);
        int count = 0;
        this.receiving = false;
        this.lastReceiveLength=0;
        while (!receiving) {
            if (inStream.available() != 0) {
                byte[] chunk = new byte[1024];
                count = inStream.read(chunk, 0, 1024);
                if (count < 0 || count > receiveBuffer.length - receiveLength) {
                    setTimedOut(true);
                    return new byte[0];
                }
                System.arraycopy(chunk, 0, receiveBuffer, receiveLength, count);
                receiveLength = receiveLength + count;
                if (isUpdate()) {
                    revdata = readUpdateFrame();
                } else {
                    revdata = readData();
                }
                // Parsers set the flag on a framing error; their empty result is returned at once.
                if (getTimedOut()) {
                    return revdata;
                }
                if (revdata != null && revdata.length > 0) {
                    break;
                }
            }
            if (getTimedOut()) break;
        }
        return revdata;
    }
    @Override
    public byte[] read() {
        byte[] revdata=new byte[0];
        if(!ready){
            return revdata;
        }
        try {
            revdata=readStream(in);
        }catch (Exception e){
            setTimedOut(true);
            revdata = new byte[0];
            e.printStackTrace();
        }
        return revdata;
    }
    /**
     * Once 6 bytes are in, bytes 0 and 1 must be 68 and 80, and bytes 4 and 5 give the payload
     * length. The frame is complete when the buffer holds exactly length + 12 bytes, so length 4
     * needs 16 bytes. Byte 11 must equal the XOR of all other bytes, or the frame is rejected.
     * Until the frame is complete, it returns an empty array so readStream keeps reading.
     */
    private byte[] readUpdateFrame() {
        byte[] bytes = new byte[0];
        int lenth = 0;
        try {
            if (this.receiveLength >= 6) {
                if (this.receiveBuffer[0] != 68) {
                    setTimedOut(true);
                    return bytes;
                }
                if (this.receiveBuffer[1] != 80) {
                    setTimedOut(true);
                    return bytes;
                }
                byte[] lengthBytes = new byte[2];
                for (int i = 0, k = 4; i < 2; k++) {
                    if (getTimedOut()) {
                        return bytes;
                    }
                    lengthBytes[i] = this.receiveBuffer[k];
                    i++;
                }
                lenth = ByteUtils.bytesToInt(lengthBytes);
            }

            if (this.receiveLength >= 13 || lenth == 0) {
                lenth += 12;
                if (this.receiveLength == lenth) {
                    bytes = new byte[lenth];
                    System.arraycopy(this.receiveBuffer, 0, bytes, 0, lenth);
                    byte checksum = 0;
                    for (int i = 0; i < lenth; i++) {
                        if (i != 11) {
                            checksum = (byte) (checksum ^ bytes[i]);
                        }
                    }

                    if (checksum != bytes[11]) {
                        setTimedOut(true);
                        return new byte[0];
                    }
                }
            }

        } catch (Exception e) {
            setTimedOut(true);
            bytes = new byte[0];
            e.printStackTrace();
        }
        return bytes;
    }
    private byte[] readData() {
        // Any result is dropped once the timed-out flag is set.
        byte[] bytes = readDataFrame();

        if (this.getTimedOut()) {
            return new byte[0];
        }

        int length = bytes.length;
        return bytes;
    }
    /**
     * Needs more than 3 bytes. Byte 0 must be 77, and the frame length is byte1 * 256 + unsigned
     * byte2 + 4, so 77 00 0E needs 18 bytes. A shorter buffer returns empty so reading continues,
     * an exact match returns the frame, and a longer buffer is treated as an error.
     */
    private byte[] readDataFrame() {
        byte[] bytes = new byte[0];
        int lenth = 0;
        try {
            lenth = this.receiveLength;
            if(lenth>0 && lenth!= lastReceiveLength){
                byte[] debugCopy=new byte[lenth];
                System.arraycopy(this.receiveBuffer,0,debugCopy,0,lenth);
            }
            lastReceiveLength = lenth;
            if (lenth > 3) {
                if (this.receiveBuffer[0] != 77) {
                    setTimedOut(true);
                    return new byte[0];
                }
                int lengthLow = this.receiveBuffer[2] < 0 ? this.receiveBuffer[2] + 256 : this.receiveBuffer[2];

                int frameLength = this.receiveBuffer[1] * 256 + lengthLow + 4;
                if (frameLength == lenth) {
                    bytes = new byte[lenth];
                    System.arraycopy(this.receiveBuffer, 0, bytes, 0, lenth);
                } else if (frameLength < lenth) {
                    setTimedOut(true);
                    return new byte[0];
                }
            }
        } catch (Exception e) {
            bytes = new byte[0];
            setTimedOut(true);
            e.printStackTrace();
        }
        return bytes;
    }

    @Override
    protected void setCancelFlag(boolean flag) {
        ready = flag;
    }

    @Override
    public void write(byte[] buffer) {
		// ready stays false if writing or flushing throws, so the next read returns an empty array
		// at once; the IOException is not passed on.
		ready = false;
		setCancelFlag(false);
        try {
			out.write(buffer);
            out.flush();
			ready = true;
			setCancelFlag(ready);
		} catch (IOException e) {
        }
    }

    protected enum UpdateStatus {
        SUCCESS, FAIL, LOWPOWER, PACKED_ERROR
    }
}
