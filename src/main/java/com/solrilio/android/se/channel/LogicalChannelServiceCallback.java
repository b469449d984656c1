/*
 * Receives the SEService connection notice and calls openChannel on the owning LogicalChannelImpl.
 * When that returns true, the owner goes to the SmartIoCallback through onConnected. Any exception
 * closes the owner and is passed to onError. A null service or a false result reports nothing.
 */
package com.solrilio.android.se.channel;

import android.util.Log;

import org.simalliance.openmobileapi.SEService;

public final class LogicalChannelServiceCallback implements SEService.CallBack {
	final LogicalChannelImpl owner;
	SmartIoCallback callback = null;

	public LogicalChannelServiceCallback(LogicalChannelImpl owner, SmartIoCallback callback) {
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	public final void serviceConnected(SEService service) {
		Log.d(LogicalChannelImpl.logTag, "service Connected.");
		if (service != null) {
			try {
				if (owner.openChannel(service)) {
					Log.d(LogicalChannelImpl.logTag, "Session opened.");
					if (this.callback != null) {
						callback.onConnected(this.owner);
					}
				}
			} catch (Exception e) {
				Log.e(LogicalChannelImpl.logTag,"Failed to open session or channel, destory SEService.");
				owner.close();
				if (this.callback != null) {
					callback.onError(e);
				}
			}
		}
	}

}
