package com.solrilio.ota.protocol;

public final class OtaConstants {

	/**
	 * Tells the OTA server that the CPLC is being read; the server answers with a last batch that
	 * holds no APDU.
	 */
	public static final ApduCommand CPLC_COMMAND = new ApduCommand();

	static {
		CPLC_COMMAND.setCommandId((short) 0);
	}
}
