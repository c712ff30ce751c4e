package com.zebra.rfid.api3;

import java.util.TreeMap;

/**
 *  This field defines RFID gen2 protocol Session mode for tagging.<p>
 *  
 */
public class SESSION {

	/**
	 * Ordinal :0<p/>
	 * Tags are not persistent in the presence of a RF field,<p/>
	 * but persistent (to about 500 ms) in the absence.
	 */
	public static final SESSION SESSION_S0 = new SESSION ("SESSION_S0", 0); 

	/**
	 * Ordinal :1<p/>
	 * Tags have persistence (0.5 – 5 seconds) in both the presence and absence of RF field.
	 */
	public static final SESSION SESSION_S1 = new SESSION ("SESSION_S1",1); 

	/**
	 * Ordinal :2<p/>
	 * Tags have persistence (>2 seconds) in both the presence and absence of RF field.
	 */
	public static final SESSION SESSION_S2 = new SESSION ("SESSION_S2",2);

	/**
	 * Ordinal :3<p/>
	 * Tags have persistence (>2 seconds) in both the presence and absence of RF field.
	 */
	public static final SESSION SESSION_S3 = new SESSION ("SESSION_S3", 3); 

	private final String name;
	@Override
	public String toString() {
		return name;
	}
	public final int ordinal;
	/**
	 * Maps each ordinal to its constant for GetSession. It holds exactly the four values 0 to 3.
	 */
	private static TreeMap sessionMap =new TreeMap(); 
	public int getValue() { return ordinal; }
	static {
		sessionMap.put(new Integer(SESSION_S0.ordinal) ,   SESSION_S0 );
		sessionMap.put(new Integer(SESSION_S1.ordinal) ,   SESSION_S1 );
		sessionMap.put(new Integer(SESSION_S2.ordinal) ,   SESSION_S2 );
		sessionMap.put(new Integer(SESSION_S3.ordinal) ,   SESSION_S3 );
	};
	private SESSION(String name, int ordinal) {
		this.name = name;
		this.ordinal = ordinal;
	}
	/**
	 *
	 * @param x ordinal value
	 * @return structure of type SESSION.SESSION_S#
	 */
	public static SESSION GetSession(int x) {
		// Returns null for any value outside 0 to 3.
		return (SESSION) sessionMap.get(new Integer(x));
	}
	/**
	 * Compares only the ordinal. equals(Object) is not overridden, so constants compare by
	 * identity, and the private constructor keeps them unique.
	 */
	public boolean equals (int x){
		if (x == ordinal)
		{
			return true;
		}
		return false;
	}
}
