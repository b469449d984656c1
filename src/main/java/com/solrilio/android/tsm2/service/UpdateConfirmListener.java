package com.solrilio.android.tsm2.service;

import android.content.DialogInterface;

final class UpdateConfirmListener implements DialogInterface.OnClickListener {
	// The inner class hold outer class reference
	final UpdateDialogHandler handler;

	UpdateConfirmListener(final UpdateDialogHandler handlerArg) {
		this.handler = handlerArg;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int whichArg) {
		// upgradeUrl is read when the button is clicked, not when the dialog was built.
		RHGSPTSM2RemoteService.forwardByHttp(handler.service, handler.service.upgradeUrl);
	}
};
