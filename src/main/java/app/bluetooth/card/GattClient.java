/*
 * Runs one BLE GATT link to a reader and reports to GattHandler. On connect it discovers services
 * and takes the first service that has both a writable and a notifying characteristic. It then
 * enables notifications, and only after that marks itself connected and posts READY with the
 * device. Outgoing frames pass through a queue so that one characteristic write is in flight at a
 * time: send starts a write when none is pending, and each onCharacteristicWrite starts the next.
 * Notified values are copied and posted as NOTIFY. Methods that touch the queue or gatt hold the
 * object's lock, since the Bluetooth stack calls back on its own thread.
 */
package app.bluetooth.card;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.LinkedList;
import java.util.List;

/**
 * The reader's GATT link. Its service and characteristics are found by their properties: one
 * characteristic takes writes, one notifies. Frames are written one at a time from a queue;
 * notifications go to the handler.
 */
final class GattClient extends BluetoothGattCallback {
    private GattHandler handler;
    private LinkedList<CommandFrame> queue = new LinkedList<CommandFrame>();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writer;
    private BluetoothGattCharacteristic notifier;
    /**
     * True while a write is in flight, which keeps writes one at a time. It is cleared on write
     * completion, on a refused write or on disconnect.
     */
    private boolean writing;
    /**
     * Volatile because isConnected reads it without the lock. It is set only once notifications
     * are enabled, not when the link comes up.
     */
    private volatile boolean connected;

    /**
     * Only the handler is kept; the service and characteristics are found by their properties in
     * onServicesDiscovered.
     */
    GattClient(String serviceUuid, String writeUuid, String notifyUuid, GattHandler gattHandler) {
        this.handler = gattHandler;
    }

    final boolean isConnected() {
        return this.connected;
    }

    final BluetoothDevice getDevice() {
        BluetoothGatt current = this.gatt;
        return current == null ? null : current.getDevice();
    }

    /**
     * State is cleared and gatt nulled before closing. Writes started by late callbacks then find
     * no gatt and stop, and a later disconnect event for the old link leaves the fields alone.
     */
    final synchronized void disconnect() {
        this.connected = false;
        this.queue.clear();
        this.writing = false;
        BluetoothGatt current = this.gatt;
        this.gatt = null;
        if (current != null) {
            current.disconnect();
            current.close();
        }
    }

    final synchronized void send(CommandFrame commandFrame) {
        this.queue.add(commandFrame);
        if (!this.writing) {
            writeNext();
        }
    }

    /**
     * Called with the lock held, and uses writer, so frames should go out only after discovery has
     * set it. The polled frame is spent even if writeCharacteristic refuses it; writing then drops
     * to false, and the remaining frames wait for the next send.
     */
    private void writeNext() {
        CommandFrame frame = this.queue.poll();
        if (frame == null || this.gatt == null) {
            return;
        }
        this.writing = true;
        this.writer.setValue(frame.data);
        this.writer.setWriteType(frame.writeType);
        if (!this.gatt.writeCharacteristic(this.writer)) {
            this.writing = false;
        }
    }

    /**
     * Posts to the handler's own thread, where BleClient marks the connection active and the
     * current callback gets onConnected.
     */
    private void ready(BluetoothGatt g) {
        this.connected = true;
        this.handler.obtainMessage(GattHandler.READY, g.getDevice()).sendToTarget();
    }

    @Override
    public final synchronized void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        // Discovery runs on every connect; READY comes only after discovery and the notification
        // setup.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            this.gatt = g;
            g.discoverServices();
            return;
        }
        // Only the current link clears shared state; a stale link is just closed.
        if (g == this.gatt) {
            this.connected = false;
            this.gatt = null;
        }
        g.close();
    }

    @Override
    public final synchronized void onServicesDiscovered(BluetoothGatt g, int status) {
        // The first service with both kinds wins, and within it the last matching characteristic
        // of each kind is taken. If no service matches, no READY is posted.
        for (BluetoothGattService service : g.getServices()) {
            BluetoothGattCharacteristic write = null;
            BluetoothGattCharacteristic notify = null;
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                int properties = characteristic.getProperties();
                if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                    write = characteristic;
                }
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    notify = characteristic;
                }
            }
            if (write != null && notify != null) {
                this.writer = write;
                this.notifier = notify;
                g.setCharacteristicNotification(notify, true);
                List<BluetoothGattDescriptor> descriptors = notify.getDescriptors();
                if (descriptors.isEmpty()) {
                    ready(g);
                } else {
                    // the notify characteristic's configuration descriptor
                    descriptors.get(0).setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // READY then waits for onDescriptorWrite; with no descriptors it is posted at
                    // once.
                    g.writeDescriptor(descriptors.get(0));
                }
                return;
            }
        }
    }

    @Override
    public final synchronized void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        // Matched by identity with the chosen notifier; READY follows whatever the write status
        // is.
        if (descriptor.getCharacteristic() == this.notifier) {
            ready(g);
        }
    }

    @Override
    public final synchronized void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        // Completion frees the slot whatever the status, and the next queued frame goes out.
        this.writing = false;
        writeNext();
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
        if (characteristic == this.notifier) {
            // Not synchronized, so notifications do not wait on the lock. The clone gives the
            // handler thread this notification's bytes apart from the characteristic's later
            // values.
            this.handler.obtainMessage(GattHandler.NOTIFY, characteristic.getValue().clone()).sendToTarget();
        }
    }
}
