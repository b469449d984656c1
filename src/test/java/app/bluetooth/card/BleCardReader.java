/*
 * Sits between Robolectric's GATT shadow and the phone's callback. When the phone connects,
 * onNewGattConnection swaps in this object and keeps the phone's callback, to which connection,
 * discovery and descriptor events are forwarded. Each characteristic write is answered
 * synchronously, by calling the phone's onCharacteristicChanged, before the phone's own
 * onCharacteristicWrite runs. Tests steer it through type, checksumError and powerOnFailures, and
 * inspect frames and gatt.
 */
package app.bluetooth.card;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.c.a.codec.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowBluetoothDevice;

import standin.se.SecureElement;

/**
 * The BLE card reader's end of the GATT link, simulated through Robolectric's Bluetooth shadows:
 * it advertises, offers one write and one notify characteristic, and answers the 5A frames the
 * phone writes with 5B frames (device type, power, short transfer) or with long packets (05: a 01
 * header of length and checksum, chunks from 2, last FF, end 00). Its card is the in-memory
 * secure element behind a T=0 reader: data comes by 61xx and GET RESPONSE, a wrong Le gets 6Cxx.
 */
public final class BleCardReader extends BluetoothGattCallback
        implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    /** Every frame the phone wrote, in hex. */
    public final List<String> frames = new CopyOnWriteArrayList<>();
    public final BluetoothDevice device;
    /**
     * Sent in the 5B 10 reply as two bytes, high first; 0x70 gives 5B 10 00 00 70.
     */
    public volatile int type = 0x70;
    /**
     * Added to the real checksum of long answers, so a non-zero value makes the header disagree
     * with the data.
     */
    public volatile int checksumError = 0;
    /** How many of the next power-ons the reader fails. */
    public volatile int powerOnFailures = 0;
    /**
     * Set when the phone connects; null before that.
     */
    public BluetoothGatt gatt;

    private final BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(),
            BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.randomUUID(),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    /**
     * Data of the phone's long packet, collected between its 01 header and its 00 end.
     */
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();
    private BluetoothGattCallback phone;
    /**
     * Data held back after a 61xx or 6Cxx status; the next GET RESPONSE returns it.
     */
    private byte[] pending = new byte[0];

    public BleCardReader(String mac) {
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.randomUUID(), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        // With the interceptor set, connectGatt on this device arrives at onNewGattConnection.
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    /** One advertisement of the reader, seen by the phone's LE scan. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            scan.onLeScan(device, -60, new byte[0]);
        }
    }

    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        shadowOf(newGatt).addDiscoverableService(service);
        // The phone's callback must be read before setGattCallback replaces it.
        phone = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(this);
        // Raises the connection state change, which onConnectionStateChange passes on to the
        // phone.
        shadowOf(newGatt).notifyConnection(device.getAddress());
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
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        phone.onDescriptorWrite(g, d, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        // Cloned so that a later write to the characteristic cannot change the logged or parsed
        // frame.
        byte[] f = c.getValue().clone();
        frames.add(ByteUtil.toHex(f));
        if (f[0] == 0x5A && f[1] == 0x10) {
            send(0x5B, 0x10, 0, type >> 8, type);
        } else if (f[0] == 0x5A && f[1] == 0x18) {
            // Byte 3 of 21 gets 5B 18 00 21. Otherwise, while powerOnFailures is above 0, status 1
            // is sent, and then status 0 with the fixed ATR; starting from 2, two power-ons fail
            // and the third succeeds.
            send(f[3] == 0x21 ? new byte[] {0x5B, 0x18, 0, 0x21}
                    : powerOnFailures-- > 0 ? new byte[] {0x5B, 0x18, 1, 0x20}
                    : ByteUtil.fromHex("5B1800203B8880010011223344556677"));
        } else if (f[0] == 0x5A && f[1] == 0x19 && f[3] == (byte) 0xF0) {
            send(0x5B, 0x19, 0, 0xF0, 1);
        } else if (f[0] == 0x5A && f[1] == 0x19) {
            // Byte 4 gives the APDU length and the APDU follows from byte 5.
            answer(Arrays.copyOfRange(f, 5, 5 + f[4]));
        } else if (f[0] == 0x5A && f[1] == 5 && f[2] == 1) {
            in.reset();
        } else if (f[0] == 0x5A && f[1] == 5 && f[2] == 0) {
            answer(in.toByteArray());
        } else if (f[0] == 0x5A && f[1] == 5) {
            in.write(f, 3, f.length - 3);
            // The FF chunk is acknowledged with 5B 05 00 00 00, and the 00 frame that follows
            // triggers the answer.
            if (f[2] == (byte) 0xFF) {
                send(0x5B, 5, 0, 0, 0);
            }
        } else if (f[0] == 0x5B && f[1] == 5) {
            send(0x5A, 5, 0, 0, 0);
        }
        // Called after any reply, so the phone has seen the notification before the write
        // completes.
        phone.onCharacteristicWrite(g, c, status);
    }

    /** The card's answer: short in one 5B 19 frame, long in 20-byte long packets. */
    private void answer(byte[] apdu) {
        byte[] r = card(apdu);
        // Up to 16 bytes fit one 20-byte frame with the 4-byte header; byte 2, the status, stays
        // 0.
        if (r.length <= 16) {
            byte[] reply = new byte[4 + r.length];
            reply[0] = 0x5B;
            reply[1] = 0x19;
            reply[3] = (byte) r.length;
            System.arraycopy(r, 0, reply, 4, r.length);
            send(reply);
            return;
        }
        int sum = GenericConnection.checksum(r) + checksumError;
        // Header: 5A 05 01, the length in two bytes, two zero bytes, then the checksum in two
        // bytes.
        send(0x5A, 5, 1, r.length >> 8, r.length, 0, 0, sum >> 8, sum);
        // 17 data bytes per 20-byte chunk, numbered from 2, with the last one marked FF; 40 bytes
        // go as seq 2 (17), seq 3 (17) and FF (6), while a 17-byte answer goes as one FF chunk.
        for (int i = 0, seq = 2; i < r.length; i += 17, seq++) {
            byte[] chunk = new byte[3 + Math.min(17, r.length - i)];
            chunk[0] = 0x5A;
            chunk[1] = 5;
            chunk[2] = (byte) (i + 17 >= r.length ? 0xFF : seq);
            System.arraycopy(r, i, chunk, 3, chunk.length - 3);
            send(chunk);
        }
    }

    private byte[] card(byte[] apdu) {
        // GET RESPONSE returns the pending data with 9000, whatever its Le; pending is kept.
        if (apdu[1] == (byte) 0xC0) {
            return concat(pending, new byte[] {(byte) 0x90, 0});
        }
        byte[] r = SecureElement.get().process(apdu);
        int data = r.length - 2;
        // Data goes out at once when there is none or a 5-byte APDU's Le matches it. A 5-byte APDU
        // with another Le gets 6Cxx: Le 00 with 10 data bytes gives 6C 0A. Any other APDU gets
        // 61xx.
        if (data == 0 || apdu.length == 5 && (apdu[4] & 0xFF) == data) {
            return r;
        }
        pending = Arrays.copyOf(r, data);
        return new byte[] {(byte) (apdu.length == 5 ? 0x6C : 0x61), (byte) data};
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * Each int keeps only its low 8 bits, so callers split wider values with >> 8 themselves.
     */
    private void send(int... values) {
        byte[] frame = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            frame[i] = (byte) values[i];
        }
        send(frame);
    }

    private void send(byte[] frame) {
        // The value is set on the notify characteristic, and the phone is called on the same
        // thread before send returns.
        notify.setValue(frame);
        phone.onCharacteristicChanged(gatt, notify);
    }
}
