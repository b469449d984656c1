/*
 * Base for connection event listeners: every callback is an empty default, so a subclass overrides
 * only the events it cares about.
 */
package app.bluetooth.card;

import android.bluetooth.BluetoothDevice;

abstract class BaseListener {
    public void onError(BleException bleException) {
    }

    public void onConnected(BluetoothDevice bluetoothDevice) {
    }

    public void onResponse(byte[] data) {
    }

    public void onReady() {
    }

    public void onNotify(byte[] data) {
    }

    public void onStop() {
    }

    public void onTimeout() {
    }

    public void onClose() {
    }
}
