/*
 * Reads identifiers of this device: the Android id from secure settings, the IPv4 address of the
 * current Wi-Fi connection, and the first non-loopback IPv4 address over all network interfaces.
 * Each static method works on its own.
 */
package com.solrilio.android.util.device;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public final class DeviceUtils {

	/**
	 * The device's id (the Android id).
	 */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * The Wi-Fi connection's IPv4 address, dotted.
	 */
	public static String getWifiIpAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		int ip = wifi.getConnectionInfo().getIpAddress();
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
				+ ((ip >> 24) & 0xFF);
	}

	/**
	 * The first IPv4 address of an interface other than loopback, or null.
	 */
	public static String getLocalIpAddress() throws Exception {
		// Interfaces and addresses are walked in the platform's enumeration order, IPv6 addresses
		// are passed over, and the first match returns.
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(ni.getInetAddresses())) {
				if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
					return address.getHostAddress();
				}
			}
		}
		return null;
	}
}
