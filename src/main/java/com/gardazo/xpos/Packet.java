/*
 * Wraps the raw bytes of one device frame and gives offset-based access to its fields. Byte 0 is
 * checked for 77, bytes 1 and 2 carry the length of everything after the first four bytes, and
 * byte 3 is the type. Command class, code and parameter start at index 4, and the last byte is an
 * XOR checksum over all the others. A frame is either received whole through the byte[]
 * constructor or built with the int constructor. A built frame is then filled by setType, the
 * command setters and setData, and updateChecksum must come last, since every setter changes
 * covered bytes. Static helpers hold a shared 8-byte key and compute a MAC with it.
 */
package com.gardazo.xpos;

import android.util.Log;

public class Packet {
    private byte[] bytes;
    /**
     * For built packets this is the constructor's data length; for received packets it is the
     * array size.
     */
    private int length;
    private static final int HEADER_LENGTH =  4;
    private static final int PROTOCOL_VERSION =  1;
    private static final int LENGTH_FIELD_SIZE =  5;
    private static final int SEQUENCE_SIZE =  5;
    /**
     * Shared by every Packet and used by macData; setTck overwrites it in place.
     */
    private static byte[] tck = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};

    protected Packet() {
        this.bytes = new byte[0];
        this.length = 0;
    }

    /**
     * Allocates dataLength + 10 bytes: 4 header, 3 command bytes, 2 data-length bytes, the data
     * and 1 checksum. For example, 8 data bytes give an 18-byte array whose length field holds 14.
     */
    protected Packet(int dataLength) {
        this.bytes = new byte[0];
        this.length = dataLength;
        int payloadLength = dataLength + 10;
        this.bytes = new byte[payloadLength];
        this.bytes[1] = 0;
        byte[] lengthData = ByteUtils.intToBytes(payloadLength - HEADER_LENGTH);
        if (lengthData.length == 1) {
            this.bytes[2] = lengthData[0];
        } else {
            this.bytes[1] = lengthData[0];
            this.bytes[2] = lengthData[1];
        }
        this.bytes[0] = (byte)77;
    }

    protected Packet(byte[] contents) {
        this.length = 0;
        this.bytes = contents;
        // LENGTH_FIELD_SIZE and SEQUENCE_SIZE cancel, so length equals contents.length; a
        // zero-length read gives an empty packet.
        this.length = this.bytes.length - LENGTH_FIELD_SIZE + SEQUENCE_SIZE;
    }

    /**
     * Positions count from the command area, which starts after the 4-byte header; unlike getByte,
     * there is no bounds guard.
     */
    protected void setByte(int position, byte value) {
        this.bytes[position + HEADER_LENGTH] = value;
    }

    protected byte getByte(int position) {
        // Out-of-range positions read as 0 instead of throwing.
        return (position + HEADER_LENGTH) < this.bytes.length ? this.bytes[position + HEADER_LENGTH] : (byte)0;
    }

    protected byte[] getBytes() {
        return this.bytes;
    }

    protected void setType(byte value) {
        this.bytes[HEADER_LENGTH -1] = value;
    }

    protected byte getType() {
        return this.bytes[HEADER_LENGTH -1];
    }

    protected void setCmdClass(byte value) {
        setByte(0, value);
    }

    protected void setCmdCode(byte value) {
        setByte(1, value);
    }

    protected byte getCmdClass() {
        return getByte(0);
    }

    protected byte getCmdCode() {
        return getByte(1);
    }

    protected byte getCmdParam() {
        return getByte(2);
    }

    /**
     * Writes the data length into command positions 3 and 4 (array indexes 7 and 8), then copies
     * the data from index 9. The array must already have room, as Packet(int) provides for data up
     * to its dataLength.
     */
    protected void setData(byte[] data) {
        int dataLength = data.length;
        setByte(3, (byte)0);
        byte[] lengthData = ByteUtils.intToBytes(dataLength);
        if (lengthData.length == 1) {
            setByte(HEADER_LENGTH, lengthData[0]);
        } else {
            setByte(HEADER_LENGTH -1, lengthData[0]);
            setByte(HEADER_LENGTH, lengthData[1]);
        }
        System.arraycopy(data, 0, this.bytes, 3 + HEADER_LENGTH + 2, data.length);
    }

    protected byte getDataByte(int position) {
        // Offsets count from index 9 (4 + LENGTH_FIELD_SIZE), where setData puts the data;
        // out-of-range positions read as 0.
        return ( (position + HEADER_LENGTH + LENGTH_FIELD_SIZE) < this.bytes.length) ? this.bytes[position + HEADER_LENGTH + LENGTH_FIELD_SIZE] : (byte)0;


    }

    protected void setCmdParam(byte value) {
        setByte(2, value);
    }

    /**
     * XOR of every byte except the last, which holds the checksum itself; bytes 01 02 03 xx give
     * 01^02^03 = 00. An empty array throws.
     */
    private byte calculateChecksum() {
        byte checksum = this.bytes[0];


        for (int i = 1; i < this.bytes.length - 1; i++) {
            checksum = (byte)(checksum ^ this.bytes[i]);
        }

        return checksum;
    }

    protected void setChecksum(byte value) {
        this.bytes[this.bytes.length - 1] = value;
    }

    protected void updateChecksum() {
        setChecksum(calculateChecksum());
    }

    protected byte getChecksum() {
        return this.bytes[this.bytes.length - 1];
    }

    protected boolean isChecksumValid() {
        byte checksum = calculateChecksum();


        return (checksum == getChecksum());
    }

    /**
     * Requires a first byte of 77 and a matching checksum.
     */
    protected boolean isValid() {
        if (this.bytes[0] != 77) {
            AppLog.debug("packet is not valid cause not 0x4D");
            return false;
        }
        if (!isChecksumValid()) {
            return false;
        }
        return true;
    }

    protected boolean isEmpty() {
        return (this.length == 0);
    }

    protected int getLength() {
        return this.length;
    }


    /**
     * An 8-byte input is used directly. A 16-byte input is folded by XORing its halves, so key
     * byte 0 = data[0] ^ data[8]. Any other length logs an error and leaves the key unchanged.
     */
    protected static void setTck(byte[] data) {
        if (data.length == 8) {
            System.arraycopy(data, 0, tck, 0, 8);
            Log.i("POS_SDK", "TCK set");
        } else if (data.length == 16) {

            byte[] tmpTck = new byte[8];
            for (int i = 0; i < tmpTck.length; i++) {
                tmpTck[i] = (byte)(data[i] ^ data[i + 8]);
            }
            System.arraycopy(tmpTck, 0, tck, 0, 8);
            Log.i("POS_SDK", "TCK set");
        } else {
            AppLog.error("TCK length error ");
        }

    }

    /**
     * Pads len bytes with zeros to a multiple of 8, always adding at least one byte: len 5 gives
     * 8, and len 7 or 8 gives 16. The padded bytes are XORed together in 8-byte columns into one
     * block, which CipherUtils encrypts with the shared key.
     */
    protected static byte[] macData(byte[] data, int len) {
        //组补位
        int paddedLength = len + 1;
        paddedLength = paddedLength + (8 - paddedLength % 8);

        byte[] padded = new byte[paddedLength];
        System.arraycopy(data, 0, padded, 0, len);
        for (int i = len; i < padded.length; i++) {
            padded[i] = 0;
        }

        byte[] block = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};

        for (int i = 0; i < padded.length; i++) {
            block[i % 8] = (byte)(block[i % 8] ^ padded[i]);
        }
        return CipherUtils.encrypt(tck, block);
    }
    /**
     * Builds a packet in the order the setters require, with updateChecksum last, then prints its
     * hex and its first command byte.
     */
    protected static void main(String[] args) {
        String s="3130303031323238";
        byte[] bytes = ByteUtils.hexToBytes(s);
        Packet packet=new Packet(bytes.length);
        packet.setType((byte)0x10);
        packet.setCmdClass((byte)0x88);
        packet.setCmdCode((byte)0x06);
        packet.setCmdParam((byte)0x0a);
        packet.setData(bytes);
        packet.updateChecksum();
        boolean checksumValid = packet.isChecksumValid();
        System.out.println(ByteUtils.byteArray2Hex(packet.getBytes()));
        System.out.println(ByteUtils.byteArray2Hex(new byte[]{packet.getByte(0)}));
    }

    void copyBytes(byte[] src, int srcPos, byte[] dest, int destPos) {
    }

}
