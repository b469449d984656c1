/*
 * OK-button listener for the unsupported-model notice; it takes no action, and the dialog closes
 * as AlertDialog buttons normally do.
 */
package com.solrilio.android.tsm2.service;

import android.content.DialogInterface;

final class UnsupportedDialogOkListener implements DialogInterface.OnClickListener {

	final UpdateDialogHandler handler;

	UnsupportedDialogOkListener(final UpdateDialogHandler handlerArg) {
		this.handler = handlerArg;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int whichArg) {
		// Nothing need to deal with.
	}

}
