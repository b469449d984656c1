/*
 * Runs the PayCloud reader path against BleCardReader, a reader on MAC whose frames the tests
 * inspect and whose failure switches they set. setUp readies a phone with BLE and a cleared reader
 * library. open builds the io through SmartIOFactory for code 0200 and, after the reader
 * advertises, waits for onConnected. transmit sends each APDU through call, so the blocking
 * exchange runs off the main looper while this thread keeps that looper running. Tests compare the
 * reader's recorded frames with the expected power-up, APDU, GET RESPONSE, chunking and
 * acknowledgement sequences, and check failure and power-off, including through the bound
 * WearableDeviceService.
 */
package com.solrilio.android.paycloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.bluetooth.card.BleCardManager;
import app.bluetooth.card.BleCardReader;

import com.c.a.codec.ByteUtil;
import com.seapi.core.base.net.channel.SeiChannel;
import com.solrilio.android.se.channel.SmartIoCallback;
import com.solrilio.android.smartio.SmartIOFactory;
import com.solrilio.android.tsm2.service.RHGTSM2ServiceError;
import com.solrilio.android.tsm2.service.TSM2CallbackStub;
import com.solrilio.android.wearable.DeviceConfig;
import com.solrilio.android.wearable.IWearableDeviceService;
import com.solrilio.android.wearable.Stub;
import com.solrilio.android.wearable.WearableDeviceService;

import java.io.File;
import java.nio.file.Files;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.se.SecureElement;

@RunWith(RobolectricTestRunner.class)
public class PayCloudSmartIOImplTest {
    public static final String MAC = "00:11:22:33:44:77";
    /**
     * A 13-byte SELECT of the ISD with no Le, so the card's answer comes back through GET
     * RESPONSE.
     */
    static final String SELECT_ISD = "00A4040008A000000151000000";
    /**
     * The FCI answered to SELECT_ISD: 18 data bytes, then 9000.
     */
    static final String FCI_ISD = "6F108408A000000151000000A5049F6501FF9000";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callback reports in order, from the SmartIoCallback or the service callback.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private BleCardReader reader;
    private PayCloudSmartIOImpl io;

    /** A phone with BLE on and no reader library state left from another test. */
    public static void setUpPhone(Application app) throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Clears the library's singleton by reflection, so the next use of BleCardManager carries
        // no state from another test.
        java.lang.reflect.Field instance = BleCardManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SecureElement.get().reset();
    }

    /** Runs the main looper until done holds (the reader library's timers run in real time). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // A 30 s cap; on timeout it returns without failing, and the caller's next assertion
        // reports it.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** A blocking call of the channel, made off the main thread as a binder call is. */
    public static <T> T call(Callable<T> task) throws Exception {
        // The task runs on its own thread while this thread keeps idling the main looper, so
        // anything the task waits for that is posted to the main looper still runs.
        ExecutorService binder = Executors.newSingleThreadExecutor();
        Future<T> result = binder.submit(task);
        idleUntil(result::isDone);
        binder.shutdown();
        try {
            return result.get();
        } catch (ExecutionException e) {
            // Rethrows the task's own exception rather than the ExecutionException wrapper, so
            // callers see it directly.
            throw (Exception) e.getCause();
        }
    }

    @Before
    public void setUp() throws Exception {
        setUpPhone(app);
        // A fresh reader for each test, built after the library is cleared.
        reader = new BleCardReader(MAC);
    }

    private void open() throws Exception {
        io = (PayCloudSmartIOImpl) SmartIOFactory.create(app, "0200", MAC, new SmartIoCallback() {
            @Override
            public void onError(Throwable e) {
                events.add(e);
            }

            @Override
            public void onConnected(SeiChannel smartIo) {
                events.add(smartIo);
            }
        });
        // The reader advertises only after the io exists, so the io's search finds it.
        reader.advertise();
        idleUntil(() -> !events.isEmpty());
        // Exactly one report, the io itself: no error came first.
        assertEquals(Arrays.asList(io), events);
    }

    private String transmit(String apdu) throws Exception {
        return ByteUtil.toHex(call(() -> io.transmit(ByteUtil.fromHex(apdu))).body);
    }

    private void assertTransferFails() throws Exception {
        try {
            transmit(SELECT_ISD);
            // AssertionError is an Error, so the catch below lets it through, and a transfer that
            // passes fails the test.
            throw new AssertionError("transfer passed");
        } catch (RuntimeException e) {
            // The failure must be a RuntimeException whose cause is the reader library's
            // CardException, matched by class name.
            assertEquals("app.bluetooth.card.CardException", e.getCause().getClass().getName());
        }
    }

    @Test
    public void scanFindsTheReaderWhoseTypeChoosesTheConnectionAndPowerOnReturnsTheAtr() throws Exception {
        open();
        assertTrue(io.isConnected());
        // The reader's answer to the type query decides the connection class.
        assertEquals("ExtendedConnection", io.device.getClass().getSimpleName());
        // Like transmit, powerOn goes through call so it runs off the main looper.
        assertEquals("3B8880010011223344556677", ByteUtil.toHex(call(io.card::powerOn)));
        // the type query, then a cold reset: off, then on
        assertEquals(Arrays.asList("5A1000", "5A180021", "5A180020"), reader.frames);
    }

    @Test
    public void shortApduIsCompletedByGetResponse() throws Exception {
        open();
        assertEquals(FCI_ISD, transmit(SELECT_ISD));
        // The byte before each APDU is its length: 0D for the 13-byte SELECT and 05 for the 5-byte
        // GET RESPONSE, which asks for 0x12 = 18 bytes, the FCI's data length.
        assertEquals(Arrays.asList("5A1000", "5A180021", "5A180020", "5A1900010D" + SELECT_ISD,
                "5A1900010500C0000012",
                // the 20-byte answer came in long packets: acknowledged, then confirmed
                "5B05000000000000000000000000000000000000", "5A06000000000000000000000000000000000000"),
                reader.frames);
    }

    @Test
    public void longApduGoesInChunksAndWrongLeIsResent() throws Exception {
        open();
        String selectPpse = "00A404000E325041592E5359532E4444463031";
        // The 19-byte PPSE select is answered with an FCI naming it.
        assertTrue(transmit(selectPpse).startsWith("6F16840E325041592E5359532E4444463031"));
        // Frames 3 to 7: the APDU goes as its first 17 bytes, then the last 2, followed by a
        // zero-filled 5A05 frame.
        assertEquals(Arrays.asList("5A1900F0", "5A050100130000045C", "5A0502" + selectPpse.substring(0, 34),
                "5A05FF" + selectPpse.substring(34), "5A05000000000000000000000000000000000000"),
                reader.frames.subList(3, 8));

        // Le 00 against 45 data bytes, so the command is sent again with Le 2D, the frame checked
        // below.
        String cplc = transmit("80CA9F7F00");
        assertEquals("9F7F2A" + ByteUtil.toHex(SecureElement.get().getCplc()) + "9000", cplc);
        assertTrue(reader.frames.contains("5A1900010580CA9F7F2D"));
    }

    @Test
    public void powerOffTurnsTheCardOffAndDropsTheLink() throws Exception {
        open();
        transmit(SELECT_ISD);
        io.close(); // on the main thread, as the service's unbind does
        // close leaves no device and no connection behind.
        assertNull(io.device);
        assertFalse(io.isConnected());
        // The last thing sent is the power-off frame, and the GATT link is down.
        assertEquals("5A180021", reader.frames.get(reader.frames.size() - 1));
        assertFalse(shadowOf(reader.gatt).isConnected());
    }

    @Test
    public void failedPowerOnIsTriedAgainOnTheNextExchange() throws Exception {
        // With one power-on failure the open still succeeds but the first transfer fails; the next
        // transfer powers the card off and on again before sending its SELECT.
        reader.powerOnFailures = 1;
        open();
        assertTransferFails();
        assertEquals(FCI_ISD, transmit(SELECT_ISD));
        assertEquals(Arrays.asList("5A1000", "5A180021", "5A180020", "5A180021", "5A180020",
                "5A1900010D" + SELECT_ISD), reader.frames.subList(0, 6));
    }

    @Test
    public void badChecksumFailsTheTransfer() throws Exception {
        // With a checksum error set, the reader's answer is acknowledged but never confirmed: the
        // last frame is the 5B05 acknowledgement.
        reader.checksumError = 1;
        open();
        assertTransferFails();
        assertEquals("5B05000000000000000000000000000000000000", reader.frames.get(reader.frames.size() - 1));
    }

    @Test
    public void boundPayCloudDeviceAnswersApdusAndUnbindPowersOff() throws Exception {
        // Config for code 0200 under the name the intent carries, the same code open uses.
        Files.write(new File(app.getFilesDir(), "wearableDevice.xml").toPath(),
                "<devices><device code=\"0200\"><name>PAY-W1</name></device></devices>".getBytes());
        DeviceConfig.getInstance(app).loadDevices(app);
        Intent intent = new Intent("com.solrilio.android.wearable.IWearableDeviceService")
                .putExtra("com.solrilio.android.tsm2.service.extra.deviceMAC", MAC)
                .putExtra("com.solrilio.android.tsm2.service.extra.deviceName", "PAY-W1");
        ServiceController<WearableDeviceService> controller =
                Robolectric.buildService(WearableDeviceService.class, intent).create();
        IWearableDeviceService service = Stub.asInterface(controller.get().onBind(intent));
        service.registerCallback(new TSM2CallbackStub() {
            @Override
            public void notifyStatus(boolean status) {
                events.add(status);
            }

            @Override
            public void notifyMessage(String message) {
                events.add(message);
            }

            @Override
            public void notifyFinished() {
            }
        });
        // The reader advertises after the service is bound, and the service reports true through
        // notifyStatus.
        reader.advertise();
        idleUntil(() -> !events.isEmpty());
        assertEquals(Arrays.asList(true), events);

        RHGTSM2ServiceError error = new RHGTSM2ServiceError();
        // The binder call blocks as well, so it also goes through call; no error type is set on
        // success.
        assertEquals(FCI_ISD, ByteUtil.toHex(call(() -> service.transmitApdu(SELECT_ISD, error))));
        assertNull(error.getErrorType());
        controller.unbind();
        // Unbinding powers the card off, which is the last frame sent.
        assertEquals("5A180021", reader.frames.get(reader.frames.size() - 1));
    }
}
