/*
 * Runs one OTA lock or unlock job on a worker thread, reading its inputs from and writing its
 * results into the fields of owner.service. It first builds an agent over the given channel, then
 * picks a path by tsmType. "SEITSM" runs the command straight on the agent with the push token.
 * "SPTSM" sends it through an OTA handler over HTTP. Every path ends by destroying the channel
 * through the service.
 */
package com.solrilio.android.tsm2.service;

import android.content.Context;

import com.c.a.net.apache.ApacheHttpTransport;
import com.seapi.core.base.net.channel.SeiChannel;
import com.solrilio.ota.session.OtaHandlerFactory;
import com.tencent.android.tpush.XGPushConfig;

/**
 * ota操作スレッド クラス
 *
 */

final class PushOtaRunnable implements Runnable {

    final XgServiceConnectCallback owner;
	private final SeiChannel seiChannel;
	private final Context context;

	PushOtaRunnable (final XgServiceConnectCallback owner, final SeiChannel seiChannel, final Context context) {
		
		this.owner = owner;
		this.seiChannel = seiChannel;
		this.context = context;
	}

    @Override
	public void run() {
		try {
			owner.service.logger.info("Begin to execute ota cmd to lock or unlock.");

			// The new agent replaces any earlier one on the service, so both branches below and
			// any later service code use this one.
			owner.service.agent = SeiAgentFactory.create(seiChannel, context);
			
			boolean status = false;
		
			// The match ignores case, and any other value, null included, goes to the error
			// branch.
			if ("SEITSM".equalsIgnoreCase(owner.service.tsmType)) {
			    
                WearableConstants.pushToken = XGPushConfig.getToken(context);
                owner.service.logger.info("Lock forward sei tsm,token: " + WearableConstants.pushToken);
                
				status = owner.service.agent.executeCommand(owner.service.commandParams, WearableConstants.pushToken);
				
			} else if ("SPTSM".equalsIgnoreCase(owner.service.tsmType)) {
				
				WearableConstants.pushToken = XGPushConfig.getToken(context);
				owner.service.logger.info("Lock forward sp tsm,token: " + WearableConstants.pushToken);
				
				// A system property can override this URL.
				String spUrl = System.getProperty("tsm.rtsm.url", "https://rtsm.tsm-service.example/rtsm/ota");
				owner.service.logger.info("spURL: " + spUrl);

                ApacheHttpTransport transport = new ApacheHttpTransport(
                        spUrl,
                        WearableConstants.timeoutMs);
				
				// The service's logical channel takes priority, and this runnable's own channel is
				// used only when that one is null.
				owner.service.otaHandler = OtaHandlerFactory.create(
				        transport,
				        owner.service.logicalChannel == null ? seiChannel : owner.service.logicalChannel,
						WearableConstants.apkToken,
						owner.service.apkVersion);

				status = owner.service.otaHandler.selectOta(owner.service.agent, owner.service.commandParams, WearableConstants.getDeviceInfo(context), owner.service.agent.getCplc(), WearableConstants.pushToken);
			} else {
                owner.service.logger.error("Cann't lock by server...");

                owner.service.destroy(seiChannel);

                throw new Exception("Cann't lock by server...");
			}
			
			owner.service.logger.info("Retrieve executeOTACmd status: " + status);
			
			// A false status is not treated as an error, and the channel is destroyed either way.
			if (status) {
				owner.service.logger.debug("Succeed to executeOTACmd create app.");
			}

            owner.service.logger.debug("RHG TSM service on destroy");

			owner.service.destroy(seiChannel);
			
		} catch (Exception e) {
			// Exceptions are logged and not rethrown, so the thread ends normally once the channel
			// is destroyed.
			e.printStackTrace();
			owner.service.logger.error("Failed to executeOTACmd by sp serivce: " + e.getMessage());			

	         owner.service.logger.debug("RHG TSM service on destroy");
	         
	         owner.service.destroy(seiChannel);
		}
	}
}
