package app.bluetooth.card;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Keeps the target's advertisements by signal strength; the first one ends the scan timeout and
 * starts the short wait after which the strongest is connected (ScanStopHandler).
 */
final class ScanCallback implements BluetoothAdapter.LeScanCallback {
    private BleClient ble;
    private String targetAddress;

    ScanCallback(BleClient bleClient) {
        this.ble = bleClient;
    }

    final void setTargetAddress(String address) {
        this.targetAddress = address;
    }

    final void reset() {
        this.targetAddress = null;
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String target = this.targetAddress;
        if (target == null || !target.equalsIgnoreCase(device.getAddress())) {
            return;
        }
        if (this.ble.foundDevices.isEmpty()) {
            this.ble.scanTimer.reset();
            this.ble.scanStopTimer.start();
        }
        this.ble.foundDevices.put(rssi, device);
    }
}
