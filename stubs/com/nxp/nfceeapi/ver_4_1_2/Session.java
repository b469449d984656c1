/*
 * Stand-in for the NXP nfc-ee API's Session (com.nxp.nfceeapi.ver_4_1_2): opens this package's
 * Channels on standin.se.SecureElement through standin.se.SeSession.
 */
package com.nxp.nfceeapi.ver_4_1_2;

import standin.se.SeSession;

public class Session extends SeSession<Channel> {

    public Session() {
        super(Channel::new);
    }
}
