/*
 * Binder returned by BLScanService.onBind; its service field gives in-process clients the running
 * instance.
 */
package com.solrilio.android.wearable;

import android.os.Binder;

/**
 * The Class LocalBinder.
 */
public final class LocalBinder extends Binder {
	
	/** Scan service */
	final BLScanService service;

	public LocalBinder(BLScanService service) {
		this.service = service;
	}
}
