package com.zebra.scannercontrol;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A command for the Bluetooth scanner links, the same role as CommandPacket: the opcode, its items and the
 * management payload built from them. A management payload is [LEN_HI][LEN_LO][OPCODE][0x00][BODY], LEN counting
 * the whole payload. Bodies: attribute ids (2 bytes each) for opcodes 2 and 4; id (2), type letter, value and
 * property byte for each field of opcodes 5 and 6; opcodes 32, 100 and 101 carry the payload given as hex in the first item.
 */
class ScannerCommand {
    private final short opcode;
    private final ArrayList items;
    private final byte[] payload;

    public ScannerCommand(short opcode, ArrayList items) {
        this.opcode = opcode;
        this.items = items;
        this.payload = payloadOf(opcode, items);
    }

    public short getOpcode() {
        return opcode;
    }

    public ArrayList getItems() {
        return items;
    }

    public byte[] getPayload() {
        return payload;
    }

    public boolean isResponseRequired() {
        return responseExpected(opcode, items);
    }

    public int getTimeout() {
        return timeoutOf(opcode, items);
    }

    /**
     * A flash record waits for an answer unless its second argument says false.
     */
    static boolean responseExpected(short opcode, ArrayList items) {
        return opcode != 100 || items == null || items.size() < 2 || Boolean.parseBoolean(String.valueOf(items.get(1)));
    }

    /**
     * Milliseconds to wait for the answer of a flash record: its third argument, else 5000.
     */
    static int timeoutOf(short opcode, ArrayList items) {
        if (opcode == 100 && items != null && items.size() > 2) {
            return Integer.parseInt(String.valueOf(items.get(2)));
        }
        return 5000;
    }

    static byte[] payloadOf(short opcode, ArrayList items) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        switch (opcode) {
            case 1:
                break;
            case 2:
            case 4:
                for (Object item : items) {
                    int id = ((DataField) item).getId();
                    body.write(id >> 8);
                    body.write(id);
                }
                break;
            case 5:
            case 6:
                ArrayList<DataField> fields = new ArrayList<DataField>(items);
                Collections.sort(fields);
                for (DataField field : fields) {
                    body.write(field.getId() >> 8);
                    body.write(field.getId());
                    body.write(field.getType());
                    byte[] value = encodeValue(field.getType(), field.getValue());
                    body.write(value, 0, value.length);
                    body.write(field.getProperty());
                }
                break;
            case 32:
            case 100:
            case 101:
                return hexToBytes(String.valueOf(items.get(0)));
            default:
                return new byte[0];
        }
        int length = body.size() + 4;
        byte[] payload = new byte[length];
        payload[0] = (byte) (length >> 8);
        payload[1] = (byte) length;
        payload[2] = (byte) opcode;
        System.arraycopy(body.toByteArray(), 0, payload, 4, body.size());
        return payload;
    }

    /**
     * B, F and X (an action): one byte; W: two; D: four (big-endian); S and A: a two-byte length, then the text or bytes.
     */
    static byte[] encodeValue(char type, Object value) {
        switch (type) {
            case 'B':
            case 'F':
            case 'X':
                return new byte[]{(byte) number(value)};
            case 'W':
                int w = number(value);
                return new byte[]{(byte) (w >> 8), (byte) w};
            case 'D':
                int d = number(value);
                return new byte[]{(byte) (d >> 24), (byte) (d >> 16), (byte) (d >> 8), (byte) d};
            case 'S':
            case 'A':
                byte[] bytes = type == 'S' ? String.valueOf(value).getBytes(StandardCharsets.ISO_8859_1) : hexToBytes(String.valueOf(value));
                byte[] out = new byte[bytes.length + 2];
                out[0] = (byte) (bytes.length >> 8);
                out[1] = (byte) bytes.length;
                System.arraycopy(bytes, 0, out, 2, bytes.length);
                return out;
            default:
                throw new IllegalArgumentException("unknown attribute type " + type);
        }
    }

    private static int number(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String text = String.valueOf(value).trim();
        if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
            return Boolean.parseBoolean(text) ? 1 : 0;
        }
        return Integer.parseInt(text);
    }

    static byte[] hexToBytes(String hex) {
        String digits = hex.replaceAll("[^0-9A-Fa-f]", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
