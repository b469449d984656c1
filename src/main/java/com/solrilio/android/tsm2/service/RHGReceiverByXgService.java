package com.solrilio.android.tsm2.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.seapi.core.base.net.channel.SeiChannel;
import com.solrilio.android.se.channel.SmartIoFactory;
import com.solrilio.ota.protocol.OtaCommandParams;
import com.solrilio.ota.session.OtaHandler;

import core.log.util.Logger;

/**
 * Push受信サービス クラス
 *
 * A push carries functionId, parameters and tsmType; the service opens the basic channel and
 * XgServiceConnectCallback runs the command on it. An SPTSM push on a phone with logical channels
 * also opens a logical channel, on which the SP's OTA handler runs.
 */
public final class RHGReceiverByXgService extends Service {

	final Logger logger = Logger.getLogger(RHGReceiverByXgService.class);

	Context context;
	/** The models served, comma separated; none means every phone that has an agent. */
	String supportConfig;
	String apkVersion = "";
	String tsmType;
	final OtaCommandParams commandParams = new OtaCommandParams();
	SmartIoAgent agent;
	OtaHandler otaHandler;
	SeiChannel seiChannel;
	SeiChannel logicalChannel;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		try {
			apkVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			logger.error("Failed to get tsm2 apk version,error msg: " + e.getMessage());
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		RHGData data = new RHGData();
		data.setFunctionId(intent.getStringExtra("functionId"));
		data.setParameters(intent.getStringExtra("parameters"));
		data.setTsmType(intent.getStringExtra("tsmType"));
		logger.info("Push received, tsm type: " + data.getTsmType());

		XgServiceConnectCallback callback = new XgServiceConnectCallback(this, context, data);
		logicalChannel = null;
		try {
			if ("SPTSM".equalsIgnoreCase(data.getTsmType()) && SmartIoFactory.isLogicalChannelSupported(context)) {
				logicalChannel = SmartIoFactory.createLogicalChannel(context, callback);
			}
			seiChannel = SmartIoFactory.createBasicChannel(context, callback);
		} catch (Exception e) {
			callback.onError(e);
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Closes the channels of the push and ends the service.
	 */
	void destroy(final SeiChannel channel) {
		for (SeiChannel each : new SeiChannel[] {channel, logicalChannel}) {
			try {
				if (each != null) {
					each.close();
				}
			} catch (Exception e) {
				logger.error("Failed to close smart io,error message: " + e.getMessage());
			}
		}
		stopSelf();
	}
}
