/*
 * When the scan-stop timer fires, this ends the scan and posts the connect to the main looper.
 * ConnectRunnable therefore runs on the main thread, using this handler's context and client.
 */
package app.bluetooth.card;

import android.content.Context;
import android.os.Handler;

final class ScanStopHandler implements TimeoutListener {
    final Context context;
    final BleClient ble;

    ScanStopHandler(BleClient bleClient, Context context) {
        this.ble = bleClient;
        this.context = context;
    }

    @Override
    public final void onTimeout() {
        this.ble.stopScan();
        new Handler(this.context.getMainLooper()).post(new ConnectRunnable(this));
    }
}
