/*
 * Tells whether Wi-Fi is connected by asking ConnectivityManager for the Wi-Fi network's info; a
 * null info, as on a device without Wi-Fi, counts as not connected.
 */
package com.solrilio.android.util.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

	/**
	 * True when the Wi-Fi network is connected.
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi != null && wifi.isConnected();
	}
}
