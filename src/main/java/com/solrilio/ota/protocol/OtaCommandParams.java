package com.solrilio.ota.protocol;

/**
 * The command that an OTA session runs: the function (funcCallerId on the wire) and its
 * parameters (serviceId on the wire).
 */
public final class OtaCommandParams {
	public String functionId;
	public String parameters;
}
