package com.solrilio.ota.protocol;

import lombok.Getter;
import lombok.Setter;

import java.util.List;

/**
 * A batch from the OTA server: the APDUs to run, the command id to ask for next, the one to ask
 * for when an APDU fails, and whether this batch ends the session.
 */
@Getter
@Setter
public final class ApduResponse {
	private List<ApduEntry> apdus;
	private short nextCommandId;
	private short exceptionCommandId;
	private boolean last;
}
