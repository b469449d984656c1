package com.solrilio.android.wearable;

public final class DeviceRecord {
	String deviceName;
	String deviceCode;
}
