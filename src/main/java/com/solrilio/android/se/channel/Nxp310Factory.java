/*
 * Creates the NXP channel objects behind the single static instance, first checking the device's
 * NFC adapter. A cached instance is returned only while its session is open and it is of the
 * requested kind; otherwise a new one is built with the caller's callback. Failures, including
 * checked exceptions, reach the caller unwrapped through sneakyThrow.
 */
package com.solrilio.android.se.channel;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.util.Log;

/**
 * Holds one SmartIo shared by both getters. Either getter replaces it whenever its session is not
 * open or it is of the other getter's kind.
 */
public final class Nxp310Factory {
	private static String logTag = "NXP310Factory";
	/**
	 * Protected and static, so other classes in the package can read or replace it.
	 */
	protected static SmartIo instance = null;

	/**
	 * Get SmartIo instance.
	 */
	protected static SmartIo getBasicInstance(Context context,SmartIoCallback callback) {
		try {
			// This getter only checks that an adapter exists, while getLogicalInstance also
			// requires it to be enabled.
			if(NfcAdapter.getDefaultAdapter(context) == null){
				Log.e(logTag, "Failed to initialize NFC,  myabe not enable NFC.");
				throw new Exception("Failed to initialize NFC,  myabe not enable NFC .");			
			}
			// When the cached instance is reused, the callback passed in now is not used.
			if (instance == null || !instance.isSessionOpen() || !(instance instanceof Nxp310BasicChannel)) {
				try {
					Log.i(logTag, "Getting NXP310 smart card SMXIO.");
					
					instance = new Nxp310BasicChannel(context,callback);
						

					Log.i(logTag, "Got NXP310 smart card SMXIO.");
				} catch (Exception e) {
					Log.e(logTag, "Failed to get smart card SMXIO.");
					e.printStackTrace();
					// Cleared so that a failed construction leaves no earlier instance behind.
					instance  = null;
					throw e;
				}
			}

			return instance;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	
	public static SmartIo getLogicalInstance(Context context,SmartIoCallback callback) {
		try {
			NfcAdapter defaultAdapter = NfcAdapter.getDefaultAdapter(context);
			if(defaultAdapter == null || !defaultAdapter.isEnabled()){
				Log.e(logTag, "Failed to initialize NFC,  myabe not enable NFC .");
				throw new Exception("Failed to initialize NFC,  myabe not enable NFC .");			
			}
			if (instance == null || !instance.isSessionOpen() || !(instance instanceof Nxp310LogicalChannel)) {
				try {
					Log.i(logTag, "Getting NXP310 smart card SMXIO by nxp logic channel.");
					
					instance = new Nxp310LogicalChannel(context,callback);
						

					Log.i(logTag, "Got NXP310 smart card SMXIO by nxp logic channel");
				} catch (Exception e) {
					Log.e(logTag, "Failed to get NXP310 smart card SMXIO.");
					e.printStackTrace();
					instance  = null;
					throw e;
				}
			}

			return instance;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at run time, so the original throwable is thrown as it is; the
		// RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}
	
}
