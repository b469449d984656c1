package com.solrilio.android.tsm2.service;

import android.content.Context;
import com.seapi.core.base.net.channel.SeiChannel;

/**
 * (provide interface to sp TSM service).
 *
 */
public final class SeiAgentFactory {

	/**
	 * hold the instance of SeiAgent.
	 */
	private static SmartIoAgent instance = null;

	/**
	 * @param channel
	 *            SeiChannel.
	 * @param context
	 *            Context.
	 * @return (SeiAgent) instance.
	 * @throws Exception
	 *             e.
	 */
	public static SmartIoAgent create(final SeiChannel channel,
			final Context context) {
        // The checks run in this order and the first match wins. The static instance is replaced
        // on every call.
        try {
            if (PhoneSupportChecker.usesLocalAgent()) {
                instance = new LocalSeiAgent(context);
            } else if (PhoneSupportChecker.usesDefaultAgent()) {
                instance = new SeiAgentImpl(channel, context);
            } else if (PhoneSupportChecker.usesOtsAgent()) {
                instance = new OtsSeiAgent(channel, context);
            } else {
                // Unsupported models get a checked Exception, which is rethrown unchecked, so
                // create needs no throws clause.
                throw new Exception("Not supported phone mode.");
            }

            return instance;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
	}

	/**
	 * Rethrows the given throwable unchanged without declaring it.
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		// The unchecked cast lets a checked exception pass through undeclared. The method never
		// returns normally; the RuntimeException return type lets callers write throw
		// rethrow(...).
		throw (T) thrown;
	}

}
