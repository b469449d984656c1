/*
 * Refreshes the device list from a remote server. updateDeviceConfig sends the local list version
 * with app and device details in a GET request, then waits for the HTTP thread to put the JSON
 * reply in downloadedJson. It turns that JSON into the XML format DeviceConfig reads and writes it
 * beside the live file. It then swaps the new file in and makes the shared DeviceConfig reload.
 */
package com.solrilio.android.wearable;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.util.Xml;

import com.solrilio.android.tsm2.service.R;
import com.solrilio.android.tsm2.service.TimedExecutor;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.xmlpull.v1.XmlSerializer;

public final class DeviceConfigManager {
	static String TAG = "DeviceConfigManager";
	/** The device list the last fetch got, a JSON array; HttpFetchThread sets it. */
	static String downloadedJson = null;

	/**
	 * Returns the raw JSON body, or null when the request fails or answers with a status other
	 * than 200, because the field is cleared before the fetch starts.
	 */
	private static String fetchDeviceList(Context context, String loacalVersion)
			throws PackageManager.NameNotFoundException {
		Log.i(TAG, "begin update device mode FormNFCStroe");
		downloadedJson = null;

		String packageName = context.getPackageName();
		String model = Build.MODEL;
		// Spaces in the model are escaped because the model goes into the query string as is.
		if (model != null && model.length() > 0 && model.indexOf(" ") != -1) {

			model = model.replace(" ", "%20");
			Log.i(TAG, "replace model: " + model);
		}

		// Throws NameNotFoundException if the package lookup fails, which updateDeviceConfig
		// catches and reports as false.
		String versionName = context.getPackageManager().getPackageInfo(
				packageName, 0).versionName;

		int versionCode = context.getPackageManager().getPackageInfo(
				packageName, 0).versionCode;

		String versiontype = context.getResources().getString(
				R.string.versiontype);
		String versionOs = Build.VERSION.RELEASE;

		Log.i(TAG, "loacalVersion: " + loacalVersion);

		String xmlUpdateReqUrl;
		// The tsm.devicelist.url system property, when set, replaces the default base address.
		xmlUpdateReqUrl = System.getProperty("tsm.devicelist.url",
				"http://nfcstore.example/upgrade/upgradeOta")
				+ "?packageName="
				+ packageName
				+ "&model="
				+ model
				+ "&versionName="
				+ versionName
				+ "&versionCode="
				+ versionCode
				+ "&versionType="
				+ versiontype
				+ "&versionOs=" + versionOs
				+ "&cmdId=upgrade_device&deviceVersion=" + loacalVersion;
		Log.d(TAG, "Update werable device xmlUpdateReqUrl: " + xmlUpdateReqUrl);

		TimedExecutor executor = new TimedExecutor(10L);
		HttpFetchThread fetchThread = new HttpFetchThread(
				xmlUpdateReqUrl);
		try {
			// The fetch writes its result into the static downloadedJson rather than returning it.
			executor.execute(fetchThread);
			executor.await();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Failed to download xml file,error msg: "
					+ e.getMessage());
		}

		return downloadedJson;
	}

	public static boolean updateDeviceConfig(Context context) {
		String loacalVersion = DeviceConfig.getInstance(context).getVersion();
		String result = null;
		try {
			result = fetchDeviceList(context, loacalVersion);
			if (result == null)
				return false;
			Log.i(TAG, "begin to update local xml file: " + result);
			// Element 0 is expected to carry the version, and every later element a tag, a code
			// and a deviceList.
			JSONArray json = new JSONArray(result);
			// The list is written to a side file and replaces the live one only once it is whole.
			File file = new File(context.getFilesDir(), "wearableDevice.xml.tmp");

			if (!file.exists()) {
				Log.d(TAG, "create New File...");
				file.createNewFile();
			}

			FileOutputStream fileos = null;
			try {
				fileos = new FileOutputStream(file);
				XmlSerializer serializer = Xml.newSerializer();
				serializer.setOutput(fileos, "UTF-8");
				serializer.startDocument("UTF-8", true);
				serializer.startTag(null, "devices");

				Log.d(TAG, "Retrieve object lenght: " + json.length());
				for (int i = 0; i < json.length(); i++) {
					Log.d(TAG, "i: " + i);
					if (i != 0) {
						// fails for an entry without a tag
						json.getJSONObject(i).getString("tag");

						String code = json.getJSONObject(i).getString("code");
						serializer.startTag(null, "device");
						serializer.attribute("", "code", code);

						String deviceList = json.getJSONObject(i).getString(
								"deviceList");

						// Example: a deviceList of ["W1","W2"] becomes W1,W2 and yields two name
						// elements; text after a comma, including a leading space, is kept as is.
						deviceList = deviceList.replace("[", "")
								.replace("]", "").replace("\"", "");
						String[] names = deviceList.split(",");
						for (int j = 0; j < names.length; j++) {
							String device = names[j];
							Log.i(TAG, "String device: " + device);
							serializer.startTag(null, "name");
							serializer.text(device);
							serializer.endTag(null, "name");

						}
						serializer.endTag(null, "device");
					} else {
						String version = json.getJSONObject(i).get(
								"version").toString();
						serializer.startTag(null, "version");
						serializer.text(version);
						serializer.endTag(null, "version");
					}
				}
				serializer.endTag(null, "devices");
				serializer.endDocument();
				serializer.flush();

			} catch (Exception e) {
				e.printStackTrace();
				// Rethrown so the outer catch returns false before the rename, leaving the live
				// file untouched.
				throw e;

			} finally {
				try {
					if (fileos != null)
						fileos.close();
				} catch (Exception e) {
				}
			}
			// The temp file is closed by this point, so the live name is given a fully written
			// list.
			file.renameTo(new File(context.getFilesDir(), "wearableDevice.xml"));
			Log.d(TAG, "refresh device config");
			// Reloads the shared instance so getDeviceCode sees the new codes without a restart.
			DeviceConfig.getInstance(context).loadDevices(context);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
