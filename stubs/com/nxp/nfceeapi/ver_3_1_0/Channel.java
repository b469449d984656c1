/*
 * Stand-in for the NXP nfc-ee API's Channel (com.nxp.nfceeapi.ver_3_1_0): sends each APDU to
 * standin.se.SecureElement through standin.se.SeChannel.
 */
package com.nxp.nfceeapi.ver_3_1_0;

import standin.se.SeChannel;

public class Channel extends SeChannel {

    Channel(int number, byte[] selectResponse) {
        super(number, selectResponse);
    }
}
