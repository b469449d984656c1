/*
 * Fires when the connect timer expires. It always drops the GATT link; only if a callback is still
 * set does it count the timeout and report code 8 for an active link or code 6 otherwise.
 */
package app.bluetooth.card;

final class ConnectTimeoutHandler implements TimeoutListener {
    private BleClient ble;

    ConnectTimeoutHandler(BleClient bleClient) {
        this.ble = bleClient;
    }

    @Override
    public final void onTimeout() {
        this.ble.gatt.disconnect();
        if (this.ble.callback != null) {
            this.ble.timeoutCount = this.ble.timeoutCount + 1;
            if (this.ble.connectionActive) {
                this.ble.callback.onError(new BleException(8, "活动连接超时"));
                return;
            }
            // After a failed connect, the next attempt goes back through scanning.
            this.ble.scanBeforeConnect = true;
            this.ble.callback.onError(new BleException(6, "连接设备超时"));
        }
    }
}
