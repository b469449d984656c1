/*
 * Listens for the OK button of the unsupported-model dialog; onClick adds nothing, so pressing it
 * only closes the dialog, as AlertDialog buttons do.
 */
package com.solrilio.android.tsm2.service;

import android.content.DialogInterface;

/**
 * 非サポートModelダイアログOkリスナー クラス
 *
 */
final class UpdateCheckUnsupportedOkListener implements DialogInterface.OnClickListener {

	final UpdateCheckDialogHandler handler;
 	
	UpdateCheckUnsupportedOkListener (final UpdateCheckDialogHandler handler) {
		 
		 this.handler = handler;
	 }
 
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
	}
 }
