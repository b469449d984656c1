package com.solrilio.android.tsm2.service;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;

import core.log.util.Logger;

/**
 * Update check: asks the update server for a new version and shows the update dialog.
 */
public class MessageReceiver extends BroadcastReceiver {

	final Logger logger = Logger.getLogger(MessageReceiver.class);

	/** The update server. */
	String url;

	Context context;

	Resources resources;

	Handler handler;

	AlertDialog dialog;

	/** The version, message and upgrade URL of the server's answer. */
	String versionName;

	String updateMessage;

	String upgradeUrl;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		url = System.getProperty("tsm.update.url", "https://nfcstore.example/upgrade/checkVersion");
		resources = context.getResources();
		handler = new UpdateCheckDialogHandler(this);
		new UpdateCheckThread(this).start();
	}

	/**
	 * Opens the url in the browser.
	 */
	void forwardByHttp(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
