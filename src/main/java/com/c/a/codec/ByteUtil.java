package com.c.a.codec;

public final class ByteUtil {

	/**
	 * Converts hexadecimal string to bytes array.
	 * Throws an Exception if the string is null, of odd length or
	 * contains a character that is not a hexadecimal digit.
	 */   
	public static byte[] fromHex(String hex) {
		if (hex == null) {
			throw sneakyThrow(new Exception());
		}
		if (hex.length() % 2 != 0) {
			throw sneakyThrow(new Exception());
		}
		byte[] result = new byte[hex.length() / 2];

		for (int i = 0; i < result.length; i++) {
			String sub = hex.substring(i * 2, i * 2 + 2);
			if (sub == null) {
				throw sneakyThrow(new Exception());
			}
			if (sub.length() != 2) {
				throw sneakyThrow(new Exception());
			}
			byte[] b = sub.getBytes();
			result[i] = (byte) (16 * hexDigitValue((char)b[0])
					+ hexDigitValue((char)b[1]));
		}
		return result;
	}

	/**
	 * Returns the numeric value of a hexadecimal digit
	 * 
	 * @param c hexadecimal digit
	 * @return value of the digit, 0 to 15
	 */
	private static int hexDigitValue(char c) {
		if (c >= '0' && c <= '9')
			return (byte) c - (byte) '0';
		if (c >= 'A' && c <= 'F')
			return 10 + (byte) c - (byte) 'A';
		if (c >= 'a' && c <= 'f')
			return 10 + (byte) c - (byte) 'a';
		throw sneakyThrow(new Exception());
	}

	public static short readShort(byte[] bytes, int startPos) {
		short val = 0;

		val |= (bytes[startPos + 0] << 8) & 0xff00;
		val |= (bytes[startPos + 1]) & 0x00ff;
		return val;
	}

	public static String toHex(byte[] bytes) {
		String result = "";
		if ((bytes != null) && (bytes.length != 0)) {
			for (int i = 0; i < bytes.length; i++) {
				int val = bytes[i] & 0x0f;
				int hi = ((bytes[i] & 0xf0) >> 4);
				result += (char) ((hi < 10) ? (hi + '0') : ((hi - 10) + 'A'));
				result += (char) ((val < 10) ? (val + '0') : ((val - 10) + 'A'));
			}
		}
		return result;
	}

	/**
	 * Converts int number to array of two bytes
	 * 
	 * @param i number to convert
	 * @return array of two bytes
	 */
	public static byte[] toTwoBytes(int i){
		byte[] b = new byte[2];
		int cur;
		for(int j = 0; j < 2; j++){
			cur = i;
			b[1-j] = (byte)(cur & 0xff);
			i = i >> 8;
		}
		return b;
	}

	
	
	public static boolean arraysEqual(byte []a, byte []b){
		boolean res = false;
		
		if ((a != null) && (b != null) && (a.length == b.length)){
			res = true;
			for (int i = 0;i < a.length; i++){
				if (a[i] !=b[i]){
					res = false;
					break;
				}
			}
		}

		return res;
	}
	
	public static String fitToFourChars(String s) {

		String res;

		if (s == null || s.equals("")) {
			res = null;
		} else {
			int len = s.length();
			if (len > 4) {
				res = s.substring(0, 4);
			} else {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < 4 - len; i++) {
					sb.append(' ');
				}
				sb.append(s);
				res = sb.toString();
			}
		}

		return res;
	}
	
	public static String indent() {
		StringBuffer sb = new StringBuffer();
		final int indentation = 4;
		for (int i = 0; i < indentation; i++) {
			sb.append(' ');
		}
		return sb.toString();
	}

	/**
	 * Throws the given exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

}
