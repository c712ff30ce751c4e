package com.eltalia.barcode.decoder;

public enum MirrorImage {
	Never (0),
    NotSupport (99);

	private final int value;

    private MirrorImage(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Converts a raw value back to a constant. Any value other than 0 maps to NotSupport.
     */
    public static MirrorImage valueOf(int value) {
        MirrorImage result = NotSupport;
        switch (value)
        {
            case 0:
                result = Never;
                break;
        }
        return result;
    }
}
