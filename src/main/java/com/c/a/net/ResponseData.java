package com.c.a.net;

public final class ResponseData {

	
	/**
	 *  HTTP response code, or an error code if the request failed;
	 *  3101 until a response is received
	 */
	public int statusCode = 3101;
	
	/**
	 *  response body bytes
	 */
	public byte[] body = null;
}
