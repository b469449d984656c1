package com.solrilio.android.tsm2.service;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

import com.c.a.net.HttpTransport;
import com.c.a.net.apache.ApacheHttpTransport;
import com.seapi.core.base.net.channel.SeiChannel;
import com.solrilio.android.se.channel.SmartIoFactory;
import com.solrilio.android.wearable.LocalWearDeviceSmartIOImpl;
import com.solrilio.ota.protocol.DeviceInfo;
import com.solrilio.ota.session.OtaHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * SEI TSM2リモート サービス クラス
 *
 * On bind it opens the SE (the basic channel, or the wearable device named by the intent) and
 * builds seiClient over it; RemoteServiceStub serves the clients.
 */
public final class RHGSEITSM2RemoteService extends Service {

	static String logTag = "RHGSEITSM2RemoteService";

	/** The extras that name a BT wearable device instead of the phone's SE. */
	static final String deviceNameExtra = "com.solrilio.android.tsm2.service.extra.deviceName";
	static final String deviceMacExtra = "com.solrilio.android.tsm2.service.extra.deviceMAC";

	static boolean agentSupported = true;

	/** The models served, comma separated; none means every phone that has an agent. */
	String supportConfig;

	final TSM2CallbackList callbacks = new TSM2CallbackList();

	Context context;
	Resources resources;
	HttpTransport kmsClient;
	SeiChannel smartIo;
	OtaHandler seiClient;
	TimedExecutor serviceHelper;
	String apkVersion = "";

	AlertDialog dialog;
	/** The message and the URL of the update dialog. */
	String updateMessage;
	String upgradeUrl = "https://nfcstore.example/upgrade";

	private Handler dialogHandler;
	/** Tells every registered callback, on the main thread, that the SE is open. */
	Handler messageHandler;
	private CountDownLatch connected = new CountDownLatch(1);

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		resources = getResources();
		dialogHandler = new ServiceDialogHandler(this);
		messageHandler = new ServiceMessageHandler(this);
		try {
			apkVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			Log.e(logTag, "Failed to get tsm2 apk version,error msg: " + e.getMessage());
		}
		kmsClient = new ApacheHttpTransport(System.getProperty("tsm.kms.url", "https://kms.tsm.example/kmsengine/ota"),
				WearableConstants.timeoutMs);
	}

	@Override
	public IBinder onBind(Intent intent) {
		agentSupported = PhoneSupportChecker.isSupported(this, supportConfig);
		if (!agentSupported) {
			Log.e(logTag, "Not support the phone mode:" + Build.MODEL);
			dialogHandler.sendEmptyMessage(1);
		}
		if (seiClient == null) {
			openSmartIo(intent);
		}
		return new RemoteServiceStub(this);
	}

	private void openSmartIo(Intent intent) {
		connected = new CountDownLatch(1);
		String mac = intent == null ? null : intent.getStringExtra(deviceMacExtra);
		if (mac != null) {
			smartIo = new LocalWearDeviceSmartIOImpl(this, intent.getStringExtra(deviceNameExtra), mac,
					new BtWearableCallback(this, intent));
		} else {
			BasicChannelCallback callback = new BasicChannelCallback(this, intent);
			try {
				smartIo = SmartIoFactory.createBasicChannel(this, callback);
			} catch (Exception e) {
				callback.onError(e);
			}
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		destroy(smartIo);
		return false;
	}

	@Override
	public void onDestroy() {
		destroy(smartIo);
		callbacks.kill();
		super.onDestroy();
	}

	/**
	 * The SE is open and seiClient is built: wake the waiting calls and tell the clients.
	 */
	static void notifyConnected(final RHGSEITSM2RemoteService service) {
		service.connected.countDown();
		service.callbacks.notifyConnected();
	}

	/**
	 * Waits for the SE that onBind opened; opens the basic channel again if it was closed.
	 */
	static void connectBasicChannel(final RHGSEITSM2RemoteService service) throws Exception {
		if (service.seiClient == null && service.smartIo == null) {
			service.openSmartIo(null);
		}
		service.connected.await(WearableConstants.timeoutMs, TimeUnit.MILLISECONDS);
		if (service.seiClient == null) {
			throw new Exception("Smart io is not connected: " + service.updateMessage);
		}
	}

	static void clearError(final RHGTSM2ServiceError error) {
		if (error != null) {
			// an empty parcel reads back as no type and no message
			Parcel empty = Parcel.obtain();
			error.readFromParcel(empty);
			empty.recycle();
		}
	}

	void reportError(final RHGTSM2ServiceError error, final Exception e) {
		if (error != null) {
			error.setError(e.getClass(), e.getMessage());
		}
	}

	DeviceInfo collectDeviceInfo() {
		return WearableConstants.getDeviceInfo(context);
	}

	/**
	 * The SE could not be opened: tell the clients and offer the update.
	 */
	void handleConnectError(final String message) {
		updateMessage = message;
		connected.countDown();
		callbacks.notifyException(message);
		dialogHandler.sendEmptyMessage(0);
	}

	void destroy(final SeiChannel channel) {
		try {
			if (channel != null) {
				channel.close();
			}
		} catch (Exception e) {
			Log.e(logTag, "Failed to close smart io,error message: " + e.getMessage());
		}
		if (channel == smartIo) {
			smartIo = null;
			seiClient = null;
		}
	}

	void forwardByHttp(final String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
