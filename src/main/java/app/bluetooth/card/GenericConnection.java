package app.bluetooth.card;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * A connected reader's card: connect powers it on (the ATR), send transfers an APDU, disconnect
 * powers it off. Each operation runs on the reader's GATT link, reopened if it has dropped.
 */
class GenericConnection implements CardConnection {
    BleClient ble;
    Context context;
    BluetoothDevice device;

    GenericConnection(BleClient bleClient, Context context, BluetoothDevice bluetoothDevice) {
        this.ble = bleClient;
        this.context = context;
        this.device = bluetoothDevice;
    }

    /** The 16-bit sum of the bytes that long packets carry in their 01 header. */
    static int checksum(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b & 255;
        }
        return sum & 0xFFFF;
    }

    @Override
    public SyncCardClient sync() {
        return new SyncCardClient(this);
    }

    @Override
    public void connect(ResultCallback resultCallback) {
        this.ble.connect(this.device.getAddress(), new PowerOnHandler(this.ble, resultCallback));
    }

    @Override
    public void disconnect(ResultCallback resultCallback) {
        this.ble.connect(this.device.getAddress(), new PowerOffHandler(this.ble, resultCallback));
    }

    @Override
    public void send(byte[] command, ResultCallback resultCallback) {
        this.ble.connect(this.device.getAddress(), new TransferHandler(this, command, this.ble, resultCallback));
    }
}
