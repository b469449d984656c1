package com.solrilio.android.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.c.a.codec.ByteUtil;
import com.c.a.net.ResponseData;
import com.seapi.core.base.net.channel.SeiChannel;
import com.solrilio.android.se.channel.SmartIo;
import com.solrilio.android.se.channel.SmartIoCallback;
import com.solrilio.android.smartio.SmartIOFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import standin.se.SecureElement;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSmartIoImplTest {

    static final String ADDRESS = "00:11:22:33:44:55";
    static final String ISD = "A000000151000000";
    static final String GET_CPLC = "80CA9F7F00";

    /**
     * The QH reader at the other end of the RFCOMM socket: what the code writes comes here and
     * the answer goes back through the socket's input feeder. Get-mode (06010106) reads mode 0,
     * select-mode (05010105) mode 1, or 0 if it refuses. AF + C-APDU goes to the card behind it
     * the T=0 way: data announced by 61xx (command with data) or 6Cxx (wrong Le), then sent on the
     * follow-up. One that hangs up closes its end on the first APDU.
     */
    static final class Reader extends PipedOutputStream {
        final List<String> requests = Collections.synchronizedList(new ArrayList<>());
        final PipedOutputStream feeder;
        final boolean accepts;
        final boolean hangsUp;
        byte[] pending;

        Reader(PipedOutputStream feeder, boolean accepts, boolean hangsUp) {
            this.feeder = feeder;
            this.accepts = accepts;
            this.hangsUp = hangsUp;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            byte[] in = Arrays.copyOfRange(b, off, off + len);
            requests.add(ByteUtil.toHex(in));
            if (in[0] != (byte) 0xAF) {
                feeder.write(new byte[] {0, (byte) (in[0] == 5 && accepts ? 1 : 0)});
            } else if (hangsUp) {
                feeder.close();
                return;
            } else {
                feeder.write(card(Arrays.copyOfRange(in, 1, len)));
            }
            feeder.flush();
        }

        private byte[] card(byte[] apdu) {
            if (apdu[1] == (byte) 0xC0) {
                return pending;
            }
            byte[] r = SecureElement.get().process(apdu);
            int n = r.length - 2;
            if (n > 0 && apdu.length > 5) {
                pending = r;
                return new byte[] {0x61, (byte) n};
            }
            return n > 0 && (apdu[4] & 0xFF) != n ? new byte[] {0x6C, (byte) n} : r;
        }
    }

    final List<Object> outcome = new ArrayList<>();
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
    BluetoothSocket socket;

    /** Puts a reader at ADDRESS; the code's RFCOMM socket to it is this one socket. */
    Reader attach(boolean accepts, boolean hangsUp) throws IOException {
        SecureElement.get().reset();
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        Reader reader = new Reader(shadowOf(socket).getInputStreamFeeder(), accepts, hangsUp);
        shadowOf(socket).setOutputStream(reader);
        return reader;
    }

    /** Builds the io as the factory does for code 0300 and runs the main looper until it reports. */
    SmartIo open() throws InterruptedException {
        SmartIo io = SmartIOFactory.create(ApplicationProvider.getApplicationContext(),
                SmartIOFactory.QH_CODE, ADDRESS, callback);
        for (int i = 0; i < 300 && outcome.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return io;
    }

    @Test
    public void connectsAfterModeCheckExchangesApdusAndCloses() throws Exception {
        Reader reader = attach(true, false);
        SmartIo io = open();
        assertEquals(List.of("06010106", "05010105"), reader.requests);
        assertEquals(List.of(io), outcome);

        ResponseData select = io.selectApplet(ByteUtil.fromHex(ISD));
        ResponseData cplc = io.transmit(ByteUtil.fromHex(GET_CPLC));
        assertEquals(3100, select.statusCode);
        assertArrayEquals(SecureElement.get().process(ByteUtil.fromHex("00A4040008" + ISD)),
                select.body);
        assertEquals("9F7F2A" + ByteUtil.toHex(SecureElement.get().getCplc()) + "9000",
                ByteUtil.toHex(cplc.body));
        assertEquals(List.of("06010106", "05010105", "AF00A4040008" + ISD, "AF00C0000012",
                "AF" + GET_CPLC, "AF80CA9F7F2D"), reader.requests);

        io.close();
        assertFalse(socket.isConnected());
    }

    @Test
    public void readerRefusingTheModeEndsInOnError() throws Exception {
        Reader reader = attach(false, false);
        SmartIo io = open();
        assertEquals(List.of("06010106", "05010105"), reader.requests);
        assertTrue(outcome.get(0) instanceof Exception);
        assertFalse(io.isCardConnected());
    }

    @Test
    public void readerClosingTheLinkFailsTheApdu() throws Exception {
        attach(true, true);
        SmartIo io = open();
        assertSame(io, outcome.get(0));
        long start = System.currentTimeMillis();
        assertThrows(RuntimeException.class, () -> io.transmit(ByteUtil.fromHex(GET_CPLC)));
        // at once, not after the link's 30 s reply timeout
        assertTrue(System.currentTimeMillis() - start < 5000);
    }
}
