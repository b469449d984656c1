package com.solrilio.android.tsm2.service;

import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * Decides by Build.MODEL and Build.MANUFACTURER which SmartIoAgent a phone gets and whether the
 * phone is supported at all. Emulators have no secure element, so they get no agent.
 */
final class PhoneSupportChecker {

	private static String tag = "PhoneSupportChecker";

	/**
	 * Build.MODEL values, comma separated, whose SE LocalSeiAgent reaches over a channel of its
	 * own.
	 */
	static String localModels = "";

	/**
	 * Build.MANUFACTURER values, comma separated, whose eSE runs the OTS applets (OtsSeiAgent).
	 */
	static String otsVendors = "";

	private PhoneSupportChecker() {
	}

	static boolean usesLocalAgent() {
		return isListed(localModels, Build.MODEL);
	}

	/**
	 * Every real phone, that is every device but an emulator, whose eSE is not an OTS one.
	 */
	static boolean usesDefaultAgent() {
		return !isEmulator() && !usesOtsAgent();
	}

	static boolean usesOtsAgent() {
		return !isEmulator() && isListed(otsVendors, Build.MANUFACTURER);
	}

	/**
	 * A phone is supported when one of the agents serves it and config, a comma separated list of
	 * Build.MODEL values, is empty or lists this model.
	 */
	static boolean isSupported(final Context context, final String config) {
		boolean hasAgent = usesLocalAgent() || usesDefaultAgent() || usesOtsAgent();
		boolean configured = config == null || config.trim().length() == 0
				|| isListed(config, Build.MODEL);
		Log.d(tag, "Model " + Build.MODEL + " of " + Build.MANUFACTURER + " has agent: "
				+ hasAgent + " configured: " + configured);
		return hasAgent && configured;
	}

	private static boolean isEmulator() {
		String fingerprint = String.valueOf(Build.FINGERPRINT);
		String model = String.valueOf(Build.MODEL);
		return fingerprint.startsWith("generic")
				|| model.contains("Emulator") || model.contains("Android SDK built for");
	}

	private static boolean isListed(final String list, final String value) {
		if (list == null || value == null) {
			return false;
		}
		for (String item : list.split(",")) {
			if (item.trim().equalsIgnoreCase(value.trim())) {
				return true;
			}
		}
		return false;
	}
}
