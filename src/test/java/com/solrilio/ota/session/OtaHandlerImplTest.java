/*
 * Runs OtaHandler sessions built by OtaHandlerFactory against OtaServer and SecureElement, then
 * checks which APDUs reached the SE or which message a failing session throws. setUp resets the
 * SE, turns NFC on, starts the server with the app token, points the KMS and RTSM URL properties
 * at it, loads a two-batch script and registers F1 / S1. Channels come from SmartIoFactory and
 * become usable only once the main looper has run the service's connect callback, which open()
 * waits for. tearDown closes every channel a test opened.
 */
package com.solrilio.ota.session;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.c.a.codec.ByteUtil;
import com.c.a.net.HttpTransport;
import com.c.a.net.apache.ApacheHttpTransport;
import com.seapi.core.base.net.channel.SeiChannel;
import com.solrilio.android.se.channel.SmartIoCallback;
import com.solrilio.android.se.channel.SmartIoFactory;
import com.solrilio.android.tsm2.service.SeiAgentImpl;
import com.solrilio.android.tsm2.service.WearableConstants;
import com.solrilio.ota.protocol.OtaCommandParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.se.SecureElement;
import standin.server.OtaServer;

/**
 * The OTA sessions of OtaHandlerImpl against the stand-in OTA server and the stand-in SE, over
 * ApacheHttpTransport and the channels that SmartIoFactory opens.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaHandlerImplTest {

    /**
     * Fallback URLs that handler() uses only when the matching property is unset; setUp sets both,
     * so tests reach the local server.
     */
    private static final String KMS = "https://kms.tsm.example/kmsengine/ota";
    private static final String RTSM = "https://rtsm.tsm-service.example/rtsm/ota";
    private static final String AMSD = "A0000001515350";
    /**
     * SELECT answer the server records for the AMSD in the success test; the failure case records
     * a bare 9000 instead.
     */
    private static final String AMSD_FCI = "6F0F8407A0000001515350A5049F6501FF9000";
    /**
     * Default script: the first batch joins these two APDUs with a space, and the second batch is
     * BATCH2 alone.
     */
    private static final String[] BATCH1 = {"80E60C000411223344", "80E2900003DF0102"};
    private static final String BATCH2 = "80F00F0100";

    private Context context;
    private OtaServer server;
    /**
     * Every channel open() returned, closed in tearDown.
     */
    private final List<SeiChannel> channels = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Reset first, so received() lists only this test's APDUs.
        SecureElement.get().reset();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
        server = OtaServer.start(WearableConstants.apkToken);
        System.setProperty("tsm.kms.url", server.url("/kmsengine/ota"));
        System.setProperty("tsm.rtsm.url", server.url("/rtsm/ota"));
        server.script(String.join(" ", BATCH1), BATCH2);
        server.register("F1", "S1");
    }

    @After
    public void tearDown() {
        for (SeiChannel channel : channels) {
            channel.close();
        }
        System.clearProperty("tsm.kms.url");
        System.clearProperty("tsm.rtsm.url");
        server.stop();
    }

    private SeiChannel open(boolean logical) {
        List<SeiChannel> connected = new ArrayList<>();
        SmartIoCallback callback = new SmartIoCallback() {
            @Override
            public void onError(Throwable e) {
                // Any channel error fails the test at once instead of leaving connected empty.
                throw new AssertionError(e);
            }

            @Override
            public void onConnected(SeiChannel smartIo) {
                connected.add(smartIo);
            }
        };
        SeiChannel io = logical ? SmartIoFactory.createLogicalChannel(context, callback)
                : SmartIoFactory.createBasicChannel(context, callback);
        // SEService posts its connect callback to the main looper, so the channel connects only
        // during this idle; exactly one onConnected is expected.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, connected.size());
        channels.add(io);
        return io;
    }

    private static OtaHandler handler(String property, String url, SeiChannel channel, String token) {
        // The property overrides the fallback URL, so setUp's server address is used.
        HttpTransport http = new ApacheHttpTransport(System.getProperty(property, url),
                WearableConstants.timeoutMs);
        return OtaHandlerFactory.create(http, channel, token, "1.0");
    }

    private static OtaCommandParams params(String functionId, String parameters) {
        OtaCommandParams params = new OtaCommandParams();
        params.functionId = functionId;
        params.parameters = parameters;
        return params;
    }

    /** The APDUs the SE received, hex, with the channel number taken off the CLA. */
    private static List<String> received() {
        List<String> out = new ArrayList<>();
        for (byte[] apdu : SecureElement.get().received()) {
            // Masks out the channel bits that SeChannel.send ORs into the CLA: a command with CLA
            // 80 sent on channel 1 arrives as 81, and 81 & FC gives 80 again, so APDUs compare
            // equal whatever channel carried them; substring(2) drops the original first byte.
            out.add(String.format("%02X", apdu[0] & 0xFC) + ByteUtil.toHex(apdu).substring(2));
        }
        return out;
    }

    private static int count(List<String> apdus, String apdu) {
        return Collections.frequency(apdus, apdu);
    }

    @Test
    public void provisionRunsTheServersScriptOnTheSe() throws Exception {
        OtaHandler kms = handler("tsm.kms.url", KMS, open(false), WearableConstants.apkToken);

        assertTrue(kms.provision(params("F1", "S1"), WearableConstants.getDeviceInfo(context),
                SecureElement.get().getCplc(), "push"));

        // Equality, not counts: the SE got exactly the scripted APDUs in batch order, and no other
        // APDU reached it.
        assertEquals(List.of(BATCH1[0], BATCH1[1], BATCH2), received());
    }

    @Test
    public void sessionFailures() throws Exception {
        SeiChannel basic = open(false);
        OtaHandler kms = handler("tsm.kms.url", KMS, basic, WearableConstants.apkToken);
        // an APDU whose response is not the expected one ends the batch and goes to the
        // exception command: the call fails with the SE's status word
        server.script("80E2900003DF0102 00A4040007A0000003339999 " + BATCH2, BATCH1[0]);
        Exception e = assertThrows(Exception.class, () -> kms.provision(params("F1", "S1"), null,
                SecureElement.get().getCplc(), "push"));
        assertEquals("APDU Exception: 6A82", e.getMessage());
        // Neither the APDU after the failing SELECT nor the second batch reached the SE, so the
        // session stopped at the failure.
        assertEquals(0, count(received(), BATCH2) + count(received(), BATCH1[0]));

        // a token that the server does not accept: initSession is refused
        OtaHandler stranger = handler("tsm.kms.url", KMS, basic, "0011223344556677");
        e = assertThrows(Exception.class, () -> stranger.provision(params("F1", "S1"), null,
                SecureElement.get().getCplc(), "push"));
        // Compared whole, so the leading space and the server's code must both match.
        assertEquals(" token verify failed: 5801", e.getMessage());

        // the SE answers the SELECT of the AMSD otherwise than the server's record
        server.amsd(AMSD, "9000");
        SecureElement.get().install(ByteUtil.fromHex(AMSD));
        // The RTSM handler works over a new logical channel, and the agent over the basic channel
        // opened above.
        OtaHandler rtsm = handler("tsm.rtsm.url", RTSM, open(true), WearableConstants.apkToken);
        e = assertThrows(Exception.class, () -> rtsm.selectOta(new SeiAgentImpl(basic, context),
                params("F1", "S1"), null, SecureElement.get().getCplc(), "push"));
        assertEquals("SE info is not coincident with database:6056", e.getMessage());
    }

    @Test
    public void transportStaysUsableAfterAnHttpError() throws Exception {
        // The base path /kmsengine is not served; the same transport object is reused after the
        // error.
        HttpTransport http = new ApacheHttpTransport(server.url("/kmsengine"), WearableConstants.timeoutMs);
        OtaHandler kms = OtaHandlerFactory.create(http, open(false), WearableConstants.apkToken, "1.0");
        // a path that the server does not serve: the CPLC notice and initSession get 404
        kms.getCplc();
        // getCplc above returned without throwing despite its 404; provision then fails with the
        // HTTP status in its message.
        Exception e = assertThrows(Exception.class, () -> kms.provision(params("F1", "S1"), null,
                SecureElement.get().getCplc(), "push"));
        assertEquals(" Http error code: 404", e.getMessage());

        // Repointing the same transport at the served path lets the same handler's next provision
        // succeed.
        http.setUrl(server.url("/kmsengine/ota"));
        assertTrue(kms.provision(params("F1", "S1"), WearableConstants.getDeviceInfo(context),
                SecureElement.get().getCplc(), "push"));
    }

    @Test
    public void selectOtaSelectsRunsTheAgentAndProvisions() throws Exception {
        // Recording the FCI as the expected SELECT answer and installing the AMSD on the SE make
        // the two agree.
        server.amsd(AMSD, AMSD_FCI);
        SecureElement.get().install(ByteUtil.fromHex(AMSD));
        OtaHandler rtsm = handler("tsm.rtsm.url", RTSM, open(true), WearableConstants.apkToken);
        // The agent gets a basic channel of its own, apart from the handler's logical one.
        SeiAgentImpl agent = new SeiAgentImpl(open(false), context);

        assertTrue(rtsm.selectOta(agent, params("F1", "S1"), WearableConstants.getDeviceInfo(context),
                agent.getCplc(), "push"));

        // the SELECT answered as the server's record says (else 6056); the script ran once for
        // the agent's command and once for the SP's provisioning
        assertEquals(2, count(received(), BATCH2));
    }

    @Test
    public void provisionWithoutSpRunsASession() throws Exception {
        OtaHandler kms = handler("tsm.kms.url", KMS, open(false), WearableConstants.apkToken);

        assertTrue(kms.provisionWithoutSp("scheme1", null, WearableConstants.getDeviceInfo(context)));

        // The script ran once, so BATCH2 reached the SE one time.
        assertEquals(1, count(received(), BATCH2));
    }

    @Test
    public void getCplcReadsTheSe() {
        OtaHandler kms = handler("tsm.kms.url", KMS, open(false), WearableConstants.apkToken);

        // The handler's CPLC must equal the value SecureElement holds.
        assertArrayEquals(SecureElement.get().getCplc(), kms.getCplc());
    }
}
