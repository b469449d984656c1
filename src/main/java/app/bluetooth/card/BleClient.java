/*
 * Drives the Android BLE adapter for one device. It either scans for a target address and lets
 * timers hand a found device to GATT, or connects to the address directly, and then writes frames
 * through GattClient. Three TimeoutTimers share this object's state: the scan timer ends a scan
 * with code 4 and switches later connects to direct mode, and the scan-stop timer connects to a
 * found device. The connect timer drops the link and, if a callback is waiting, reports the
 * timeout. callback holds the listener for the current operation, and disconnect clears it so
 * later timeouts report nothing.
 */
package app.bluetooth.card;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

final class BleClient {
    Collection serviceUuids;
    BleCallback callback;
    private BluetoothAdapter adapter;
    private Date scanStartTime;
    private ScanCallback scanCallback;
    String serviceUuid;
    Context context;
    int timeoutCount = 0;
    private boolean scanning;
    /**
     * Read by ConnectTimeoutHandler to choose code 8, for an active link, over code 6.
     */
    boolean connectionActive;
    TimeoutTimer scanTimer;
    TimeoutTimer scanStopTimer;
    /**
     * Devices collected during a scan; ConnectRunnable connects to the entry with the highest key
     * and then empties the map.
     */
    ConcurrentSkipListMap foundDevices;
    TimeoutTimer connectTimer;
    GattHandler gattHandler;
    /**
     * While true, connect scans first; ScanTimeoutHandler clears it and ConnectTimeoutHandler sets
     * it again.
     */
    boolean scanBeforeConnect = true;
    GattClient gatt;

    public BleClient(Context context, String serviceUuid, String writeUuid, String notifyUuid) throws BleException {
        // Error code 1 when the device lacks BLE support, and code 2 when the adapter is absent or
        // switched off.
        if (context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            this.adapter = ((BluetoothManager) context.getSystemService("bluetooth")).getAdapter();
            if (this.adapter == null || !this.adapter.isEnabled()) {
                throw new BleException(2, "设备未打开蓝牙");
            }
            this.context = context;
            this.serviceUuid = serviceUuid;
            this.scanCallback = new ScanCallback(this);
            this.scanTimer = new TimeoutTimer(10000, new ScanTimeoutHandler(this));
            this.scanStopTimer = new TimeoutTimer(3000, new ScanStopHandler(this, context));
            this.connectTimer = new TimeoutTimer(30000, new ConnectTimeoutHandler(this));
            this.foundDevices = new ConcurrentSkipListMap();
            this.gattHandler = new GattHandler(this);
            this.gatt = new GattClient(serviceUuid, writeUuid, notifyUuid, this.gattHandler);
            return;
        }
        throw new BleException(1, "");
    }

    /**
     * Walks advertising data as length-type-value records, where the length byte counts the type
     * byte plus the value; a zero length ends the walk. UUID values are read little-endian, and
     * records of other types are skipped.
     */
    public static List parseUuids(byte[] data) {
        List arrayList = new ArrayList();
        int offset = 0;
        while (offset < data.length - 2) {
            int typeIndex = offset + 1;
            int fieldLength = data[offset];
            if (fieldLength == 0) {
                break;
            }
            offset = typeIndex + 1;
            switch (data[typeIndex]) {
                case 2:
                case 3:
                    // 16-bit service UUIDs
                    while (fieldLength > 1) {
                        int highIndex = offset + 1;
                        int low = data[offset] & 255;
                        // Example: the bytes 0x0D 0x18 give low 0x0D and high 0x18, so the value
                        // is 0x180D.
                        arrayList.add(UUID.fromString(String.format("", Integer.valueOf(((data[highIndex] & 255) << 8) + low))));
                        fieldLength -= 2;
                        offset = highIndex + 1;
                    }
                    break;
                case 6:
                case 7:
                    // 128-bit service UUIDs
                    while (fieldLength >= 16) {
                        int next = offset + 1;
                        try {
                            // Reads the 16 bytes at offset as two little-endian longs, least
                            // significant half first; the offset then moves on by 16.
                            ByteBuffer buffer = ByteBuffer.wrap(data, offset, 16).order(ByteOrder.LITTLE_ENDIAN);
                            long leastSignificant = buffer.getLong();
                            long mostSignificant = buffer.getLong();
                            arrayList.add(new UUID(mostSignificant, leastSignificant));
                            fieldLength -= 16;
                            offset = next + 15;
                        } catch (IndexOutOfBoundsException e) {
                            next += 15;
                            fieldLength -= 16;
                            offset = next;
                        } catch (Throwable th) {
                            throw th;
                        }
                    }
                    break;
                default:
                    // Skip the value: the record length minus the type byte already consumed.
                    fieldLength--;
                    offset = fieldLength + offset;
                    break;
            }
        }
        return arrayList;
    }

    /**
     * Cancels all three timers so that no pending timeout fires after the GATT link is dropped.
     */
    public final void shutdown() {
        if (this.scanning) {
            stopScan();
        }
        this.scanTimer.reset();
        this.scanStopTimer.reset();
        this.connectTimer.reset();
        this.gatt.disconnect();
    }

    public final void write(CommandFrame commandFrame) throws BleException {
        if (this.gatt.isConnected()) {
            this.gatt.send(commandFrame);
            return;
        }
        throw new BleException(0, "");
    }

    public final void connect(String address, BleCallback bleCallback) {
        this.callback = bleCallback;
        // An open link to the same address is reused: the connect timer restarts with its current
        // timeoutMillis and onConnected is reported at once, with no scan.
        if (this.gatt != null && this.gatt.isConnected() && this.gatt.getDevice() != null && this.gatt.getDevice().getAddress().equals(address) && this.gattHandler != null && this.callback != null) {
            this.gattHandler.bleClient.connectTimer.start();
            this.callback.onConnected(this.gatt.getDevice());
        } else if (this.scanBeforeConnect) {
            try {
                // scanStartTime is non-null only between starting a scan and stopScan, so starting
                // a second scan while one is running fails with code 3.
                if (this.scanStartTime != null) {
                    throw new BleException(3, "上一次扫描未结束，不能启动新的扫描");
                }
                this.scanCallback.setTargetAddress(address);
                this.callback = bleCallback;
                this.serviceUuids = null;
                // Scans started from here time out after 5000 ms instead of the 10000 ms set in
                // the constructor.
                this.scanTimer.timeoutMillis = 5000;
                if (this.scanning) {
                    stopScan();
                }
                // Stops the timers and drops any old link before the scan starts; scanning is
                // already false at this point, so shutdown doesn't stop the new scan.
                shutdown();
                this.scanning = true;
                this.scanStartTime = new Date();
                this.adapter.startLeScan(this.scanCallback);
                this.scanTimer.start();
            } catch (BleException e) {
                bleCallback.onError(e);
            }
        } else {
            this.gattHandler.reset();
            this.adapter.getRemoteDevice(address).connectGatt(this.context, false, this.gatt);
        }
    }

    final void stopScan() {
        this.scanning = false;
        this.scanStartTime = null;
        this.scanCallback.reset();
        this.adapter.stopLeScan(this.scanCallback);
    }

    /**
     * Doesn't drop the link right away. It arms the connect timer for 20000 ms, and that timer's
     * handler then disconnects GATT; clearing callback means that timeout reports nothing. A
     * connect to the same address within that window reuses the link. The 20000 ms value also
     * stays in place for later starts of this timer.
     */
    public final void disconnect() {
        this.connectTimer.timeoutMillis = 20000;
        this.connectTimer.start();
        this.callback = null;
    }
}
