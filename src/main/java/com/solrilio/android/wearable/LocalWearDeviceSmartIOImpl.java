/*
 * Client-side SmartIo channel that talks to the wearable service over a bound
 * IWearableDeviceService. The constructor starts the bind and returns at once. BindConnection
 * later sets the service field and calls the callback's onConnected, and only then can transmit,
 * selectInstance and isCardConnected reach the card. Each APDU is sent as a hex string, and the
 * reply is wrapped in a ResponseData whose statusCode is 3100 when a body came back and 3101
 * otherwise. disconnect ends the bind.
 */
package com.solrilio.android.wearable;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.RemoteException;
import android.util.Log;

import com.c.a.codec.ByteUtil;
import com.c.a.net.ResponseData;
import com.seapi.core.base.net.channel.AbstractSeiChannel;
import com.solrilio.android.se.channel.SmartIo;
import com.solrilio.android.se.channel.SmartIoCallback;
import com.solrilio.android.tsm2.service.RHGTSM2ServiceError;

import java.util.List;

public final class LocalWearDeviceSmartIOImpl extends AbstractSeiChannel
		implements SmartIo {
	static String TAG = "LocalWearDeviceSmartIOImpl";
	private Context context = null;
	
	/**
	 * Reused for every transmit call and never read back here.
	 */
	private RHGTSM2ServiceError error = new RHGTSM2ServiceError();
	SmartIoCallback callback = null;

	public LocalWearDeviceSmartIOImpl(Context appContext, String deviceName, String mac,
			SmartIoCallback smartIoCallback) {
		this.context = appContext;
		this.callback = smartIoCallback;
		Log.d(TAG, "start to bind WearableSmartIOService.");
		String interfaceName = IWearableDeviceService.class.getName();
		Intent intent = new Intent(interfaceName);
		intent.putExtra("com.solrilio.android.tsm2.service.extra.deviceName",
				deviceName);
		intent.putExtra("com.solrilio.android.tsm2.service.extra.deviceMAC", mac);
		intent.setAction("com.solrilio.android.wearable.IWearableDeviceService");
		// When exactly one service matches, it is bound by explicit component; zero or several
		// matches fall back to an intent limited to this app's own package.
		List<ResolveInfo> services = appContext.getPackageManager().queryIntentServices(intent, 0);
		if ((services != null) && (services.size() == 1)) {
			ResolveInfo info = services.get(0);
			String packageName = info.serviceInfo.packageName;
			String className = info.serviceInfo.name;
			ComponentName component = new ComponentName(packageName,
					className);
			intent = new Intent(intent);
			intent.setComponent(component);
		} else {
			intent.setPackage(appContext.getPackageName());
		}

		// Binding is asynchronous: service stays null until BindConnection.onServiceConnected
		// runs.
		appContext.bindService(new Intent(intent), this.connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Set and cleared only by BindConnection.
	 */
	IWearableDeviceService service = null;

	private ServiceConnection connection = new BindConnection(this);
	
	@Override
	public final ResponseData selectInstance(byte[] aid) {
		ResponseData ret = new ResponseData();
		ret.statusCode = 3101;

		byte[] apdu = null;
		if (aid != null) {
			apdu = null;
			if (aid != null) {
				// SELECT by AID: CLA INS P1 P2 Lc followed by the AID
				byte len = (byte) aid.length;
				int i;
				if (aid != null)
					i = 5 + len;
				else
					i = 5;
				// Example: a 7-byte AID gives a 12-byte APDU with 7 in byte 4 and the AID in bytes
				// 5 to 11.
				apdu = new byte[i];
				apdu[0] = 0;
				apdu[1] = -92;
				apdu[2] = 4;
				apdu[3] = 0;
				if (aid != null) {
					apdu[4] = len;
					System.arraycopy(aid, 0, apdu, 5, len);
				}
				Log.d(TAG,
						"Get APDU By InstanceID: "
								+ ByteUtil.toHex(apdu));
			}
			try {
				ret = transmit(apdu,apdu.length);
				if ((ret != null) && (ret.body != null))
					Log.d(TAG,
							"Select appid response apdu: "
									+ ByteUtil.toHex(ret.body));
				ret.statusCode = ret.body != null ? 3100 : 3101;
			} catch (Exception e) {
				ret.statusCode = 3101;
			}
			return ret;
		}
		// A null aid yields null rather than a ResponseData.
		return null;
	}
	
	@Override
	public final ResponseData transmit(byte[] data, int length) {
		// length must not exceed data.length, and because the copy runs outside the try, a bad
		// length throws to the caller. If the bind has not completed, service is null and the call
		// ends as 3101.
		byte[] command = new byte[length];
		System.arraycopy(data, 0, command, 0, length);
		ResponseData responseData = new ResponseData();
		try {
			String hex = ByteUtil.toHex(command);
			byte[] ret = service.transmitApdu(hex, error);
			if (ret != null) {
				responseData.body = ret;
			}
			// The service answers null when the APDU failed.
			responseData.statusCode = ret != null ? 3100 : 3101;
		} catch (Exception e) {
			responseData.statusCode = 3101;
			e.printStackTrace();
		}
		return responseData;
	}

	@Override
	public final void disconnect() {
		Log.d(TAG, "unbind to destory");
		// connection is nulled after unbinding, so a second call only logs a warning.
		// unbindService does not trigger onServiceDisconnected, so service itself is not cleared
		// here.
		if (this.connection != null) {
			context.unbindService(this.connection);
			this.connection = null;
			try {
				Log.d(TAG, "wait for btio closed()");
				Thread.sleep(200);
			} catch (Exception ignored) {
			}
			Log.d(TAG, "succeed to unbind");
		} else {
			Log.w(TAG, "connection is already null.");
		}
	}

	@Override
	public final boolean isCardConnected() {
		boolean ret = false;
		if (service == null) {
			Log.e(TAG, "bleSmartIOService is null");
		} else {
			// A fresh error object is made for each call, and its content is not used.
			RHGTSM2ServiceError serviceError = new RHGTSM2ServiceError();
			try {
				ret = service.isCardConnected(serviceError);
			} catch (RemoteException e) {
				e.printStackTrace();
				Log.e(TAG, "isCardConnected exception:"+e.getMessage());
			}
		}
		return ret;
	}

	@Override
	public ResponseData transmit(byte[] data) {
		return transmit(data,data.length);
	}
}
