package com.solrilio.android.tsm2.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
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
		SecureElement.get().reset();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
		server = OtaServer.start(WearableConstants.hexValue);
		System.setProperty("tsm.kms.url", server.url("/kmsengine/ota"));
		System.setProperty("tsm.rtsm.url", server.url("/rtsm/ota"));
		server.script(SCRIPT);
		server.register("F1", "S1");
	}

	@After
	public void tearDown() {
		System.clearProperty("tsm.kms.url");
		System.clearProperty("tsm.rtsm.url");
		server.stop();
	}

	/** Delivers the push and lets the SE connect; returns the APDUs the SE received. */
	private List<String> push(String tsmType) {
		Intent intent = new Intent(app, RHGReceiverByXgService.class).putExtra("functionId", "F1")
				.putExtra("parameters", "S1").putExtra("tsmType", tsmType);
		RHGReceiverByXgService service = Robolectric.buildService(RHGReceiverByXgService.class, intent)
				.create().startCommand(0, 1).get();
		shadowOf(getMainLooper()).idle();

		assertFalse(service.seiChannel.isSessionOpen());
		assertTrue(shadowOf(service).isStoppedBySelf());
		List<String> apdus = new ArrayList<>();
		for (byte[] apdu : SecureElement.get().received()) {
			apdus.add(ByteUtil.toHex(apdu));
		}
		return apdus;
	}

	@Test
	public void seiTsmPushRunsTheAgentsCommandWithThePushToken() {
		assertEquals(1, Collections.frequency(push("SEITSM"), SCRIPT));
		assertEquals(XGPushConfig.getToken(app), WearableConstants.unusedText);
	}

	@Test
	public void spTsmPushSelectsTheAmsdAndProvisions() {
		server.amsd(AMSD, "6F0F8407" + AMSD + "A5049F6501FF9000");
		SecureElement.get().install(ByteUtil.fromHex(AMSD));
		// the push's one basic channel serves both steps only where the agent's reset keeps it
		// open: an SE service without logical channels
		PackageInfo omapi = new PackageInfo();
		omapi.packageName = "org.simalliance.openmobileapi.service";
		omapi.versionName = "2.3.2";
		shadowOf(app.getPackageManager()).installPackage(omapi);

		// the SE answers the AMSD's SELECT as the server expects: once for the SEI agent's
		// command, once for the SP's provisioning
		assertEquals(2, Collections.frequency(push("SPTSM"), SCRIPT));
	}

	@Test
	public void unknownTsmTypeAndUnsupportedPhoneEndWithoutASession() {
		assertEquals(List.of(), push("XXTSM"));
		ShadowBuild.setFingerprint("generic/sdk_phone_x86/generic_x86:15/AP3A/1:userdebug/test-keys");
		assertEquals(List.of(), push("SEITSM"));
	}
}
