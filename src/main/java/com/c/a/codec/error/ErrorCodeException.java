/*
 * Checked exception whose message ends with the code in hexadecimal, e.g. code 0x1F gives "...
 * error code:  1f".
 */
package com.c.a.codec.error;

/**
 * Exception carrying a numeric error code.
 */
@SuppressWarnings("serial")
public final class ErrorCodeException extends Exception {

	private short code;

	public ErrorCodeException(final String message, final short code) {
		super(message + " error code:  " + Integer.toHexString(code));
		this.code = code;
	}
	
}
