package app.bluetooth.card;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * Hands what GattClient reports on to the operation in progress (BleClient.callback), one at a
 * time on its own thread, so that a caller waiting for an answer (SyncCardClient) may be on any
 * other, the main thread included.
 */
final class GattHandler extends Handler {
    static final int READY = 1;
    static final int NOTIFY = 2;
    final BleClient bleClient;

    GattHandler(BleClient bleClient) {
        super(startLooper());
        this.bleClient = bleClient;
    }

    private static Looper startLooper() {
        HandlerThread thread = new HandlerThread("GattHandler");
        thread.start();
        return thread.getLooper();
    }

    /** Before each new GATT connection: drops what is pending and starts the connect timeout. */
    final void reset() {
        removeCallbacksAndMessages(null);
        this.bleClient.connectionActive = false;
        this.bleClient.connectTimer.start();
    }

    @Override
    public final void handleMessage(Message message) {
        if (message.what == READY) {
            this.bleClient.connectionActive = true;
        }
        BleCallback callback = this.bleClient.callback;
        if (callback == null) {
            return;
        }
        if (message.what == READY) {
            callback.onConnected((BluetoothDevice) message.obj);
        } else if (message.what == NOTIFY) {
            callback.onResponse((byte[]) message.obj);
        }
    }
}
