/*
 * Runs after a scan stops. It resets GATT state, connects to the found device with the highest
 * key, then empties the device map for the next scan. At least one device must have been found.
 */
package app.bluetooth.card;

import android.bluetooth.BluetoothDevice;

final class ConnectRunnable implements Runnable {
    private ScanStopHandler handler;

    ConnectRunnable(ScanStopHandler scanStopHandler) {
        this.handler = scanStopHandler;
    }

    @Override
    public final void run() {
        this.handler.ble.gattHandler.reset();
        ((BluetoothDevice) this.handler.ble.foundDevices.pollLastEntry().getValue()).connectGatt(this.handler.context, false, this.handler.ble.gatt);
        this.handler.ble.foundDevices.clear();
    }
}
