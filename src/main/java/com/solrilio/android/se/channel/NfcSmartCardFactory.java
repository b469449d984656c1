/*
 * Hands out one shared BasicChannelImpl, built only after the default NFC adapter is found and
 * enabled. The cached instance is reused while its session is open. Otherwise a new one is built
 * with the callback given on that call, so the callback passed on a reuse call is not attached.
 */
package com.solrilio.android.se.channel;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.util.Log;

import lombok.SneakyThrows;

public final class NfcSmartCardFactory { 
	private static String logTag = "RHGNFCSmartCardAdapter";

	private static NfcAdapter nfcAdapter = null;

	protected static SmartIo smartCardIo = null;
	
	@SneakyThrows
	protected static SmartIo getSmartCardIo(Context context,SmartIoCallback callback) {
	
		nfcAdapter = NfcAdapter.getDefaultAdapter(context);
		if (null == nfcAdapter || false == nfcAdapter.isEnabled()) {
			Log.e(logTag, "Failed to initialize NFC,  myabe not enable NFC 2.");

			// @SneakyThrows lets this checked Exception escape without a throws clause.
			throw new Exception("Failed to initialize NFC,  myabe not enable NFC .");
		} else {
			// 如果smartCardIO没有，或则smartCardIO的Session中断了
			// 才进行初始化
			if (null == smartCardIo || !smartCardIo.isSessionOpen()) {
				try {
					Log.i(logTag, "Getting smart card SMXIO.");
					smartCardIo = new BasicChannelImpl(context,callback);
					Log.i(logTag, "Got smart card SMXIO.");
				} catch (Exception e) {
					Log.e(logTag, "Failed to get smart card SMXIO.");
					e.printStackTrace();
					// Clearing the cache makes the next call try a fresh build.
					smartCardIo = null;
					throw e;
				}
			}

			return smartCardIo;
		}
	}
}
