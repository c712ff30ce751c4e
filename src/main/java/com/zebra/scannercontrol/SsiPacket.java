package com.zebra.scannercontrol;

/**
 * One SSI frame as the parsers read it: [LEN][OPCODE][SOURCE][STATUS][DATA...][CK_HI][CK_LO]. The two scanner
 * links name the same parts differently (opcode and command, status and flags, index and position, computed
 * and calculated checksum, received checksum and checksum value).
 */
class SsiPacket {
    private int length;
    private int opcode;
    private int source;
    private int status;
    private int index;
    private int headerCount;
    private int computedChecksum;
    private int receivedChecksum;
    private final char[] data = new char[256];

    public int getLength() {
        return length;
    }

    public void setLength(char length) {
        this.length = length;
    }

    /**
     * Takes the next header byte of a new frame, in wire order: length, opcode, source, then status.
     */
    public void appendByte(char c) {
        switch (headerCount++) {
            case 0: length = c; break;
            case 1: opcode = c; break;
            case 2: source = c; break;
            default: status = c; break;
        }
    }

    public int getOpcode() {
        return opcode;
    }

    public void setOpcode(char opcode) {
        this.opcode = opcode;
    }

    public int getCommand() {
        return opcode;
    }

    public void setCommand(char command) {
        setOpcode(command);
    }

    public void setSource(char source) {
        this.source = source;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(char status) {
        this.status = status;
    }

    public int getFlags() {
        return status;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getPosition() {
        return index;
    }

    public void setPosition(int position) {
        this.index = position;
    }

    public char[] getData() {
        return data;
    }

    public int getComputedChecksum() {
        return computedChecksum;
    }

    public void setComputedChecksum(int checksum) {
        this.computedChecksum = checksum;
    }

    public int getCalculatedChecksum() {
        return computedChecksum;
    }

    public void setCalculatedChecksum(int checksum) {
        this.computedChecksum = checksum;
    }

    public int getReceivedChecksum() {
        return receivedChecksum;
    }

    public void setReceivedChecksum(int checksum) {
        this.receivedChecksum = checksum;
    }

    public int getChecksumValue() {
        return receivedChecksum;
    }

    public void setChecksumValue(int checksum) {
        this.receivedChecksum = checksum;
    }
}
