/*
 * Drives the app's manifest services under Robolectric against a local OtaServer and WebServer. It
 * points the app at them through system properties, sets the phone's NFC and Bluetooth state, and
 * then loads the service classes. It then calls the SEI service, unbinds it, calls the SP service,
 * and finally starts the scan service and feeds it advertisements. The SEI service is unbound
 * before the SP service is bound, and the looper is idled before broadcasts are read.
 */
package com.solrilio.android.tsm2.service;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.nfc.NfcAdapter;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.c.a.codec.ByteUtil;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import standin.server.OtaServer;
import standin.server.WebServer;

/**
 * Starts the app in its host, Robolectric, with the stand-ins: the host's part and no more. It
 * creates the services that AndroidManifest.xml declares, binds the two TSM2 services as a client
 * app does, and starts the scan service with a scan command. It prints what each reports.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Manifest class name to class; start fills it before bind or the scan service reads it.
	 */
	private final Map<String, Class<?>> services = new HashMap<>();
	/**
	 * Controllers of bound services, kept so that unbind can unbind and destroy them.
	 */
	private final Map<String, ServiceController<? extends Service>> bound = new HashMap<>();

	@Test
	public void start() throws Exception {
		// The server is given the same apkToken that the app sends it.
		OtaServer ota = OtaServer.start(WearableConstants.apkToken);
		WebServer web = new WebServer();
		web.devices.put("0100", List.of("WATCH-A"));
		// Set before any service is created, so whatever reads them at creation sees the local
		// servers.
		System.setProperty("tsm.kms.url", ota.url("/kmsengine/ota"));
		System.setProperty("tsm.rtsm.url", ota.url("/rtsm/ota"));
		System.setProperty("tsm.devicelist.url", web.url("/upgrade/upgradeOta"));
		// Registers the function and parameters that the executeOta call below sends, and scripts
		// the APDUs the server hands out.
		ota.register("F1", "S1");
		ota.script("80E60C000411223344 80E2900003DF0102");

		// the phone: NFC on, Bluetooth on, two devices advertising
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

		// GET_SERVICES lists the manifest's services; Class.forName throws if one of them is not
		// on the classpath.
		for (ServiceInfo info : app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
			services.put(info.name, Class.forName(info.name));
			System.out.println("manifest service: " + info.name);
		}

		IBinder sei = bind(RHGSEITSM2RemoteService.class.getName());
		// Transaction code 5 with no arguments is the call printed as getCplc; its reply carries a
		// byte array.
		Parcel out = call(sei, RemoteServiceBase.DESCRIPTOR, 5, Parcel.obtain());
		System.out.println("SEI TSM2 getCplc: " + ByteUtil.toHex(out.createByteArray()));

		RHGData data = new RHGData();
		data.setFunctionId("F1");
		data.setParameters("S1");
		Parcel in = Parcel.obtain();
		// A leading 1 marks a non-null parcelable, as AIDL proxies write it, before the RHGData
		// fields.
		in.writeInt(1);
		data.writeToParcel(in, 0);
		out = call(sei, RemoteServiceBase.DESCRIPTOR, 3, in);
		// The reply holds the boolean result as an int, then the out error parcelable with its own
		// non-null marker.
		boolean done = out.readInt() != 0;
		RHGTSM2ServiceError error = new RHGTSM2ServiceError();
		// Skips that marker so readFromParcel starts at the error's fields.
		out.readInt();
		error.readFromParcel(out);
		System.out.println("SEI TSM2 executeOta: " + done + (done ? "" : " (" + error.getErrorMessage() + ")"));
		unbind(RHGSEITSM2RemoteService.class.getName());

		// the SEI service has let the card's basic channel go: the SP service opens its own
		IBinder sp = bind(RHGSPTSM2RemoteService.class.getName());
		// Code 4 with no arguments is the call printed as retrieveCplc.
		out = call(sp, SpRemoteServiceBase.DESCRIPTOR, 4, Parcel.obtain());
		System.out.println("SP TSM2 retrieveCplc: " + ByteUtil.toHex(out.createByteArray()));
		unbind(RHGSPTSM2RemoteService.class.getName());

		Service scan = (Service) Robolectric.buildService(
				services.get("com.solrilio.android.wearable.BLScanService").asSubclass(Service.class)).create().get();
		// The service is built without an intent and started directly, with startId 1.
		scan.onStartCommand(new Intent()
				.putExtra("com.solrilio.android.tsm2.service.extra.CommandID", 0)
				.putExtra("com.solrilio.android.tsm2.service.extra.ScanTime", 100)
				.putExtra("com.solrilio.android.tsm2.service.extra.ScanFilter", true), 0, 1);
		// Each registered LE scan callback sees both devices at RSSI -40 with an empty scan
		// record.
		for (BluetoothAdapter.LeScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
			for (String[] d : new String[][] {{"00:11:22:33:44:55", "WATCH-A"}, {"00:11:22:33:44:66", "PHONE-X"}}) {
				BluetoothDevice device = ShadowBluetoothDevice.newInstance(d[0]);
				shadowOf(device).setName(d[1]);
				cb.onLeScan(device, -40, new byte[0]);
			}
		}
		// Advances the main looper's clock by 100 ms and runs whatever falls due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Only scan-finished broadcasts are printed, with the devices from their extra.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (WearableConstants.deviceScanFinishedAction.equals(sent.getAction())) {
				System.out.println("scan finished, devices: " + Arrays.toString(sent
						.getParcelableArrayListExtra(WearableConstants.devicesExtra, BluetoothDevice.class)
						.stream().map(d -> d.getAddress() + " " + d.getName()).toArray()));
			}
		}
		ota.stop();
		web.stop();
	}

	/** Creates and binds a service of the manifest; lets the SE connect. */
	private IBinder bind(String name) {
		// An explicit component intent, so the controller builds exactly that service.
		Intent intent = new Intent().setClassName(app, name);
		ServiceController<? extends Service> controller = Robolectric
				.buildService(services.get(name).asSubclass(Service.class), intent).create();
		bound.put(name, controller);
		IBinder binder = controller.get().onBind(intent);
		// Runs what onCreate and onBind posted to the main looper before the binder is used.
		shadowOf(Looper.getMainLooper()).idle();
		return binder;
	}

	private void unbind(String name) {
		// remove returns the stored controller; a name that is not bound gives null and a
		// NullPointerException.
		bound.remove(name).unbind().destroy();
	}

	/**
	 * Builds the request as a proxy would: the interface token first, then the argument bytes
	 * copied from args. readException rethrows any exception the service wrote, and leaves the
	 * reply positioned on the results.
	 */
	private static Parcel call(IBinder binder, String descriptor, int code, Parcel args) throws Exception {
		Parcel in = Parcel.obtain();
		in.writeInterfaceToken(descriptor);
		in.appendFrom(args, 0, args.dataSize());
		Parcel out = Parcel.obtain();
		binder.transact(code, in, out, 0);
		out.readException();
		return out;
	}
}
