/*
 * Stand-in for the NXP nfc-ee API's Reader (com.nxp.nfceeapi.ver_4_1_2): opens sessions on the
 * in-memory secure element standin.se.SecureElement.
 */
package com.nxp.nfceeapi.ver_4_1_2;

import java.util.ArrayList;
import java.util.List;

public class Reader {

    private final String name;
    private final List<Session> sessions = new ArrayList<>();

    Reader(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Session openSession() {
        Session session = new Session();
        sessions.add(session);
        return session;
    }

    public void closeSessions() {
        for (Session session : sessions) {
            session.close();
        }
        sessions.clear();
    }
}
