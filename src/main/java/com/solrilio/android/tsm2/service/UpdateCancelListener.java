/*
 * Cancel-button listener for the update prompt; it takes no action, so cancelling just closes the
 * dialog without opening the upgrade address.
 */
package com.solrilio.android.tsm2.service;

import android.content.DialogInterface;

final class UpdateCancelListener implements DialogInterface.OnClickListener {
	// The inner class hold outer class reference
	final UpdateDialogHandler handler;

	UpdateCancelListener(final UpdateDialogHandler handlerArg) {
		this.handler = handlerArg;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int whichArg) {
	}
};
