/*
 * Stand-in logic shared by the vendor SE APIs' SEService classes (org.simalliance.openmobileapi,
 * com.nxp.nfceeapi and its ver_3_1_0 / ver_4_1_2 packages): the readers on the in-memory secure
 * element standin.se.SecureElement. Binding completes on the main looper: the subclass's
 * constructor hands connect() the call of its own CallBack, which then runs after the constructor
 * has returned. R is the package's own Reader class.
 */
package standin.se;

import android.os.Handler;
import android.os.Looper;

public abstract class SeService<R extends SeReader<?>> {

    private final R[] readers;
    private boolean connected = false;
    private boolean shutdown = false;

    protected SeService(R[] readers) {
        this.readers = readers;
    }

    protected final void connect(Runnable serviceConnected) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!shutdown) {
                connected = true;
                serviceConnected.run();
            }
        });
    }

    public R[] getReaders() {
        if (!connected) {
            throw new IllegalStateException("service not connected to system");
        }
        return readers.clone();
    }

    public boolean isConnected() {
        return connected;
    }

    public void shutdown() {
        for (R reader : readers) {
            reader.closeSessions();
        }
        shutdown = true;
        connected = false;
    }
}
