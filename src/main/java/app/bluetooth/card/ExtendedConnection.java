package app.bluetooth.card;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * The connection of the extended readers (device types 112 to 117); they speak the same power and
 * transfer frames as the others.
 */
final class ExtendedConnection extends GenericConnection {
    ExtendedConnection(BleClient bleClient, Context context, BluetoothDevice bluetoothDevice) {
        super(bleClient, context, bluetoothDevice);
    }
}
