package com.solrilio.android.bluetooth.gatt;

import android.util.Log;

final class AuthThread extends Thread {
	final GattCallback owner;

	AuthThread(GattCallback owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void run() {
		try {
			// Waits 200 ms before authenticating; a result of 0 means success. If authenticate
			// throws, the failure is posted as result -1.
			Thread.sleep(200);
			owner.owner.authResult = owner.owner.authenticate();
			Log.d("BTGDSmartIOImpl2", "Authenticatio: " + owner.owner.authResult);
			owner.owner.onAuthenticated();
			owner.owner.handler.sendEmptyMessageDelayed(0, 10);
		} catch (Exception e) {
			Log.e("BTGDSmartIOImpl2", "Failed to authentication,error msg: "
					+ e.getMessage());
			owner.owner.authResult = -1;
			owner.owner.handler.sendEmptyMessageDelayed(0, 10);
		}
	}

}
