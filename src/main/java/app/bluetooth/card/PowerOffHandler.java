/*
 * Once connected, sends the frame 90 24 0 33. A reply starting 91 24 0 33 counts as success with a
 * null result, and any other reply fails with code 5. Every outcome first calls the client's
 * disconnect, which clears its callback and arms the delayed link drop.
 */
package app.bluetooth.card;

import android.bluetooth.BluetoothDevice;

final class PowerOffHandler extends BleCallback {
    private BleClient ble;
    private ResultCallback callback;

    PowerOffHandler(BleClient bleClient, ResultCallback resultCallback) {
        this.ble = bleClient;
        this.callback = resultCallback;
    }

    @Override
    public final void onError(BleException bleException) {
        super.onError(bleException);
        this.ble.disconnect();
        this.callback.onError(new CardException(bleException));
    }

    @Override
    public final void onConnected(BluetoothDevice bluetoothDevice) {
        super.onConnected(bluetoothDevice);
        try {
            this.ble.write(new CommandFrame(new byte[]{(byte) 90, (byte) 24, (byte) 0, (byte) 33}));
        } catch (BleException bleException) {
            this.ble.disconnect();
            this.callback.onError(new CardException(bleException));
        }
    }

    @Override
    public final void onResponse(byte[] response) {
        super.onResponse(response);
        // The expected reply repeats the command with its first byte raised from 90 to 91.
        if (ByteUtils.startsWith(response, (byte) 91, (byte) 24, (byte) 0, (byte) 33)) {
            this.ble.disconnect();
            this.callback.onSuccess(null);
            return;
        }
        this.ble.disconnect();
        this.callback.onError(new CardException(5, "智能卡下电失败"));
    }
}
