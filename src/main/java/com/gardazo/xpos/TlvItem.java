package com.gardazo.xpos;

/**
 * One tag of a TLV list as TlvParser reads it: the tag in hex, the value length and the value.
 */
public class TlvItem {
    private String tag;
    private int length;
    private byte[] value;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }


    public void setLength(int length) {
        this.length = length;
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }
}
