/*
 * Runs Bluetooth LE scans on request and, in auto mode, launches registered apps when their
 * wearable is seen. onStartCommand dispatches on the command ID extra. Command 0 runs one timed
 * scan. Commands 1 and 5 schedule a repeating AlarmManager alarm that restarts this service with
 * command 0 and the Auto flag, and 5 also registers a MAC-to-package record. Commands 10 and 15
 * cancel the alarm. startScan posts a ScanStopTask on the main looper before calling startLeScan;
 * onLeScan collects matching devices into foundDevices, which ScanStopTask reads, reports and
 * clears when the scan time runs out. ScanStopTask reads the scanning flag, foundDevices,
 * registeredApps, autoMode, commandId and lastLaunchTime through package access.
 */
package com.solrilio.android.wearable;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The Class BLScanService.
 */
public class BLScanService extends Service implements BluetoothAdapter.LeScanCallback {

	/** The log tag. */
	static final String logTag = BLScanService.class.getSimpleName();

	/** The binder. */
	private final IBinder binder = new LocalBinder(this);

	/** The command id. */
	int commandId = 0;

	/** The filter by supported SMX devices enabled. */
	private boolean filterEnabled = true;

	/** The alarm manager. */
	private AlarmManager alarmManager = null;

	/** The auto scan interval. */
	private long autoScanInterval = 10000L; // default 10s

	/** The alarm intent. */
	private PendingIntent alarmIntent = null;

	/** The found devices. */
	ArrayList foundDevices = new ArrayList();

	/** The wearable permission. */
	static String wearablePermission = "com.solrilio.nfcwallet.permission.WEARABLEDEVICE";

	/** The scanning. */
	boolean scanning = false;

	/** The app context. */
	Context appContext = null;

	/** The registered apps. */
	Map registeredApps = new HashMap();

	/** The auto mode. */
	boolean autoMode = false;

	/** The bluetooth adapter. */
	BluetoothAdapter bluetoothAdapter;

	/** The last launch time. */
	long lastLaunchTime;

	/** The auto scan enabled. */
	private static boolean autoScanEnabled = false;

	/** The started. */
	private static boolean started = false;

	/**
	 * Start auto scan.
	 * 
	 * @param scanTime
	 *            the scan time
	 */
	private void startAutoScan(int scanTime) {
		// autoScanEnabled is static, so it reflects an alarm scheduled by any instance in this
		// process; a second call returns without rescheduling or changing the interval.
		if (autoScanEnabled) {
			Log.w(logTag, "already enable");
			return;
		}

		// The alarm re-delivers these extras to onStartCommand: command 0 routes each tick to
		// startScan, and Auto=true makes startScan skip the scan when no app is registered or an
		// app was launched within the last two minutes.
		Intent serviceintent = new Intent();
		serviceintent.setAction("com.solrilio.android.wearable.IBLScanService");
		serviceintent.putExtra("com.solrilio.android.tsm2.service.extra.ScanTime", scanTime);
		serviceintent.putExtra("com.solrilio.android.tsm2.service.extra.CommandID",
				0);
		serviceintent.putExtra("com.solrilio.android.tsm2.service.extra.ScanFilter", true);
		serviceintent.putExtra("com.solrilio.android.tsm2.service.extra.Auto",
				true);

		// Only when exactly one service matches the action is the intent made explicit for that
		// component; with zero or several matches it is pinned to this class instead.
		PackageManager packageManager = appContext.getPackageManager();
		List<ResolveInfo> intentServices = packageManager
				.queryIntentServices(serviceintent, 0);

		Intent explicitIntent = null;

		if (intentServices != null && intentServices.size() == 1) {
			final ResolveInfo service = intentServices.get(0);
			final String packageName = service.serviceInfo.packageName;
			final String className = service.serviceInfo.name;
			final ComponentName component = new ComponentName(packageName,
					className);
			explicitIntent = new Intent(serviceintent);
			explicitIntent.setComponent(component);
		}

		serviceintent = explicitIntent != null ? explicitIntent
				: serviceintent.setClass(appContext, BLScanService.class);

		// Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of an existing matching
		// pending intent instead of adding another; stopAutoScan looks it up again with request
		// code 0 and the same action.
		alarmIntent = PendingIntent.getService(appContext, 0, serviceintent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		if (alarmManager == null) {
			alarmManager = (AlarmManager) appContext
					.getSystemService(Context.ALARM_SERVICE);
		}

		Log.d(logTag, "enable auto scan, interval: " + autoScanInterval);
		// A start time of now fires the first scan at once and then every autoScanInterval ms
		// (10000 by default); ELAPSED_REALTIME does not wake the device to deliver it.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime(), autoScanInterval, alarmIntent);
		autoScanEnabled = true;
	}

	/**
	 * Adds the found device.
	 * 
	 * @param device
	 *            the device
	 */
	private void addFoundDevice(BluetoothDevice device) {
		assert (device != null) : "Device should not be null.";
		if (device == null) {
			return;
		}

		try {
			Log.d(logTag, "Address device.");

			// Deduplicates by MAC address, ignoring case, because onLeScan reports the same device
			// many times during one scan; the search is linear over the list.
			String deviceMacAddress = device.getAddress();
			boolean alreadyExists = false;

			if (foundDevices != null && foundDevices.size() > 0) {
				for (int i = 0; i < foundDevices.size(); i++) {
					if (deviceMacAddress
							.equalsIgnoreCase(((BluetoothDevice) foundDevices
									.get(i)).getAddress())) {
						alreadyExists = true;
						break;
					}
				}
			}

			if (!alreadyExists) {
				foundDevices.add(device);
			}
		} catch (Exception ex) {
			// Any exception during the comparison is logged and the device is not added.
			Log.e(logTag, "Add address error msg: " + ex.getMessage());
		}
	}

	/**
	 * Start scan.
	 * 
	 * @param intent
	 *            the intent
	 */
	private void startScan(Intent intent) {
		// Only one scan window runs at a time: while scanning is true (it is cleared by
		// ScanStopTask), further start requests, alarm ticks included, are ignored.
		if (scanning) {
			Log.w(logTag, "already start to scan ,don't lauch scan");
			return;
		}

		// drop registrations whose package is no longer installed
		Iterator iterator = registeredApps.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();

			DeviceRecord record = (DeviceRecord) entry.getValue();
			if (record.packageName != null
					&& !BLScanService.isPackageInstalled(this.appContext,
							record.packageName)) {
				Log.d(logTag, "pkg was removed:" + record.packageName);
				// The iterator's remove lets the map shrink during the walk without a
				// ConcurrentModificationException.
				iterator.remove();
			}
		}

		// auto start mode
		autoMode = intent.getBooleanExtra(
				"com.solrilio.android.tsm2.service.extra.Auto", false);
		Log.d(logTag, "is Auto: " + autoMode);
		// Example: with one registered app and lastLaunchTime 90 s ago, 90000 < 120000, so this
		// tick is skipped. An empty registeredApps also skips it. lastLaunchTime starts at 0, so
		// the first tick passes. Manual scans ignore both conditions.
		if (autoMode
				&& (registeredApps.size() == 0 || System.currentTimeMillis()
						- lastLaunchTime < 1000 * 60 * 2)) {
			Log.i(logTag,
					"Not registered APP or start in a short time, need not auto scan.");
			return;
		}

		// Defaults to 500 ms when the extra is absent.
		int scanTime = intent.getIntExtra(
				"com.solrilio.android.tsm2.service.extra.ScanTime", 500);
		Log.d(logTag, "scan time: " + scanTime);
		Log.d(logTag, "scan interval: " + autoScanInterval);

		// The flag stays set after this scan and is read by onLeScan for every result.
		filterEnabled = intent.getBooleanExtra(
				"com.solrilio.android.tsm2.service.extra.ScanFilter", true);
		Log.d(logTag, "scan filter: " + filterEnabled);

		// Zero is rejected here. A negative value passes this check but is rejected below at delay
		// > 0, after Bluetooth has been initialised.
		if (scanTime == 0) {
			Log.e(logTag,
					"Invalid parameter scantime，don't start  scan");
			return;
		}

		// The result is not checked here; isBluetoothReady below returns false when the manager or
		// adapter could not be obtained or Bluetooth is off.
		initBluetooth();

		long delay = scanTime; // ms

		boolean isReady = isBluetoothReady();
		if (!isReady) {
			Log.e(logTag, "isRead: " + isReady);
			return;
		}

		if (delay > 0) {
			Log.d(logTag, "Auto-Stop scan after " + delay + " ms");
			// The stop task is posted before the scan starts and runs on the main looper after
			// delay ms, even when beginLeScan below does not start a scan.
			Handler handler = new Handler(getMainLooper());

			ScanStopTask runnable = new ScanStopTask(this);
			handler.postDelayed(runnable, delay);
		} else {
			Log.w(logTag,
					"Did not start scanning with automatic stop delay time of "
							+ delay);
			return;
		}

		beginLeScan();
	}

	/**
	 * Checks if is package installed.
	 * 
	 * @param context
	 *            the context
	 * @param packageName
	 *            the package name
	 * @return true, if is package installed
	 */
	private static boolean isPackageInstalled(Context context,
			String packageName) {
		// Walks every installed package and compares names ignoring case. It returns false when
		// none match, including for a null packageName, because equalsIgnoreCase(null) is false.
		PackageManager packageManager = context.getPackageManager();

		List pinfo = packageManager.getInstalledPackages(0);
		PackageInfo pi = null;
		for (int i = 0; i < pinfo.size(); i++) {
			pi = ((PackageInfo) pinfo.get(i));
			if (pi.packageName.equalsIgnoreCase(packageName)) {
				Log.d(logTag, String.valueOf(packageName) + " is installed.");
				return true;
			}
		}

		Log.e(logTag, String.valueOf(packageName) + " is not installed.");
		return false;
	}

	/** The bluetooth manager. */
	private BluetoothManager bluetoothManager;

	/**
	 * Inits the bluetooth.
	 * 
	 * @return true, if successful
	 */
	private boolean initBluetooth() {
		Log.d(logTag, "init mBluetoothManager");
		// Both objects are cached, so later calls only fetch what is still null; onDestroy clears
		// only the adapter.
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				Log.e(logTag, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		if (bluetoothAdapter == null) {
			bluetoothAdapter = bluetoothManager.getAdapter();
			if (bluetoothAdapter == null) {
				Log.e(logTag, "Unable to obtain a BluetoothAdapter.");
				return false;
			}
		}

		Log.d(logTag, "Initialzed successfully.");
		return true;
	}

	/**
	 * Checks if is bluetooth ready.
	 * 
	 * @return true, if is bluetooth ready
	 */
	final boolean isBluetoothReady() {
		// Ready means the manager and adapter were obtained, Bluetooth is switched on and the
		// device declares BLE support; scan start and ScanStopTask both check this first.
		boolean isInit = (bluetoothManager != null && bluetoothAdapter != null && bluetoothAdapter
				.isEnabled());
		Log.d(logTag, "isInit:" + isInit);

		if (isInit) {
			boolean bleSupported = getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE);
			Log.d(logTag, "isBleOK: " + bleSupported);
			if (bleSupported) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Begin le scan.
	 * 
	 * @return true, if successful
	 */
	private boolean beginLeScan() {
		boolean isOK = false;
		if (!isBluetoothReady()) {
			Log.e(logTag, "isRead:" + isOK);
			return isOK;
		}

		if (bluetoothAdapter != null) {
			Log.d(logTag, "Started scan.");
			try {
				// If a scan is already marked as running nothing is started and false is returned.
				// scanning is set even when startLeScan returns false, and only ScanStopTask
				// clears it.
				if (!scanning) {
					isOK = bluetoothAdapter.startLeScan(this);
					scanning = true;
				}
			} catch (Exception ex) {
				// Set isOK as false for return
				isOK = false;
				ex.printStackTrace();
				Log.e(logTag, "Failed to scan: " + ex.getMessage());
			}
		} else {
			Log.d(logTag, "BluetoothAdapter is null.");
		}

		return isOK;
	}

	/**
	 * Stop auto scan.
	 * 
	 * @return true, if successful
	 */
	private boolean stopAutoScan() {
		boolean disabled = false;
		Log.d(logTag, "disable auto scan.");
		// The alarm may have been set by an earlier instance, so its pending intent is looked up
		// again. Returns true only when that alarm was cancelled.
		if (alarmIntent == null) {
			// FLAG_NO_CREATE yields null when no matching pending intent exists; then nothing is
			// cancelled and false is returned.
			alarmIntent = PendingIntent.getService(appContext, 0, new Intent(
					"com.solrilio.android.wearable.IBLScanService").setClass(appContext,
					BLScanService.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
			alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
		}
		if (alarmManager != null && alarmIntent != null) {
			Log.d(logTag, "alarmgr cancel.");
			alarmManager.cancel(alarmIntent);
			autoScanEnabled = false;
			// Clearing the field makes a later startAutoScan build a fresh pending intent.
			alarmIntent = null;
			disabled = true;
		}

		return disabled;
	}

	/**
	 * Checks if is app running.
	 * 
	 * @param apkId
	 *            the apk id
	 * @return true, if is app running
	 */
	public final boolean isAppRunning(String apkId) {
		// Checks up to 20 running tasks, matching apkId against each task's top or base activity
		// package; a null apkId returns false without querying.
		if (apkId != null) {
			boolean isRun = false;

			ActivityManager mgr = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			List list = mgr.getRunningTasks(20);
			Iterator iterator = list.iterator();

			while (iterator.hasNext()) {
				ActivityManager.RunningTaskInfo info = (ActivityManager.RunningTaskInfo) iterator
						.next();
				if (info.topActivity.getPackageName().equals(apkId)
						|| info.baseActivity.getPackageName().equals(apkId)) {
					Log.d(logTag, info.topActivity.getPackageName()
							+ " info.baseActivity.getPackageName()="
							+ info.baseActivity.getPackageName());
					isRun = true;
					break;
				}
			}

			if (!isRun) {
				Log.d(logTag, "APP not run now: " + apkId);
			}

			return isRun;
		} else {
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(logTag, "Scan Service onbind ");
		// Returns a LocalBinder so in-process clients can reach this instance.
		return binder;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(logTag, "onCreate");
		
		// appContext must be set before any command runs, since startScan, startAutoScan,
		// stopAutoScan and onLeScan all use it.
		appContext = getApplicationContext();
		initBluetooth();
		
		// Load device config
		DeviceConfigManager.updateDeviceConfig(appContext);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Only the adapter is dropped; a running scan, a posted ScanStopTask and a scheduled alarm
		// are not cancelled here.
		bluetoothAdapter = null;
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.bluetooth.BluetoothAdapter.LeScanCallback#onLeScan(android.bluetooth.BluetoothDevice, int, byte[])
	 */
	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		Log.d(logTag,
				"Found ble device " + device.getName() + " "
						+ device.getAddress());
		// With filtering on, a device whose name yields a null device code from DeviceConfig is
		// logged and ignored; with filtering off every device is kept.
		if (DeviceConfig.getInstance(appContext).getDeviceCode(device.getName()) == null
				&& filterEnabled) {
			Log.w(logTag,
					"Found ble device not supported "
							+ device.getName() + " "
							+ device.getAddress());
		} else {
			addFoundDevice(device);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system passes a null intent when it recreates the service after killing it; no
		// command is run then.
		if (intent == null) {
			Log.w(logTag, "Intent is null. ");
			return super.onStartCommand(intent, flags, startId);
		}

		// Kept in a field because ScanStopTask reads it when the scan ends to decide whether an
		// empty result is still reported.
		commandId = intent.getIntExtra("com.solrilio.android.tsm2.service.extra.CommandID",
				0);
		Log.d(logTag, "commandid: " + commandId);

		switch (commandId) {
		case 0:
			startScan(intent);
			break;
		// Schedules repeating scans without registering any app; the scan time goes into the alarm
		// intent.
		case 1:
			int scanTime1 = intent
					.getIntExtra(
							"com.solrilio.android.tsm2.service.extra.ScanTime",
							500);
			Log.d(logTag, "scan time1: " + scanTime1 + " alreadyEnable "
					+ autoScanEnabled);
			startAutoScan(scanTime1);
			break;
		// Registers one app per MAC, and a later registration for the same MAC replaces the
		// earlier one. The interval is stored before validation, so it changes even when the
		// registration is rejected.
		case 5: {
			String pkgOfAutoLauch = intent
					.getStringExtra("com.solrilio.android.tsm2.service.extra.APPPKG");
			Log.d(logTag, "pkgOfAutoLauch: " + pkgOfAutoLauch);

			String macStr = intent
					.getStringExtra("com.solrilio.android.tsm2.service.extra.deviceMAC");
			Log.d(logTag, "mac: " + macStr);

			this.autoScanInterval = intent.getIntExtra(
					"com.solrilio.android.tsm2.service.extra.ScanInterval", 10000);

			if ((pkgOfAutoLauch == null) || (macStr == null)
					|| (!isPackageInstalled(this.appContext, pkgOfAutoLauch))) {
				Log.w(logTag, "Invalid package name:" + pkgOfAutoLauch);
				break;
			}
			
			DeviceRecord record = new DeviceRecord();
			record.mac = macStr;
			record.packageName = pkgOfAutoLauch;
			registeredApps.put(macStr, record);
			
			int scanTime = intent
					.getIntExtra(
							"com.solrilio.android.tsm2.service.extra.ScanTime",
							500);
			Log.d(logTag, "scan time2: " + scanTime + " alreadyEnable "
					+ autoScanEnabled);

			// The alarm is only scheduled when none is active, so an interval sent with a later
			// registration does not reschedule it.
			if (!autoScanEnabled) {
				Log.d(logTag, "need autoScan ");
				startAutoScan(scanTime);
				autoScanEnabled = true;
			}
			break;
		}

		// Unregistering any known MAC cancels the whole alarm, even when other apps stay
		// registered; an unknown MAC does nothing.
		case 15: {
			String macStr = intent
					.getStringExtra("com.solrilio.android.tsm2.service.extra.deviceMAC");

			Log.d(logTag, "mac: " + macStr);
			DeviceRecord record = (DeviceRecord) registeredApps
					.get(macStr);
			if (record != null) {
				Log.d(logTag, "unRegist App:" + record.packageName);
				registeredApps.remove(macStr);
				try {
					if (stopAutoScan()) {
						// successful stop autoscan 
						autoScanEnabled = false ;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			break;
		}
		// Cancels the alarm without touching the registrations.
		case 10:
			try {
				stopAutoScan();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		default:
			Log.e(logTag, "Invalid command id: " + commandId);
		};

		return super.onStartCommand(intent, flags, startId);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onUnbind(android.content.Intent)
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
}
