/*
 * Stand-in for the NXP nfc-ee API's SEService (com.nxp.nfceeapi.ver_4_1_2): one reader "eSE1"
 * on the in-memory secure element standin.se.SecureElement. Binding completes on the main looper,
 * so serviceConnected arrives after the constructor has returned.
 */
package com.nxp.nfceeapi.ver_4_1_2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SEService {

    public interface CallBack {
        void serviceConnected(SEService service);
    }

    private final Reader[] readers = {new Reader("eSE1")};
    private boolean connected = false;
    private boolean shutdown = false;

    public SEService(Context context, CallBack listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!shutdown) {
                connected = true;
                listener.serviceConnected(this);
            }
        });
    }

    public Reader[] getReaders() {
        if (!connected) {
            throw new IllegalStateException("service not connected to system");
        }
        return readers.clone();
    }

    public boolean isConnected() {
        return connected;
    }

    public void shutdown() {
        for (Reader reader : readers) {
            reader.closeSessions();
        }
        shutdown = true;
        connected = false;
    }
}
