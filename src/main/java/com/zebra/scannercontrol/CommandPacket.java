/*
 * Models one command keyed by a short opcode: each constructor switches on the opcode to decide
 * whether to create a byte buffer and what to keep as items, either parsed from a command string
 * through CommandParser or taken from a caller's list. Callers then fill the buffer with addByte,
 * addBytes or insertByte and read it back with toByteArray. Index and counter serve as cursors
 * over the items of opcodes 5 and 6. Whether an answer is awaited, and for how long, is left to
 * ScannerCommand given the opcode and items.
 */
package com.zebra.scannercontrol;

import java.util.ArrayList;
import java.util.Collections;

class CommandPacket {

    private short opCode;
    /**
     * Null unless the constructor's branch for the opcode creates it, so clear, the add methods,
     * getDataSize and toByteArray need one of those opcodes.
     */
    private ArrayList<Byte> data;

    private int length;
    private int index;
    private boolean enabled;
    private String text;
    private boolean complete;
    private int counter;
    private ArrayList items;


    /**
     * Parses the command string only for opcodes 2, 5, 6, 6000 and 100; opcode 2 sorts its parsed
     * items by natural order, so each item must be comparable to the others.
     */
    public CommandPacket(short opcode,String command) {
        setOpCode(opcode);
        setSource(command);

        switch (opcode) {

            case 1:
                data = new ArrayList<>();
                break;

            case 2:
                data = new ArrayList<>();
                ArrayList sortedItems = new ArrayList<>();
                CommandParser.parseItems(command, sortedItems);
                Collections.sort(sortedItems);
                setItems(sortedItems);
                break;

            case 4:
                data = new ArrayList<>();
                break;

            case 5: case 6:
                data = new ArrayList<>();
                ArrayList<DataField> dfields = new ArrayList<>();
                CommandParser.parseDataFields(command,dfields);
                setItems(dfields);
                // Both cursors start at zero, so walking the data fields begins at the first one.
                setCounter(0);
                setIndex(0);
                break;

            case 32:
                data = new ArrayList<>();
                break;

            case 2020: case 3000: case 3500:
                setItems(null);
                break;

            // Opcode 6000 keeps parsed values as items but creates no byte buffer.
            case 6000:
                ArrayList arrDataFields = new ArrayList<>();
                CommandParser.parseValues(command,arrDataFields);
                setItems(arrDataFields);
                break;

            case 7002:
                setItems(null);
                break;

            case 100:
                setItems(CommandParser.parseToList(command));
                data = new ArrayList<>();
                break;

            case 101:
                data = new ArrayList<>();
                break;

            case 7020: case 7021:
            case 2001: case 2002: case 2003:
            case 2011: case 2012: case 2013: case 2014:
                setItems(null);
                break;

            default:
                // other opcodes leave data and items unset
                break;
        }
    }

    /**
     * Takes items already built by the caller and keeps that list by reference; for opcode 2 it
     * sorts the caller's list in place first, and for 6000 it ignores the list and stores a new
     * empty one.
     */
    public CommandPacket(short opCode, ArrayList arrDataFields) {
        setOpCode(opCode);

        switch (opCode) {

            case 1:
                data = new ArrayList<>();
                break;

            case 2:
                data = new ArrayList<>();
                Collections.sort(arrDataFields);
                setItems(arrDataFields);
                break;

            case 4:
                data = new ArrayList<>();
                break;

            case 5: case 6:
                data = new ArrayList<>();
                setItems(arrDataFields);
                break;

            case 32:
                data = new ArrayList<>();
                break;

            case 6000:
                setItems(new ArrayList<>());
                break;

            case 7002: case 2002: case 2003: case 7020: case 7021:
                setItems(null);
                break;

            // Opcodes 16 to 19 get a buffer only through this constructor; the string constructor
            // leaves them without one.
            case 16: case 17: case 18: case 19:
                data = new ArrayList<>();
                break;

            case 2011: case 2012: case 2013: case 2014:
                setItems(null);
                break;

            default:
                // other opcodes leave data and items unset
                break;
        }
    }

    public void clear() {
        data.clear();
    }

    public void addBytes(byte[] bytes) {
        for (byte aByte : bytes) {
            data.add(aByte);
        }
    }

    public void addByte(byte aByte) {
        data.add(aByte);
    }

    /**
     * Shifts the byte at idx and all later ones up by one; idx must lie from 0 to the current
     * size.
     */
    public void insertByte (int idx, byte aByte) { data.add(idx,aByte);}

    /**
     * Unboxes each stored byte in order; an empty buffer yields a zero-length array.
     */
    public byte[] toByteArray() {

        byte[] bytes = new byte[data.size()];

        for (int i = 0; i < data.size(); i++) {
            bytes[i] = data.get(i);
        }

        return bytes;
    }

    public void setSource(String source) {
    }

    public int getDataSize() {
        return data.size();
    }

    public short getOpCode() {
        return opCode;
    }

    public void setOpCode(short opCode) {
        this.opCode = opCode;
    }

    public ArrayList getItems() {
        return items;
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Post-increment: with index 3 this returns 3 and leaves index at 4.
     */
    public int nextIndex() {
        return index++;
    }

    public void decrementCounter() {
        counter--;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    /**
     * Same post-increment rule as nextIndex: counter 0 returns 0 and becomes 1; decrementCounter
     * steps it back.
     */
    public int nextCounter() {
        return counter++;
    }

    /**
     * A flash record (100) waits for an answer unless its second argument says false.
     */
    public boolean isResponseExpected() {
        return ScannerCommand.responseExpected(opCode, items);
    }

    /**
     * Milliseconds to wait for the answer of a flash record: its third argument, else 5000.
     */
    public int getTimeout() {
        return ScannerCommand.timeoutOf(opCode, items);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
