package com.solrilio.android.tsm2.service;

import android.os.Build;
import android.util.Log;

/**
 * Body of the OTA worker thread. Its outcome goes to service.otaResult and to the shared error object,
 * and executeOtaCommand reads both after the wait.
 */
final class OtaCommandRunnable implements Runnable {
	//The inner class hold outer class reference
	final SpRemoteServiceStub stub;
	private final RHGTSM2ServiceError error;
	OtaCommandRunnable(final SpRemoteServiceStub stubArg,
			final RHGTSM2ServiceError errorArg) {
		this.stub = stubArg;
		this.error = errorArg;
	}
	@Override
	public final void run() {
		try {
			if (!RHGSPTSM2RemoteService.agentSupported) {
				Log.e(RHGSPTSM2RemoteService.logTag,
						"Not support the phone mode:" + Build.MODEL);
				RHGSPTSM2RemoteService
						.updateError(
								stub.service,
								error,
								new Exception(
										"Not support the phone mode:"
												+ Build.MODEL));
			} else {
				RHGSPTSM2RemoteService
						.waitSmartIoReady(stub.service);
				Log.d(RHGSPTSM2RemoteService.logTag,
						"executeOTACmd token: "
								+ WearableConstants.pushToken);
				// selectOta needs the CPLC, so retrieveCplc must have succeeded earlier in this
				// service's life.
				if (stub.service.cachedCplc == null) {
					Log.e(RHGSPTSM2RemoteService.logTag,"didn't retrieve cplc before");
					RHGSPTSM2RemoteService.updateError(stub.service, error,
								new Exception("didn't retrieve cplc before"));
				} else {
					stub.service.otaResult = stub.service.spClient
						.selectOta(stub.service.seiClient, stub.service.commandParams,
								WearableConstants
										.getDeviceInfo(stub.service.context),
								stub.service.cachedCplc,
								WearableConstants.pushToken);
					Log.d(RHGSPTSM2RemoteService.logTag,
						 "Retrieve executeOTACmd status: " + stub.service.otaResult);
					if (stub.service.otaResult) {
						Log.i(RHGSPTSM2RemoteService.logTag,"Succeed to executeOTACmd create app.");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(RHGSPTSM2RemoteService.logTag,
					"Failed to executeOTACmd by sp serivce: " + e.getMessage());
			// Any failure forces otaResult to false, so the caller sees the command as failed.
			stub.service.otaResult = false;
			RHGSPTSM2RemoteService.updateError(stub.service, error, e);
		}
	}
}
