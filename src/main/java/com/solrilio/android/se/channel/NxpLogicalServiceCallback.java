/*
 * Bridges the NXP SEService connect event to the owning NxpLogicalChannel: it opens the channel on
 * that service, then reports success or failure through the optional SmartIoCallback.
 */
package com.solrilio.android.se.channel;

import android.util.Log;

import com.nxp.nfceeapi.SEService;
import com.nxp.nfceeapi.SEService.CallBack;

public final class NxpLogicalServiceCallback implements CallBack {
	final NxpLogicalChannel owner;
	SmartIoCallback callback = null;
	
	public NxpLogicalServiceCallback(NxpLogicalChannel owner,SmartIoCallback smartIoCallback) {
		this.owner = owner;
		callback = smartIoCallback;
		
	}
	

    @Override
    public final void serviceConnected(SEService service) {
        Log.d(NxpLogicalChannel.logTag, "service Connected.");
        // A null service returns silently, without calling either callback method.
        if (service != null) {
        	try {
	    		// If openChannel returns false without throwing, neither onConnected nor onError
	    		// fires.
	    		if (owner.openChannel(service)) {
	    			Log.d(NxpLogicalChannel.logTag, "Session opened.");
		    		if (null != callback) {
		    			callback.onConnected(owner);
		    		}
	    		}
        	} catch(Exception e) {
        		Log.e(NxpLogicalChannel.logTag, "Failed to open session or channel, destory SEService.");
        		// The owner is closed before onError, so the caller sees the error after teardown.
        		owner.close();
        		if (null != callback) {
        			callback. onError(e);
        		}
        	}
        }
    }
}
