/*
 * Service-side implementation of the binder interface that delegates to a WearableDeviceService.
 * Callbacks are added to or removed from its callbacks registry, and card checks and APDUs go to
 * its smartIo channel.
 */
package com.solrilio.android.wearable;

import android.util.Log;

import com.c.a.codec.ByteUtil;
import com.c.a.net.ResponseData;
import com.solrilio.android.tsm2.service.ITSM2Callback;
import com.solrilio.android.tsm2.service.RHGTSM2ServiceError;

final class WearableServiceBinder extends Stub {
	
	final WearableDeviceService service;

	WearableServiceBinder(WearableDeviceService that) {
		this.service = that;
	}

	@Override
	public final void registerCallback(ITSM2Callback callback) {
		// A null callback is ignored rather than passed to the registry.
		if (callback != null) {
			service.callbacks.register(callback);
			Log.d(WearableDeviceService.logTag, "Registator callback.");
		}
	}

	@Override
	public final boolean isCardConnected(RHGTSM2ServiceError error) {
		boolean ret = false;
		if (service.smartIo == null) {
			Log.e(WearableDeviceService.logTag, "BT Smart io is null.");
			
		} else {
			ret = service.smartIo.isCardConnected();	
		}
		
		return ret;
	}

	@Override
	public final byte[] transmitApdu(String command, RHGTSM2ServiceError error) {
		// An APDU is attempted only if waitForConnection reports a usable channel.
		if (!service.waitForConnection()) {
			Log.e(WearableDeviceService.logTag, "BT Smart io is null or not connected.");
			service.notifyException("BT Smart io is null or not connected.");
			if (error != null)
				error.setError(Exception.class, "BT Smart io is null or not connected.");
			return null;
		}
		try {
			// Example: the hex string "0102" becomes the two bytes 0x01 and 0x02 before
			// transmitting.
			byte[] commands = ByteUtil.fromHex(command);
			ResponseData ret = service.smartIo.transmit(commands);
			// Only status 3100 returns the body; any other status or an exception returns null,
			// which LocalWearDeviceSmartIOImpl.transmit turns into 3101 on the client side.
			if ((ret != null) && (ret.statusCode == 3100)) {
				return ret.body;
			} else {
				service.reportError(error, new Exception(
						"BT Smart card error code:" + ret.statusCode));
			}
		} catch (Exception e) {
			service.reportError(error, e);
			e.printStackTrace();
			service.notifyException(e.getMessage());
		}
		return null;
	}

	@Override
	public final void unregisterCallback(
			ITSM2Callback callback) {
		if (callback != null) {
			service.callbacks.unregister(callback);
			Log.d(WearableDeviceService.logTag, "Unregistator callback.");
		}
	}
}
