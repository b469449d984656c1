/*
 * SE agent variant whose reset closes its channel whenever the device supports logical channels,
 * without the BLE-mode check that the parent's reset applies.
 */
package com.solrilio.android.tsm2.service;

import android.content.Context;
import android.util.Log;
import com.seapi.core.base.net.channel.SeiChannel;
import com.solrilio.android.se.channel.SmartIoFactory;

/**
 * SeiAgent for OTS.
 *
 */
public final class OtsSeiAgent extends SeiAgentImpl {
	/**
	 * LOG TAG.
	 */
	private static String tag = "SEIAgentOTSEImp";
	/**
     * Temp context.
     */
	private Context context = null;
	/**
     * Temp channel.
     */
	private SeiChannel channel = null;

	/**
	 * @param channel
	 *            SeiChannel.
	 * @param context
	 *            Context.
	 */
	public OtsSeiAgent(final SeiChannel channel, final Context context) {
		super(channel, context);
		// Keeps its own copies of context and channel because the parent's fields are private.
		this.context = context;
		this.channel = channel;
	}

	@Override
	public final void reset() {
		Log.d(tag, "Onclose ots sei smart io. ");
		// closeChannel skips a null channel and only logs a failure to close.
		if (SmartIoFactory.isLogicalChannelSupported(context)) {
			Log.d(tag, "ots need to close in TSM inner.");
			closeChannel(channel);
		}
	}
}
