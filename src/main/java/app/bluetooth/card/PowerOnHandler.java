/*
 * Powers the card in two steps once connected. It sends 90 24 0 33; a matching 91 24 0 33 reply
 * triggers 90 24 0 32, and the 91 24 0 32 reply to that carries the result. Each reply is also
 * rendered as space-separated hex and stored on the callback by reflection. Any other reply fails
 * with code 5, and every outcome first calls the client's disconnect.
 */
package app.bluetooth.card;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Field;
import java.util.Arrays;

final class PowerOnHandler extends BleCallback {
    private BleClient ble;
    private ResultCallback callback;

    PowerOnHandler(BleClient bleClient, ResultCallback resultCallback) {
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
        try {
            // Reflection failures are only printed and never stop the power-on sequence.
            Field declaredField = ResultCallback.class.getDeclaredField("");
            declaredField.setAccessible(true);
            declaredField.set(this.callback, ByteUtils.joinHex(response, " "));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        try {
            if (ByteUtils.startsWith(response, (byte) 91, (byte) 24, (byte) 0, (byte) 33)) {
                this.ble.write(new CommandFrame(new byte[]{(byte) 90, (byte) 24, (byte) 0, (byte) 32}));
            } else if (ByteUtils.startsWith(response, (byte) 91, (byte) 24, (byte) 0, (byte) 32)) {
                this.ble.disconnect();
                // The result is the reply after its 4-byte prefix, so 91 24 0 32 then 0x3B 0x10
                // gives {0x3B, 0x10}.
                this.callback.onSuccess(Arrays.copyOfRange(response, 4, response.length));
            } else {
                this.ble.disconnect();
                this.callback.onError(new CardException(5, "智能卡上电失败"));
            }
        } catch (BleException bleException) {
            this.ble.disconnect();
            this.callback.onError(new CardException(bleException));
        }
    }
}
