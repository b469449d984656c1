package com.solrilio.android.se.channel;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.util.Log;

import lombok.SneakyThrows;

/**
 * NXP nfc-ee 4.1.2: holds one SmartIo shared by both getters, replaced whenever its session is not
 * open or it is of the other getter's kind. NFC must be present and enabled.
 */
public final class Nxp410Factory {
	private static String logTag = "NXP410Factory";

	protected static SmartIo instance = null;

	@SneakyThrows
	protected static SmartIo getChannel(Context context, SmartIoCallback callback) {
		checkNfc(context);
		if (instance == null || !instance.isSessionOpen() || !(instance instanceof NxpBasicChannel)) {
			Log.i(logTag, "Getting NXP410 smart card SMXIO.");
			instance = new NxpBasicChannel(context, callback);
		}
		return instance;
	}

	@SneakyThrows
	protected static SmartIo getLogicalChannel(Context context, SmartIoCallback callback) {
		checkNfc(context);
		if (instance == null || !instance.isSessionOpen() || !(instance instanceof Nxp410LogicalChannel)) {
			Log.i(logTag, "Getting NXP410 smart card SMXIO by nxp logic channel.");
			instance = new Nxp410LogicalChannel(context, callback);
		}
		return instance;
	}

	private static void checkNfc(Context context) throws Exception {
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
		if (adapter == null || !adapter.isEnabled()) {
			Log.e(logTag, "Failed to initialize NFC,  myabe not enable NFC.");
			throw new Exception("Failed to initialize NFC,  myabe not enable NFC .");
		}
	}
}
