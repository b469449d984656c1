package com.solrilio.ota.protocol;

import lombok.Getter;
import lombok.Setter;

/**
 * A request to the OTA server: the id of the command asked for and the result of the previous
 * batch (null for none).
 */
@Getter
@Setter
public final class ApduCommand {
	private short commandId;
	private ApduResult previousResult;
}
