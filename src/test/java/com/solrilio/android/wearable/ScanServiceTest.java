/*
 * Drives BLScanService under Robolectric against a local WebServer that serves the device list,
 * with three simulated BLE advertisers. Each test starts from an emptied config and creates one or
 * more service instances; the config assertions show that creating a service loads the list from
 * that server. Tests then send numbered commands through onStartCommand and check the device names
 * in the result intent, the DeviceConfig codes, or the alarm that the AlarmManager shadow holds.
 */
package com.solrilio.android.wearable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.solrilio.android.tsm2.service.WearableConstants;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothDevice;

import standin.server.WebServer;

@RunWith(RobolectricTestRunner.class)
public class ScanServiceTest {
	private static final String EXTRA = "com.solrilio.android.tsm2.service.extra.";
	private static final String MAC = "00:11:22:33:44:55";

	private Application app;
	private WebServer server;
	/**
	 * Advertisers in insertion order; scan() reports them in this order, and the expected name
	 * lists follow it.
	 */
	private final List<BluetoothDevice> devices = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new WebServer();
		// Code W1 lists WATCH-A and BAND-0, yet the first test expects the advertiser named
		// BAND-01 7F to pass the filter too.
		server.devices.put("W1", Arrays.asList("WATCH-A", "BAND-0"));
		// The service's list URL comes from this property, so tearDown clears it and some tests
		// repoint it between creates.
		System.setProperty("tsm.devicelist.url", server.url("/upgrade/upgradeOta"));
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Removing the saved list and reloading leaves DeviceConfig without codes, which the first
		// test checks before any service exists.
		new File(app.getFilesDir(), "wearableDevice.xml").delete();
		DeviceConfig.getInstance(app).loadDevices(app);
		device(MAC, "WATCH-A");
		device("00:11:22:33:44:66", "BAND-01 7F");
		device("00:11:22:33:44:77", "PHONE-X");
	}

	@After
	public void tearDown() {
		System.clearProperty("tsm.devicelist.url");
		server.stop();
	}

	private void device(String mac, String name) {
		BluetoothDevice d = ShadowBluetoothDevice.newInstance(mac);
		shadowOf(d).setName(name);
		devices.add(d);
	}

	private static Intent command(int id) {
		return new Intent().putExtra(EXTRA + "CommandID", id).putExtra(EXTRA + "ScanTime", 100);
	}

	/** Runs a scan command while the simulated devices advertise; returns the names sent. */
	private List<String> scan(BLScanService service, Intent intent, String extrasOf) {
		// The command must run first, because only callbacks registered by then receive the
		// simulated advertisements.
		service.onStartCommand(intent, 0, 1);
		for (BluetoothAdapter.LeScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter())
				.getLeScanCallbacks()) {
			for (BluetoothDevice d : devices) {
				// Each device is reported once, with RSSI -40 and an empty scan record, so only
				// name and address tell them apart.
				cb.onLeScan(d, -40, new byte[0]);
			}
		}
		// Idling 100 ms lets the ScanTime set by command() run out on the main looper; only then
		// is the result sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// A finished scan is read as the latest broadcast, because earlier scans in the same test
		// broadcast too; any other action is read as the next started activity.
		Intent sent = extrasOf.equals(WearableConstants.deviceScanFinishedAction)
				? last(shadowOf(app).getBroadcastIntents()) : shadowOf(app).getNextStartedActivity();
		assertEquals(extrasOf, sent.getAction());
		List<String> names = new ArrayList<>();
		for (BluetoothDevice d : sent.<BluetoothDevice>getParcelableArrayListExtra(WearableConstants.devicesExtra)) {
			names.add(d.getName());
		}
		return names;
	}

	private static Intent last(List<Intent> intents) {
		return intents.get(intents.size() - 1);
	}

	@Test
	public void scanBroadcastsTheDevicesTheDownloadedConfigKnows() {
		assertNull(DeviceConfig.getInstance(app).getDeviceCode("WATCH-A"));
		BLScanService service = Robolectric.buildService(BLScanService.class).create().get();

		String done = WearableConstants.deviceScanFinishedAction;
		// With the filter on, PHONE-X, absent from the served list, is dropped; with it off, all
		// three come back in order.
		assertEquals(Arrays.asList("WATCH-A", "BAND-01 7F"),
				scan(service, command(0).putExtra(EXTRA + "ScanFilter", true), done));
		assertEquals(Arrays.asList("WATCH-A", "BAND-01 7F", "PHONE-X"),
				scan(service, command(0).putExtra(EXTRA + "ScanFilter", false), done));
	}

	@Test
	public void answerThatIsNotAListKeepsTheOldConfig() {
		Robolectric.buildService(BLScanService.class).create();
		// W2 is added only after the first create, so a PHONE-X mapping would show that the second
		// fetch had been applied.
		server.devices.put("W2", Arrays.asList("PHONE-X"));
		System.setProperty("tsm.devicelist.url", server.url("/upgrade/checkVersion"));

		Robolectric.buildService(BLScanService.class).create();

		assertEquals("W1", DeviceConfig.getInstance(app).getDeviceCode("WATCH-A"));
		assertNull(DeviceConfig.getInstance(app).getDeviceCode("PHONE-X"));
	}

	@Test
	public void entryWithoutANameListKeepsTheOldConfigFile() {
		Robolectric.buildService(BLScanService.class).create();
		server.devices.put("W2", null);

		Robolectric.buildService(BLScanService.class).create();

		// a later start reads the file afresh
		DeviceConfig.getInstance(app).deviceCodes.clear();
		// Clearing the in-memory codes and reloading reads the file alone: W1 still mapping
		// WATCH-A shows that the second fetch, whose W2 entry has a null name list, left the file
		// as it was.
		assertEquals("W1", DeviceConfig.getInstance(app).loadDevices(app).getDeviceCode("WATCH-A"));
	}

	@Test
	public void disableFromANewServiceInstanceCancelsTheAlarm() {
		ServiceController<BLScanService> first = Robolectric.buildService(BLScanService.class).create();
		first.get().onStartCommand(command(1), 0, 1);
		first.destroy();
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		assertNotNull(alarms.peekNextScheduledAlarm());

		// A fresh instance's command 10 still cancels the alarm that the destroyed instance set,
		// so the alarm is not tied to the instance that scheduled it.
		Robolectric.buildService(BLScanService.class).create().get().onStartCommand(command(10), 0, 1);
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void autoScanStartsWhenTwoServicesAnswerTheScanAction() {
		// Another app's service now answers the scan action as well; the alarm is still expected
		// to target BLScanService by class name.
		WearableDeviceServiceTest.addSecondService(app, "com.solrilio.android.wearable.IBLScanService");
		BLScanService service = Robolectric.buildService(BLScanService.class).create().get();

		service.onStartCommand(command(1), 0, 1);
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		assertEquals(BLScanService.class.getName(), shadowOf(alarms.peekNextScheduledAlarm().operation)
				.getSavedIntent().getComponent().getClassName());
		service.onStartCommand(command(10), 0, 1);
	}

	@Test
	public void registeredMacIsFoundByAutoScanUntilUnregisteredOrStopped() {
		PackageInfo watchApp = new PackageInfo();
		watchApp.packageName = "com.example.watch";
		watchApp.applicationInfo = new ApplicationInfo();
		watchApp.applicationInfo.packageName = watchApp.packageName;
		shadowOf(app.getPackageManager()).installPackage(watchApp);
		BLScanService service = Robolectric.buildService(BLScanService.class).create().get();
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		Intent register = command(5).putExtra(EXTRA + "APPPKG", "com.example.watch")
				.putExtra(EXTRA + "deviceMAC", MAC);

		service.onStartCommand(register, 0, 1);
		// Replaying the alarm's saved intent through scan() runs the scan the alarm starts; only
		// the advertiser at the registered MAC comes back, as a discovery activity rather than a
		// finish broadcast.
		Intent fired = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(Arrays.asList("WATCH-A"),
				scan(service, fired, WearableConstants.deviceDiscoveredAction));

		// Command 15 with the registered MAC clears the alarm; registering again reschedules it,
		// and command 10 cancels it while a MAC is still registered.
		service.onStartCommand(command(15).putExtra(EXTRA + "deviceMAC", MAC), 0, 1);
		assertNull(alarms.peekNextScheduledAlarm());
		service.onStartCommand(register, 0, 1);
		assertNotNull(alarms.peekNextScheduledAlarm());
		service.onStartCommand(command(10), 0, 1);
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
