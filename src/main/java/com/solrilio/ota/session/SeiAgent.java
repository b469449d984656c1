/*
 * Declares the agent that selectOta hands server-chosen ids to, then resets before provisioning.
 */
package com.solrilio.ota.session;

import com.solrilio.ota.protocol.OtaCommandParams;

import java.security.NoSuchAlgorithmException;

public interface SeiAgent {
    boolean executeCommand(OtaCommandParams params, String reqType) throws NoSuchAlgorithmException;

    void reset();

    byte[] getCplc();
}
