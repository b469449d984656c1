/*
 * Treats every message, whatever its code, as a request to call notifyConnected on the service,
 * then passes it to Handler's default handling.
 */
package com.solrilio.android.tsm2.service;

import android.os.Handler;
import android.os.Message;

final class ServiceMessageHandler extends Handler {

	final RHGSEITSM2RemoteService service;

	ServiceMessageHandler (final RHGSEITSM2RemoteService service) {
		
		super();
		
		this.service = service;
	}

    @Override
    public void handleMessage(Message msg) {

        RHGSEITSM2RemoteService.notifyConnected(service);
        
        super.handleMessage(msg);
    }
}
