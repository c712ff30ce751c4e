package com.eltalia.barcode.decoder;

public enum InverseType {
	RegularOnly (0),
    NotSupport (99);

	private final int value;

    private InverseType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Converts a raw value back to a constant. Any value other than 0 maps to NotSupport.
     */
    public static InverseType valueOf(int value) {
        InverseType result = NotSupport;
        switch (value)
        {
            case 0:
                result = RegularOnly;
                break;
        }
        return result;
    }
}
