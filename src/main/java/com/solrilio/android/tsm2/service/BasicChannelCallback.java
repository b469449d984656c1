/*
 * Reacts to the outcome of opening the basic channel for the remote service. On success it builds
 * the service's OTA client from the service's key-management client, smart I/O, the app token and
 * this package's version name, then calls notifyConnected on the service. On failure it destroys
 * the service's smart I/O, passes the error message on and unbinds using the intent it was created
 * with.
 */
package com.solrilio.android.tsm2.service;

import android.content.Intent;
import android.util.Log;

import com.seapi.core.base.net.channel.SeiChannel;
import com.solrilio.android.se.channel.SmartIoCallback;
import com.solrilio.ota.session.OtaHandlerFactory;

final class BasicChannelCallback implements SmartIoCallback {

	final RHGSEITSM2RemoteService service;

	private final Intent intent;
	
	BasicChannelCallback (final RHGSEITSM2RemoteService service, final Intent intent) {
		
		this.service = service;
		this.intent = intent;
	}

    @Override
	public void onConnected(final SeiChannel basicChannel) {

		Log.d(RHGSEITSM2RemoteService.logTag, "basic channel connected");
		
        String apkName = service.context.getPackageName();
        // Stays empty when the package lookup fails, so the OTA client is still created, just
        // without a version.
        String apkVersion = "";
        
        try {
        	apkVersion = service.context.getPackageManager().getPackageInfo(apkName, 0).versionName;
            
        } catch (Exception e) {
            Log.e(RHGSEITSM2RemoteService.logTag, "Failed to get tsm2 apk version,error msg: " + e.getMessage());
        }
        
		service.seiClient = OtaHandlerFactory.create(service.kmsClient, service.smartIo, WearableConstants.apkToken, apkVersion);
		
		RHGSEITSM2RemoteService.notifyConnected(service);
	}
	
    @Override
	public void onError(final Throwable throwable) {
        Log.e(RHGSEITSM2RemoteService.logTag, "Failed to basic channel smart io,error message: " + throwable.getMessage());
        
        service.destroy(service.smartIo);
        
        if (null != throwable) {
        	service.handleConnectError(throwable.getMessage());
        }
        
		service.onUnbind(intent);
	}
}
