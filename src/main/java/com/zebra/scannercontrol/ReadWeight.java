package com.zebra.scannercontrol;

import java.util.ArrayList;

/**
 * Parses a scale reading from the first data field. Byte 0 is the status, byte 1 is the mode, and
 * bytes 2 to 5 are the weight.
 */
public class ReadWeight {
    private double weight;
    private String weightMode;
    private int status;

    /*
    Extracts status, weight mode and weight from the payload of the first data field
     */

    public ReadWeight(ArrayList<DataField> arrDataFields) {
        // The first field's value must be an ArrayList of Byte with at least six entries.
        // Otherwise the cast or get throws.
        ArrayList<Byte> payload = (ArrayList<Byte>) arrDataFields.get(0).getValue();//should be the payload
        // The first byte is not masked, so it keeps its sign. This makes the 32-bit value signed.
        long weight = payload.get(2);
        weight = weight << 8;
        weight = weight | (payload.get(3) & 0xFF);
        weight = weight << 8;
        weight = weight | (payload.get(4) & 0xFF);
        weight = weight << 8;
        weight = weight | (payload.get(5) & 0xFF);// 4-byte big-endian weight
        // The raw value is in thousandths. For example, bytes 00 00 04 D2 give 1234, which becomes
        // 1.234.
        this.weight = (double) weight /1000d;
        char mode = (char)(payload.get(1) & 0xFF);
        // Only mode 1 gives "English". Any other value is reported as "Metric".
        weightMode =  mode == 1 ? "English" : "Metric";
        status = payload.get(0) & 0xFF;
    }

    public int getStatus() {
        return status;
    }

    public double getWeight() {
        return weight;
    }

    public String getWeightMode() {
        return weightMode;
    }
}
