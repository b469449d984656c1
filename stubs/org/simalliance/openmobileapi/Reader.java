/*
 * Stand-in for the Open Mobile API's Reader (org.simalliance.openmobileapi): opens this
 * package's Sessions on standin.se.SecureElement through standin.se.SeReader.
 */
package org.simalliance.openmobileapi;

import standin.se.SeReader;

public class Reader extends SeReader<Session> {

    Reader(String name) {
        super(name, Session::new);
    }
}
