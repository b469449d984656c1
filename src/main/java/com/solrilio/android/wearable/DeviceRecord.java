package com.solrilio.android.wearable;

/**
 * An app registered with the scan service to be launched when the device with this MAC is found.
 */
public final class DeviceRecord {
	String mac;
	String packageName;
}
