package com.eltalia.barcode;

/**
 * Each constant carries a one-byte action code. valueOf(int), toString and stringOf each keep
 * their own copy of the code-to-name table, so a new action must be added to all three.
 */
public enum DataFormattingAction {
	None(0),
	Send_All_Data_That_Remains_And_Skip_Last(0x01), 							//!< Send all data that remains in message, and skip last characters of the length specific.
	Send_All_Data_That_Remains(0x02), 					    //!< Send all data that remains in message.
	Send_Data_Up_To_Specific(0x03), 							//!< Send data up to specific characters.
	Send_Data_Up_To(0x04), 									//!< Send data up to specific string.
	Send_Data_Next(0x05), 										//!< Send next characters of the length specific.
	Move_Cursor_To_Specific(0x15), 									//!< Move cursor to specific characters from current position.
	Move_Cursor_To_Start(0x16), 									//!< Move cursor to the beginning of message.
	Move_Cursor_To_End(0x17), 									//!< Move cursor to the end of message.
	Move_Cursor_To_Next(0x18), 									//!< Move cursor by the length specific from current position.
	Move_Cursor_To(0x19), 										//!< Move cursor to specific string from current position.
	Replace_Data(0x29), 										//!< Replace string in message.
	Replace_Char(0x2A), 										//!< Replace character(s) in message.
	Remove_Data(0x33), 										//!< Remove string in message.
	Remove_Char(0x34), 										//!< Remove character(s) in message.
	Send_KeyEvent(0x3D), 
	Send(0x47);
	
	private final int value;
	
	private DataFormattingAction(int value) {
		this.value = value;
	}
	/**
	 * Unknown codes, including 0, come back as None rather than failing, so callers cannot tell an
	 * unrecognised code from an explicit None.
	 */
	public static DataFormattingAction valueOf(int value) {
		switch (value) {
			case 0x01:
				return Send_All_Data_That_Remains_And_Skip_Last;
			case 0x02:
				return Send_All_Data_That_Remains;
			case 0x03:
				return Send_Data_Up_To_Specific;
			case 0x04:
				return Send_Data_Up_To;
			case 0x05:
				return Send_Data_Next;
			case 0x15:
				return Move_Cursor_To_Specific;
			case 0x16:
				return Move_Cursor_To_Start;
			case 0x17:
				return Move_Cursor_To_End;
			case 0x18:
				return Move_Cursor_To_Next;
			case 0x19:
				return Move_Cursor_To; 
			case 0x29:
				return Replace_Data;
			case 0x2A:
				return Replace_Char;
			case 0x33:
				return Remove_Data;
			case 0x34:
				return Remove_Char;
			case 0x3D:
				return Send_KeyEvent;
			case 0x47:
				return Send;
			default:
				return None;
		}
	}
	
	public static DataFormattingAction stringOf(String value) {
		DataFormattingAction temp = None; 
		
	      // Matching is exact apart from case, so "Send" does not catch "Send KeyEvent" and the
	      // order of the tests does not matter. Null, empty or unknown text yields None.
	      if (value == null)
	    	  temp = None;
	      else if (value.compareToIgnoreCase("Send All Data That Remains and Skip Last") == 0)
	    	  temp = Send_All_Data_That_Remains_And_Skip_Last;
	      else if (value.compareToIgnoreCase("Send All Data That Remains") == 0)
	    	  temp = Send_All_Data_That_Remains;
	      else if (value.compareToIgnoreCase("Send Data Up To Specific") == 0)
	    	  temp = Send_Data_Up_To_Specific;
	      else if (value.compareToIgnoreCase("Send Data Up To") == 0)
	    	  temp = Send_Data_Up_To;
	      else if (value.compareToIgnoreCase("Send Data Next") == 0)
	    	  temp = Send_Data_Next;
	      else if (value.compareToIgnoreCase("Move Cursor To Specific") == 0)
	    	  temp = Move_Cursor_To_Specific;
	      else if (value.compareToIgnoreCase("Move Cursor To Start") == 0)
	    	  temp = Move_Cursor_To_Start;
	      else if (value.compareToIgnoreCase("Move Cursor To End") == 0)
	    	  temp = Move_Cursor_To_End;
	      else if (value.compareToIgnoreCase("Move Cursor To Next") == 0)
	    	  temp = Move_Cursor_To_Next;
	      else if (value.compareToIgnoreCase("Move Cursor To") == 0)
	    	  temp = Move_Cursor_To;
	      else if (value.compareToIgnoreCase("Replace Data") == 0)
	    	  temp = Replace_Data;
	      else if (value.compareToIgnoreCase("Replace Char") == 0)
	    	  temp = Replace_Char;
	      else if (value.compareToIgnoreCase("Remove Data") == 0)
	    	  temp = Remove_Data;
	      else if (value.compareToIgnoreCase("Remove Char") == 0)
	    	  temp = Remove_Char;
	      else if (value.compareToIgnoreCase("Send KeyEvent") == 0)
	    	  temp = Send_KeyEvent;
	      else if (value.compareToIgnoreCase("Send") == 0)
	    	  temp = Send;
	      else 
	    	  temp = None;
	    
		return temp;
	}
	
	
	public int value() {
		return value;
	}
	@Override
	public String toString() {
		// None and any unlisted code give an empty string, which stringOf maps back to None, so
		// stringOf(a.toString()) == a holds for every constant. For example, Replace_Char prints
		// "Replace Char" and reads back from "replace char".
		switch (value) {
			case 0:
				return "";
			case 0x01:
				return "Send All Data That Remains and Skip Last";
			case 0x02:
				return "Send All Data That Remains";
			case 0x03:
				return "Send Data Up To Specific";
			case 0x04:
				return "Send Data Up To";
			case 0x05:
				return "Send Data Next";
			case 0x15:
				return "Move Cursor To Specific";
			case 0x16:
				return "Move Cursor To Start";
			case 0x17:
				return "Move Cursor To End";
			case 0x18:
				return "Move Cursor To Next";
			case 0x19:
				return "Move Cursor To";
			case 0x29:
				return "Replace Data";
			case 0x2A:
				return "Replace Char";
			case 0x33:
				return "Remove Data";
			case 0x34:
				return "Remove Char";
			case 0x47:
				return "Send";
			case 0x3D:
				return "Send KeyEvent";
			default:
				return "";
		}
	}
}
