/*
 * Links the versioned nfceeapi service binding to Nxp410LogicalChannel. When the service connects,
 * it asks the channel to connect and reports the result to the optional SmartIoCallback.
 */
package com.solrilio.android.se.channel;

import android.util.Log;

import com.nxp.nfceeapi.ver_4_1_2.SEService;

/**
 * <pre>
 * <b>SEService CallBack class</b>
 * <code>SEService.CallBack</code> is the interface class which provides the APIs for
 * Service binding listener
 * </pre>
 * 
 */
public final class Nxp410LogicalServiceCallback implements SEService.CallBack {
   
    final Nxp410LogicalChannel logicalChannel;
    
    SmartIoCallback callback = null;
    
       
    public Nxp410LogicalServiceCallback(Nxp410LogicalChannel logicalChannel,
            SmartIoCallback callback) {
        this.logicalChannel = logicalChannel;
        this.callback = callback;
    }
    
    /**
     * A null service triggers nothing. A true result leads to onConnected even when no AID is
     * stored and nothing was opened, while a false result reports neither onConnected nor onError.
     * Any exception closes the whole channel, service included, before onError is called.
     */
    @Override
    public final void serviceConnected(final SEService service) {
        // SEservice successfully connected
        Log.d(Nxp410LogicalChannel.logTag, "service Connected.");  
               
        if (service != null) {    
            try {
                if (logicalChannel.connectLogicalChannel(service)) {
                    Log.d(Nxp410LogicalChannel.logTag, "Session opened.");    
                    
                    if (callback != null) {
                        callback.onConnected(this.logicalChannel);
                    }
                }
            } catch (Exception ex) {
                Log.e(Nxp410LogicalChannel.logTag,
                        "Failed to open session or channel, destory SEService.");                
                this.logicalChannel.close();
                if (callback != null) {
                    callback.onError(ex);
                }                
            }
        }
    }  


}
