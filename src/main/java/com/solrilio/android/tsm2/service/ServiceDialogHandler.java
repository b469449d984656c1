/*
 * Shows service dialogs on the handler's thread, chosen by the message code. Code 0 builds the
 * update prompt from the service's update message, with OK and Cancel listeners. Code 1 shows the
 * unsupported-model notice with a single OK button. Each new dialog is stored in the service's
 * dialog field, replacing the previous reference, and other codes are ignored.
 */
package com.solrilio.android.tsm2.service;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

/**
 * UPDATEダイアログ表示ハンドラ クラス
 *
 */
final class ServiceDialogHandler extends Handler {

	final RHGSEITSM2RemoteService service;

	ServiceDialogHandler (final RHGSEITSM2RemoteService service) {
		
		super();
		
		this.service = service;
	}

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                Log.d(RHGSEITSM2RemoteService.logTag, "Begin to alert windows.");
                
                service.dialog = new AlertDialog .Builder(service.context)
                        .setTitle(
                                service.resources.getString(R.string.update_title))
                        .setMessage(service.updateMessage)
                        .setPositiveButton(
                                service.resources.getString(R.string.ok),
                                new ServiceUpdateConfirmListener(this))
                        .setNegativeButton(service.resources.getString(R.string.cancel), new ServiceUpdateCancelListener(this))
                        .create();

                // The dialog is given the system-alert window type so it can appear without an
                // activity window; Android allows that type only to apps holding the system alert
                // window permission.
                service.dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                // Touches outside the dialog do not close it, so the user has to pick a button.
                service.dialog.setCanceledOnTouchOutside(false);
                service.dialog.show();                
                break;
            case 1:
                Log.d(RHGSEITSM2RemoteService.logTag, "Begin to alert unsuport phone model windows.");
                
                service.dialog = new AlertDialog .Builder(service.context)
                            .setMessage(R.string.unsupported)
                            .setPositiveButton(service.resources.getString(R.string.ok), new ServiceUnsupportedOkListener(this))
                            .create();

                service.dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT); 
                service.dialog.setCanceledOnTouchOutside(false);
                service.dialog.show();                
                break;
        }
    }
 }
