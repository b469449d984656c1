/*
 * Formats bytes as spaced uppercase hex for log text and reads big-endian unsigned 16-bit values.
 */
package com.velraria.bluetooth;

final class HexUtil {
	public static String toHex(byte[] buffer) {
		if (buffer != null) {
			StringBuilder builder = new StringBuilder(buffer.length);
			int i = buffer.length;
			for (int j = 0; j < i; j++) {
				byte b = buffer[j];
				builder.append(String.format("%02X ",  new Object[] { Byte.valueOf(b) }));
			}
			return builder.toString();
		}
		return "";
	}

	public static int readUnsignedShort(byte[] bb) {
		// Example: {0x01, 0x02} gives 258; fewer than two bytes throws.
		return (bb[0] & 0xFF) << 8 | bb[1] & 0xFF;
	}
}
