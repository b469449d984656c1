package app.bluetooth.card;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

/**
 * Hands what GattClient reports on to the operation in progress (BleClient.callback), on the main
 * looper.
 */
final class GattHandler extends Handler {
    static final int READY = 1;
    static final int NOTIFY = 2;
    final BleClient bleClient;

    GattHandler(BleClient bleClient) {
        super(bleClient.context.getMainLooper());
        this.bleClient = bleClient;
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
