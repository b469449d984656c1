/*
 * Receives the outcome of the card manager's connect. On success it stores the connection and its
 * synchronous client in the owner, which makes owner.isConnected true, then reports connected. On
 * failure it forwards the exception.
 */
package com.solrilio.android.paycloud;

import app.bluetooth.card.CardConnection;
import app.bluetooth.card.CardException;
import app.bluetooth.card.ResultCallback;

import android.util.Log;

import com.solrilio.android.se.channel.SmartIoCallback;

final class DiscoveryCallback extends ResultCallback {

	final PayCloudSmartIOImpl owner;

	final SmartIoCallback callback;

	DiscoveryCallback(PayCloudSmartIOImpl owner, SmartIoCallback callback) {
		super();
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	public void onError(CardException e) {

		super.onError(e);
		Log.e(PayCloudSmartIOImpl.TAG,
				"Failed to discover PayCloud bluetooth device,error message: "
						+ e.getMessage());
		callback.onError(e);

	}

	@Override
	public void onSuccess(Object result) {

		// The result is cast without a check, so any other type throws ClassCastException before
		// the callback hears anything.
		CardConnection conn = (CardConnection) result;

		super.onSuccess(conn);

		owner.device = conn;
		Log.d(PayCloudSmartIOImpl.TAG,
				"PayCloud bluetooth device discovered.");
		// 取得同步调用接口。
		owner.card = owner.device.sync();
		Log.d(PayCloudSmartIOImpl.TAG,
				"PayCloud retrieved sync deivce.");
		callback.onConnected(owner);
	}
}
