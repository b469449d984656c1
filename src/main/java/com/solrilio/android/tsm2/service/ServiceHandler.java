/*
 * Handler that notifies the service's connected callbacks on any message, whatever its what value
 * or payload, on the looper of the thread that created it.
 */
package com.solrilio.android.tsm2.service;

import android.os.Handler;
import android.os.Message;

final class ServiceHandler extends Handler {
    //The inner class hold outer class reference
    final RHGSPTSM2RemoteService service;
	ServiceHandler(final RHGSPTSM2RemoteService serviceArg) {
		this.service = serviceArg;
	}
    @Override
    public final void handleMessage(final Message msg) {
        RHGSPTSM2RemoteService.notifyConnected(service);
        super.handleMessage(msg);
    }

}
