/*
 * OK handler for the unsupported-model dialog. It keeps the dialog handler but runs no code on
 * click, so AlertDialog simply dismisses the dialog.
 */
package com.solrilio.android.tsm2.service;

import android.content.DialogInterface;

/**
 * 非サポートModelダイアログOkリスナー クラス
 *
 */
final class ServiceUnsupportedOkListener implements DialogInterface.OnClickListener {
    
    final ServiceDialogHandler handler;
    
    ServiceUnsupportedOkListener (final ServiceDialogHandler handler) {
        
         this.handler = handler;
     }
    
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
    }
 }
