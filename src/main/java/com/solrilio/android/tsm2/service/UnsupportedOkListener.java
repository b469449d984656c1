package com.solrilio.android.tsm2.service;

import android.content.DialogInterface;

/**
 * 非サポートModelダイアログOkリスナー クラス
 *
 */
final class UnsupportedOkListener implements DialogInterface.OnClickListener {

	final UpdateDialogHandler2 handler;
 	
	UnsupportedOkListener (final UpdateDialogHandler2 handler) {
		 
		 this.handler = handler;
	 }
 
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
	}
 }
