package com.solrilio.ota.protocol;

import com.c.a.codec.ByteUtil;

public final class ByteUtils {

	/**
	 * True when both arrays are given and hold the same bytes.
	 */
	public static boolean isEqual(byte[] a, byte[] b) {
		return ByteUtil.arraysEqual(a, b);
	}
}
