package com.solrilio.android.tsm2.service;

import android.content.Context;
import android.os.Build;

import com.solrilio.android.util.device.DeviceUtils;
import com.solrilio.ota.protocol.DeviceInfo;

/**
 * Values that the TSM2 and wearable services share.
 */
public final class WearableConstants {
	/** The token of this apk that the OTA server checks. */
	public static final String apkToken = "5453324D4F544131";

	/** Timeout of the OTA server connections, in milliseconds. */
	public static final int timeoutMs = 30000;

	/** The push token of this device; set when a push arrives. */
	public static String pushToken = "";

	public static final String devicesExtra = "devices";

	public static final String deviceScanFinishedAction = "com.solrilio.android.wearable.action.SCAN_FINISHED";

	public static final String deviceDiscoveredAction = "com.solrilio.android.wearable.action.DEVICE_DISCOVERED";

	/** The device information sent to the OTA server. */
	public static DeviceInfo getDeviceInfo(Context context) {
		DeviceInfo info = new DeviceInfo();
		info.deviceId = DeviceUtils.getDeviceId(context);
		info.model = Build.MODEL;
		info.vendor = Build.MANUFACTURER;
		info.systemVersion = Build.VERSION.RELEASE;
		info.firmwareVersion = Build.DISPLAY;
		return info;
	}
}
