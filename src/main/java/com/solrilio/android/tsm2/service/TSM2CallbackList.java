package com.solrilio.android.tsm2.service;

import android.os.RemoteCallbackList;
import android.util.Log;

/**
 * The callbacks registered with a TSM2 service; tells each of them that the SE is open, or why it
 * could not be opened. A failing callback is skipped so the others still hear.
 */
final class TSM2CallbackList extends RemoteCallbackList<ITSM2Callback> {

	void notifyConnected() {
		notifyAll(null);
	}

	void notifyException(final String message) {
		notifyAll(message);
	}

	private void notifyAll(final String message) {
		int n = beginBroadcast();
		for (int i = 0; i < n; i++) {
			try {
				if (message == null) {
					getBroadcastItem(i).onServiceConnected();
				} else {
					getBroadcastItem(i).onException(message);
				}
			} catch (Exception e) {
				Log.e("TSM2CallbackList", "Failed to notify callback: " + e.getMessage());
			}
		}
		finishBroadcast();
	}
}
