/*
 * Handles the outcome of opening a logical channel in OT mode. On success it only builds the OTA
 * handler over the service's smartIo field, with no SE agent and no callback notice. On failure it
 * destroys that smartIo, reports the error message and unbinds.
 */
package com.solrilio.android.tsm2.service;

import android.content.Intent;
import android.util.Log;
import com.seapi.core.base.net.channel.SeiChannel;
import com.solrilio.android.se.channel.SmartIoCallback;
import com.solrilio.ota.session.OtaHandlerFactory;

/**
 * (logical basic channel mode).
 *
 */
final class OtLogicalChannelListener implements SmartIoCallback {

	// The inner class hold outer class reference
	final RHGSPTSM2RemoteService service;

	private final Intent intent;

	OtLogicalChannelListener(final RHGSPTSM2RemoteService serviceArg,
							 final Intent intentArg) {
		this.intent = intentArg;
		this.service = serviceArg;
	}

	@Override
	public final void onConnected(final SeiChannel smartIo) {
		Log.d(RHGSPTSM2RemoteService.logTag,
				"logical channel connected");

		service.spClient = OtaHandlerFactory.create(service.otaClient,
				service.smartIo, WearableConstants.apkToken, service.apkVersion);
	}

	@Override
	public final void onError(final Throwable t) {
		Log.e(RHGSPTSM2RemoteService.logTag,
				"Failed to logical channel smart io,error message: "
						+ t.getMessage());
		// Destroys smartIo, the logical channel, whereas the basic-channel listeners destroy
		// secondSmartIo.
		RHGSPTSM2RemoteService.safeDestroy(service, service.smartIo);
		if (t != null) {
			RHGSPTSM2RemoteService
					.handleConnectError(service, t.getMessage());
		}
		service.onUnbind(intent);
	}
}
