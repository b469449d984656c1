/*
 * Handles the outcome of a Bluetooth NFC connection. On success it builds the OTA handler and a
 * BLE-mode SE agent over the given channel, waits briefly, then notifies the callbacks. On failure
 * it reports the error message and unbinds without destroying any channel.
 */
package com.solrilio.android.tsm2.service;

import android.content.Intent;
import android.util.Log;
import com.seapi.core.base.net.channel.SeiChannel;
import com.solrilio.android.se.channel.SmartIoCallback;
import com.solrilio.ota.session.OtaHandlerFactory;

final class BluetoothNfcConnectListener implements SmartIoCallback {

	// The inner class hold outer class reference
	final RHGSPTSM2RemoteService service;

	private final Intent intent;

	BluetoothNfcConnectListener(final RHGSPTSM2RemoteService serviceArg,
			final Intent intentArg) {
		this.intent = intentArg;
		this.service = serviceArg;
	}

	@Override
	public final void onConnected(final SeiChannel smartIo) {
		Log.i(RHGSPTSM2RemoteService.logTag,
				"Bluetooth NFC connected.");
		service.spClient = OtaHandlerFactory.create(service.otaClient,
				smartIo,
				WearableConstants.apkToken, service.apkVersion);

		try {
			// The three-argument constructor sets BLE mode, so the agent's reset never closes this
			// channel, and the factory's phone-mode checks are not applied here.
			service.seiClient = new SeiAgentImpl(
					smartIo, service.context,
					(byte) 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The 200 ms pause blocks the thread running this callback, and an interrupt just ends the
		// wait early.
		try {
			Log.d(RHGSPTSM2RemoteService.logTag,
					"delay to notify onconnnected");
			// Delay the connection notification.
			Thread.sleep(200);
		} catch (Exception e) {
			//No need to handle
		}

		RHGSPTSM2RemoteService.notifyConnected(service);
	}

	@Override
	public final void onError(final Throwable t) {
		Log.e(RHGSPTSM2RemoteService.logTag,
				"Failed to buletooth NFC service connect smart io,error message: "
						+ t.getMessage());
		if (t != null) {
			RHGSPTSM2RemoteService
					.handleConnectError(service, t.getMessage());
		}
		service.onUnbind(intent);
	}
}
