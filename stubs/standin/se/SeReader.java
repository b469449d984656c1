/*
 * Stand-in logic shared by the vendor SE APIs' Reader classes (org.simalliance.openmobileapi,
 * com.nxp.nfceeapi and its ver_3_1_0 / ver_4_1_2 packages): opens sessions on the in-memory secure
 * element standin.se.SecureElement. S is the package's own Session class.
 */
package standin.se;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public abstract class SeReader<S extends SeSession<?>> {

    private final String name;
    private final Supplier<S> sessionFactory;
    private final List<S> sessions = new ArrayList<>();

    protected SeReader(String name, Supplier<S> sessionFactory) {
        this.name = name;
        this.sessionFactory = sessionFactory;
    }

    public String getName() {
        return name;
    }

    public S openSession() {
        S session = sessionFactory.get();
        sessions.add(session);
        return session;
    }

    public void closeSessions() {
        for (S session : sessions) {
            session.close();
        }
        sessions.clear();
    }
}
