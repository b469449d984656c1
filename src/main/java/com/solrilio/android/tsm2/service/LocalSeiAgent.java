package com.solrilio.android.tsm2.service;

import android.content.Context;
import android.util.Log;
import com.seapi.core.base.net.channel.SeiChannel;
import com.solrilio.android.se.channel.SmartIo;
import com.solrilio.android.se.channel.SmartIoCallback;
import com.solrilio.android.se.channel.SmartIoFactory;
import com.solrilio.ota.protocol.OtaCommandParams;

import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * SeiAgent that opens a basic channel of its own instead of using the channel of the service;
 * its calls wait for that channel and run on a SeiAgentImpl over it.
 */
public final class LocalSeiAgent implements SmartIoAgent, SmartIoCallback {

	private static String tag = "LocalSeiAgent";

	private final Context context;

	private final CountDownLatch opened = new CountDownLatch(1);

	private SmartIo smartIo = null;

	private SeiAgentImpl agent = null;

	public LocalSeiAgent(final Context context) {
		this.context = context;
		smartIo = SmartIoFactory.createBasicChannel(context, this);
	}

	@Override
	public void onConnected(final SeiChannel channel) {
		Log.d(tag, "local basic channel connected");
		agent = new SeiAgentImpl(channel, context);
		opened.countDown();
	}

	@Override
	public void onError(final Throwable e) {
		Log.e(tag, "Failed to open local smart io,error message: " + e.getMessage());
		opened.countDown();
	}

	/**
	 * @return the agent over the local channel, or null when the channel did not open in time.
	 */
	private SeiAgentImpl waitAgent() {
		try {
			opened.await(WearableConstants.timeoutMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return agent;
	}

	@Override
	public boolean executeCommand(final OtaCommandParams params, final String reqType)
			throws NoSuchAlgorithmException {
		SeiAgentImpl local = waitAgent();
		return local != null && local.executeCommand(params, reqType);
	}

	@Override
	public void reset() {
		SeiAgentImpl local = waitAgent();
		if (local != null) {
			local.reset();
		}
	}

	@Override
	public byte[] getCplc() {
		SeiAgentImpl local = waitAgent();
		return local == null ? null : local.getCplc();
	}

	@Override
	public void destroy() {
		SeiAgentImpl.closeChannel(smartIo);
	}
}
