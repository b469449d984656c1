/*
 * OK handler for the update dialog. It reaches the service through the dialog handler and calls
 * forwardByHttp with the service's upgrade URL as it stands at click time.
 */
package com.solrilio.android.tsm2.service;

import android.content.DialogInterface;

/**
 * ユーザ確認リスナー クラス
 *
 */
final class ServiceUpdateConfirmListener implements DialogInterface.OnClickListener {

    final ServiceDialogHandler handler;
 	
	ServiceUpdateConfirmListener (final ServiceDialogHandler handler) {
		 
		 this.handler = handler;
	 }
 
    @Override
	public void onClick(DialogInterface dialog, int which) {
		
    	handler.service.forwardByHttp(handler.service.upgradeUrl);
	}
 }
