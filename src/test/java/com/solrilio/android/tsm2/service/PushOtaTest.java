/*
 * Drives RHGReceiverByXgService through Robolectric with an intent carrying functionId, parameters
 * and tsmType, and checks what the SE received afterwards. setUp clears the shared SecureElement
 * and turns NFC on. It also starts an OtaServer that knows the command F1/S1 and its script, and
 * points tsm.kms.url and tsm.rtsm.url at it; tearDown clears both properties and stops the server.
 * push starts the service and drains the main looper. It then asserts that both channels are
 * closed and that the service stopped itself, and returns the received APDUs as hex.
 */
package com.solrilio.android.tsm2.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.c.a.codec.ByteUtil;
import com.tencent.android.tpush.XGPushConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import standin.se.SecureElement;
import standin.server.OtaServer;

/**
 * A push started on RHGReceiverByXgService as Android starts it: the command runs on the SE that
 * SmartIoFactory opens, against the stand-in OTA server, and the channel is closed.
 */
@RunWith(RobolectricTestRunner.class)
public class PushOtaTest {
	private static final String AMSD = "A0000001515350";
	private static final String SCRIPT = "80E2900003DF0102";

	private Application app;
	private OtaServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// SecureElement.get() is one instance shared across tests, so its received APDUs and
		// installed applets must be cleared before each test.
		SecureElement.get().reset();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
		server = OtaServer.start(WearableConstants.apkToken);
		System.setProperty("tsm.kms.url", server.url("/kmsengine/ota"));
		System.setProperty("tsm.rtsm.url", server.url("/rtsm/ota"));
		// The server answers F1/S1 with SCRIPT, so each session it runs should bring SCRIPT to the
		// SE once.
		server.script(SCRIPT);
		server.register("F1", "S1");
	}

	@After
	public void tearDown() {
		System.clearProperty("tsm.kms.url");
		System.clearProperty("tsm.rtsm.url");
		server.stop();
	}

	/**
	 * Delivers the push and lets the SE connect; sees the push's channels closed and returns the
	 * APDUs the SE received.
	 */
	private List<String> push(String tsmType, String functionId) {
		Intent intent = new Intent(app, RHGReceiverByXgService.class).putExtra("functionId", functionId)
				.putExtra("parameters", "S1").putExtra("tsmType", tsmType);
		RHGReceiverByXgService service = Robolectric.buildService(RHGReceiverByXgService.class, intent)
				.create().startCommand(0, 1).get();
		// Idling the main looper runs what the service posted there, so the checks below see the
		// finished push.
		shadowOf(getMainLooper()).idle();

		assertFalse(service.seiChannel.isSessionOpen());
		// logicalChannel is null when none was opened, so either null or closed passes.
		assertTrue(service.logicalChannel == null || !service.logicalChannel.isSessionOpen());
		assertTrue(shadowOf(service).isStoppedBySelf());
		List<String> apdus = new ArrayList<>();
		for (byte[] apdu : SecureElement.get().received()) {
			apdus.add(ByteUtil.toHex(apdu));
		}
		return apdus;
	}

	@Test
	public void seiTsmPushRunsTheAgentsCommandWithThePushToken() {
		assertEquals(1, Collections.frequency(push("SEITSM", "F1"), SCRIPT));
		// The push also leaves the XG push token equal to WearableConstants.pushToken.
		assertEquals(XGPushConfig.getToken(app), WearableConstants.pushToken);
	}

	@Test
	public void spTsmPushRunsTheAgentOnTheBasicChannelAndProvisionsOnALogicalOne() {
		server.amsd(AMSD, "6F0F8407" + AMSD + "A5049F6501FF9000");
		SecureElement.get().install(ByteUtil.fromHex(AMSD));

		// the SE answers the AMSD's SELECT as the server expects; the SEI agent's command comes on
		// the basic channel, the SP's provisioning on logical channel 1
		List<String> apdus = push("SPTSM", "F1");
		assertEquals(1, Collections.frequency(apdus, SCRIPT));
		// SCRIPT.substring(2) drops the leading "80", so this expects "81E2900003DF0102" exactly
		// once.
		assertEquals(1, Collections.frequency(apdus, "81" + SCRIPT.substring(2)));
	}

	@Test
	public void pushThatEndsFalseLetsTheNextPushRun() {
		// An empty functionId ends the push with nothing sent; the second push on the same SE
		// still runs, so the failed one left no session open.
		assertEquals(List.of(), push("SEITSM", ""));
		assertEquals(List.of(SCRIPT), push("SEITSM", "F1"));
	}

	@Test
	public void unknownTsmTypeAndUnsupportedPhoneEndWithoutASession() {
		// An unrecognised tsmType sends nothing; the fingerprint is then changed, and the same
		// SEITSM push that succeeds elsewhere sends nothing either.
		assertEquals(List.of(), push("XXTSM", "F1"));
		ShadowBuild.setFingerprint("generic/sdk_phone_x86/generic_x86:15/AP3A/1:userdebug/test-keys");
		assertEquals(List.of(), push("SEITSM", "F1"));
	}
}
