package com.solrilio.ota.protocol;

/**
 * The outcome of a batch as reported back to the server: the APDU it ended on, the SE's response
 * and whether that response was not the expected one.
 */
public final class ApduResult {
	public int index;
	public byte[] command;
	public byte[] response;
	public boolean failed;
}
