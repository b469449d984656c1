package com.solrilio.android.se.channel;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.util.Log;

import lombok.SneakyThrows;

/**
 * Shares one cached NxpBasicChannel. Like Nxp310Factory.getBasicInstance, and unlike the other
 * factories, this one only requires an adapter to exist, not to be enabled.
 */
public final class SesMx24Factory {

	private static String logTag = "SESMXIO24Factory";
	
	protected static SmartIo smartCardIo = null;
	
	/**
	 * SneakyThrows lets the checked Exception escape undeclared. A failed construction leaves the
	 * cache null.
	 */
	@SneakyThrows
	protected static SmartIo getSmartCardIo(Context context,SmartIoCallback callback) {
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
		if (null == nfcAdapter) {
			Log.e(logTag, "Failed to initialize NFC,  myabe not enable NFC.");

			throw new Exception(
					"Failed to initialize NFC,  myabe not enable NFC .");
		} else {
			// 如果smartCardIO没有，或则smartCardIO的Session中断了
			// 才进行初始化
			if (null == smartCardIo || !smartCardIo.isSessionOpen()) {
				try {
					Log.i(logTag, "Getting smart card SMXIO.");
					smartCardIo = new NxpBasicChannel(context,callback);
					Log.i(logTag, "Got smart card SMXIO.");
				} catch (Exception e) {
					Log.e(logTag, "Failed to get smart card SMXIO.");
					e.printStackTrace();
					smartCardIo = null;
					throw e;
				}
			}

			return smartCardIo;
		}
	}

}
