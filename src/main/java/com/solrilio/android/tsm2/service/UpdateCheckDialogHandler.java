/*
 * Builds and shows an alert dialog on this handler's thread for each message. What 0 shows the
 * update prompt, with OK and cancel buttons, and what 1 shows the unsupported-model notice, with
 * only an OK button. Any other what value is ignored. The context, resources and text all come
 * from the shared receiver, and the new dialog is stored in its dialog field, replacing the
 * earlier one.
 */
package com.solrilio.android.tsm2.service;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

/**
 * Updateダイアログ表示ハンドラ クラス
 *
 */
final class UpdateCheckDialogHandler extends Handler {

	final MessageReceiver receiver;

    UpdateCheckDialogHandler (final MessageReceiver receiver) {
    	
        super();
        this.receiver = receiver;
    }

    @Override
     public void handleMessage(Message msg) {
         switch (msg.what) {
             case 0:
                 // The two button listeners get this handler, so their clicks can reach the same
                 // receiver.
                 receiver.dialog = new AlertDialog .Builder(receiver.context)
                             .setTitle(receiver.resources.getString(R.string.update_title))  
                             .setMessage(receiver.updateMessage)  
                             .setPositiveButton(receiver.resources.getString(R.string.ok), new UpdateCheckConfirmListener(this))
                             .setNegativeButton(receiver.resources.getString(R.string.cancel), new UpdateCheckCancelListener(this)) 
                             .create();

                 // The system-alert window type lets the dialog appear without an activity window,
                 // which the platform allows only with the overlay permission.
                 receiver.dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT); 
                 // A touch outside the dialog does not dismiss it, so the prompt stays until a
                 // button is used.
                 receiver.dialog.setCanceledOnTouchOutside(false);
                 receiver.dialog.show();
                 break;
             case 1:
                 receiver.logger.info("Begin to alert unsuport phone model windows.");
                 receiver.dialog = new AlertDialog .Builder(receiver.context)
                             .setMessage(R.string.unsupported)
                             .setPositiveButton(receiver.resources.getString(R.string.ok), new UpdateCheckUnsupportedOkListener(this))
                             .create();

                 receiver.dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT); 
                 receiver.dialog.setCanceledOnTouchOutside(false);
                 receiver.dialog.show();
                 break;
         }
     }
 }
