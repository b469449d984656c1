/*
 * Handles the outcome of opening a basic channel to the secure element. On success it builds the
 * service's OTA handler and SE agent over the channel it is given, then tells the registered
 * callbacks. On failure it destroys the service's secondSmartIo, passes the error message on and
 * unbinds with the intent it was built with.
 */
package com.solrilio.android.tsm2.service;

import android.content.Intent;
import android.util.Log;
import com.seapi.core.base.net.channel.SeiChannel;
import com.solrilio.android.se.channel.SmartIoCallback;
import com.solrilio.ota.session.OtaHandlerFactory;

final class BasicChannelConnectListener implements SmartIoCallback {

	// The inner class hold outer class reference
	final RHGSPTSM2RemoteService service;

	private final Intent intent;

	BasicChannelConnectListener(final RHGSPTSM2RemoteService serviceArg,
			final Intent intentArg) {
		this.intent = intentArg;
		this.service = serviceArg;
	}

	@Override
	public final void onConnected(final SeiChannel smartIo) {
		Log.d(RHGSPTSM2RemoteService.logTag,
				"basic channl connected");
		service.spClient = OtaHandlerFactory.create(service.otaClient,
				smartIo, WearableConstants.apkToken,
				service.apkVersion);

		try {
			// If the factory throws, as it does for an unsupported phone mode, the error is only
			// printed, seiClient keeps its previous value and callbacks are still notified.
			service.seiClient = SeiAgentFactory.create(
					smartIo,
					service.context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		RHGSPTSM2RemoteService.notifyConnected(service);
	}

	@Override
	public final void onError(final Throwable t) {
		Log.e(RHGSPTSM2RemoteService.logTag,
				"Failed to  connect smart io,error message: " + t.getMessage());
		RHGSPTSM2RemoteService.safeDestroy(service, service.secondSmartIo);
		if (t != null) {
			RHGSPTSM2RemoteService
					.handleConnectError(service, t.getMessage());
		}
		service.onUnbind(intent);
	}
}
