package com.eltalia.barcode.decoder;

public enum Enable_State {
	FALSE (0),
	TRUE (1),
    NotSupport (99);

	private final int value;

    private Enable_State(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Converts a raw value back to a constant. Any value other than 0 or 1 maps to NotSupport.
     */
    public static Enable_State valueOf(int value) {
        Enable_State result = NotSupport;
        switch (value)
        {
            case 0:
                result = FALSE;
                break;
            case 1:
                result = TRUE;
                break;
        }
        return result;
    }
}
