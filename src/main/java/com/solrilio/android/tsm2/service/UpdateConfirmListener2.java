package com.solrilio.android.tsm2.service;

import android.content.DialogInterface;

/**
 * ユーザ確認リスナー クラス
 *
 */
final class UpdateConfirmListener2 implements DialogInterface.OnClickListener {

    final UpdateDialogHandler2 handler;
 	
	UpdateConfirmListener2 (final UpdateDialogHandler2 handler) {
		 
		 this.handler = handler;
	 }
 
    @Override
	public void onClick(DialogInterface dialog, int which) {
		
    	handler.receiver.forwardByHttp(handler.receiver.upgradeUrl);
	}
 }
