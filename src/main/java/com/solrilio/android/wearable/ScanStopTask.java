/*
 * Ends a timed BLE scan and delivers its results; startScan posts it on the main looper to run
 * scanTime ms after the scan begins. It stops the scan if one is running. In manual mode it
 * broadcasts all found devices under the wearable permission. In auto mode it launches the
 * discovered-device activity for each registered app that is not running and whose MAC was seen.
 * It then clears foundDevices for the next scan.
 */
package com.solrilio.android.wearable;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.util.Log;

import com.solrilio.android.tsm2.service.WearableConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

final class ScanStopTask implements Runnable {
	final BLScanService service;

	ScanStopTask(BLScanService service) {
		this.service = service;
	}

	@Override
	public final void run() {
		// When Bluetooth is not ready the scan is left alone and scanning keeps its value.
		boolean isReady = service.isBluetoothReady();
		if (!isReady) {
			Log.d(BLScanService.logTag, "is Ready false, will not stopLeScan");
		} else if (service.bluetoothAdapter != null)
			try {
				if (service.scanning) {
					Log.d(BLScanService.logTag, "stopLeScan.");
					service.bluetoothAdapter.stopLeScan(service);
					service.scanning = false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		else {
			Log.d(BLScanService.logTag, "BluetoothAdapter is null.");
		}

		// commandId holds the most recent command; at 0, as for manual requests and alarm ticks,
		// processing continues even with nothing found. With any other value and an empty list,
		// the run returns here.
		if ((service.foundDevices.size() <= 0)
				&& (service.commandId != 0)) {
			Log.w(BLScanService.logTag,
					"No device found, need not send broadcast in auto scan.");
			return;
		}

		int size = service.registeredApps.size();
		Log.d(BLScanService.logTag, " pkgOfAutoLaunch size:" + size);

		// autoMode comes from the Auto extra of the intent that started this scan.
		if (!service.autoMode) {
			Log.d(BLScanService.logTag,
					"Sending Broadcast, list size:"
							+ service.foundDevices.size());
			Intent broadCast = new Intent();

			// Sends a copy, so clearing foundDevices below cannot affect the extra.
			broadCast.putParcelableArrayListExtra(
					WearableConstants.devicesExtra, new ArrayList(service.foundDevices));
			broadCast.putExtra("com.solrilio.android.tsm2.service.extra.CommandID",
					service.commandId);
			broadCast.setAction(WearableConstants.deviceScanFinishedAction);
			service.appContext.sendBroadcast(broadCast,
					BLScanService.wearablePermission);
			Log.d(BLScanService.logTag, "Sent to Broadcast...");
		} else {
			Iterator iterator = service.registeredApps.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				final String mac = (String) entry.getKey();
				DeviceRecord record = (DeviceRecord) entry.getValue();
				// Apps already running as a task's top or base activity are not launched again.
				boolean isRunning = service.isAppRunning(record.packageName);
				if (!isRunning) {
					Log.d(BLScanService.logTag, "register mac:" + mac);

					BluetoothDevice btDevice = null;
					// 如果没有发现设备 或者 过滤条件为空返回NULL

					if (service.foundDevices == null
							|| service.foundDevices.size() == 0 || mac == null) {
					} else {
						// 遍历列表找到设备
						for (int j = 0; j < service.foundDevices.size(); j++) {
							// Matches the registered MAC against the found devices ignoring case;
							// the first match wins.
							BluetoothDevice foundDevice = (BluetoothDevice) service.foundDevices
									.get(j);
							if ((foundDevice.getAddress())
									.equalsIgnoreCase(mac)) {
								Log.w(BLScanService.logTag,
										"found device address:" + mac);
								btDevice = foundDevice;

								break;
							}
						}

						// if not found, the device stays null
						if (btDevice == null)
							Log.w(BLScanService.logTag,
									"not found device address:" + mac);
					}

					if (btDevice != null) {
						try {
							Log.d(BLScanService.logTag, "start to activity: "
									+ record.packageName);
							ArrayList devices = new ArrayList();
							devices.add(btDevice);
							Intent activityIntent = new Intent();
							activityIntent.putParcelableArrayListExtra(
									WearableConstants.devicesExtra, devices);

							activityIntent
									.setAction(WearableConstants.deviceDiscoveredAction);
							// The intent names only an action, not record.packageName.
							// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
							// non-activity context.
							activityIntent
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// After a launch, lastLaunchTime makes startScan skip auto scans for
							// the next two minutes.
							service.appContext.startActivity(activityIntent);
							// set time to query
							service.lastLaunchTime = System.currentTimeMillis();
						} catch (Exception ex) {
							ex.printStackTrace();
							Log.e(BLScanService.logTag,
									"Failed to launch APK:" + record.packageName);
						}
					}
				} else {
					Log.d(BLScanService.logTag,
							"APK is running now, don't start again:"
									+ record.packageName);
				}
			}
		}

		// Clearing here lets the next scan start empty; addFoundDevice deduplicates only within
		// one scan.
		if (service.foundDevices != null) {
			service.foundDevices.clear();
		}
	}
}
