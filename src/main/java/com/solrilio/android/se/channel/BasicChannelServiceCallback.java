/*
 * Receives the SEService connection notice and asks the owning BasicChannelImpl to open its
 * connection on that service. If openConnection returns true, the owner goes to the
 * SmartIoCallback through onConnected. If it throws, the owner is closed and the exception goes to
 * onError. A null service or a false result reports nothing.
 */
package com.solrilio.android.se.channel;

import android.util.Log;

import org.simalliance.openmobileapi.SEService;

public final class BasicChannelServiceCallback implements SEService.CallBack {
	final BasicChannelImpl owner;
	SmartIoCallback callback = null;

	public BasicChannelServiceCallback(BasicChannelImpl bc, SmartIoCallback callback) {
		this.owner = bc;
		this.callback = callback;
	}

	@Override
	public final void serviceConnected(SEService service) {
		Log.d(BasicChannelImpl.tag, "service Connected.");
		if (service != null) {
			try {
				if (owner.openConnection(service)) {
					Log.d(BasicChannelImpl.tag, "Session opened.");
					if (this.callback != null) {
						callback.onConnected(this.owner);
					}
				}
			} catch (Exception e) {
				Log.e(BasicChannelImpl.tag,"Failed to open session or channel, destory SEService.");
				owner.close();
				if (this.callback != null) {
					callback.onError(e);
				}
			}
		}
	}

}
