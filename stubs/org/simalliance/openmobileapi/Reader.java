/*
 * Stand-in for the Open Mobile API's Reader (org.simalliance.openmobileapi): opens sessions on the
 * in-memory secure element standin.se.SecureElement.
 */
package org.simalliance.openmobileapi;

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
