package com.solrilio.android.tsm2.service;

import com.solrilio.ota.session.SeiAgent;

/**
 * (provide interface to sp TSM service).
 *
 */
public interface SmartIoAgent extends SeiAgent {
	/**
	 * destroy smartIo.
	 */
	void destroy();
}
