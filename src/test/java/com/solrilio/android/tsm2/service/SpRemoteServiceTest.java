package com.solrilio.android.tsm2.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.IBinder;
import android.os.Parcel;

import com.c.a.codec.ByteUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import standin.se.SecureElement;
import standin.server.OtaServer;

/**
 * The SP TSM2 service bound as a client binds it, its calls sent through its binder, the SE
 * reached through SmartIoFactory and the SE stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SpRemoteServiceTest {
	private static final String AMSD = "A0000001515350";
	private static final String SCRIPT = "80E60C000411223344";

	private Application app;
	private ServiceConnection connection;
	private RHGSPTSM2RemoteService service;
	private IBinder binder;
	private final List<Boolean> statuses = new ArrayList<>();
	private final RHGTSM2ServiceError error = new RHGTSM2ServiceError();
	private OtaServer server;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		SecureElement.get().reset();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
		System.setProperty("robolectric.bindRealServices", "true");
	}

	@After
	public void tearDown() {
		// the factories keep an open channel for the next caller: the unbind closes it
		app.unbindService(connection);
		shadowOf(getMainLooper()).idle();
		System.clearProperty("robolectric.bindRealServices");
		if (server != null) {
			System.clearProperty("tsm.kms.url");
			System.clearProperty("tsm.rtsm.url");
			server.stop();
		}
	}

	/** The OTA server of both TSMs, knowing the SP's command F1/S1 and the card's AMSD. */
	private void startServer(String apkToken) throws Exception {
		server = OtaServer.start(apkToken);
		System.setProperty("tsm.kms.url", server.url("/kmsengine/ota"));
		System.setProperty("tsm.rtsm.url", server.url("/rtsm/ota"));
		server.script(SCRIPT);
		server.register("F1", "S1");
		server.amsd(AMSD, "6F0F8407" + AMSD + "A5049F6501FF9000");
		SecureElement.get().install(ByteUtil.fromHex(AMSD));
	}

	/** Binds as a client app does, registering a callback that records its statuses. */
	private void bind() {
		connection = TSM2Client.bind(RHGSPTSM2RemoteService.class, SpRemoteServiceBase.DESCRIPTOR,
				new TSM2CallbackStub() {
					@Override
					public void notifyStatus(boolean status) {
						statuses.add(status);
					}

					@Override
					public void notifyMessage(String message) {
					}

					@Override
					public void notifyFinished() {
					}
				}, b -> {
					binder = b;
					service = ((SpRemoteServiceStub) b).service;
				});
	}

	private byte[] retrieveCplc() throws Exception {
		return TSM2Client.cplc(TSM2Client.call(binder, 4, TSM2Client.request(SpRemoteServiceBase.DESCRIPTOR)), error);
	}

	private boolean executeOtaCommand() throws Exception {
		Parcel in = TSM2Client.command(TSM2Client.request(SpRemoteServiceBase.DESCRIPTOR));
		return TSM2Client.result(TSM2Client.call(binder, 3, in), error);
	}

	@Test
	public void callbackRegisteredOnConnectHearsThatTheSeIsReady() throws Exception {
		bind();

		assertEquals(List.of(true), statuses);
	}

	@Test
	public void retrieveCplcReadsTheCardOnceThenAnswersFromTheCache() throws Exception {
		bind();

		assertArrayEquals(SecureElement.get().getCplc(), retrieveCplc());
		// the card's channel closes, as the agent's reset after an OTA command closes it
		service.secondSmartIo.close();
		assertArrayEquals(SecureElement.get().getCplc(), retrieveCplc());
		assertNull(error.getErrorMessage());
	}

	@Test
	public void executeOtaCommandSelectsTheAmsdRunsTheSeiCommandAndProvisions() throws Exception {
		startServer(WearableConstants.apkToken);
		bind();
		retrieveCplc();

		assertTrue(executeOtaCommand());
		List<String> apdus = new ArrayList<>();
		for (byte[] apdu : SecureElement.get().received()) {
			// the logical channel's number in the class byte aside
			apdu[0] &= (byte) 0xFC;
			apdus.add(ByteUtil.toHex(apdu));
		}
		// the server's record of the AMSD's answer was met; the script ran once for the SEI
		// agent's command and once for the SP's provisioning
		assertEquals(2, Collections.frequency(apdus, SCRIPT));
		assertNull(error.getErrorMessage());
	}

	@Test
	public void executeOtaCommandFailsWithTheErrorFilled() throws Exception {
		startServer("0011223344556677");
		bind();

		assertFalse(executeOtaCommand());
		assertEquals("didn't retrieve cplc before", error.getErrorMessage());
		retrieveCplc();
		assertFalse(executeOtaCommand());
		assertEquals(" token verify failed: 5801", error.getErrorMessage());
	}

	@Test
	public void unsupportedPhoneGetsTheNoticeAndNoCplc() throws Exception {
		ShadowBuild.setFingerprint("generic/sdk_phone_x86/generic_x86:15/AP3A/1:userdebug/test-keys");
		bind();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.unsupported), shadowOf(dialog).getMessage().toString());
		assertNull(retrieveCplc());
		assertTrue(error.getErrorMessage(), error.getErrorMessage().startsWith("Not support the phone"));
	}

	@Test
	public void seThatCannotOpenOffersTheUpdateWhoseOkOpensItsUrl() throws Exception {
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
		bind();

		TSM2Client.assertUpdateDialogOpensItsUrl();
	}
}
