package com.solrilio.android.tsm2.service;

import android.os.Build;
import android.util.Log;
import com.c.a.codec.ByteUtil;

/**
 * The binder of the SP TSM2 remote service: handles the requests of the client side.
 */
final class SpRemoteServiceStub extends SpRemoteServiceBase {
	//The inner class hold outer class reference
	final RHGSPTSM2RemoteService service;
	/**
	 * Keeps the owning service so this binder and the OTA worker share its state.
	 */
	SpRemoteServiceStub(final RHGSPTSM2RemoteService serviceArg) {
		super();
		this.service = serviceArg;
	}
    /**
     * Null callbacks are ignored, so register and unregister never pass null to the service's
     * list. A callback registered once the SE is open makes the service's handler tell every
     * registered callback so.
     */
    @Override
    public final void registerCallback(final ITSM2Callback callbackArg) {
        if (callbackArg != null) {
            Log.d(RHGSPTSM2RemoteService.logTag, "Registator callback.");
            service.callbacks.register(callbackArg);
            if (service.seiClient != null) {
                service.connectHandler.sendEmptyMessage(0);
            }
        }
    }

    @Override
    public final void unregisterCallback(final ITSM2Callback callback) {
        if (callback != null) {
            Log.d(RHGSPTSM2RemoteService.logTag, "Unregistator callback.");
            service.callbacks.unregister(callback);
        }
    }

    /**
     * Runs the OTA command on a worker thread and waits for it. The result is service.otaResult as the
     * worker left it, or false if starting or waiting on the worker throws.
     */
    @Override
    public final boolean executeOtaCommand(final RHGData otaCmdData,
                                           final RHGTSM2ServiceError error) {
        RHGSPTSM2RemoteService.clearError(error);
        // A new executor is made for each call, built with 120L, so no executor state carries over
        // from an earlier command.
        service.serviceHelper = new TimedExecutor(120L);
        // The IDs must be stored before the worker starts, because the worker passes commandParams to
        // selectOta.
        service.commandParams.functionId = otaCmdData.getFunctionId();
        service.commandParams.parameters = otaCmdData.getServiceId();
        Log.i(RHGSPTSM2RemoteService.logTag, "TSM service Retrieve functionID: "
                + otaCmdData.getFunctionId() + " serviceID: " + otaCmdData.getServiceId());
        OtaCommandRunnable commandRunnable = new OtaCommandRunnable(this, error);
        Thread serviceThread = new Thread(commandRunnable);
        try {
            service.serviceHelper.setWorker(serviceThread);
            service.serviceHelper.runAndWait();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(RHGSPTSM2RemoteService.logTag,
                    "Failed to executeOTACmd sp,error msg: " + e.getMessage());
            RHGSPTSM2RemoteService.updateError(service, error, e);
            service.otaResult = false;
        }
        return service.otaResult;
    }

    /**
     * Returns the CPLC. The card is read only until one non-empty value has been cached; later
     * calls return the cached array.
     */
    @Override
    public final byte[] retrieveCplc(final RHGTSM2ServiceError error) {
        byte[] cplcBytes = null;
        if (service.cachedCplc != null) {
            cplcBytes = service.cachedCplc;
        } else {
            Log.d(RHGSPTSM2RemoteService.logTag, "Begin to retrieve cplc data.");
            if (!RHGSPTSM2RemoteService.agentSupported) {
                Log.e(RHGSPTSM2RemoteService.logTag,
                        "Not support the phone mode:" + Build.MODEL);
                RHGSPTSM2RemoteService.updateError(
                        service, error, new Exception("Not support the phone mode:" + Build.MODEL));
                return null;
            }

            try {
                RHGSPTSM2RemoteService.waitSmartIoReady(service);
                cplcBytes = service.seiClient.getCplc();
                // An empty response counts as a failure and is not cached, so the next call reads
                // the card again.
                if (cplcBytes == null || cplcBytes.length == 0) {
                    Log.e(RHGSPTSM2RemoteService.logTag, "failed to get CPLC");
                    RHGSPTSM2RemoteService.updateError(
                            service, error,
                            new Exception("Failed to get cplc. smartio can't be open."));
                    cplcBytes = null;
                } else {
                    Log.d(RHGSPTSM2RemoteService.logTag,
                            "Retrieve cplc data: " + ByteUtil.toHex(cplcBytes));
                    service.cachedCplc = cplcBytes;
                }
            } catch (Exception e) {
                e.printStackTrace();
                RHGSPTSM2RemoteService.updateError(service, error, e);
            }
        }
        return cplcBytes;
    }
}
