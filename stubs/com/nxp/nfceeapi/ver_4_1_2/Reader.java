/*
 * Stand-in for the NXP nfc-ee API's Reader (com.nxp.nfceeapi.ver_4_1_2): opens this package's
 * Sessions on standin.se.SecureElement through standin.se.SeReader.
 */
package com.nxp.nfceeapi.ver_4_1_2;

import standin.se.SeReader;

public class Reader extends SeReader<Session> {

    Reader(String name) {
        super(name, Session::new);
    }
}
