/*
 * Handles the connect result for the Bluetooth wearable path. On success it creates the service's
 * OTA client with the version string the service already holds, waits 200 ms, then signals
 * connection. On failure it forwards the error message and unbinds with the stored intent, without
 * destroying the smart I/O as the basic-channel callback does.
 */
package com.solrilio.android.tsm2.service;

import android.content.Intent;
import android.util.Log;

import com.seapi.core.base.net.channel.SeiChannel;
import com.solrilio.android.se.channel.SmartIoCallback;
import com.solrilio.ota.session.OtaHandlerFactory;

final class BtWearableCallback implements SmartIoCallback {

	final RHGSEITSM2RemoteService service;

	private final Intent intent;

	BtWearableCallback (final RHGSEITSM2RemoteService service, final Intent intent) {

		this.service = service;
		this.intent = intent;
	}

    @Override
    public void onConnected(SeiChannel basicChannel) {

        Log.d(RHGSEITSM2RemoteService.logTag, "bt wearable service connected.");
        
        service.seiClient = OtaHandlerFactory.create(
                service.kmsClient,
                service.smartIo,
                WearableConstants.apkToken,
                service.apkVersion);

        try {
            Log.d(RHGSEITSM2RemoteService.logTag, "delay to notify onconnnected");
            // A fixed 200 ms pause before notifying; an interruption is swallowed and the
            // notification still goes out.
            Thread.sleep(200);
        } catch (Exception ee) {
        } 
        
        RHGSEITSM2RemoteService.notifyConnected(service);
    }

    @Override
    public void onError(Throwable throwable) {

        Log.e(RHGSEITSM2RemoteService.logTag,
                "Failed to bt sei TSM service connect smart io,error message: "
                        + throwable.getMessage());

        if (null != throwable) {
            service.handleConnectError(throwable.getMessage());
        }

        service.onUnbind(this.intent);
    }
}
