package com.zebra.rfid.api3;

import java.util.TreeMap;

/**
 *  This field allows tags to be selectively processed based on their SL flag.
 * <p/>
 */
@SuppressWarnings("unchecked")
public class SL_FLAG {
	/**
	 * Ordinal :0<p/>
	 * Process tags whose SL flag is asserted (i.e. has value 1)
	 */
	public static final SL_FLAG SL_FLAG_ASSERTED = new SL_FLAG ("SL_FLAG_ASSERTED", 0); 

	/**
	 * Ordinal :1<p/>
	 * Process tags whose SL flag is deasserted (i.e. has value 0)
	 */
	public static final SL_FLAG SL_FLAG_DEASSERTED = new SL_FLAG ("SL_FLAG_DEASSERTED",1); 

	/**
	 * Ordinal :2<p/>
	 * Process all tags, regardless of SL flag value
	 */
	public static final SL_FLAG SL_ALL = new SL_FLAG ("SL_ALL",2);

	private final String name;
	@Override
	public String toString() {
		return name;
	}
	public final int ordinal;
	/**
	 * Maps each ordinal to its constant. It holds 0 to 2 only.
	 */
	private static TreeMap flagMap =new TreeMap(); 
	public int getValue() { return ordinal; }
	static {
		flagMap.put(new Integer(SL_FLAG_ASSERTED.ordinal) ,   SL_FLAG_ASSERTED );
		flagMap.put(new Integer(SL_FLAG_DEASSERTED.ordinal) ,   SL_FLAG_DEASSERTED );
		flagMap.put(new Integer(SL_ALL.ordinal) ,   SL_ALL );
	};
	private SL_FLAG(String name, int ordinal) {
		this.name = name;
		this.ordinal = ordinal;
	}
	/**
	 *
	 * @param x ordinal value
	 * @return structure of type SL_FLAG.SL_FLAG_#
	
	 */
	public static SL_FLAG GetSLFlag(int x) {
		// Returns null for any value other than 0, 1 or 2.
		return (SL_FLAG) flagMap.get(new Integer(x));
	}
	/**
	 * An int overload that compares only the ordinal. equals(Object) is still identity-based.
	 */
	public boolean equals (int x){
		if (x == ordinal)
		{
			return true;
		}
		return false;
	}
}
