/*
 * Runs one OTA provision on a worker thread. It copies the function id and parameters from RHGData
 * into command params, fetches the CPLC through the stub, makes sure the basic channel is
 * connected, and calls provision with device info, the CPLC and the push token. The outcome goes
 * into status, which the stub reads after the thread ends. Exceptions are reported into the shared
 * error object.
 */
package com.solrilio.android.tsm2.service;

import android.util.Log;

import com.c.a.codec.ByteUtil;
import com.solrilio.ota.protocol.OtaCommandParams;

final class SeiOtaRunnable implements Runnable {
    final RemoteServiceStub stub;
	private final RHGData data;
	private final RHGTSM2ServiceError error;
	boolean status;

	SeiOtaRunnable (final RemoteServiceStub stub, final RHGData data, final RHGTSM2ServiceError error) {
		
		this.stub = stub;
		this.data = data;
		this.error = error;
	}

    @Override
	public void run() {
		try {
			OtaCommandParams commandParams = new OtaCommandParams();
			commandParams.functionId = data.getFunctionId();
			commandParams.parameters = data.getParameters();
			
			// getCplc clears the error object and may return null; provisioning still goes ahead
			// with that value.
			byte[] cplcData = stub.getCplc(error);
			
			Log.d(RHGSEITSM2RemoteService.logTag, "Retrieve cplc: " + ByteUtil.toHex(cplcData));
			
            RHGSEITSM2RemoteService.connectBasicChannel(this.stub.service);
            
			Log.d(RHGSEITSM2RemoteService.logTag, "executeOTACmd token: " + WearableConstants.pushToken);
			
			status = this.stub.service.seiClient.provision(commandParams, this.stub.service.collectDeviceInfo(), cplcData, WearableConstants.pushToken);
			
			Log.d(RHGSEITSM2RemoteService.logTag, "Retrieve executeOTACmd status: " + status);
			if (status) {
				Log.i(RHGSEITSM2RemoteService.logTag, "Succeed to executeOTACmd.");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(RHGSEITSM2RemoteService.logTag, "Failed to executeOTACmd by sei serivce: " + e.getMessage());
			
			this.stub.service.reportError(error, e);
		}
	}
}
