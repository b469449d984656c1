/*
 * Keeps an UpdateCheckDialogHandler but ignores every dialog button click, since its onClick body
 * is empty.
 */
package com.solrilio.android.tsm2.service;

import android.content.DialogInterface;

/**
 * キャンセルリスナー クラス
 *
 */
final class UpdateCheckCancelListener implements DialogInterface.OnClickListener {

    final UpdateCheckDialogHandler handler;
 	
	UpdateCheckCancelListener (final UpdateCheckDialogHandler handler) {
		 
		 this.handler = handler;
	 }
 
    @Override
	public void onClick(DialogInterface dialog, int which) {
	}
 }
