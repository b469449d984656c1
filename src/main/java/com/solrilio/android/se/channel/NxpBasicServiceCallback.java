/*
 * Links the nfceeapi service binding to NxpBasicChannel. When the service connects, it has the
 * channel open a session and a basic channel, then reports the result to the optional
 * SmartIoCallback.
 */
package com.solrilio.android.se.channel;

import android.util.Log;

import com.nxp.nfceeapi.SEService;

/**
 * <pre>
 * <b>SEService CallBack class</b>
 * <code>SEService.CallBack</code> is the interface class which provides the APIs for
 * Service binding listener
 * </pre>
 * 
 */
public final class NxpBasicServiceCallback implements SEService.CallBack {
   
    final NxpBasicChannel basicChannel;
    
    SmartIoCallback callback = null;
    
       
    public NxpBasicServiceCallback(NxpBasicChannel basicChannel,
            SmartIoCallback callback) {
        this.basicChannel = basicChannel;
        this.callback = callback;
    }
    
    /**
     * A null service triggers nothing. A false result, for example when no eSE reader is found,
     * reports neither onConnected nor onError. Any exception closes the whole channel, service
     * included, before onError, so later calls on that instance fail.
     */
    @Override
    public final void serviceConnected(final SEService service) {
        // SEservice successfully connected
        Log.d(NxpBasicChannel.logTag, "service Connected.");   
        
        if (service != null) {
            Log.d(NxpBasicChannel.logTag, "Retrieved service.");            
            
            try {
                if (basicChannel.connectBasicChannel(service)) {
                    Log.d(NxpBasicChannel.logTag, "Session opened.");    
                    
                    if (callback != null) {
                        callback.onConnected(this.basicChannel);
                    }
                }
            } catch (Exception ex) {
                Log.e(NxpBasicChannel.logTag,
                        "Failed to open session or channel, destory SEService.");                
                basicChannel.close();
                if (callback != null) {
                    callback.onError(ex);
                }                
            }
        }
    }  


}
