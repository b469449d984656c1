/*
 * Each create call builds a fresh OtaHandlerImpl from its arguments and stores it as the static
 * latest instance.
 */
package com.solrilio.ota.session;

import com.c.a.net.HttpTransport;
import com.seapi.core.base.net.channel.SeiChannel;

public final class OtaHandlerFactory {
	private static OtaHandler instance = null;

	public static OtaHandler create(HttpTransport httpIo, SeiChannel seChannel, String apktoken,
			String version) {
		instance = new OtaHandlerImpl(httpIo, seChannel, apktoken, version);
		return instance;
	}
}
