/*
 * Declares the over-the-air provisioning entry points: provisioning by service and caller ids, a
 * select pre-check that delegates to SeiAgent, provisioning by scheme id, and reading the CPLC.
 */
package com.solrilio.ota.session;

import com.solrilio.ota.protocol.DeviceInfo;
import com.solrilio.ota.protocol.OtaCommandParams;

import java.security.NoSuchAlgorithmException;

public interface OtaHandler {
	boolean provision(OtaCommandParams params, DeviceInfo deviceInfo, byte[] cplcInfo, String pushToken)
			throws NoSuchAlgorithmException;

	boolean selectOta(SeiAgent seiAgent, OtaCommandParams params, DeviceInfo deviceInfo, byte[] cplcInfo, String reqType);

	boolean provisionWithoutSp(String schemeId, String spApkToken, DeviceInfo deviceInfo)
			throws NoSuchAlgorithmException;

	byte[] getCplc();
}
