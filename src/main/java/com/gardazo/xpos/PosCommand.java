package com.gardazo.xpos;

/**
 * A command frame to the device: 'M', length, type, class, code, parameter (the time-out the
 * device may take, in seconds), data length, data and the XOR checksum. Ordinary commands have
 * type 0x10; the control frames (poll, next part, status) give their own type.
 */
public class PosCommand extends Packet {
    private static final int COMMAND_TYPE = 0x10;

    public PosCommand(int cmdClass, int cmdCode, int timeout) {
        this(COMMAND_TYPE, cmdClass, cmdCode, timeout, new byte[0]);
    }

    public PosCommand(int cmdClass, int cmdCode, int timeout, byte[] data) {
        this(COMMAND_TYPE, cmdClass, cmdCode, timeout, data);
    }

    public PosCommand(int type, int cmdClass, int cmdCode, int param) {
        this(type, cmdClass, cmdCode, param, new byte[0]);
    }

    private PosCommand(int type, int cmdClass, int cmdCode, int param, byte[] data) {
        super(data.length);
        setType((byte) type);
        setCmdClass((byte) cmdClass);
        setCmdCode((byte) cmdCode);
        setCmdParam((byte) param);
        setData(data);
        updateChecksum();
    }
}
