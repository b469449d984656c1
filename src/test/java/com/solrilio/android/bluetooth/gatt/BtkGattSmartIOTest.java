/*
 * Checks BtkGattSmartIO against a BtkReader on the same MAC in three cases: an APDU exchange where
 * the card first answers 61xx, a connect the Bluetooth stack gives up on, and a close made before
 * the reader ever accepts. Each test uses its own MAC, so the interceptor a BtkReader installs on
 * its shadow device is not shared with another test.
 */
package com.solrilio.android.bluetooth.gatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.c.a.codec.ByteUtil;
import com.seapi.core.base.net.channel.SeiChannel;
import com.solrilio.android.se.channel.SmartIoCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BtkGattSmartIOTest {

    @Test
    public void status61IsCompletedByGetResponse() {
        String mac = "00:11:22:33:44:66";
        // Must be built before the io, so its interceptor sees the GATT connection the io opens.
        BtkReader reader = new BtkReader(mac);
        List<String> apdus = new CopyOnWriteArrayList<>();
        // The first APDU gets 6104 and every later one gets the FCI, so the io has to follow up
        // with GET RESPONSE for 4 bytes.
        reader.card = apdu -> {
            apdus.add(ByteUtil.toHex(apdu));
            return ByteUtil.fromHex(apdus.size() == 1 ? "6104" : "6F0201029000");
        };
        BtkGattSmartIO io = new BtkGattSmartIO(RuntimeEnvironment.getApplication(), mac,
                new SmartIoCallback() {
                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onConnected(SeiChannel smartIo) {
                    }
                });
        // The reader accepts the connection; only after this is the card reported connected.
        reader.connect();
        assertTrue(io.isCardConnected());

        // the trailing Le is dropped; GET RESPONSE 00 C0 goes SLIP-escaped
        assertEquals("6F0201029000", ByteUtil.toHex(io.transmit(ByteUtil.fromHex("00A4040005A00000015100")).body));
        assertEquals("00A4040005A000000151", apdus.get(0));
        // The Le of GET RESPONSE comes from the 04 of 6104, and its C0 byte reaches the card
        // intact after BtkReader undoes the SLIP escape.
        assertEquals("00C0000004", apdus.get(1));
    }

    @Test
    public void failedConnectEndsInOnError() {
        String mac = "00:11:22:33:44:67";
        new BtkReader(mac);
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        new BtkGattSmartIO(RuntimeEnvironment.getApplication(), mac, new SmartIoCallback() {
            @Override
            public void onError(Throwable e) {
                errors.add(e);
            }

            @Override
            public void onConnected(SeiChannel smartIo) {
            }
        });
        // the reader is out of reach: the stack gives the connect up with status 133
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac))
                .simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        // The failed connect is reported to onError exactly once.
        assertEquals(1, errors.size());
    }

    @Test
    public void closeBeforeTheReaderAnswersClosesTheGatt() {
        String mac = "00:11:22:33:44:68";
        new BtkReader(mac);
        // No callback: the io is closed before the reader accepts, so nothing is reported.
        BtkGattSmartIO io = new BtkGattSmartIO(RuntimeEnvironment.getApplication(), mac, null);
        io.close();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        // The first GATT the io opened on the device is the one that was closed.
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
    }
}
