/*
 * Binds WearableDeviceService under Robolectric to a BtkReader at a fixed MAC. A known device name
 * must yield an interface that connects, exchanges APDUs with SecureElement and reports status and
 * errors to the registered callback, while the reader records each command it gets. Before each
 * bind, the device list is written to the app's files and loaded into DeviceConfig, so the name in
 * the bind intent decides whether an interface comes back. ScanServiceTest reuses the two static
 * helpers.
 */
package com.solrilio.android.wearable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.c.a.codec.ByteUtil;
import com.solrilio.android.bluetooth.gatt.BtkReader;
import com.solrilio.android.tsm2.service.RHGTSM2ServiceError;
import com.solrilio.android.tsm2.service.TSM2CallbackStub;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.se.SecureElement;

@RunWith(RobolectricTestRunner.class)
public class WearableDeviceServiceTest {
    static final String MAC = "00:11:22:33:44:55";
    static final String SELECT_ISD = "00A4040008A000000151000000";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callback events as "status ..." and "message ..." strings in arrival order; notifyFinished
     * adds nothing. The copy-on-write list keeps appends from the delivering thread apart from the
     * test's reads.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final TSM2CallbackStub client = new TSM2CallbackStub() {
        @Override
        public void notifyStatus(boolean status) {
            events.add("status " + status);
        }

        @Override
        public void notifyMessage(String message) {
            events.add("message " + message);
        }

        @Override
        public void notifyFinished() {
        }
    };
    /**
     * One error holder passed to every call in a test; the service fills it on failure, and a null
     * type means nothing failed.
     */
    private final RHGTSM2ServiceError error = new RHGTSM2ServiceError();
    private BtkReader reader;
    private ServiceController<WearableDeviceService> controller;

    /** The device list names BTK-W1 a BTK (0100) device; the reader is in range at MAC. */
    static BtkReader setUpDevice(Application app) throws Exception {
        // Writes straight to the file that loadDevices reads, so BTK-W1 is the only name with a
        // code.
        Files.write(new File(app.getFilesDir(), "wearableDevice.xml").toPath(),
                "<devices><device code=\"0100\"><name>BTK-W1</name></device></devices>".getBytes());
        DeviceConfig.getInstance(app).loadDevices(app);
        return new BtkReader(MAC);
    }

    /** Another app's service answers the action too, so it no longer resolves to one service. */
    static void addSecondService(Application app, String action) {
        ComponentName other = new ComponentName("com.example.other", "com.example.other.Service");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(other);
        shadowOf(app.getPackageManager()).addIntentFilterForService(other, new IntentFilter(action));
    }

    @Before
    public void setUp() throws Exception {
        reader = setUpDevice(app);
    }

    private IWearableDeviceService bind(String name) throws Exception {
        Intent intent = new Intent("com.solrilio.android.wearable.IWearableDeviceService")
                .putExtra("com.solrilio.android.tsm2.service.extra.deviceMAC", MAC)
                .putExtra("com.solrilio.android.tsm2.service.extra.deviceName", name);
        // The same intent goes to the controller and to onBind, so both see the MAC and name
        // extras.
        controller = Robolectric.buildService(WearableDeviceService.class, intent).create();
        IWearableDeviceService service = Stub.asInterface(controller.get().onBind(intent));
        // A null interface means onBind gave no usable binder; then no callback is registered and
        // the reader stays unconnected.
        if (service != null) {
            service.registerCallback(client);
            reader.connect();
        }
        return service;
    }

    @Test
    public void boundBtkDeviceConnectsAndAnswersApdus() throws Exception {
        IWearableDeviceService service = bind("BTK-W1");

        assertTrue(service.isCardConnected(error));
        // Idling lets callbacks posted to the main looper run before events is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(Arrays.asList("status true"), events);

        assertEquals("6F108408A000000151000000A5049F6501FF9000",
                ByteUtil.toHex(service.transmitApdu(SELECT_ISD, error)));
        byte[] cplc = service.transmitApdu("80CA9F7F00", error);
        // Drops three header bytes in front and the two-byte status word at the end, leaving the
        // data compared with SecureElement's CPLC.
        assertArrayEquals(SecureElement.get().getCplc(), Arrays.copyOfRange(cplc, 3, cplc.length - 2));
        assertNull(error.getErrorType());

        // Checked after unbinding, so the whole session, its closing command included, is in the
        // list.
        controller.unbind();
        // auth, activate, ATR, two APDUs, release
        assertEquals(Arrays.asList(5, 2, 3, 4, 4, 1), reader.commands);
    }

    @Test
    public void failingReaderFillsTheError() throws Exception {
        // Set before binding, so the first APDU already fails.
        reader.apduResult = 1;
        IWearableDeviceService service = bind("BTK-W1");

        assertNull(service.transmitApdu(SELECT_ISD, error));
        // The failure comes back through the error holder, not as an exception: a null result, the
        // exception's class name and its message.
        assertEquals(RuntimeException.class.getName(), error.getErrorType());
        assertTrue(error.getErrorMessage(), error.getErrorMessage().endsWith("Failed to no data received."));
        // The same message is also the callback's latest event, and the reader's last command is
        // 1, as after unbinding in the first test.
        assertEquals("message " + error.getErrorMessage(), events.get(events.size() - 1));
        assertEquals(1, (int) reader.commands.get(reader.commands.size() - 1));
    }

    @Test
    public void unknownDeviceNameFailsTheBind() throws Exception {
        // BTK-W1 is the only listed name, so binding as Nameless gives no interface.
        assertNull(bind("Nameless"));
    }
}
