/*
 * SE agent that reads the CPLC and runs OTA provisioning through an OtaHandler, which it builds
 * over an HTTP transport and the given channel. Each constructor sets up the transport, reads the
 * app's version name and creates that handler. executeCommand gathers device details and the CPLC
 * and passes them to provision. reset and destroy decide when the channel is closed, and BLE-mode
 * agents keep it open on reset.
 */
package com.solrilio.android.tsm2.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;
import com.c.a.codec.ByteUtil;
import com.c.a.net.HttpTransport;
import com.c.a.net.apache.ApacheHttpTransport;
import com.seapi.core.base.net.channel.SeiChannel;
import com.solrilio.android.se.channel.SmartIoFactory;
import com.solrilio.android.util.device.DeviceUtils;
import com.solrilio.android.util.device.NetworkUtils;
import com.solrilio.ota.protocol.DeviceInfo;
import com.solrilio.ota.protocol.OtaCommandParams;
import com.solrilio.ota.session.OtaHandler;
import com.solrilio.ota.session.OtaHandlerFactory;

import java.security.NoSuchAlgorithmException;

/**
 * (provide interface to sp TSM service).
 */
public class SeiAgentImpl implements SmartIoAgent {

	/**
	 * LOG TAG.
	 */
	private static String tag = "SEIAgentRHGImpl";
	
	/**
     * Temp context.
     */
	private Context context = null;
	
	/**
     * Temp channel.
     */
	private SeiChannel channel = null;
	
	/**
     * Temp agent.
     */
	private OtaHandler agent = null;
	
	/**
     * Temp client.
     */
	private HttpTransport client = null;
	
	/**
     * Whether is bleMode.
     */
	private boolean bleMode = false;

	/**
	 * @param channel
	 *            SeiChannel.
	 * @param context
	 *            Context.
	 */
	public SeiAgentImpl(final SeiChannel channel, final Context context) {
		this.context = context;
		this.channel = channel;

		Log.d(tag, "seiURL: " + "https://kms.tsm.example/kmsengine/ota");
		// The tsm.kms.url system property, if set, replaces the default endpoint; the timeout
		// comes from WearableConstants.
		client = new ApacheHttpTransport(System.getProperty("tsm.kms.url", "https://kms.tsm.example/kmsengine/ota"),
				WearableConstants.timeoutMs);
		// Stays empty if the package lookup fails, and the handler is still created with it.
		String version = "";
		try {
			String packageName = context.getPackageName();
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(packageName, 0);
			version = packageInfo.versionName;
		} catch (Exception e) {
			Log.e(tag,
					"Failed to get sei tsm2 apk version,error msg: "
							+ e.getMessage());
		}
		agent = OtaHandlerFactory.create(client, channel,
				WearableConstants.apkToken, version);
	}

    public SeiAgentImpl(SeiChannel channel, Context context, byte marker) {
        Log.d(tag, "isbleSmartIO:" + true);
        // BLE mode makes reset leave the channel open; apart from this flag, setup matches the
        // two-argument constructor.
        bleMode = true;
        this.context = context;
        this.channel = channel;
        Log.d(tag, "seiURL: " + "https://kms.tsm.example/kmsengine/ota");
        client = new ApacheHttpTransport(System.getProperty("tsm.kms.url", "https://kms.tsm.example/kmsengine/ota"),
				WearableConstants.timeoutMs);
		String version = "";
		try {
			String packageName = context.getPackageName();
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(packageName, 0);
			version = packageInfo.versionName;
		} catch (Exception e) {
			Log.e(tag,
					"Failed to get sei tsm2 apk version,error msg: "
							+ e.getMessage());
		}
		agent = OtaHandlerFactory.create(client, channel,
				WearableConstants.apkToken, version);
    }

	/**
	 * Close Channel.
	 * 
	 * @param channel
	 *            (SeiChannel).
	 */
	protected static void closeChannel(final SeiChannel channel) {
		try {
			// A null channel is skipped, and a failure to close is logged, never thrown.
			if (channel != null) {
				channel.close();
				Log.d(tag, "Shut RFCSMXIO.");
			}

		} catch (Exception e) {
			Log.e(tag,
					"Failed to close smart io,error message: " + e.getMessage());
		}
	}

	/**
	 * @return device information, or null on failure.
	 */
	private DeviceInfo buildDeviceInfo() {
		DeviceInfo deviceInfo = new DeviceInfo();
		try {
			deviceInfo.deviceId = DeviceUtils.getDeviceId(context);
			deviceInfo.model = Build.MODEL;
			deviceInfo.vendor = Build.MANUFACTURER;
			String ip;

			// On Wi-Fi the Wi-Fi address is reported, otherwise a local interface address.
			if (NetworkUtils.isWifiConnected(context)) {
				ip = DeviceUtils.getWifiIpAddress(context);
			} else {
				ip = DeviceUtils.getLocalIpAddress();
			}

			Log.d(tag, "device information ip: " + ip);
			deviceInfo.ip = ip;

			return deviceInfo;
		} catch (Exception e) {
			Log.e(tag,
					"Failed to callback getDeviceInfo,error msg: "
							+ e.getMessage());
		}
		// Reached only when a lookup throws; executeCommand then passes null device info to
		// provision.
		return null;
	}

	@Override
	public final void destroy() {
		Log.d(tag, "destory sei smart io. ");
		closeChannel(channel);
	}

	@Override
	public final boolean executeCommand(final OtaCommandParams otaParams,
			final String tsmId) throws NoSuchAlgorithmException {
		// Reads the CPLC afresh on every call, so a failed read hands null to provision.
		boolean status = agent.provision(otaParams, buildDeviceInfo(),
				getCplc(), tsmId);
		Log.d(tag, "SEIAgentRHG retrieve executeOTACmd create amsd status: "
				+ status);
		return status;
	}

	@Override
	public void reset() {
        Log.d(tag, "isBLE:" + bleMode);
        // Closes the channel only outside BLE mode and only on devices that support logical
        // channels, so in every other case the channel stays open after reset.
        if ((!bleMode) && (SmartIoFactory.isLogicalChannelSupported(context))) {
            Log.d(tag, "close basic channel after SEI done.");
            closeChannel(channel);
        }
	}

	/**
	 * @return cplc bytes.
	 */
	@Override
	public final byte[] getCplc() {
		byte[] cplcBytes = null;
		Log.d(tag, "Begin to retrieve cplc data.");
		try {
			// Any exception from the handler is printed and logged and null is returned, just as
			// when the handler itself returns null.
			cplcBytes = agent.getCplc();
			if (cplcBytes == null) {
				Log.e(tag, "Retrieved cplc is null.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(tag,
					"Failed to retrieve cplc data,error Exception message: "
							+ e.getMessage());
		}
		Log.d(tag, "Retrieve cplc data: " + ByteUtil.toHex(cplcBytes));
		return cplcBytes;
	}
}
