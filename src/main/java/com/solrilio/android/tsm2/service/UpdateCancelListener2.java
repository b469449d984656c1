package com.solrilio.android.tsm2.service;

import android.content.DialogInterface;

/**
 * キャンセルリスナー クラス
 *
 */
final class UpdateCancelListener2 implements DialogInterface.OnClickListener {

    final UpdateDialogHandler2 handler;
 	
	UpdateCancelListener2 (final UpdateDialogHandler2 handler) {
		 
		 this.handler = handler;
	 }
 
    @Override
	public void onClick(DialogInterface dialog, int which) {
	}
 }
