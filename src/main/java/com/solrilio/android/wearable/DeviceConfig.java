/*
 * Maps wearable device names to device codes, read from an XML list of device elements, each with
 * a code attribute and name children, plus an optional version element. One shared instance is
 * built on the first getInstance call, which loads the list at once. loadDevices can be called
 * again to reload the list after the file changes. getDeviceCode answers lookups from the map and
 * falls back to a six-character name prefix.
 */
package com.solrilio.android.wearable;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class DeviceConfig {
	/**
	 * Created lazily with the first caller's Context; later calls ignore the Context they pass.
	 */
	private static DeviceConfig mInstance = null;
	

	private DeviceConfig(Context context) {
		deviceCodes = new HashMap<String, String>();
		loadDevices(context);
	}

	public static DeviceConfig getInstance(Context context) {
		if (mInstance != null) {
			return mInstance;
		} else {
			mInstance = new DeviceConfig(context);
			Log.i("DeviceConfig", " devices size: "+ mInstance.deviceCodes.size());
			return mInstance;
		}
	}

	/**
	 * Maps name to code, both Strings, and is filled only by loadDevices; a name repeated across
	 * devices keeps the last code read.
	 */
	Map deviceCodes;

	private String version = "1.0.0";

	public final String getVersion() {
		return version;
	}

	public final String getDeviceCode(String deviceName) {
		if (deviceName == null) {
			Log.e("DeviceConfig", "device name is null");
			return null;
		}
		Log.d("DeviceConfig", "device name is :" + deviceName);
		String deviceCode = (String) deviceCodes.get(deviceName);
		if (deviceCode != null) {
			Log.d("DeviceConfig", "device code is :" + deviceCode);
			return deviceCode;
		}
		Log.w("DeviceConfig", "device code is null for  device name:"
				+ deviceName);
		// Example: "ABCDEF-123" with no exact entry is retried as "ABCDEF", while a name of six
		// characters or fewer gets no second try and returns null.
		if (deviceName.length() > 6) {
			String partialDeviceName = deviceName.substring(0, 6);
			Log.d("DeviceConfig", " device sub name:"
					+ partialDeviceName);
			deviceCode = (String) deviceCodes.get(partialDeviceName);
			Log.d("DeviceConfig", "device sub code is :" + deviceCode);
			return deviceCode;
		}
		Log.e("DeviceConfig", "device code not found for  device name:"
				+ deviceName);
		return null;
	}

	public final DeviceConfig loadDevices(Context context) {
		InputStream instreamOpen = null;
		try {
			File f1 = new File(context.getFilesDir(), "wearableDevice.xml");
			// A list saved in the app's files directory takes precedence over the one bundled in
			// assets.
			if (f1.exists()) {
				Log.d("DeviceConfig", "new xml file exist.");
				instreamOpen = new FileInputStream(f1);
			} else {
				Log.d("DeviceConfig", "use assets  xml file.");
				instreamOpen = context.getAssets().open("wearableDevice.xml");
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(instreamOpen);
			Element documentElement = document.getDocumentElement();

			NodeList nl = documentElement.getElementsByTagName("device");
			// Reset only after a successful parse, so a list without a version element reads as
			// 1.0.0, while a parse failure keeps the previous version and codes.
			version = "1.0.0";
			NodeList versions = documentElement.getElementsByTagName("version");
			if (versions.getLength() > 0)
				version = versions.item(0).getTextContent();
			deviceCodes.clear();
			for (int i = 0; i < nl.getLength(); i++) {
				Element device = (Element) nl.item(i);
				String code = device.getAttribute("code");
				NodeList childs = device.getChildNodes();
				for (int j = 0; j < childs.getLength(); j++) {
					Node subNode = childs.item(j);
					if (subNode.getNodeType() == Node.ELEMENT_NODE) {
						Element childElement = (Element) subNode;
						if ("name".equals(childElement.getNodeName())) {
							String name = childElement.getTextContent();
							Log.d("DeviceConfig", "name: " + name
									+ " code: " + code);
							deviceCodes.put(name, code);
						}
					}
				}
			}
		} catch (Exception e) {
			// Errors are only printed: the map keeps whatever it held when the failure happened,
			// and the method still returns this.
			e.printStackTrace();
		} finally {
			if (instreamOpen != null) {
				try {
					instreamOpen.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return this;
	}
}
