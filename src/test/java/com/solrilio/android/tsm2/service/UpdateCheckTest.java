/*
 * Checks the update flow started by a broadcast to MessageReceiver. A WebServer serves version 2.1
 * with two description lines and an upgrade URL, and tsm.update.url points the check at one of its
 * paths. A dialog appears only when the reply is the update JSON; it lists the version and each
 * description line, and its positive button starts an ACTION_VIEW for the server's upgradeUrl.
 */
package com.solrilio.android.tsm2.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.WebServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	private Application app;
	private WebServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new WebServer();
		server.versionName = "2.1";
		server.upgradeUrl = "https://nfcstore.example/apk/tsm2.apk";
		server.description.add("Faster cards");
		server.description.add("Fewer bugs");
	}

	@After
	public void tearDown() {
		System.clearProperty("tsm.update.url");
		server.stop();
	}

	/**
	 * Sends the check to MessageReceiver as a client app does, by its name, resolved from the
	 * manifest; waits for its thread and the dialog handler.
	 */
	private AlertDialog check(String path) throws InterruptedException {
		System.setProperty("tsm.update.url", server.url(path));
		app.sendBroadcast(new Intent().setClassName("com.solrilio.android.tsm2.service",
				"com.solrilio.android.tsm2.service.MessageReceiver"));
		shadowOf(Looper.getMainLooper()).idle();
		// The check runs on an UpdateCheckThread; joining every such thread, for up to 5 seconds
		// each, makes sure the reply has been handled before the dialog is looked for.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof UpdateCheckThread) {
				t.join(5000);
			}
		}
		// The dialog handler may post with a delay, so the looper is advanced 200 ms before the
		// latest dialog is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void checkShowsTheServersVersionAndOkOpensTheUpgradeUrl() throws Exception {
		AlertDialog dialog = check("/upgrade/checkVersion");

		assertEquals(app.getString(R.string.update_title), shadowOf(dialog).getTitle().toString());
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.contains("New version: 2.1")
				&& message.contains("Faster cards\n") && message.contains("Fewer bugs\n"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(server.upgradeUrl, view.getDataString());
	}

	@Test
	public void replyThatIsNotTheUpdateJsonShowsNoDialog() throws Exception {
		// This path answers with something other than the version JSON, so no dialog is shown and
		// getLatestAlertDialog returns null.
		assertNull(check("/upgrade/upgradeOta"));
	}
}
