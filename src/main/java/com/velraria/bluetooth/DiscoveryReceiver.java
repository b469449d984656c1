/*
 * Handles discovery broadcasts for a link. When a found device's name equals the link's
 * deviceName, it stops discovery, stores the device in remoteDevice and wakes a thread waiting on
 * discoveryLock. When discovery finishes, it wakes that waiter either way and leaves remoteDevice
 * unchanged.
 */
package com.velraria.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class DiscoveryReceiver extends BroadcastReceiver {
	final BluetoothLink link;

	DiscoveryReceiver(BluetoothLink link) {
		this.link = link;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("android.bluetooth.device.action.FOUND".equals(action)) {
			BluetoothDevice device = (BluetoothDevice) intent
					.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
			String scanned = "Scanned device name = " + device.getName()
					+ " addr : " + device.getAddress();

			// Devices with no name are skipped, so a null deviceName never matches.
			if (device.getName() != null && device.getName().equals(link.deviceName)) {

				link.adapter.cancelDiscovery();
				link.remoteDevice = device;
				synchronized (link.discoveryLock) {
					link.discoveryLock.notify();
				}
			}
		} else if ("android.bluetooth.adapter.action.DISCOVERY_FINISHED"
				.equals(action)) {
			String failure = "Fail to find device " + link.deviceName
					+ " !!";
			synchronized (link.discoveryLock) {
				link.discoveryLock.notify();
			}
		}
	}
}
