package com.zebra.scannercontrol;

/**
 * The answer of a scanner to one command: the opcode it answers and the management data that came back.
 */
class ApduResponse {
    private short opCode;
    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public short getOpCode() {
        return opCode;
    }

    public void setOpCode(short opCode) {
        this.opCode = opCode;
    }

    public void setOpcode(short opcode) {
        setOpCode(opcode);
    }
}
