package com.solrilio.ota.protocol;

/**
 * One APDU of a server batch: its position in the batch, the command and the response expected
 * from the SE (null when the entry sets none).
 */
public final class ApduEntry {
	public int index;
	public byte[] command;
	public byte[] expectedResponse;
}
