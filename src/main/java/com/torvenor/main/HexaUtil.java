package com.torvenor.main;

/**
 * Utility class for hexadecimal conversions.
 */
public final class HexaUtil {
	
	/**
	 * Static Hexas Array.
	 */
	private static final char[] HEXAS = "0123456789ABCDEF".toCharArray();

	/**
	 * Converts byte to a hexadecimal string.
	 * 
	 * @param bits -
	 *            byte of data.
	 * @return String data translations.
	 */
	public static final String toHexa(final byte bits) {
		// The mask after the shift drops the sign bits the byte gained when promoted: (byte)0xAF
		// gives hi 0xA, lo 0xF, "AF".
		int lo = bits & 0xf;
		int hi = (bits >>> 4) & 0xf;
		return String.valueOf(HEXAS[hi]) + String.valueOf(HEXAS[lo]);
	}

	/**
	 * Converts byte[] to a hexadecimal string.
	 * 
	 * @param bytes -
	 *            byte array of data.
	 * @return String data translations.
	 */
	public static final String toHexaString(final byte[] bytes) {
		final StringBuffer buffer = new StringBuffer();
		int len = bytes.length;
		for (int i = 0; i < len; i++) {
			buffer.append(toHexa(bytes[i]));
		}
		return buffer.toString();
	}

	/**
	 * Converts byte to its ISO-8859-1 char.
	 * 
	 * @param bits -
	 *            byte of data.
	 * @return char data translation.
	 */
	public static final char parseCharFromByte(final byte bits) {
		// Masking keeps 0x80..0xFF as chars 128..255 instead of sign-extending them.
		return (char) (bits & 0xff);
	}

	/**
	 * Parses an hexadecimal data to byte.
	 * 
	 * @param hexa -
	 *            hexadecimal data.
	 * @return byte data.
	 */
	public static final byte toByte(final String hexa) {
		// Parsed as a short so "FF" fits (255) before the cast turns it into -1.
		return (byte) Short.parseShort(hexa.toUpperCase(), 16);
	}

	/**
	 * Parses an hexadecimal string to byte[].
	 * 
	 * @param hexaString -
	 *            hexadecimal string.
	 * @return byte[] data.
	 */
	public static final byte[] toByteArray(final String hexaString) {
		// Two characters per byte: "0AFF" gives {0x0A, -1}. An odd length fails on the last
		// character; an empty string gives an empty array.
		final char[] chars = hexaString.toCharArray();
		final int cLength = chars.length;
		final byte[] byteArray = new byte[cLength / 2];
		String hexa = null;
		for (int i = 0, j = 0; i < cLength; j++) {
			hexa = new String(new char[] { chars[i], chars[i + 1] });
			byteArray[j] = toByte(hexa);
			i = i + 2;
		}
		return byteArray;
	}
}
