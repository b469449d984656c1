package com.solrilio.android.se.channel;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.util.Log;

import lombok.SneakyThrows;

/**
 * Shares one cached NxpLogicalChannel. NFC must be present and enabled.
 */
public final class SesMxNxpOpenLogicFactory {
	private static String logTag = "SESMXNXPOpenLogicFactory";

	private static NfcAdapter nfcAdapter = null;

	protected static SmartIo smartCardIo = null;

	/**
	 * NxpLogicalChannel opens no session before its first select. Until then isSessionOpen is
	 * false, so every call here builds a new instance.
	 */
	@SneakyThrows
	public static SmartIo getSmartCardIo(Context context,
			SmartIoCallback callback) {
		nfcAdapter = NfcAdapter.getDefaultAdapter(context);
		if (null == nfcAdapter || false == nfcAdapter.isEnabled()) {
			Log.e(logTag, "Failed to initialize NFC,  myabe not enable NFC .");

			throw new Exception(
					"Failed to initialize NFC,  myabe not enable NFC .");
		} else {
			// 如果smartCardIO没有，或则smartCardIO的Session中断了
			// 才进行初始化
			if (null == smartCardIo || !smartCardIo.isSessionOpen()) {
				try {
					Log.i(logTag, "Getting smart card SMXIO by nxp logic channel.");
					smartCardIo = new NxpLogicalChannel(context,callback);
					Log.i(logTag, "Got smart card SMXIO by nxp logic channel");
				} catch (Exception e) {
					Log.i(logTag, "Failed to get smart card SMXIO.");
					
					e.printStackTrace();
					smartCardIo = null;
					throw e;
				}
			}

			return smartCardIo;
		}
	}
}
