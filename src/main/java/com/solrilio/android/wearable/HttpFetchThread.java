/*
 * Performs one HTTP GET on the given URL. For a 200 reply it stores the body as a UTF-8 string in
 * DeviceConfigManager.downloadedJson, where fetchDeviceList reads it.
 */
package com.solrilio.android.wearable;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

final class HttpFetchThread extends Thread {
	private final String url;

	HttpFetchThread(String url) {
		this.url = url;
	}

	@Override
	public final void run() {
		HttpResponse response = null;
		try {
			HttpClient httpclient = new DefaultHttpClient();

			HttpGet httpGet = new HttpGet(url);
			httpGet.addHeader("Content-Type", "application/json");
			httpGet.addHeader("User-Agent", "imgfornote");
			httpGet.setHeader("Connnection", "Close");
			response = httpclient.execute(httpGet);
			Log.i(DeviceConfigManager.TAG, "Json response to server.");

			int responseStatus = response.getStatusLine().getStatusCode();

			// Any other status leaves downloadedJson as the caller set it, which is null when
			// called from fetchDeviceList.
			if (responseStatus == HttpStatus.SC_OK) {
				DeviceConfigManager.downloadedJson = EntityUtils.toString(
						response.getEntity(), "utf-8");
			}
			Log.d(DeviceConfigManager.TAG, "responseStr: "
					+ DeviceConfigManager.downloadedJson);

		} catch (Exception e) {
			// Network and read errors are only logged; nothing reaches the caller except the
			// unchanged field.
			e.printStackTrace();

			Log.w(DeviceConfigManager.TAG, "failed to update device mode:"
					+ e.getMessage());
		}
	}
}
