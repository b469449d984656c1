/*
 * Handles the positive button of the update dialog that UpdateCheckDialogHandler builds: a click
 * passes the shared receiver's upgradeUrl to that receiver's forwardByHttp.
 */
package com.solrilio.android.tsm2.service;

import android.content.DialogInterface;

/**
 * ユーザ確認リスナー クラス
 *
 */
final class UpdateCheckConfirmListener implements DialogInterface.OnClickListener {

    final UpdateCheckDialogHandler handler;
 	
	UpdateCheckConfirmListener (final UpdateCheckDialogHandler handler) {
		 
		 this.handler = handler;
	 }
 
    @Override
	public void onClick(DialogInterface dialog, int which) {
		
    	handler.receiver.forwardByHttp(handler.receiver.upgradeUrl);
	}
 }
