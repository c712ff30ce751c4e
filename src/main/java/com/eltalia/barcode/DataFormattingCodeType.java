package com.eltalia.barcode;

/**
 * @brief Definitions of constants for deal with code type.
 * 
 *
 */
public enum DataFormattingCodeType {
	/**
	 * All (0x00) applies a rule to every code type, while None (0xFF) is what the lookups return
	 * for anything they do not recognise. Keep the two distinct.
	 */
	All(0x00), 								//!< Don't specific certain code type, just treat every code type as same.
	Composite_CC_A(0x2F),					//!< Specific code type to Composite CC-A code.
	Composite_CC_B(0x37),					//!< Specific code type to Composite CC-B code.
	Korean_3_of_5(0x38),						//!< Specific code type to Korean 3 of 5.
	ISBT_128(0x40),							//!< Specific code type to ISBT 128 code.
	Code_39(0x41), 							//!< Specific code type to Code 39.
	Interleaved_2_of_5(0x45),				//!< Specific code type to Interleaved 2 of 5.
	Matrix_2_of_5(0x46),						//!< Specific code type to Matrix 2 of 5.
	Codabar(0x47),							//!< Specific code type to Codabar.
	Code_93(0x48),							//!< Specific code type to Code 93.
	Code_128(0x49),							//!< Specific code type to Code 128.
	UPC_E0(0x4A),							//!< Specific code type to UPC E0.
	EAN8(0x4D),								//!< Specific code type to EAN 8.
	EAN13(0x50),								//!< Specific code type to EAN 13.
	MSI(0x53),								//!< Specific code type to MSI.
	Plessey(0x54),							//!< Specific code type to Plessey.
	EAN_128(0x55),							//!< Specific code type to EAN 128.
	Telepen(0x5A),							//!< Specific code type to Telepen.
	GS1_DataBar14(0x5B),						//!< Specific code type to GS1 DataBar 14.
	GS1_DataBarLimited(0x5C),				//!< Specific code type to GS1 DataBar Limited.
	GS1_DataBarExpanded(0x5D),				//!< Specific code type to GS1 DataBar Expanded.
	UPC_A(0x5E),								//!< Specific code type to UPC A.
	UPC_E1(0x61),							//!< Specific code type to UPC E1.
	TLC_39(0x64),							//!< Specific code type to TLC 39.
	Trioptic_Code_39(0x65),					//!< Specific code type to Trioptic Code 39.
	Code_11(0x67),							//!< Specific code type to Code 11.
	Industrial_2_of_5(0x6A),					//!< Specific code type to Industrial 2 of 5.
	PDF417(0x6B),							//!< Specific code type to PDF417.
	Micro_PDF(0x6C),							//!< Specific code type to Micro PDF.
	Data_Matrix(0x6D),						//!< Specific code type to Data Matrix.
	Maxicode(0x6E),							//!< Specific code type to Maxicode.
	QR_Code(0x6F),							//!< Specific code type to QR Code.
	US_Postnet(0x70),						//!< Specific code type to US Postnet.
	US_Planet(0x71),							//!< Specific code type to US Planet.
	UK_Postal(0x72),							//!< Specific code type to UK Postal.
	Japan_Postal(0x73),						//!< Specific code type to Japan Postal.
	Australian_Postal(0x74),					//!< Specific code type to Australian Postal.
	Dutch_Postal(0x75),						//!< Specific code type to Dutch Postal.
	Composite_CC_C(0x76),					//!< Specific code type to Composite CC-C.
	Macro_PDF(0x77),							//!< Specific code type to Macro PDF.
	Coupon_Code(0x78),						//!< Specific code type to Coupon Code.
	Chinese_2_of_5(0x79),					//!< Specific code type to Chinese 2 of 5.
	Aztec(0x7A),								//!< Specific code type to Aztec.
	Micro_QR_Code(0x7B),						//!< Specific code type to Micro QR Code.
	/**
	 * The display text for this constant is only "USPS 4CB". toString and stringOf both use that
	 * shorter form, so they stay in step.
	 */
	USPS_4CB_One_Code_Intelligent_Mail(0x7C),				//!< Specific code type to USPS 4CB.
	UPU_FICS_Postal(0x7D), 					//!< Specific code type to UPU FICS Postal.
	/**
	 * DotCode sits out of numeric order, after the 0x7x codes. The lookups switch on the value, so
	 * list position does not affect them, but ordinal() and values() follow this declaration
	 * order.
	 */
	DotCode(0x3A),							//!< Specific code type to DotCode
	/**
	 * None has no case in valueOf and is reached only through default. 0xFF is the highest
	 * one-byte value, kept apart from every real code.
	 */
	None(0xFF);								//!< No code type.

	private final int value;

	private DataFormattingCodeType(int value) {
		this.value = value;
	}
	/**
	 * Gives the same result as value(). Both return the code given to the constructor.
	 */
	public int getValue() {
		return value;
	}
	/**
	 * This is the inverse of getValue for every constant except None. valueOf(0x6F) gives QR_Code,
	 * while 0xFF and any other unlisted code fall to None. A code added to the enum must also be
	 * added here, in toString and in stringOf.
	 */
	public static DataFormattingCodeType valueOf(int value) {
		switch (value) {
			case 0x00:
				return All;
			case 0x2F:
				return Composite_CC_A;
			case 0x37:
				return Composite_CC_B;
			case 0x38:
				return Korean_3_of_5;
			case 0x40:
				return ISBT_128;
			case 0x41:
				return Code_39;
			case 0x45:
				return Interleaved_2_of_5;
			case 0x46:
				return Matrix_2_of_5;
			case 0x47:
				return Codabar;
			case 0x48:
				return Code_93;
			case 0x49:
				return Code_128;
			case 0x4A:
				return UPC_E0;
			case 0x4D:
				return EAN8;
			case 0x50:
				return EAN13;
			case 0x53:
				return MSI;
			case 0x54:
				return Plessey;
			case 0x55:
				return EAN_128;
			case 0x5A:
				return Telepen;
			case 0x5B:
				return GS1_DataBar14;
			case 0x5C:
				return GS1_DataBarLimited;
			case 0x5D:
				return GS1_DataBarExpanded;
			case 0x5E:
				return UPC_A;
			case 0x61:
				return UPC_E1;
			case 0x64:
				return TLC_39;
			case 0x65:
				return Trioptic_Code_39;
			case 0x67:
				return Code_11;
			case 0x6A:
				return Industrial_2_of_5;
			case 0x6B:
				return PDF417;
			case 0x6C:
				return Micro_PDF;
			case 0x6D:
				return Data_Matrix;
			case 0x6E:
				return Maxicode;
			case 0x6F:
				return QR_Code;
			case 0x70:
				return US_Postnet;
			case 0x71:
				return US_Planet;
			case 0x72:
				return UK_Postal;
			case 0x73:
				return Japan_Postal;
			case 0x74:
				return Australian_Postal;
			case 0x75:
				return Dutch_Postal;
			case 0x76:
				return Composite_CC_C;
			case 0x77:
				return Macro_PDF;
			case 0x78:
				return Coupon_Code;
			case 0x79:
				return Chinese_2_of_5;
			case 0x7A:
				return Aztec;
			case 0x7B:
				return Micro_QR_Code;
			case 0x7C:
				return USPS_4CB_One_Code_Intelligent_Mail;
			case 0x7D:
				return UPU_FICS_Postal;
			case 0x3A:
				return DotCode;
			default:
				return None;
		}
	}
	public int value() {
		return value;
	}
	@Override
	public String toString() {
		// None and unknown values print as an empty string, not "None". stringOf("") and
		// stringOf("None") both return None only by matching nothing.
		switch (value) {
		case 0x00:
			return "All";
		case 0x2F:
			return "Composite CC-A";
		case 0x37:
			return "Composite CC-B";
		case 0x38:
			return "Korean 3 of 5";
		case 0x40:
			return "ISBT 128";
		case 0x41:
			return "Code 39";
		case 0x45:
			return "Interleaved 2 of 5";
		case 0x46:
			return "Matrix 2 of 5";
		case 0x47:
			return "Codabar";
		case 0x48:
			return "Code 93";
		case 0x49:
			return "Code 128";
		case 0x4A:
			return "UPC E0";
		case 0x4D:
			return "EAN8";
		case 0x50:
			return "EAN13";
		case 0x53:
			return "MSI";
		case 0x54:
			return "Plessey";
		case 0x55:
			return "EAN 128";
		case 0x5A:
			return "Telepen";
		case 0x5B:
			return "GS1 DataBar14";
		case 0x5C:
			return "GS1 DataBarLimited";
		case 0x5D:
			return "GS1 DataBarExpanded";
		case 0x5E:
			return "UPC A";
		case 0x61:
			return "UPC E1";
		case 0x64:
			return "TLC 39";
		case 0x65:
			return "Trioptic Code 39";
		case 0x67:
			return "Code 11";
		case 0x6A:
			return "Industrial 2 of 5";
		case 0x6B:
			return "PDF417";
		case 0x6C:
			return "Micro PDF";
		case 0x6D:
			return "Data Matrix";
		case 0x6E:
			return "Maxicode";
		case 0x6F:
			return "QR Code";
		case 0x70:
			return "US Postnet";
		case 0x71:
			return "US Planet";
		case 0x72:
			return "UK Postal";
		case 0x73:
			return "Japan Postal";
		case 0x74:
			return "Australian Postal";
		case 0x75:
			return "Dutch Postal";
		case 0x76:
			return "Composite CC-C";
		case 0x77:
			return "Macro PDF";
		case 0x78:
			return "Coupon Code";
		case 0x79:
			return "Chinese 2 of 5";
		case 0x7A:
			return "Aztec";
		case 0x7B:
			return "Micro QR Code";
		case 0x7C:
			return "USPS 4CB";
		case 0x7D:
			return "UPU FICS Postal";
		case 0x3A:
			return "DotCode";
		default:
			return "";
		}
	}
	
	/**
	 * This is a case-insensitive exact match against the toString text, so stringOf(t.toString())
	 * == t for every constant. For example, "qr code" gives QR_Code. Null, empty and unmatched
	 * text all give None.
	 */
	public static DataFormattingCodeType stringOf(String value) {
		DataFormattingCodeType temp = None; 
		
	      // There is no final else. temp already starts as None, so an unmatched string leaves it
	      // at None.
	      if (value == null)
	    	  temp = None;
	      else if (value.compareToIgnoreCase("All") == 0)
	    	  temp = All;
	      else if (value.compareToIgnoreCase("Composite CC-A") == 0)
	    	  temp = Composite_CC_A;
	      else if (value.compareToIgnoreCase("Composite CC-B") == 0)
	    	  temp = Composite_CC_B;
	      else if (value.compareToIgnoreCase("Korean 3 of 5") == 0)
	    	  temp = Korean_3_of_5;
	      else if (value.compareToIgnoreCase("ISBT 128") == 0)
	    	  temp = ISBT_128;
	      else if (value.compareToIgnoreCase("Code 39") == 0)
	    	  temp = Code_39;
	      else if (value.compareToIgnoreCase("Interleaved 2 of 5") == 0)
	    	  temp = Interleaved_2_of_5;
	      else if (value.compareToIgnoreCase("Matrix 2 of 5") == 0)
	    	  temp = Matrix_2_of_5;
	      else if (value.compareToIgnoreCase("Codabar") == 0)
	    	  temp = Codabar;
	      else if (value.compareToIgnoreCase("Code 93") == 0)
	    	  temp = Code_93;
	      else if (value.compareToIgnoreCase("Code 128") == 0)
	    	  temp = Code_128;
	      else if (value.compareToIgnoreCase("UPC E0") == 0)
	    	  temp = UPC_E0;
	      else if (value.compareToIgnoreCase("EAN8") == 0)
	    	  temp = EAN8;
	      else if (value.compareToIgnoreCase("EAN13") == 0)
	    	  temp = EAN13;
	      else if (value.compareToIgnoreCase("MSI") == 0)
	    	  temp = MSI;
	      else if (value.compareToIgnoreCase("Plessey") == 0)
	    	  temp = Plessey;
	      else if (value.compareToIgnoreCase("EAN 128") == 0)
	    	  temp = EAN_128;
	      else if (value.compareToIgnoreCase("Telepen") == 0)
	    	  temp = Telepen;
	      else if (value.compareToIgnoreCase("GS1 DataBar14") == 0)
	    	  temp = GS1_DataBar14;
	      else if (value.compareToIgnoreCase("GS1 DataBarLimited") == 0)
	    	  temp = GS1_DataBarLimited;
	      else if (value.compareToIgnoreCase("GS1 DataBarExpanded") == 0)
	    	  temp = GS1_DataBarExpanded;
	      else if (value.compareToIgnoreCase("UPC A") == 0)
	    	  temp = UPC_A;
	      else if (value.compareToIgnoreCase("UPC E1") == 0)
	    	  temp = UPC_E1;
	      else if (value.compareToIgnoreCase("TLC 39") == 0)
	    	  temp = TLC_39;
	      else if (value.compareToIgnoreCase("Trioptic Code 39") == 0)
	    	  temp = Trioptic_Code_39;
	      else if (value.compareToIgnoreCase("Code 11") == 0)
	    	  temp = Code_11;
	      else if (value.compareToIgnoreCase("Industrial 2 of 5") == 0)
	    	  temp = Industrial_2_of_5;
	      else if (value.compareToIgnoreCase("PDF417") == 0)
	    	  temp = PDF417;
	      else if (value.compareToIgnoreCase("Micro PDF") == 0)
	    	  temp = Micro_PDF;
	      else if (value.compareToIgnoreCase("Data Matrix") == 0)
	    	  temp = Data_Matrix;
	      else if (value.compareToIgnoreCase("Maxicode") == 0)
	    	  temp = Maxicode;
	      else if (value.compareToIgnoreCase("QR Code") == 0)
	    	  temp = QR_Code;
	      else if (value.compareToIgnoreCase("US Postnet") == 0)
	    	  temp = US_Postnet;
	      else if (value.compareToIgnoreCase("US Planet") == 0)
	    	  temp = US_Planet;
	      else if (value.compareToIgnoreCase("UK Postal") == 0)
	    	  temp = UK_Postal;
	      else if (value.compareToIgnoreCase("Japan Postal") == 0)
	    	  temp = Japan_Postal;
	      else if (value.compareToIgnoreCase("Australian Postal") == 0)
	    	  temp = Australian_Postal;
	      else if (value.compareToIgnoreCase("Dutch Postal") == 0)
	    	  temp = Dutch_Postal;
	      else if (value.compareToIgnoreCase("Composite CC-C") == 0)
	    	  temp = Composite_CC_C;
	      else if (value.compareToIgnoreCase("Macro PDF") == 0)
	    	  temp = Macro_PDF;
	      else if (value.compareToIgnoreCase("Coupon Code") == 0)
	    	  temp = Coupon_Code;
	      else if (value.compareToIgnoreCase("Chinese 2 of 5") == 0)
	    	  temp = Chinese_2_of_5;
	      else if (value.compareToIgnoreCase("Aztec") == 0)
	    	  temp = Aztec;
	      else if (value.compareToIgnoreCase("Micro QR Code") == 0)
	    	  temp = Micro_QR_Code;
	      else if (value.compareToIgnoreCase("USPS 4CB") == 0)
	    	  temp = USPS_4CB_One_Code_Intelligent_Mail;
	      else if (value.compareToIgnoreCase("UPU FICS Postal") == 0)
	    	  temp = UPU_FICS_Postal;
	      else if (value.compareToIgnoreCase("DotCode") == 0)
	    	  temp = DotCode;
	      
		return temp;
	}
}
