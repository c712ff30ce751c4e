package com.zebra.scannercontrol;

/**
 * One attribute of a management command: its id, type letter, value and property byte. Fields sort by id.
 */
class DataField implements Comparable<DataField> {
    private int id;
    private char type;
    private Object value;
    private byte property;

    public DataField(int id, char type, Object value, byte property) {
        this.id = id;
        this.type = type;
        this.value = value;
        this.property = property;
    }

    public int getId() {
        return id;
    }

    public char getType() {
        return type;
    }

    public byte getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public Object getText() {
        return value;
    }

    public Object getData() {
        return value;
    }

    @Override
    public int compareTo(DataField other) {
        return Integer.compare(id, other.id);
    }
}
