/*
 * Drives the QH Bluetooth reader path end to end over a Robolectric RFCOMM socket whose far end is
 * the Reader class below, which answers mode requests and passes AF-prefixed APDUs on to the
 * shared SecureElement. attach wires a fresh socket and Reader and resets the card. Then open, or
 * the bound WearableDeviceService, connects, and awaitOutcome pumps the main looper until a
 * callback records something in outcome. Each test then checks the exact bytes the code wrote,
 * kept in Reader.requests, and how the channel reports success, refusal, a dropped link or a
 * reopened link.
 */
package com.solrilio.android.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.c.a.codec.ByteUtil;
import com.seapi.core.base.net.channel.SeiChannel;
import com.solrilio.android.se.channel.SmartIo;
import com.solrilio.android.se.channel.SmartIoCallback;
import com.solrilio.android.smartio.SmartIOFactory;
import com.solrilio.android.tsm2.service.RHGTSM2ServiceError;
import com.solrilio.android.tsm2.service.TSM2CallbackStub;
import com.solrilio.android.wearable.DeviceConfig;
import com.solrilio.android.wearable.IWearableDeviceService;
import com.solrilio.android.wearable.Stub;
import com.solrilio.android.wearable.WearableDeviceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.se.SecureElement;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSmartIoImplTest {

    /**
     * The MAC every test attaches its reader to and opens; attach and open must use the same one.
     */
    static final String ADDRESS = "00:11:22:33:44:55";
    static final String ISD = "A000000151000000";
    /**
     * GET DATA for the CPLC with Le 00, so the card's longer answer comes back through the 6Cxx
     * path.
     */
    static final String GET_CPLC = "80CA9F7F00";

    /**
     * The QH reader at the other end of the RFCOMM socket: what the code writes comes here and
     * the answer goes back through the socket's input feeder. Get-mode (06010106) reads mode 0,
     * select-mode (05010105) mode 1, or 0 if it refuses. AF + C-APDU goes to the card behind it
     * the T=0 way: data announced by 61xx (command with data) or 6Cxx (wrong Le), then sent on the
     * follow-up. One that hangs up closes its end on the first APDU.
     */
    static final class Reader extends PipedOutputStream {
        /**
         * Hex of each write to the socket, in order; a concurrent list, as the test thread reads
         * it while writes may come from another thread.
         */
        final List<String> requests = new CopyOnWriteArrayList<>();
        /**
         * The socket's input side: bytes written here are what the code under test reads back.
         */
        final PipedOutputStream feeder;
        final boolean accepts;
        final boolean hangsUp;
        /**
         * The full response held back after a 61xx answer, returned whole on the next GET
         * RESPONSE.
         */
        byte[] pending;

        Reader(PipedOutputStream feeder, boolean accepts, boolean hangsUp) {
            this.feeder = feeder;
            this.accepts = accepts;
            this.hangsUp = hangsUp;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Copies just the written range, so a larger caller buffer adds nothing to the record.
            byte[] in = Arrays.copyOfRange(b, off, off + len);
            requests.add(ByteUtil.toHex(in));
            // Anything not starting with AF is a mode request. The answer's second byte is 1 only
            // for select-mode (first byte 5) on an accepting reader, so get-mode always reads 0
            // and a refusing reader answers select-mode with 0.
            if (in[0] != (byte) 0xAF) {
                feeder.write(new byte[] {0, (byte) (in[0] == 5 && accepts ? 1 : 0)});
            } else if (hangsUp) {
                // Closing the feeder ends the code's read of the socket; nothing is answered or
                // flushed.
                feeder.close();
                return;
            } else {
                // Strips the AF prefix and answers with what the card path returns.
                feeder.write(card(Arrays.copyOfRange(in, 1, len)));
            }
            // Flushes so the piped bytes reach the reading side at once.
            feeder.flush();
        }

        /**
         * Plays the card's T=0 side, where n counts the response bytes before the status word.
         * Example: the SELECT of ISD without Le is 13 bytes (over 5) and the FCI has 18 data
         * bytes, so it answers 6112, keeps the response, and the GET RESPONSE 00C0000012 that
         * follows returns it. GET_CPLC is 5 bytes with Le 00 but has 45 data bytes, so it answers
         * 6C2D, and the resend with Le 2D gets the full response.
         */
        private byte[] card(byte[] apdu) {
            // Any INS C0 is taken as GET RESPONSE and returns the held response unchanged,
            // whatever its Le.
            if (apdu[1] == (byte) 0xC0) {
                return pending;
            }
            byte[] r = SecureElement.get().process(apdu);
            int n = r.length - 2;
            if (n > 0 && apdu.length > 5) {
                pending = r;
                return new byte[] {0x61, (byte) n};
            }
            // A response with only a status word, or a 5-byte command whose Le already equals the
            // data length, passes through as is.
            return n > 0 && (apdu[4] & 0xFF) != n ? new byte[] {0x6C, (byte) n} : r;
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Everything reported, in order: the channel or error from SmartIoCallback and the status or
     * message from the service callback; awaitOutcome stops once this holds anything.
     */
    final List<Object> outcome = new CopyOnWriteArrayList<>();
    final SmartIoCallback callback = new SmartIoCallback() {
        @Override
        public void onError(Throwable e) {
            outcome.add(e);
        }

        @Override
        public void onConnected(SeiChannel io) {
            outcome.add(io);
        }
    };
    /**
     * The socket of the latest attach; the tests check its connection state after unbinding.
     */
    BluetoothSocket socket;

    /** Puts a reader at ADDRESS; the code's RFCOMM socket to it is this one socket. */
    Reader attach(boolean accepts, boolean hangsUp) throws IOException {
        // Resets the card first so each attach starts it over.
        SecureElement.get().reset();
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        // Hands the Reader the socket's input feeder and routes the socket's writes to the Reader,
        // so each write is answered on the same socket.
        Reader reader = new Reader(shadowOf(socket).getInputStreamFeeder(), accepts, hangsUp);
        shadowOf(socket).setOutputStream(reader);
        return reader;
    }

    /** Runs the main looper until the open is reported. */
    void awaitOutcome() throws InterruptedException {
        // At most 1000 rounds of 10 ms real sleep plus 10 ms of looper time, about 10 s, stopping
        // as soon as outcome is non-empty; on timeout it returns quietly and the next assertion
        // fails.
        for (int i = 0; i < 1000 && outcome.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Builds the io as the factory does for code 0300. */
    SmartIo open() throws InterruptedException {
        SmartIo io = SmartIOFactory.create(app, SmartIOFactory.QH_CODE, ADDRESS, callback);
        awaitOutcome();
        return io;
    }

    @Test
    public void wearableServiceBoundToQhReaderConnectsExchangesAndCloses() throws Exception {
        // An accepting reader that stays on the line.
        Reader reader = attach(true, false);
        // Device config for code 0300 under the name the intent passes, so the service treats this
        // MAC as a QH reader.
        Files.write(new File(app.getFilesDir(), "wearableDevice.xml").toPath(),
                "<devices><device code=\"0300\"><name>QH-R1</name></device></devices>".getBytes());
        DeviceConfig.getInstance(app).loadDevices(app);
        Intent intent = new Intent("com.solrilio.android.wearable.IWearableDeviceService")
                .putExtra("com.solrilio.android.tsm2.service.extra.deviceMAC", ADDRESS)
                .putExtra("com.solrilio.android.tsm2.service.extra.deviceName", "QH-R1");
        ServiceController<WearableDeviceService> controller =
                Robolectric.buildService(WearableDeviceService.class, intent).create();
        // Binds through onBind and wraps the binder in the service interface, as a client would.
        IWearableDeviceService service = Stub.asInterface(controller.get().onBind(intent));
        service.registerCallback(new TSM2CallbackStub() {
            @Override
            public void notifyStatus(boolean status) {
                outcome.add(status);
            }

            @Override
            public void notifyMessage(String message) {
                outcome.add(message);
            }

            @Override
            public void notifyFinished() {
            }
        });
        // Waits for notifyStatus; the expected sequence is get-mode, select-mode, then a single
        // true.
        awaitOutcome();
        assertEquals(List.of("06010106", "05010105"), reader.requests);
        assertEquals(List.of(true), outcome);

        RHGTSM2ServiceError error = new RHGTSM2ServiceError();
        // the trailing Le of the SELECT is dropped; its FCI comes on GET RESPONSE
        assertEquals("6F108408" + ISD + "A5049F6501FF9000",
                ByteUtil.toHex(service.transmitApdu("00A4040008" + ISD + "00", error)));
        // The CPLC answer takes the 6C2D round trip: 3 header bytes plus the 42-byte CPLC give 45
        // data bytes.
        assertEquals("9F7F2A" + ByteUtil.toHex(SecureElement.get().getCplc()) + "9000",
                ByteUtil.toHex(service.transmitApdu(GET_CPLC, error)));
        // Every APDU goes out AF-prefixed: the SELECT without its Le, then GET RESPONSE for 0x12
        // bytes, then GET_CPLC and its resend with Le 2D.
        assertEquals(List.of("06010106", "05010105", "AF00A4040008" + ISD, "AF00C0000012",
                "AF" + GET_CPLC, "AF80CA9F7F2D"), reader.requests);

        // Unbinding leaves the RFCOMM socket disconnected.
        controller.unbind();
        assertFalse(socket.isConnected());
    }

    @Test
    public void readerRefusingTheModeEndsInOnError() throws Exception {
        // A reader that answers select-mode with 0.
        Reader reader = attach(false, false);
        SmartIo io = open();
        assertEquals(List.of("06010106", "05010105"), reader.requests);
        // The refusal reaches onError, not onConnected, and the channel reports no card.
        assertTrue(outcome.get(0) instanceof Exception);
        assertFalse(io.isCardConnected());
    }

    @Test
    public void readerClosingTheLinkFailsTheApdu() throws Exception {
        // Connects normally but drops the link on the first AF APDU.
        attach(true, true);
        SmartIo io = open();
        // The open itself succeeds, since mode requests are still answered.
        assertSame(io, outcome.get(0));
        long start = System.currentTimeMillis();
        // The select fails with 3101 because the read ends when the feeder closes.
        assertEquals(3101, io.selectApplet(ByteUtil.fromHex(ISD)).statusCode);
        // at once, not after the link's 30 s reply timeout
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void openingAgainKeepsTheNewLink() throws Exception {
        Reader first = attach(true, false);
        // Cast to reach qhBluetooth, the link object the io holds, so it can be opened again
        // directly.
        BluetoothSmartIoImpl io = (BluetoothSmartIoImpl) open();
        // Resets the shadow devices so the second attach builds a new socket and Reader at the
        // same address; socket now names that second one.
        ShadowBluetoothDevice.reset();
        attach(true, false);
        // Opens the link again onto the new socket while the first is still open.
        assertTrue(io.qhBluetooth.open(ADDRESS));
        // the first socket's read ends, as a closed socket's does
        first.feeder.close();
        // Gives the code time to react to the first link's end before the exchange.
        Thread.sleep(500);
        // The select still succeeds (3100), so the old link's ended read did not take down the new
        // link.
        assertEquals(3100, io.selectApplet(ByteUtil.fromHex(ISD)).statusCode);
    }
}
