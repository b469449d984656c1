/*
 * Stand-in for the Open Mobile API's Channel (org.simalliance.openmobileapi): sends each APDU
 * to standin.se.SecureElement through standin.se.SeChannel.
 */
package org.simalliance.openmobileapi;

import standin.se.SeChannel;

public class Channel extends SeChannel {

    Channel(int number, byte[] selectResponse) {
        super(number, selectResponse);
    }
}
