/*
 * Checks that when no reader answers, SmartIOFactory's BLE connection ends in a single
 * CardException. The test first sees the LE scan registered, then shortens the direct connection's
 * timeout, and waits until both the error and the GATT attempt have happened. It then checks that
 * the scan has stopped and that exactly one connection was tried.
 */
package app.bluetooth.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.seapi.core.base.net.channel.SeiChannel;
import com.solrilio.android.paycloud.PayCloudSmartIOImplTest;
import com.solrilio.android.se.channel.SmartIoCallback;
import com.solrilio.android.smartio.SmartIOFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleCardManagerTest {

    @Test
    public void readerNotFoundEndsInTheTimeoutError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PayCloudSmartIOImplTest.setUpPhone(app);
        // A copy-on-write list because onError may arrive on the timer's thread while the test
        // thread reads it.
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        SmartIOFactory.create(app, "0200", PayCloudSmartIOImplTest.MAC, new SmartIoCallback() {
            @Override
            public void onError(Throwable e) {
                errors.add(e);
            }

            @Override
            public void onConnected(SeiChannel smartIo) {
            }
        });
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Exactly one LE scan callback right after create shows the scan has begun.
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        // after the 5 s scan, one direct connection is tried; its timeout is shortened here
        BleCardManager.getInstance(app).ble.connectTimer.timeoutMillis = 50;

        // the timeout may end the try before connectGatt has returned on the timer's thread
        PayCloudSmartIOImplTest.idleUntil(() -> !errors.isEmpty() && !shadowOf(adapter
                .getRemoteDevice(PayCloudSmartIOImplTest.MAC)).getBluetoothGatts().isEmpty());
        // The scan's callback is gone once the scan has ended.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // One GATT object on the device means one direct connection was tried and not retried.
        assertEquals(1, shadowOf(adapter.getRemoteDevice(PayCloudSmartIOImplTest.MAC)).getBluetoothGatts().size());
        assertEquals(CardException.class, errors.get(0).getClass());
        // Only one error is reported, even after the timeout and the late connectGatt.
        assertEquals(1, errors.size());
    }
}
