/*
 * Handles the outcome of opening a basic channel in OT mode. On success it only creates the SE
 * agent through the factory, leaving spClient untouched, then notifies callbacks. On failure it
 * destroys secondSmartIo, reports the error message and unbinds.
 */
package com.solrilio.android.tsm2.service;

import android.content.Intent;
import android.util.Log;
import com.seapi.core.base.net.channel.SeiChannel;
import com.solrilio.android.se.channel.SmartIoCallback;

/**
 * (BasicChannel mode).
 *
 */
final class OtBasicChannelListener implements SmartIoCallback {

	// The inner class hold outer class reference
	final RHGSPTSM2RemoteService service;

	private final Intent intent;

	OtBasicChannelListener(final RHGSPTSM2RemoteService serviceArg,
						   final Intent intentArg) {
		this.intent = intentArg;
		this.service = serviceArg;
	}

	@Override
	public final void onConnected(final SeiChannel smartIo) {
		Log.d(RHGSPTSM2RemoteService.logTag,
				"basic channel connected for OT");

		try {
			// A factory exception, such as an unsupported phone mode, is only printed; callbacks
			// are still notified and seiClient keeps its old value.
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
				"Failed to basic channel smart io,error message: "
						+ t.getMessage());
		RHGSPTSM2RemoteService.safeDestroy(service, service.secondSmartIo);
		if (t != null) {
			RHGSPTSM2RemoteService
					.handleConnectError(service, t.getMessage());
		}
		service.onUnbind(intent);
	}
}
