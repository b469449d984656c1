/*
 * Stand-in for the NXP nfc-ee API's SEService (com.nxp.nfceeapi.ver_4_1_2): one reader "eSE1"
 * on standin.se.SecureElement through standin.se.SeService. serviceConnected arrives on the
 * main looper, after the constructor has returned.
 */
package com.nxp.nfceeapi.ver_4_1_2;

import android.content.Context;
import standin.se.SeService;

public class SEService extends SeService<Reader> {

    public interface CallBack {
        void serviceConnected(SEService service);
    }

    public SEService(Context context, CallBack listener) {
        super(new Reader[] {new Reader("eSE1")});
        connect(() -> listener.serviceConnected(this));
    }
}
