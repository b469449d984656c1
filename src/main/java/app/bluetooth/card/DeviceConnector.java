/*
 * Identifies a device once BleClient connects. It writes the query frame 90 16 0, reads a device
 * type from the reply, builds the matching CardConnection through BleCardManager and hands it to
 * the caller. Errors become CardExceptions, with one retry allowed after a scan timeout.
 */
package app.bluetooth.card;

import android.bluetooth.BluetoothDevice;

final class DeviceConnector extends BleCallback {
    private BluetoothDevice device;
    private CardConnection connection;
    private BleCardManager manager;
    private ResultCallback callback;
    private BleClient ble;
    private String address;
    private boolean first = true;

    DeviceConnector(BleCardManager manager, ResultCallback callback, BleClient ble, String address) {
        this.manager = manager;
        this.callback = callback;
        this.ble = ble;
        this.address = address;
    }

    @Override
    public final void onError(BleException bleException) {
        super.onError(bleException);
        // Only the first error can trigger a retry. Code 4 comes from a scan timeout that has
        // already switched the client to direct connect, so the reconnect skips the scan.
        if (first) {
            first = false;
            if (bleException.getCode() == 4) {
                this.ble.connect(this.address, this);
                return;
            }
        }
        this.callback.onError(new CardException(bleException));
    }

    @Override
    public final void onConnected(BluetoothDevice bluetoothDevice) {
        super.onConnected(bluetoothDevice);
        ResultCallback.prepare();
        this.device = bluetoothDevice;
        try {
            this.ble.write(new CommandFrame(new byte[]{(byte) 90, (byte) 16, (byte) 0}));
        } catch (BleException bleException) {
            this.callback.onError(new CardException(bleException));
        }
    }

    @Override
    public final void onResponse(byte[] response) {
        super.onResponse(response);
        // Bytes 3 and 4 form a big-endian type, so 0x00 0x70 gives 112 and an ExtendedConnection.
        // The reply must be at least 5 bytes long.
        int deviceType = ((response[3] & 255) << 8) + (response[4] & 255);
        this.connection = this.manager.createConnection(this.device, deviceType);
        // Arms the client's delayed disconnect before the connection is handed over.
        this.manager.ble.disconnect();
        this.callback.onSuccess(this.connection);
    }
}
