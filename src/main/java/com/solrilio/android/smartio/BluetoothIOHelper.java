/*
 * Keeps one process-wide helper built around the adapter of the system BluetoothManager and
 * resolves remote devices by address. The first context passed to getInstance creates the helper;
 * later calls reuse it and only refresh the shared-preferences handle.
 */
package com.solrilio.android.smartio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * 蓝牙类
 */
public final class BluetoothIOHelper {
	
	private static String TAG  = "BTIOHelper";
	private static BluetoothIOHelper instance = null;
	private static String PREFS_NAME = "addressFile";
	private static SharedPreferences prefs = null;
	//用于检索远程蓝牙设备的可调用接口
	private BluetoothAdapter adapter = null;
	private BluetoothManager manager = null;
	private BluetoothAdapter.LeScanCallback scanCallback = null;
	private String deviceAddress = "";
	private String deviceName = "";
	
	private BluetoothIOHelper(Context context) {
		Log.i(TAG, "Begin to BTIOHelper.");
		manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = manager.getAdapter();
	}
		
	public static BluetoothIOHelper getInstance(Context context) {
		Log.i(TAG, "Begin to getInstance.");
		prefs = context.getSharedPreferences(PREFS_NAME, 0);
		if (instance == null) {
			instance = new BluetoothIOHelper(context);
			Log.i(TAG, "Created btk io helper.");
		}
		return instance;
	}
	/**
	 * 通过蓝牙获取远程蓝牙设备对象。
	 * @param btAddress
	 * @return BluetoothDevice
	 */
	public final BluetoothDevice getDevice(final String btAddress) {
			Log.d(TAG, "Buletooth address: " + btAddress);
			// BluetoothAdapter.enable only starts switching the radio on, so this call may still
			// find the adapter off and return null. With no adapter it also returns null.
			// getRemoteDevice throws IllegalArgumentException for a malformed address.
			if (adapter != null && !adapter.isEnabled()) {
				Log.d(TAG, "Bluetooth: " + adapter);
				adapter.enable();
			}
			if (adapter == null || !adapter.isEnabled()) {
				return null;
			}
			return adapter.getRemoteDevice(btAddress);
	}
	
}
