package com.solrilio.ota.protocol;

/**
 * The device information that an OTA session sends to the server.
 */
public final class DeviceInfo {
	public String deviceId;
	public String model;
	public String vendor;
	public String ip;
	public String firmwareVersion;
	public String systemVersion;
}
