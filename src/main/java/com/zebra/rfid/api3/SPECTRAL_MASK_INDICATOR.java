package com.zebra.rfid.api3;

import java.util.TreeMap;

/**
 *  This field allows the user to select the spectral mask within the spectral mask index
 * <p/>
 */
@SuppressWarnings("unchecked")
public class SPECTRAL_MASK_INDICATOR {
	/**
	 * Ordinal :0<p/>
	 * Unknown Spectral Mask
	 */
	public static final SPECTRAL_MASK_INDICATOR SMI_UNKNOWN = new SPECTRAL_MASK_INDICATOR ("SMI_UNKNOWN", 0);

	/**
	 * Ordinal :1<p/>
	 * Single Interrogator Spectral Mask
	 */
	public static final SPECTRAL_MASK_INDICATOR SMI_SI = new SPECTRAL_MASK_INDICATOR("SMI_SI",1);

	/**
	 * Ordinal :2<p/>
	 * Multiple Interrogator Spectral Mask
	 */
	public static final SPECTRAL_MASK_INDICATOR SMI_MI = new SPECTRAL_MASK_INDICATOR("SMI_MI",2);

	/**
	 * Ordinal :3<p/>
	 * Dense Interrogator Spectral Mask
	 */
	public static final SPECTRAL_MASK_INDICATOR SMI_DI = new SPECTRAL_MASK_INDICATOR("SMI_DI",3);

	private final String name;
	@Override
	public String toString() {
		return name;
	}
	public final int ordinal;
	/**
	 * Maps ordinals 0 to 3 to the four constants for GetSpectralMaskIndicatorValue.
	 */
	private static TreeMap indicatorMap =new TreeMap(); 
	public int getValue() { return ordinal; }
	static {
		indicatorMap.put(new Integer(SMI_UNKNOWN.ordinal) ,   SMI_UNKNOWN );
		indicatorMap.put(new Integer(SMI_SI.ordinal) ,   SMI_SI );
		indicatorMap.put(new Integer(SMI_MI.ordinal) ,   SMI_MI );
		indicatorMap.put(new Integer(SMI_DI.ordinal) ,   SMI_DI );
	};
	/**
	 * Private, so the four constants are the only instances and == comparison is reliable.
	 */
	private SPECTRAL_MASK_INDICATOR(String name, int ordinal) {
		this.name = name;
		this.ordinal = ordinal;
	}
	/**
	 *
	 * @param x ordinal value
	 * @return structure of type SPECTRAL_MASK_INDICATOR.SMI_#

	 */
	public static SPECTRAL_MASK_INDICATOR GetSpectralMaskIndicatorValue(int x) {
		// Returns null for any value outside 0 to 3, including negative values.
		return (SPECTRAL_MASK_INDICATOR) indicatorMap.get(new Integer(x));
    }
    /**
     * An int overload that compares only the ordinal. It does not override equals(Object).
     */
    public boolean equals (int x){
        if (x == ordinal)
        {
            return true;
        }
		return false;
	}
}
