/*
 * Hands out one shared LogicalChannelImpl after checking that the default NFC adapter exists and
 * is enabled. A cached instance is reused only while isSessionOpen is true; a missing or closed
 * one is replaced.
 */
package com.solrilio.android.se.channel;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.util.Log;

import lombok.SneakyThrows;

public final class SesMxOpenLogicFactory {
	private static String logTag = "SESMXOpenLogicFactory";

	private static NfcAdapter nfcAdapter = null;

	protected static SmartIo smartCardIo = null;

	/**
	 * Holds the same text as logTag, and is the tag this method logs with.
	 */
	private static String logTag2 = "SESMXOpenLogicFactory";

	/**
	 * Allows the checked Exception, thrown here and rethrown from the catch, to leave without a
	 * declaration.
	 */
	@SneakyThrows
	public static SmartIo getSmartCardIo(Context context,
			SmartIoCallback callback) {
		nfcAdapter = NfcAdapter.getDefaultAdapter(context);
		if (null == nfcAdapter || false == nfcAdapter.isEnabled()) {
			Log.e(logTag2, "Failed to initialize NFC, myabe not enable NFC.");

			throw new Exception(
					"Failed to initialize NFC,  myabe not enable NFC .");
		} else {

			// 如果smartCardIO没有，或则smartCardIO的Session中断了
			// 才进行初始化
			if (null == smartCardIo || !smartCardIo.isSessionOpen()) {
				try {

					Log.i(logTag2, "Getting smart card SMXIO.");
					smartCardIo = new LogicalChannelImpl(context, callback);
					Log.i(logTag2, "Got smart card SMXIO.");
				} catch (Exception e) {
					Log.e(logTag2, "Failed to get smart card SMXIO.");
					e.printStackTrace();
					// A failed build leaves the cache null rather than pointing at a half-built
					// instance.
					smartCardIo = null;
					throw e;
				}
			}

			return smartCardIo;
		}
	}
}
