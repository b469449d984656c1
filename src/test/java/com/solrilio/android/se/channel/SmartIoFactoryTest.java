/*
 * Walks each kind of channel SmartIoFactory returns through the same exchange with the shared
 * SecureElement. setUp resets the card with one applet installed and makes NFC present and on.
 * Which class comes back depends on the nfc-ee service package and version installed in the shadow
 * package manager, and open asserts that class and that onConnected fires only after the main
 * looper runs. exercise then selects, reads the CPLC, sends a command and checks what the card
 * received, selects an unknown AID and closes. Further tests cover the version rules, error
 * statuses and refusal when NFC is off or absent.
 */
package com.solrilio.android.se.channel;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.c.a.codec.ByteUtil;
import com.c.a.net.ResponseData;
import com.seapi.core.base.net.channel.SeiChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import standin.se.SecureElement;

/**
 * Each branch of SmartIoFactory, through the OMAPI / NXP nfc-ee stand-ins to the in-memory secure
 * element: connect, select, CPLC, an APDU, an unknown AID, close.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartIoFactoryTest {

    /**
     * Installed on the card in setUp, so selecting it succeeds.
     */
    private static final byte[] APPLET = ByteUtil.fromHex("A0000003330101");
    /**
     * Never installed, so selecting it gets 6A82.
     */
    private static final byte[] UNKNOWN = ByteUtil.fromHex("A0000003339999");

    private Context context;
    /**
     * Channels reported through onConnected; open clears it after each check.
     */
    private final List<SeiChannel> connected = new ArrayList<>();
    private final List<Throwable> errors = new ArrayList<>();
    private final SmartIoCallback callback = new SmartIoCallback() {
        @Override
        public void onError(Throwable e) {
            errors.add(e);
        }

        @Override
        public void onConnected(SeiChannel smartIo) {
            connected.add(smartIo);
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SecureElement.get().reset();
        SecureElement.get().install(APPLET);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
    }

    @After
    public void tearDown() {
        // Restores the static hardware flag that channelIsRefusedWithoutEnabledNfc clears, which
        // would otherwise carry into later tests.
        ShadowNfcAdapter.setNfcHardwareExists(true);
    }

    private void install(String packageName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        // The installed package and version decide which channel classes the factory builds;
        // installing the same name again replaces its version, as
        // channelIsRefusedWithoutEnabledNfc relies on.
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Opens a channel through the factory; onConnected comes only once the service has bound. */
    private SmartIo open(boolean logical, Class<?> type) {
        SmartIo io = logical ? SmartIoFactory.createLogicalChannel(context, callback)
                : SmartIoFactory.createBasicChannel(context, callback);
        assertSame(type, io.getClass());
        assertTrue(connected.isEmpty());
        // Binding completes only when the main looper runs, so onConnected fires here.
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(io), connected);
        assertTrue(errors.isEmpty());
        // Cleared so the next open can again check that it alone was reported.
        connected.clear();
        return io;
    }

    /** The jobs every agent does on a channel. */
    private void exercise(SeiChannel channel) {
        ResponseData select = channel.selectApplet(APPLET);
        // Status stays 3100 even when the card answers 6A82, as the later checks show, so the
        // card's own result is checked in the body.
        assertEquals(3100, select.statusCode);
        String fci = ByteUtil.toHex(select.body);
        assertTrue(fci, fci.startsWith("6F") && fci.contains(ByteUtil.toHex(APPLET)) && fci.endsWith("9000"));
        assertTrue(channel.isSessionOpen());

        ResponseData cplc = channel.transmit(ByteUtil.fromHex("80CA9F7F00"));
        assertEquals(3100, cplc.statusCode);
        // The CPLC sits after a 3-byte tag and length and before the 2-byte status word.
        assertArrayEquals(SecureElement.get().getCplc(), Arrays.copyOfRange(cplc.body, 3, cplc.body.length - 2));

        // The command holds 2 bytes past its Lc of 3; the card should receive only the header and
        // the 3 data bytes.
        ResponseData store = channel.transmit(ByteUtil.fromHex("80E2900003DF0102FFFF"), 8);
        assertEquals("9000", ByteUtil.toHex(store.body));
        List<byte[]> received = SecureElement.get().received();
        byte[] last = received.get(received.size() - 1);
        // Byte 0 is left out, as on logical channels the class byte carries the channel number.
        assertEquals("E2900003DF0102", ByteUtil.toHex(Arrays.copyOfRange(last, 1, last.length)));

        ResponseData unknown = channel.selectApplet(UNKNOWN);
        assertEquals("6A82", ByteUtil.toHex(unknown.body));

        channel.close();
        assertFalse(channel.isSessionOpen());
        assertFalse(channel.isCardConnected());
    }

    @Test
    public void openMobileApiChannels() {
        exercise(open(false, BasicChannelImpl.class));
        // Basic, then logical, with no nfc-ee package installed.
        exercise(open(true, LogicalChannelImpl.class));
    }

    @Test
    public void nxp412Channels() {
        // A 4.1.2 version, even with a suffix, gives the 4.1.0 logical channel class.
        install("com.nxp.nfceeapi.service", "4.1.2_01");
        exercise(open(false, NxpBasicChannel.class));
        exercise(open(true, Nxp410LogicalChannel.class));
    }

    @Test
    public void nxp310Channels() {
        install("com.nxp.nfceeapi.service", "3.1.0");
        exercise(open(false, Nxp310BasicChannel.class));
        exercise(open(true, Nxp310LogicalChannel.class));
    }

    @Test
    public void otherNxpVersionChannels() {
        // The package without the service suffix, at version 1.3, gives the plain NXP classes.
        install("com.nxp.nfceeapi", "1.3");
        exercise(open(false, NxpBasicChannel.class));
        exercise(open(true, NxpLogicalChannel.class));
    }

    @Test
    public void logicalChannelSupportFollowsServiceVersions() {
        // Supported with no service package installed; an OMAPI service at 2.3.2 turns it off, and
        // with OMAPI at 3.0 an nfc-ee service at 2.4.0_02 still keeps it off.
        assertTrue(SmartIoFactory.isLogicalChannelSupported(context));
        install("org.simalliance.openmobileapi.service", "2.3.2");
        assertFalse(SmartIoFactory.isLogicalChannelSupported(context));
        install("org.simalliance.openmobileapi.service", "3.0");
        install("com.nxp.nfceeapi.service", "2.4.0_02");
        assertFalse(SmartIoFactory.isLogicalChannelSupported(context));
    }

    @Test
    public void selectApduForUnknownAppletAnswers6A82() {
        SmartIo io = open(true, LogicalChannelImpl.class);
        ResponseData response = io.transmit(ByteUtil.fromHex("00A4040007A0000003339999"));
        // A raw SELECT APDU on the channel gets the card's 6A82 in a completed exchange.
        assertEquals(3100, response.statusCode);
        assertEquals("6A82", ByteUtil.toHex(response.body));
        io.close();
    }

    @Test
    public void apduBeforeAnySelectReportsNoChannel() {
        install("com.nxp.nfceeapi", "1.3");
        SmartIo io = open(true, NxpLogicalChannel.class);
        ResponseData response = io.transmit(ByteUtil.fromHex("80CA9F7F00"));
        // On the NXP logical channel, an APDU with no applet selected yet gives 3101.
        assertEquals(3101, response.statusCode);
        io.close();
    }

    @Test
    public void channelIsRefusedWithoutEnabledNfc() {
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(false);
        expectRefused(false);
        expectRefused(true);
        install("com.nxp.nfceeapi.service", "4.1.2");
        expectRefused(false);
        expectRefused(true);
        // 3.1.0 basic only needs an adapter to exist
        install("com.nxp.nfceeapi.service", "3.1.0");
        expectRefused(true);
        // The 3.1.0 basic channel opens with NFC disabled and is closed straight away.
        open(false, Nxp310BasicChannel.class).close();
        // With no NFC hardware, even that basic channel is refused.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        expectRefused(false);
    }

    private void expectRefused(boolean logical) {
        try {
            if (logical) {
                SmartIoFactory.createLogicalChannel(context, callback);
            } else {
                SmartIoFactory.createBasicChannel(context, callback);
            }
            // fail throws AssertionError, an Error, so the catch below does not hide a channel
            // that opened.
            fail("channel opened without NFC");
        } catch (Exception e) {
            // Refusal is an exception thrown by the create call itself, not an onError report.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to initialize NFC"));
        }
    }
}
