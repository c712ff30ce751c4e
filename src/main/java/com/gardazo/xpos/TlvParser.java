/*
 * Splits a hex string of tag-length-value records into TlvItem objects and offers hex conversion
 * helpers in both directions. parseTlv decodes the string, then walks it record by record.
 * getTagLength and readTagValue read each tag, one of two length branches reads the length, and
 * the value bytes are copied out.
 */
package com.gardazo.xpos;

import java.util.ArrayList;
import java.util.List;

public class TlvParser {

	private static char[] HEX_DIGITS = new char[] { '0', '1', '2', '3', '4',
        '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	
	static final String HEX_CHARS = "0123456789ABCDEF";
	/**
	 * Replaced by a new list on every parseTlv call, so a list a caller kept from an earlier call
	 * is not changed.
	 */
	public List<TlvItem> tlvList = new ArrayList<TlvItem>();

	/**
	 * The first branch handles most records. There, a length byte with its top bit set gives the
	 * count of following length bytes, of which 1 or 2 are read, and any other count keeps the
	 * previous lenValue; otherwise the byte is the length itself. Tag C2 with length byte 81, or
	 * any record whose length byte is 82, takes the second branch instead. Example: 9F 02 06
	 * followed by six bytes gives tag "9f02" and length 6.
	 */
	public List<TlvItem> parseTlv(String data) {
		tlvList = new ArrayList<TlvItem>();
		int TagLength = 1;
		int lenValue = 0;
		byte[] bytes = hexToBytes(data);
		int i = 0;
		while (bytes != null && i < bytes.length) {
			TlvItem tlv = new TlvItem();
			TagLength = getTagLength(bytes,i);
			tlv.setTag((Integer.toHexString(readTagValue(bytes, i, TagLength))));
			int intValue = byteToInt(bytes[i+TagLength]);
			if((!Integer.toHexString(readTagValue(bytes, i, TagLength)).toUpperCase().equals("C2") || !Integer.toHexString(intValue).equals("81")) && !Integer.toHexString(intValue).equals("82")) {
				if ((bytes[i+TagLength] & 0x80) == 0x80) {
					// 多字节
					int len = bytes[i+TagLength] & 0x7f;
					switch (len) {
					case 0x01:// 1 byte len
						lenValue = bytes[i+TagLength+1] & 0xff;
						break;
					case 0x02:// 2 byte len
						lenValue = ((bytes[i+TagLength+1] & 0xff) << 8)
								| (bytes[i+TagLength+2] & 0xff);
						break;
					default:
						break;

					}
					// The long form leaves i on the last length byte, so the value starts at i +
					// 1, just as in the short form.
					i = i + len + TagLength;
				} else {
					i = i + TagLength;
					lenValue = bytes[i] & 0xff;
				}
				tlv.setLength(lenValue);
				byte[] realValue = new byte[lenValue];
				System.arraycopy(bytes, i + 1, realValue, 0, lenValue);
				tlv.setValue(realValue);
				i = i + 1 + lenValue;
				tlvList.add(tlv);
				continue;
			}
			i = i + TagLength;
			String lengthMarker = Integer.toHexString(byteToInt(bytes[i]));
			i= i + 1;
			if (lengthMarker.equals("81")) {
				lenValue = bytes[i] & 0xff;
				i = i + 1;

			} else if (lengthMarker.equals("82")) {
				byte[] lengthBytes = new byte[2];
				for (int j = 0; j < 2; j++) {
					lengthBytes[j] = bytes[i + j];
				}
				// The two length bytes are read big-endian through their hex text: 01 00 gives
				// 256.
				lenValue = Integer.parseInt(byteArray2Hex(lengthBytes), 16);
				i = i + 2;
			}
			tlv.setLength(lenValue);
			byte[] realValue = new byte[lenValue];
			System.arraycopy(bytes, i, realValue, 0, lenValue);
			tlv.setValue(realValue);
			i = i + lenValue;
			tlvList.add(tlv);
		}
		return tlvList;
	}

	/**
	 * Null stays null and an empty array gives an empty string; the output has two uppercase
	 * digits per byte.
	 */
	public static String byteArray2Hex(byte[] bytes) {
		if (bytes == null)
			return null;
		else if (bytes.length == 0)
			return "";
		else {
			char[] chars = new char[bytes.length << 1];
			for (int i = 0, j = 0; i < chars.length; i+=2) {
				chars[i] = HEX_CHARS.charAt((bytes[j] & 0xF0) >> 4);
				chars[i+1] = HEX_CHARS.charAt((bytes[j] & 0x0F));
				j++;
			}
			return new String(chars);
		}
	}


	

	/**
	 * Returns null for null or empty input, which parseTlv treats as having no records; an odd
	 * final character is ignored.
	 */
	public byte[] hexToBytes(String str) {
		if (str == null || "".equals(str)) {
			return null;
		}
		byte[] bytes = new byte[str.length() / 2];
		char[] hexChars = str.toCharArray();
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (hexCharToNibble(hexChars[2 * i]) << 4 | hexCharToNibble(hexChars[2 * i + 1]));
		}
		return bytes;
	}

	/**
	 * Adds one byte for each of up to two leading bytes whose low nibble is 0x0F, so tags are 1 to
	 * 3 bytes long; 9F 1F 05 gives 3.
	 */
	public int getTagLength(byte[] bytes, int location) {
		int TagLength = 1;
		// 低4位bit为0x0F就认为是多字节
		for (int k = 0; k < 2 && (bytes[location + k] & 0x0f) == 0x0f; k++) {
			TagLength++;
		}
		return TagLength;
	}

	public static byte hexCharToNibble(char h) {
		return (byte) HEX_CHARS.indexOf(Character.toUpperCase(h));
	}

	/**
	 * Builds the tag as an unsigned big-endian number of at most 4 bytes, so 9F 02 becomes 0x9F02.
	 */
	public int readTagValue(byte[] data, int offset, int tagLen) {
		if (tagLen > 4) {
			tagLen = 4;
		}
		int value = 0;
		for (int i = 0; i < tagLen; i++) {
			value = (value << 8)
					| (data[offset + i] >= 0 ? data[offset + i]
							: (data[offset + i] + 0x100));
		}
		return value;
	}
	/**
	 * Gives the same uppercase output as byteArray2Hex, but a null array throws instead of
	 * returning null.
	 */
	public static String bytesToHexDigits(byte[] bytes) {
		StringBuilder hexDigits = new StringBuilder();
		for (byte b : bytes) {
			hexDigits.append(HEX_DIGITS[(b >> 4) & 0xf]);
			hexDigits.append(HEX_DIGITS[b & 0xf]);
		}
		return hexDigits.toString();
	}
	public static int byteToInt(byte b)
	{
		//Java 总是把 byte 当做有符处理；我们可以通过将其和 0xFF 进行二进制与运算来得到它的无符值
		return b & 0xFF;
	}
}
