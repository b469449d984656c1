/*
 * Takes the result of connecting a wearable's SE channel for WearableDeviceService. On success it
 * calls markIoInUse and then notifyServiceConnected; on failure it logs, passes the message to
 * notifyException and runs the service's onUnbind with the intent it was built with.
 */
package com.solrilio.android.wearable;

import android.content.Intent;
import android.util.Log;

import com.seapi.core.base.net.channel.SeiChannel;
import com.solrilio.android.se.channel.SmartIoCallback;

final class ConnectCallback implements SmartIoCallback {

	final WearableDeviceService service;

	private final Intent intent;

	ConnectCallback(WearableDeviceService service, Intent intent) {
		this.service = service;
		this.intent = intent;
	}

	@Override
	public void onConnected(SeiChannel smartIo) {
		Log.d(WearableDeviceService.logTag, "wearable device connected.");
		service.markIoInUse();
		service.notifyServiceConnected();
	}

	@Override
	public void onError(Throwable throwable) {
		Log.e(WearableDeviceService.logTag,
				"Failed to connect wearable device,error message: "
						+ throwable.getMessage());
		service.notifyException(throwable.getMessage());
		service.onUnbind(intent);
	}
}
