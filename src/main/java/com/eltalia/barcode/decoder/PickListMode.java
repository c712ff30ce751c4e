/*
 * Decoder pick list modes, each tied to a numeric code that valueOf maps back to a constant.
 */
package com.eltalia.barcode.decoder;

public enum PickListMode {
	Disable (0),
	Hardware (2),
	Software (4),
    NotSupport (99);
    

	private final int value;

    private PickListMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
    
    /**
     * Only the codes 0, 2 and 4 map to a mode; any other code, such as 1 or 99, gives NotSupport.
     */
    public static PickListMode valueOf(int value) {
        PickListMode result = NotSupport;
        switch (value)
        {
            case 0:
                result = Disable;
                break;
            case 2:
                result = Hardware;
                break;
            case 4:
                result = Software;
                break;
        }
        return result;
    }

	public int value() {
		return value;
	}
}
