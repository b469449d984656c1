/*
 * Passes the connection outcome of BluetoothSmartIoImpl to its SmartIoCallback on the handler's
 * looper thread. Message 0 calls onConnected when cardConnected is true and onError otherwise;
 * other message codes are ignored.
 */
package com.solrilio.android.bluetooth;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class ConnectHandler extends Handler {

    final BluetoothSmartIoImpl owner;

    ConnectHandler(BluetoothSmartIoImpl outer) {
        super();
        owner = outer;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 0: {
                Log.d("BTQHSmartIOImpl", "Handle forward...");
                if (owner.cardConnected) {
                    owner.callback.onConnected(owner);
                } else {
                    owner.callback.onError(new Exception(
                            "Failed to connect QH device by address."));
                }
            }
            break;
        }
    }
}
