/*
 * Drives LocalWearDeviceSmartIOImpl against the real WearableDeviceService, with the BtkReader
 * prepared by WearableDeviceServiceTest.setUpDevice as the device. The constructor starts the
 * bind, and idling the main looper delivers onConnected to the shared callback fields, or onError
 * for an unknown device name. After the reader connects, selectApplet and transmit return
 * ResponseData with statusCode 3100 on success. They return 3101 before the bind completes or when
 * the reader reports an APDU failure.
 */
package com.solrilio.android.wearable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.c.a.codec.ByteUtil;
import com.c.a.net.ResponseData;
import com.seapi.core.base.net.channel.SeiChannel;
import com.solrilio.android.bluetooth.gatt.BtkReader;
import com.solrilio.android.se.channel.SmartIoCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The client binds the real WearableDeviceService, resolved from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class LocalWearDeviceSmartIOImplTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BtkReader reader;
    private SeiChannel connected;
    private Throwable failure;
    /**
     * Keeps the channel and error the bind produced, so tests can assert on them after idling.
     */
    private final SmartIoCallback callback = new SmartIoCallback() {
        @Override
        public void onError(Throwable e) {
            failure = e;
        }

        @Override
        public void onConnected(SeiChannel smartIo) {
            connected = smartIo;
        }
    };

    @Before
    public void setUp() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        reader = WearableDeviceServiceTest.setUpDevice(app);
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void bindsSelectsTransmitsAndDisconnects() {
        LocalWearDeviceSmartIOImpl io = new LocalWearDeviceSmartIOImpl(app, "BTK-W1",
                WearableDeviceServiceTest.MAC, callback);
        // The bind completes only when the looper runs, so onConnected cannot have fired before
        // this.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(io, connected);
        // isCardConnected holds only once the reader itself has connected.
        reader.connect();

        assertTrue(io.isCardConnected());
        ResponseData select = io.selectApplet(ByteUtil.fromHex("A000000151000000"));
        assertEquals(3100, select.statusCode);
        assertEquals("6F108408A000000151000000A5049F6501FF9000", ByteUtil.toHex(select.body));
        ResponseData cplc = io.transmit(ByteUtil.fromHex("80CA9F7F00"));
        assertEquals(3100, cplc.statusCode);
        assertTrue(ByteUtil.toHex(cplc.body).startsWith("9F7F2A"));

        io.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        // After disconnect, the last command the reader recorded is 1.
        assertEquals(1, (int) reader.commands.get(reader.commands.size() - 1));
        assertNull(failure);
    }

    @Test
    public void failedApduIsNoSuccess() {
        LocalWearDeviceSmartIOImpl io = new LocalWearDeviceSmartIOImpl(app, "BTK-W1",
                WearableDeviceServiceTest.MAC, callback);
        // not bound yet
        assertEquals(3101, io.selectApplet(ByteUtil.fromHex("A000000151000000")).statusCode);

        // Idling completes the bind, so the 3101 below comes from the failing APDU rather than
        // from a missing binding.
        shadowOf(Looper.getMainLooper()).idle();
        reader.connect();
        // Makes the reader report the APDU as failed.
        reader.apduResult = 1;
        assertEquals(3101, io.transmit(ByteUtil.fromHex("80CA9F7F00")).statusCode);
    }

    @Test
    public void bindsWhenTwoServicesAnswerTheAction() {
        // A second service answering the same action must not stop the bind from reaching
        // WearableDeviceService.
        WearableDeviceServiceTest.addSecondService(app, "com.solrilio.android.wearable.IWearableDeviceService");

        LocalWearDeviceSmartIOImpl io = new LocalWearDeviceSmartIOImpl(app, "BTK-W1",
                WearableDeviceServiceTest.MAC, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(io, connected);
    }

    @Test
    public void unknownDeviceNameFailsTheBind() {
        // A name the service does not recognise ends in onError, and onConnected never fires.
        new LocalWearDeviceSmartIOImpl(app, "Nameless", WearableDeviceServiceTest.MAC, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(connected);
        assertNotNull(failure);
    }
}
