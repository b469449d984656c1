/*
 * Worker for the temporary OTA path. It makes sure the basic channel is connected, then calls
 * provisionWithoutSp with the given function id, parameters and device info, passing no CPLC or
 * push token. The result lands in status for RemoteServiceStub to read once the thread finishes.
 * Any exception is reported into the error object and leaves status false.
 */
package com.solrilio.android.tsm2.service;

import android.util.Log;

final class TempOtaRunnable implements Runnable {
    final RemoteServiceStub stub;
    private final RHGTSM2ServiceError error;
	private final String functionId;
	private final String parameters;
	boolean status;

	TempOtaRunnable (final RemoteServiceStub stub, final String functionId, final String parameters, final RHGTSM2ServiceError error) {
		
		this.stub = stub;
        this.functionId = functionId;
        this.parameters = parameters;
		this.error = error;
	}

    @Override
	public void run() {
		try {
            RHGSEITSM2RemoteService.connectBasicChannel(this.stub.service);
            
			status = this.stub.service.seiClient.provisionWithoutSp(functionId, parameters, this.stub.service.collectDeviceInfo());
			
			Log.d(RHGSEITSM2RemoteService.logTag, "Retrieve executeOTACmd temp status: " + status);
			if (status) {
				Log.i(RHGSEITSM2RemoteService.logTag, "Succeed to executeOTACmd temp.");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(RHGSEITSM2RemoteService.logTag, "Failed to executeOTACmd temp by sei serivce: " + e.getMessage());
			
			this.stub.service.reportError(error, e);
		}
	}
}
