/*
 * Stand-in for the Open Mobile API's Session (org.simalliance.openmobileapi): opens this
 * package's Channels on standin.se.SecureElement through standin.se.SeSession.
 */
package org.simalliance.openmobileapi;

import standin.se.SeSession;

public class Session extends SeSession<Channel> {

    public Session() {
        super(Channel::new);
    }
}
