/*
 * Shows alert dialogs on behalf of the service when it receives messages: either an update prompt
 * whose OK button opens the service's upgradeUrl, or a notice that the phone model is unsupported.
 * Each dialog shown replaces service.dialog.
 */
package com.solrilio.android.tsm2.service;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

/**
 * Handle dialog.
 */
final class UpdateDialogHandler extends Handler {
	// The inner class hold outer class reference
	final RHGSPTSM2RemoteService service;

	UpdateDialogHandler(final RHGSPTSM2RemoteService serviceArg) {
		this.service = serviceArg;
	}

	@Override
	public final void handleMessage(final Message msg) {
		// what 0 shows the update prompt with updateMessage. what 1 shows the unsupported-model
		// notice. Other values are ignored.
		switch (msg.what) {
		case 0:
			service.dialog = new AlertDialog.Builder(
					service.context)
					.setTitle(
							service.resources
									.getString(R.string.update_title))
					.setMessage(service.updateMessage)
					.setPositiveButton(service.resources.getString(R.string.ok),
							new UpdateConfirmListener(this))
					.setNegativeButton(
							service.resources.getString(R.string.cancel),
							new UpdateCancelListener(this)).create();
			// The system alert window type lets the dialog appear from a service context, which
			// has no activity window; this needs the overlay permission to be granted.
			service.dialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			// Touches outside the prompt do not close it, so the user must pick a button.
			service.dialog.setCanceledOnTouchOutside(false);
			service.dialog.show();
			break;
		case 1:
			Log.e(RHGSPTSM2RemoteService.logTag,
					"Begin to alert unsuport phone model windows.");
			service.dialog = new AlertDialog.Builder(
					service.context)
					.setMessage(R.string.unsupported)
					.setPositiveButton(service.resources.getString(R.string.ok),
							new UnsupportedDialogOkListener(this)).create();
			service.dialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			service.dialog.setCanceledOnTouchOutside(false);
			service.dialog.show();
			break;
		default:
			break;
		}
	}
}
