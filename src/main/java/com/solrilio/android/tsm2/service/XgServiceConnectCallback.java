/*
 * Handles channel connection for a push-triggered OTA command. It ignores the logical channel and
 * checks that the phone is supported, destroying the channel if not. It then copies the function
 * id, parameters and TSM type from RHGData into the service and runs a PushOtaRunnable under a
 * TimedExecutor(120L), blocking until it ends. A connect error destroys the service's own
 * seiChannel.
 */
package com.solrilio.android.tsm2.service;

import android.content.Context;

import com.seapi.core.base.net.channel.SeiChannel;
import com.solrilio.android.se.channel.SmartIoCallback;

/**
 * NFC sei connectリスナ クラス
 *
 */
final class XgServiceConnectCallback implements SmartIoCallback {

	final RHGReceiverByXgService service;

	private final Context context;
	private final RHGData data;

	XgServiceConnectCallback (final RHGReceiverByXgService service, final Context context, final RHGData data) {

		this.service = service;
		this.context = context;
		this.data = data;
	}

    @Override
	public void onConnected(SeiChannel seiChannel) {

		service.logger.debug("NFC sei service connected");

		if (seiChannel == service.logicalChannel) {
			// the SP's channel: the command runs once the basic channel is connected
			return;
		}

		try {
		    boolean isSupportedState = PhoneSupportChecker.isSupported(this.context, service.supportConfig);

            service.logger
                    .info("The mobile phone support state: "
                            + isSupportedState);
            
            if (!isSupportedState) {
                throw new Exception("Not supported phone mode at push.");
            }
        } catch (Exception e) {

            // Whether the inner throw or the destroy call fails, control ends in the catch below,
            // which destroys the channel and returns, so no command runs on an unsupported phone.
            try {
                service.logger
                        .info("Failed to Agent not supported,error msg: "
                                + e.getMessage());

                service.destroy(seiChannel);

                throw new Exception("Not supported phone mode at push.");
            } catch (Exception e1) {
                e1.printStackTrace();
                service.destroy(seiChannel);
                return;
            }
        }
        
		try {
			service.commandParams.functionId = data.getFunctionId();
			service.commandParams.parameters = data.getParameters();
			
			service.logger.info("TSM service Retrieve functionID: " + service.commandParams.functionId + " pars: " + data.getParameters());
			
			service.tsmType = data.getTsmType();
			service.logger.info("The TSM type: "
					+ service.tsmType);

			// Executor failures are only logged; the outer catch destroys the channel only if
			// copying the command data fails.
			TimedExecutor executor = new TimedExecutor(120L);
			Thread otaThread = new Thread(new PushOtaRunnable(this, seiChannel, context));
			
			try {
				executor.execute(otaThread);
				executor.await();
				
			} catch (Exception e) {
				e.printStackTrace();
				service.logger.error("Failed to executeOTACmd sp,error msg: " + e.getMessage());		
			}

		} catch (Exception e) {
			e.printStackTrace();
			
			service.destroy(seiChannel);
		}
	}

    @Override
	public void onError(Throwable e) {
        service.logger
                .error("Failed to sei TSM service connect smart io,error message: "
                        + e.getMessage());

        // Destroys service.seiChannel because onError is given no channel of its own.
        service.destroy(service.seiChannel);
	}
}
