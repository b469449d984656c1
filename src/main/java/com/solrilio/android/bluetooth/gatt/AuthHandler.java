/*
 * Reports the authentication outcome to the owner's listener on this handler's thread, reading the
 * authResult that the authentication thread stores before it posts message 0.
 */
package com.solrilio.android.bluetooth.gatt;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class AuthHandler extends Handler {

	final BtkGattSmartIO owner;

	AuthHandler(BtkGattSmartIO owner) {
		// The no-argument Handler constructor binds to the looper of the creating thread, so
		// handleMessage runs there.
		super();
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		// Message 0 reports the stored authentication result: authResult 0 calls onConnected,
		// anything else onError.
		switch (msg.what) {
		case 0:
			Log.d("BTGDSmartIOImpl2", "Handle forward...");
			if (owner.authResult != 0) {
				owner.listener.onError(new Exception("Failed to authentication."));
			} else {
				owner.listener.onConnected(owner);
			}
			break;
		default:
			break;
		}
	}
}
