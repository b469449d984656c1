/*
 * Binds RHGSEITSM2RemoteService through TSM2Client and exercises its transactions by code: 1
 * registers a callback, 2 drops one, 3 and 4 run OTA sessions, and 5 reads the CPLC. setUp clears
 * the shared SecureElement, enables NFC, starts an OtaServer for F1/S1 and sets
 * robolectric.bindRealServices. tearDown unbinds every recorded connection and idles the looper
 * before clearing the properties and stopping the server. Each reply parcel refills the shared
 * RHGTSM2ServiceError, and scriptRuns counts how often SCRIPT reached the SE.
 */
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
 * The SEI TSM2 service bound as a client binds it, its calls sent through its binder, the SE
 * reached through SmartIoFactory and the SE stand-ins, the sessions run by the stand-in OTA server.
 */
@RunWith(RobolectricTestRunner.class)
public class SeiRemoteServiceTest {
	private static final String SCRIPT = "80E2900003DF0102";

	private Application app;
	/**
	 * Every bind adds its connection here, so tearDown can unbind each one even when a test binds
	 * several clients.
	 */
	private final List<ServiceConnection> connections = new ArrayList<>();
	/**
	 * Set on each connect; after several binds it holds the latest binder, which every call below
	 * uses.
	 */
	private IBinder binder;
	private final List<String> heard = new ArrayList<>();
	/**
	 * One error object is reused by all calls and overwritten by each reply, which
	 * serverRefusalFailsWithTheErrorFilled relies on after planting a stale message.
	 */
	private final RHGTSM2ServiceError error = new RHGTSM2ServiceError();
	private OtaServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		SecureElement.get().reset();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
		startServer(WearableConstants.apkToken);
		System.setProperty("robolectric.bindRealServices", "true");
	}

	@After
	public void tearDown() {
		connections.forEach(app::unbindService);
		// Idling runs the unbinds' work on the main looper before the properties and the server go
		// away.
		shadowOf(getMainLooper()).idle();
		System.clearProperty("robolectric.bindRealServices");
		System.clearProperty("tsm.kms.url");
		server.stop();
	}

	/**
	 * Starts a server that expects apkToken, points tsm.kms.url at it and gives it SCRIPT for
	 * F1/S1; a test may call it again after stopping the first server.
	 */
	private void startServer(String apkToken) throws Exception {
		server = OtaServer.start(apkToken);
		System.setProperty("tsm.kms.url", server.url("/kmsengine/ota"));
		server.script(SCRIPT);
		server.register("F1", "S1");
	}

	private void bind() {
		bind(heard);
	}

	/** Binds as one more client, registering a callback that records what it hears. */
	private TSM2CallbackStub bind(List<String> heard) {
		TSM2CallbackStub callback = new TSM2CallbackStub() {
			@Override
			public void notifyStatus(boolean status) {
				heard.add("status " + status);
			}

			@Override
			public void notifyMessage(String message) {
				heard.add(message);
			}

			@Override
			public void notifyFinished() {
			}
		};
		connections.add(TSM2Client.bind(RHGSEITSM2RemoteService.class, RemoteServiceBase.DESCRIPTOR, callback,
				b -> binder = b));
		return callback;
	}

	private byte[] getCplc() throws Exception {
		// Transaction 5 answers the CPLC followed by the error, which TSM2Client.cplc reads in
		// that order.
		return TSM2Client.cplc(TSM2Client.call(binder, 5, TSM2Client.request(RemoteServiceBase.DESCRIPTOR)), error);
	}

	private boolean executeOta() throws Exception {
		// TSM2Client.command appends the F1/S1 RHGData after the interface token; transaction 3
		// answers a boolean and then the error.
		Parcel in = TSM2Client.command(TSM2Client.request(RemoteServiceBase.DESCRIPTOR));
		return TSM2Client.result(TSM2Client.call(binder, 3, in), error);
	}

	private boolean executeOtaTemp() throws Exception {
		Parcel in = TSM2Client.request(RemoteServiceBase.DESCRIPTOR);
		// Transaction 4 takes two strings instead of an RHGData; the second is written as null.
		in.writeString("scheme1");
		in.writeString(null);
		return TSM2Client.result(TSM2Client.call(binder, 4, in), error);
	}

	private static int scriptRuns() {
		int n = 0;
		for (byte[] apdu : SecureElement.get().received()) {
			// Only exact hex matches count, so other APDUs a session sends leave the number
			// unchanged.
			n += ByteUtil.toHex(apdu).equals(SCRIPT) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void callbackRegisteredOnConnectHearsTheSeIsOpenAndTheCplcIsRead() throws Exception {
		bind();

		// Registering on connect, with the SE open, sends this one client a single "status true".
		assertEquals(List.of("status true"), heard);
		assertArrayEquals(SecureElement.get().getCplc(), getCplc());
		assertNull(error.getErrorMessage());
	}

	@Test
	public void eachRegistrationOnceOpenTellsEveryRegisteredCallback() throws Exception {
		List<String> second = new ArrayList<>();
		List<String> third = new ArrayList<>();
		TSM2CallbackStub first = bind(heard);
		bind(second);
		// The second registration reaches both clients: the first now holds two notices and the
		// second one.
		assertEquals(List.of("status true", "status true"), heard);
		assertEquals(List.of("status true"), second);

		Parcel in = TSM2Client.request(RemoteServiceBase.DESCRIPTOR);
		in.writeStrongBinder(first);
		// Transaction 2 with the first callback drops it: the third bind then reaches the second
		// and third lists but leaves the first at two.
		TSM2Client.call(binder, 2, in);
		bind(third);
		assertEquals(List.of("status true", "status true"), heard);
		assertEquals(List.of("status true", "status true"), second);
		assertEquals(List.of("status true"), third);
	}

	@Test
	public void executeOtaRunsASession() throws Exception {
		bind();

		assertTrue(executeOta());
		assertEquals(1, scriptRuns());
		assertNull(error.getErrorMessage());
	}

	@Test
	public void executeOtaTempRunsASession() throws Exception {
		bind();

		assertTrue(executeOtaTemp());
		assertEquals(1, scriptRuns());
		assertNull(error.getErrorMessage());
	}

	@Test
	public void serverRefusalFailsWithTheErrorFilled() throws Exception {
		server.stop();
		// A server expecting a different token refuses the session, so the calls return false with
		// the server's message in the error.
		startServer("0011223344556677");
		bind();

		assertFalse(executeOta());
		assertEquals(" token verify failed: 5801", error.getErrorMessage());
		// The stale message shows that executeOtaTemp writes its own error instead of leaving the
		// previous one.
		error.setError(Exception.class, "stale");
		assertFalse(executeOtaTemp());
		assertEquals(" token verify failed: 5801", error.getErrorMessage());
		// Neither refused session brought SCRIPT to the SE.
		assertEquals(0, scriptRuns());
	}

	@Test
	public void unsupportedPhoneGetsTheNotice() throws Exception {
		ShadowBuild.setFingerprint("generic/sdk_phone_x86/generic_x86:15/AP3A/1:userdebug/test-keys");
		bind();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.unsupported), shadowOf(dialog).getMessage().toString());
		// The returned CPLC is ignored; only the error this call fills matters here.
		getCplc();
		assertTrue(error.getErrorMessage(), error.getErrorMessage().startsWith("Not support the phone"));
	}

	@Test
	public void seThatCannotOpenOffersTheUpdateAndFailsTheCalls() throws Exception {
		// With NFC off the SE cannot open, and the bind brings up the update dialog.
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
		bind();

		TSM2Client.assertUpdateDialogOpensItsUrl();

		assertNull(getCplc());
		assertTrue(error.getErrorMessage(), error.getErrorMessage().contains("NFC"));
		// the client registered after the failed open: the retry's failure reaches it
		assertTrue(heard.toString(), heard.size() == 1 && heard.get(0).contains("NFC"));
		// OTA calls fail for the same NFC reason as the CPLC read.
		assertFalse(executeOta());
		assertTrue(error.getErrorMessage(), error.getErrorMessage().contains("NFC"));
	}
}
