/*
 * Hands a connected SEService to the owning Nxp310BasicChannel's openChannel and reports the owner
 * through onConnected when that returns true. An exception closes the owner and goes to the
 * callback's onError. A null service, a false result or a null callback leaves the caller without
 * any notice.
 */
package com.solrilio.android.se.channel;

import android.util.Log;

import com.nxp.nfceeapi.ver_3_1_0.SEService;

/** 
 * NXP 310 use 3.1.0的SDK版本
 *
 */
public final class Nxp310BasicServiceCallback implements SEService.CallBack {
	final Nxp310BasicChannel owner;
	SmartIoCallback callback = null;

	public Nxp310BasicServiceCallback(Nxp310BasicChannel bc,SmartIoCallback callback) {
		this.owner = bc;
		this.callback = callback;
	}

	@Override
	public final void serviceConnected(SEService service) {
		Log.d(Nxp310BasicChannel.logTag, "service Connected.");
		if (service != null) {
			Log.d(Nxp310BasicChannel.logTag, "Retrieved service.");
			try {
				if (owner.openChannel(service)) {
					Log.d(Nxp310BasicChannel.logTag, "Session opened.");
					if (this.callback != null) {
						callback.onConnected(this.owner);
					}
				}
			} catch (Exception e) {
				Log.e(Nxp310BasicChannel.logTag, "Failed to open session or channel, destory SEService.");
				owner.close();
				if (this.callback != null) {
					callback.onError(e);
				}
			}
		}
	}

}
