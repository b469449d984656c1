/*
 * Handles the outcome of opening a logical channel. On success it only builds the OTA handler,
 * over the service's own smartIo field, and neither creates an SE agent nor notifies callbacks. On
 * failure it destroys that smartIo, reports the error message and unbinds.
 */
package com.solrilio.android.tsm2.service;

import android.content.Intent;
import android.util.Log;
import com.seapi.core.base.net.channel.SeiChannel;
import com.solrilio.android.se.channel.SmartIoCallback;
import com.solrilio.ota.session.OtaHandlerFactory;

final class LogicalChannelConnectListener implements SmartIoCallback {

	// The inner class hold outer class reference
	final RHGSPTSM2RemoteService service;

	private final Intent intent;

	LogicalChannelConnectListener(final RHGSPTSM2RemoteService serviceArg,
			final Intent intentArg) {
		this.intent = intentArg;
		this.service = serviceArg;
	}

	@Override
	public final void onConnected(final SeiChannel smartIo) {
		Log.i(RHGSPTSM2RemoteService.logTag,
				"Logical channel connected");
		// Leaves seiClient as it was, so anything that needs the agent depends on another listener
		// having set it.
		service.spClient = OtaHandlerFactory.create(service.otaClient,
				service.smartIo, WearableConstants.apkToken, service.apkVersion);
	}

	@Override
	public final void onError(final Throwable t) {
		Log.e(RHGSPTSM2RemoteService.logTag,
				"Failed to sp TSM service connect smart io,error message: "
						+ t.getMessage());
		RHGSPTSM2RemoteService.safeDestroy(service, service.smartIo);
		if (t != null) {
			RHGSPTSM2RemoteService
					.handleConnectError(service, t.getMessage());
		}
		service.onUnbind(intent);
	}
}
