/*
 * Ends the scan when the scan timer fires. If a callback is set, it switches the client to direct
 * connect and reports code 4, which DeviceConnector retries once.
 */
package app.bluetooth.card;

final class ScanTimeoutHandler implements TimeoutListener {
    private BleClient ble;

    ScanTimeoutHandler(BleClient bleClient) {
        this.ble = bleClient;
    }

    @Override
    public final void onTimeout() {
        this.ble.stopScan();
        if (this.ble.callback != null) {
            this.ble.scanBeforeConnect = false;
            this.ble.callback.onError(new BleException(4, ""));
        }
    }
}
