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
import com.solrilio.ota.protocol.OtaCommandParams;
import com.solrilio.ota.session.OtaHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * SP TSM2 remote service. On bind it opens the SE: the logical channel carries spClient, the OTA
 * handler of the SP server, and the basic channel carries seiClient, the SEI agent; a BT NFC
 * device named by the intent carries both. SpRemoteServiceStub serves the clients.
 */
public final class RHGSPTSM2RemoteService extends Service {

	static String logTag = "RHGSPTSM2RemoteService";

	/** The extras that name a BT NFC device instead of the phone's SE. */
	static final String deviceNameExtra = "com.solrilio.android.tsm2.service.extra.deviceName";
	static final String deviceMacExtra = "com.solrilio.android.tsm2.service.extra.deviceMAC";

	static boolean agentSupported = true;

	final TSM2CallbackList callbacks = new TSM2CallbackList();

	Context context;
	Resources resources;
	HttpTransport otaClient;
	String apkVersion = "";

	/** The logical channel (or the BT NFC device) and the basic channel. */
	SeiChannel smartIo;
	SeiChannel secondSmartIo;
	OtaHandler spClient;
	SmartIoAgent seiClient;

	TimedExecutor serviceHelper;
	final OtaCommandParams commandParams = new OtaCommandParams();
	/** The result of the last OTA command. */
	volatile boolean otaResult;
	/** The CPLC once read. */
	byte[] cachedCplc;

	AlertDialog dialog;
	/** The message and the URL of the update dialog. */
	String updateMessage;
	String upgradeUrl = "https://nfcstore.example/upgrade";

	private Handler dialogHandler;
	/** Tells every registered callback, on the main thread, that the SE is open. */
	Handler connectHandler;
	private CountDownLatch ready = new CountDownLatch(1);

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		resources = getResources();
		dialogHandler = new UpdateDialogHandler(this);
		connectHandler = new ServiceHandler(this);
		try {
			apkVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			Log.e(logTag, "Failed to get sp tsm2 apk version,error msg: " + e.getMessage());
		}
		otaClient = new ApacheHttpTransport(
				System.getProperty("tsm.rtsm.url", "https://rtsm.tsm-service.example/rtsm/ota"),
				WearableConstants.timeoutMs);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		agentSupported = PhoneSupportChecker.isSupported(this, null);
		if (!agentSupported) {
			Log.e(logTag, "Not support the phone mode:" + Build.MODEL);
			dialogHandler.sendEmptyMessage(1);
		}
		if (seiClient == null) {
			openSmartIo(intent);
		}
		return new SpRemoteServiceStub(this);
	}

	private void openSmartIo(final Intent intent) {
		ready = new CountDownLatch(1);
		String mac = intent == null ? null : intent.getStringExtra(deviceMacExtra);
		try {
			if (mac != null) {
				smartIo = new LocalWearDeviceSmartIOImpl(this, intent.getStringExtra(deviceNameExtra),
						mac, new BluetoothNfcConnectListener(this, intent));
			} else if (PhoneSupportChecker.usesLocalAgent()) {
				// the local agent opens its own basic channel
				seiClient = SeiAgentFactory.create(null, this);
				smartIo = SmartIoFactory.createLogicalChannel(this,
						new LogicalChannelNotifyListener(this, intent));
			} else if (!SmartIoFactory.isLogicalChannelSupported(this)) {
				secondSmartIo = SmartIoFactory.createBasicChannel(this,
						new BasicChannelConnectListener(this, intent));
			} else if (PhoneSupportChecker.usesOtsAgent()) {
				smartIo = SmartIoFactory.createLogicalChannel(this,
						new OtLogicalChannelListener(this, intent));
				secondSmartIo = SmartIoFactory.createBasicChannel(this,
						new OtBasicChannelListener(this, intent));
			} else {
				smartIo = SmartIoFactory.createLogicalChannel(this,
						new LogicalChannelConnectListener(this, intent));
				secondSmartIo = SmartIoFactory.createBasicChannel(this,
						new SeiBasicChannelListener(this, intent));
			}
		} catch (Exception e) {
			Log.e(logTag, "Failed to open smart io,error message: " + e.getMessage());
			safeDestroy(this, smartIo);
			handleConnectError(this, e.getMessage());
		}
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		safeDestroy(this, smartIo);
		safeDestroy(this, secondSmartIo);
		if (seiClient != null) {
			seiClient.destroy();
		}
		smartIo = null;
		secondSmartIo = null;
		spClient = null;
		seiClient = null;
		return false;
	}

	@Override
	public void onDestroy() {
		callbacks.kill();
		super.onDestroy();
	}

	/**
	 * The SE is open: wake the waiting calls and tell the clients.
	 */
	static void notifyConnected(final RHGSPTSM2RemoteService service) {
		service.ready.countDown();
		service.callbacks.notifyConnected();
	}

	/**
	 * Waits for the SE that onBind opened; opens it again if it was closed.
	 */
	static void waitSmartIoReady(final RHGSPTSM2RemoteService service) throws Exception {
		if (service.seiClient == null && service.smartIo == null && service.secondSmartIo == null) {
			service.openSmartIo(null);
		}
		if (!service.ready.await(WearableConstants.timeoutMs, TimeUnit.MILLISECONDS)) {
			throw new Exception("Smart io is not connected.");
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

	static void updateError(final RHGSPTSM2RemoteService service, final RHGTSM2ServiceError error,
			final Exception e) {
		if (error != null) {
			error.setError(e.getClass(), e.getMessage());
		}
	}

	/**
	 * The SE could not be opened: tell the clients and offer the update.
	 */
	static void handleConnectError(final RHGSPTSM2RemoteService service, final String message) {
		service.updateMessage = message;
		service.callbacks.notifyException(message);
		service.dialogHandler.sendEmptyMessage(0);
	}

	static void safeDestroy(final RHGSPTSM2RemoteService service, final SeiChannel channel) {
		try {
			if (channel != null) {
				channel.close();
			}
		} catch (Exception e) {
			Log.e(logTag, "Failed to close smart io,error message: " + e.getMessage());
		}
	}

	static void forwardByHttp(final RHGSPTSM2RemoteService service, final String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		service.context.startActivity(intent);
	}
}
