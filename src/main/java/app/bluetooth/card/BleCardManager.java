/*
 * Entry point that keeps one shared instance and builds one BleClient lazily on first use. connect
 * hands a DeviceConnector to the client; that connector identifies the device and receives a
 * CardConnection from createConnection. disconnect shuts the client down. A client that can't be
 * built is reported as a CardException by connect and only printed by disconnect.
 */
package app.bluetooth.card;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public final class BleCardManager {
    private static BleCardManager instance;
    /**
     * Null until getClient first succeeds; DeviceConnector also reads it directly.
     */
    BleClient ble;
    private Context context;

    private BleCardManager(Context context) {
        this.context = context;
    }

    private BleClient getClient() throws BleException {
        // If the BleClient constructor throws, ble stays null and the next call tries again.
        if (this.ble == null) {
            this.ble = new BleClient(this.context, "", "", "");
        }
        return this.ble;
    }

    /**
     * Only the context from the first call is kept; contexts passed on later calls are ignored.
     */
    public static BleCardManager getInstance(Context context) {
        if (instance == null) {
            instance = new BleCardManager(context);
        }
        return instance;
    }

    final CardConnection createConnection(BluetoothDevice bluetoothDevice, int deviceType) {
        CardConnection connection;
        // Device types 112 through 117 get an ExtendedConnection and all others a
        // GenericConnection; if the client can't be built, the connection is given a null client.
        if (deviceType == 112 || deviceType == 113 || deviceType == 114 || deviceType == 115 || deviceType == 116 || deviceType == 117) {
            try {
                connection = new ExtendedConnection(getClient(), this.context, bluetoothDevice);
            } catch (BleException e) {
                connection = new ExtendedConnection(null, this.context, bluetoothDevice);
            }
        } else {
            try {
                connection = new GenericConnection(getClient(), this.context, bluetoothDevice);
            } catch (BleException e) {
                connection = new GenericConnection(null, this.context, bluetoothDevice);
            }
        }
        return connection;
    }

    public final void disconnect() {
        try {
            getClient().shutdown();
        } catch (BleException e) {
            e.printStackTrace();
        }
    }

    public final void connect(String address, ResultCallback resultCallback) {
        try {
            ResultCallback.prepare();
            BleClient client = getClient();
            client.connect(address, new DeviceConnector(this, resultCallback, client, address));
        } catch (BleException e) {
            resultCallback.onError(new CardException(e));
        }
    }
}
