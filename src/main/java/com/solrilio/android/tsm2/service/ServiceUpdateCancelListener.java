/*
 * Cancel handler for the update dialog. The click runs no code of its own, so the dialog is simply
 * dismissed by AlertDialog.
 */
package com.solrilio.android.tsm2.service;

import android.content.DialogInterface;

/**
 * キャンセルリスナー クラス
 *
 */
final class ServiceUpdateCancelListener implements DialogInterface.OnClickListener {

    final ServiceDialogHandler handler;
 	
	ServiceUpdateCancelListener (final ServiceDialogHandler handler) {
		 
		 this.handler = handler;
	 }
 
    @Override
	public void onClick(DialogInterface dialog, int which) {

	}
 }
