/*
 * Marks a slice of a byte array by offset and length, keeping the array reference and checking no
 * bounds.
 */
package com.zebra.scannercontrol;

class ByteChunk {
    byte[] bytes;
    int offset;
    int length;

    public ByteChunk(byte[] bytes, int offset, int length) {
        this.bytes = bytes;
        this.offset = offset;
        this.length = length;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }
}
