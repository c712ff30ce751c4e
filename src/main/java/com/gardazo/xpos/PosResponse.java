package com.gardazo.xpos;

/**
 * A checked reply frame. Offsets of getByte and the data readers count from the first data byte;
 * the data length is the one in the header. The reply type is the command id; the parameter byte
 * carries the result code. Reads past the data give 0 (getByte) or stop at its end (the arrays).
 */
public class PosResponse {
    private final Packet packet;

    public PosResponse(Packet packet) {
        this.packet = packet;
    }

    public byte getByte(int index) {
        return index >= 0 && index < length() ? packet.getDataByte(index) : (byte) 0;
    }

    // the data length of the header, bytes [7..8]
    public int length() {
        byte[] b = packet.getBytes();
        if (b.length < 9) {
            return 0;
        }
        return Math.min(ByteUtils.byteArray2Int(new byte[]{b[7], b[8]}), b.length - 9);
    }

    public boolean isEmpty() {
        return length() == 0;
    }

    public byte[] getData() {
        return getData(0, length());
    }

    // length bytes from offset, fewer where the data ends first
    public byte[] getData(int offset, int len) {
        int n = Math.max(0, Math.min(len, length() - offset));
        byte[] out = new byte[n];
        if (n > 0) {
            System.arraycopy(packet.getBytes(), 9 + offset, out, 0, n);
        }
        return out;
    }

    public byte[] subBytes(int offset, int len) {
        return getData(offset, len);
    }

    public byte[] subArray(int offset, int len) {
        return getData(offset, len);
    }

    public byte[] readBytes(int offset, int len) {
        return getData(offset, len);
    }

    public int getCommandId() {
        return packet.getType() & 0xFF;
    }

    public byte getType() {
        return packet.getType();
    }

    public byte getStatusCode() {
        return packet.getType();
    }

    public byte getErrorCode() {
        return packet.getType();
    }

    public byte getResultCode() {
        return packet.getCmdParam();
    }

    public byte getCmdClass() {
        return packet.getCmdClass();
    }

    public byte getCmdCode() {
        return packet.getCmdCode();
    }

    public byte[] getRawData() {
        return packet.getBytes();
    }

    public byte[] getPacketBytes() {
        return packet.getBytes();
    }
}
