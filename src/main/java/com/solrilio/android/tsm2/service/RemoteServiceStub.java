/*
 * Implements the remote service's binder methods on top of the shared RHGSEITSM2RemoteService.
 * Clients register callbacks, and a callback is told of the live connection at once when an OTA
 * client already exists. Each of the two OTA calls starts a worker thread under a new
 * TimedExecutor(120L) stored on the service and blocks until it finishes, then combines any
 * executor failure with the runnable's own status. getCplc connects the basic channel and reads
 * the CPLC, reporting problems into the caller's error object rather than throwing.
 */
package com.solrilio.android.tsm2.service;

import android.os.Build;
import android.util.Log;

import com.c.a.codec.ByteUtil;

/**
 * TSM2リモート サービス スタブ クラス
 *
 */
final class RemoteServiceStub extends RemoteServiceBase {

	final RHGSEITSM2RemoteService service;

	RemoteServiceStub (final RHGSEITSM2RemoteService service) {
		
		super();
		
		this.service = service;
	}

	/**
	 * callback 登録
	 */
    @Override
	public void registerCallback(ITSM2Callback cb) {
    	
        if (cb != null) { 
        	
        	service.callbacks.register(cb);
        	
        	if (service.seiClient != null) {
        		// Message 0 makes the message handler call notifyConnected, so a callback
        		// registered after the connection was made still hears of it.
        		service.messageHandler.sendEmptyMessage(0);
        	}
        	
        	Log.d(RHGSEITSM2RemoteService.logTag, "Registator callback.");
        }    
	}

	/**
	 * callback 登録抹消
	 */	
    @Override
	public void unregisterCallback(ITSM2Callback cb) {
    	
        if (cb != null) { 
        	
        	service.callbacks.unregister(cb);
        	
        	Log.d(RHGSEITSM2RemoteService.logTag, "Unregistator callback.");        
        }
	}

	/**
	 * ota実行
	 * 
	 * @param <code>RHGData</code> data OTAコマンドデータ
	 * @param <code>RHGTSM2ServiceError</code> error エラー
	 * 
	 * @return <code>boolean</code> true=成功,false=失敗
	 */	
    @Override
	public boolean executeOta(final RHGData data, final RHGTSM2ServiceError error) {
    	
        Log.i(RHGSEITSM2RemoteService.logTag, "--------- executeOTACmd ---------");

        RHGSEITSM2RemoteService.clearError(error);
        
        // Each call replaces any earlier executor on the service, so the field refers to the most
        // recent OTA run.
        service.serviceHelper = new TimedExecutor(120L);
		SeiOtaRunnable otaRunnable = new SeiOtaRunnable(this, data, error);
		Thread otaThread = new Thread(otaRunnable);
		
		boolean result = true;
		
		try {
			service.serviceHelper.execute(otaThread);
			// Blocks the calling binder thread until the worker ends or the executor gives up; the
			// runnable's status is read only after this returns.
			service.serviceHelper.await();
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(RHGSEITSM2RemoteService.logTag, "Failed to executeOTACmd,error msg: " + e.getMessage());

	    	service.reportError(error, e);

	    	result = false;
		}
    	
        // True only when the executor raised nothing and the runnable set its status to true; a
        // runnable that failed before assigning status leaves it false.
        return result && otaRunnable.status;
	}
	
	/**
	 * ota実行temp
	 * 
	 * @param <code>String</code> functionId 機能ID
	 * @param <code>String</code> parameters パラメータ
	 * @param <code>RHGTSM2ServiceError</code> error エラー
	 * 
	 * @return <code>boolean</code> true=成功,false=失敗
	 */	
    @Override
	public boolean executeOtaTemp(final String functionId, final String parameters, final RHGTSM2ServiceError error) {

        RHGSEITSM2RemoteService.clearError(error);

        service.serviceHelper = new TimedExecutor(120L);
		TempOtaRunnable otaRunnable = new TempOtaRunnable(this, functionId, parameters, error);
		Thread otaThread = new Thread(otaRunnable);
		
		boolean result = true;
		
		try {
			service.serviceHelper.execute(otaThread);
			service.serviceHelper.await();
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(RHGSEITSM2RemoteService.logTag, "Failed to executeOTACmd temp,error msg: " + e.getMessage());
			
	    	service.reportError(error, e);

	    	result = false;
		}
		
		// Same rule as executeOta: both the executor and the provision-without-SP call must
		// succeed.
		return result && otaRunnable.status;
	}
	
	/**
	 * cplc取得
	 * 
	 * @param <code>RHGTSM2ServiceError</code> error エラー
	 * 
	 * @return <code>byte[]</code> cplcデータ
	 */	
    @Override
	public byte[] getCplc(final RHGTSM2ServiceError error) {
    	
        Log.d(RHGSEITSM2RemoteService.logTag, "-------- getCplc -------");
        
        RHGSEITSM2RemoteService.clearError(error);

        // On an unsupported device the call reports an error naming the model and returns null
        // without touching the channel.
        if (!RHGSEITSM2RemoteService.agentSupported) {
            Log.e(RHGSEITSM2RemoteService.logTag, "Not support the phone mode:" + Build.MODEL);

            service.reportError(error, new Exception("Not support the phone mode:" + Build.MODEL));
            return null;
        }

        byte[] cplcData = null;
        
        try {
        	RHGSEITSM2RemoteService.connectBasicChannel(this.service);
        	
            // A null seiClient at this point lands in the NullPointerException branch below, which
            // reports it and returns null.
            cplcData = service.seiClient.getCplc();

            if (cplcData == null) {
            	// A null CPLC is reported with an exception that carries no message, and null is
            	// still returned.
            	service.reportError(error, new Exception());
                Log.e(RHGSEITSM2RemoteService.logTag, "Retrieved cplc is null.");
            }
            
            Log.d(RHGSEITSM2RemoteService.logTag, "Retrieve cplc data: " + ByteUtil.toHex(cplcData));

        } catch (NullPointerException e1) {
            e1.printStackTrace();

            service.reportError(error, e1);
            
            Log.e(RHGSEITSM2RemoteService.logTag, "Failed to retrieve cplc data,error NullPointerException message: " + e1.getMessage());

        } catch (Exception e1) {
            e1.printStackTrace();

            service.reportError(error, e1);
            
            Log.e(RHGSEITSM2RemoteService.logTag, "Failed to retrieve cplc data,error Exception message: " + e1.getMessage());
        }
        
        return cplcData;
	}
}
