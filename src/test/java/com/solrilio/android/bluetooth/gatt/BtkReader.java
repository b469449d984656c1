/*
 * Plays the reader side of the GATT link for one MAC. The constructor installs an interceptor on
 * that shadow device, so each GATT the phone opens gets this reader's service and this object as
 * its callback, and the phone's own callback is kept and fed from here. Connection and discovery
 * events pass straight through. Characteristic writes go to a single background thread that
 * rebuilds SLIP frames across writes, answers each complete frame by notifications, then
 * acknowledges the write. Tests steer the answers through card and apduResult, and read commands
 * afterwards.
 */
package com.solrilio.android.bluetooth.gatt;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import standin.se.SecureElement;

/**
 * The BTK reader's end of the GATT link, simulated through Robolectric's Bluetooth shadows. It
 * offers the write and notify characteristics, takes the SLIP frames the phone writes (one write
 * acknowledged at a time, after the air time of a write) and answers each with the request's
 * header, its result code in byte 5, the payload and the XOR of bytes 0 to 5.
 */
public final class BtkReader extends BluetoothGattCallback
        implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    /** The command byte (5) of each frame received, in order. */
    public final List<Integer> commands = new CopyOnWriteArrayList<>();
    /** The card behind the reader: it answers each APDU. */
    public volatile Function<byte[], byte[]> card = SecureElement.get()::process;
    /** The result code of APDU frames: anything but 0 is a failing reader. */
    public volatile int apduResult = 0;

    /**
     * One daemon thread, so writes are handled strictly in order and a leftover task never keeps
     * the JVM running.
     */
    private final ExecutorService link = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "btk-reader");
        t.setDaemon(true);
        return t;
    });
    /**
     * The primary service, made discoverable on every GATT this reader intercepts.
     */
    private final BluetoothGattService service = new BluetoothGattService(
            BtkGattSmartIO.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
            BtkGattSmartIO.notifyUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    /**
     * Bytes of the frame being rebuilt; kept across writes because a frame may span several, and
     * touched only on the link thread.
     */
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();
    /**
     * The callback the phone registered, to which every event is forwarded.
     */
    private BluetoothGattCallback phone;
    /**
     * The latest intercepted GATT; connect and answer notify through it.
     */
    private BluetoothGatt gatt;

    public BtkReader(String mac) {
        // Adds the write characteristic, then the notify characteristic with its descriptor.
        service.addCharacteristic(new BluetoothGattCharacteristic(BtkGattSmartIO.writeUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify.addDescriptor(new BluetoothGattDescriptor(BtkGattSmartIO.descriptorUuid,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        // From now on each GATT to this MAC passes through onNewGattConnection, so a reader must
        // exist before the phone connects.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).setGattConnectionInterceptor(this);
    }

    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        // Keeps the phone's callback and takes its place, so every write the phone makes is seen
        // here before the phone hears of it.
        phone = shadow.getGattCallback();
        shadow.setGattCallback(this);
    }

    /** The reader accepts the phone's connection. */
    public void connect() {
        // Reports the connection on the intercepted GATT; the resulting state change reaches the
        // phone through onConnectionStateChange.
        shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        phone.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        phone.onServicesDiscovered(g, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        // Copies the value now, as the characteristic may be written again before the link thread
        // gets to this chunk.
        byte[] chunk = c.getValue().clone();
        link.execute(() -> {
            try {
                // Stands for the air time of one write; an interrupt drops the chunk without
                // acknowledging it.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            for (byte b : chunk) {
                // C0 ends a frame; a C0 with nothing buffered, such as the opening delimiter, is
                // skipped.
                if (b != (byte) 0xC0) {
                    in.write(b);
                } else if (in.size() > 0) {
                    answer(unslip(in.toByteArray()));
                    in.reset();
                }
            }
            // The write is acknowledged only after its answers have been notified, so a phone that
            // waits for the acknowledgement has the answer first.
            phone.onCharacteristicWrite(g, c, status);
        });
    }

    /**
     * Builds the reply from 5 request header bytes, the result code, a 2-byte big-endian payload
     * length, the payload and a checksum byte. Example: the ATR request gets a 5-byte payload, so
     * the reply is 8 + 5 + 1 = 14 bytes with length bytes 00 05. Commands other than 2, 3 and 4
     * get an empty payload and result 0.
     */
    private void answer(byte[] frame) {
        int command = frame[5];
        commands.add(command);
        byte[] payload = new byte[0];
        int result = 0;
        if (command == 2) { // activate: the sequence seed
            payload = new byte[] {0x00, 0x10};
        } else if (command == 3) { // ATR
            payload = new byte[] {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01};
        } else if (command == 4) { // APDU, its length in bytes 6 and 7
            // Big-endian APDU length; masking keeps bytes of 0x80 and above from turning negative.
            int length = (frame[6] & 0xFF) << 8 | frame[7] & 0xFF;
            payload = card.apply(Arrays.copyOfRange(frame, 8, 8 + length));
            // Only APDU frames carry apduResult; activate and ATR always report 0.
            result = apduResult;
        }
        byte[] reply = new byte[8 + payload.length + 1];
        System.arraycopy(frame, 0, reply, 0, 5);
        reply[5] = (byte) result;
        reply[6] = (byte) (payload.length >> 8);
        reply[7] = (byte) payload.length;
        System.arraycopy(payload, 0, reply, 8, payload.length);
        // The last byte starts at 0 and XORs in bytes 0 to 5 only, so the length and payload are
        // outside the checksum.
        for (int i = 0; i < 6; i++) {
            reply[reply.length - 1] ^= reply[i];
        }
        byte[] out = slip(reply);
        // Notifies in 20-byte pieces: a 30-byte SLIP frame goes as 20 bytes, then 10.
        for (int i = 0; i < out.length; i += 20) {
            notify.setValue(Arrays.copyOfRange(out, i, Math.min(out.length, i + 20)));
            phone.onCharacteristicChanged(gatt, notify);
        }
    }

    /**
     * Undoes the SLIP escapes: DB DC becomes C0, and DB followed by any other byte becomes DB,
     * consuming both bytes.
     */
    private static byte[] unslip(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i++) {
            out.write(data[i] == (byte) 0xDB ? (data[++i] == (byte) 0xDC ? 0xC0 : 0xDB) : data[i]);
        }
        return out.toByteArray();
    }

    /**
     * Frames data with C0 at both ends, escaping C0 as DB DC and DB as DB DD; for example 01 C0 02
     * becomes C0 01 DB DC 02 C0.
     */
    private static byte[] slip(byte[] data) {
        List<Byte> out = new ArrayList<>();
        out.add((byte) 0xC0);
        for (byte b : data) {
            if (b == (byte) 0xC0 || b == (byte) 0xDB) {
                out.add((byte) 0xDB);
                out.add(b == (byte) 0xC0 ? (byte) 0xDC : (byte) 0xDD);
            } else {
                out.add(b);
            }
        }
        out.add((byte) 0xC0);
        byte[] bytes = new byte[out.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = out.get(i);
        }
        return bytes;
    }
}
