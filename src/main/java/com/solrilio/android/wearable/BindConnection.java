/*
 * Receives the bind result for a LocalWearDeviceSmartIOImpl. It wraps the binder into the owner's
 * service field and reports success or failure through the owner's callback, and it clears that
 * field when the connection drops.
 */
package com.solrilio.android.wearable;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class BindConnection implements ServiceConnection {
	
	final LocalWearDeviceSmartIOImpl owner;

	BindConnection(LocalWearDeviceSmartIOImpl that) {
		owner = that;
	}

	@Override
	public final void onServiceConnected(ComponentName name,
			IBinder binder) {
		// A null binder, which onNullBinding also forwards here, reports an error and leaves
		// service unset.
		if (binder == null) {
			owner.callback.onError(new Exception(
					"Fail to bind WearableSmartIOService which is already binded "));
			Log.e(LocalWearDeviceSmartIOImpl.TAG,
					"Fail to bind WearableSmartIOService");
			return;
		}
		owner.service = Stub.asInterface(binder);
		if (owner.service != null) {
			Log.i(LocalWearDeviceSmartIOImpl.TAG, "binded WearableSmartIOService.");
			owner.callback.onConnected(owner);
			return;
		}
		Log.e(LocalWearDeviceSmartIOImpl.TAG, "bleSmartIOService is null");
	}

	@Override
	public final void onNullBinding(ComponentName name) {
		// A refused bind arrives here, not in onServiceConnected.
		onServiceConnected(name, null);
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Later calls on the owner then find service null: isCardConnected returns false and
		// transmit ends with status 3101.
		owner.service = null;
		Log.d(LocalWearDeviceSmartIOImpl.TAG, "unbind WearableSmartIOService ");
	}
}
