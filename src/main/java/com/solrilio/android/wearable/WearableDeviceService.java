package com.solrilio.android.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.solrilio.android.se.channel.SmartIo;
import com.solrilio.android.smartio.SmartIOFactory;
import com.solrilio.android.tsm2.service.ITSM2Callback;
import com.solrilio.android.tsm2.service.RHGTSM2ServiceError;

/**
 * The Class WearableDeviceService.
 */
public class WearableDeviceService extends Service {

	/** The log tag. */
	static final String logTag = WearableDeviceService.class
			.getSimpleName();

	/** The app context. */
	private Context appContext = null;

	/** The device address. */
	private String deviceAddress = "";

	/** The device name. */
	private String deviceName = "";

	/** The smart io. */
	// smx io
	SmartIo smartIo = null;

	/** The io is in used or not. */
	boolean ioInUse = false;

	/** The callbacks. */
	final RemoteCallbackList callbacks = new RemoteCallbackList();

	/** The binder. */
	// for external program call this service
	private Stub binder = new WearableServiceBinder(this);

	/**
	 * Closes the io and passes the exception to the error object.
	 * 
	 * @param error
	 *            the error to fill, may be null
	 * @param ex
	 *            the exception
	 */
	final void reportError(RHGTSM2ServiceError error, Exception ex) {
		// The io is closed before the error is filled, so it is gone after any reported error.
		disconnectIo();
		if (error != null) {
			Log.e(logTag, "Retrieved a error message.");
			error.setError(ex.getClass(), ex.getMessage());
		}
	}

	/**
	 * Notifies the registered callbacks of an exception.
	 * 
	 * @param message
	 *            the message
	 */
	final void notifyException(String message) {
		// Every beginBroadcast must be matched by finishBroadcast. A failing callback is skipped
		// so the others are still notified.
		int count = callbacks.beginBroadcast();
		Log.d(logTag, "exception beginBroadcast: " + count);
		for (int i = 0; i < count; i++) {
			try {
				((ITSM2Callback) callbacks.getBroadcastItem(i))
						.onException(message);
			} catch (RemoteException ex) {
				ex.printStackTrace();
			}
		}
		callbacks.finishBroadcast();
	}

	/**
	 * Connect device.
	 * 
	 * @param intent
	 *            the intent
	 * @return true, if successful
	 */
	private boolean connectDevice(Intent intent) {
		deviceAddress = intent
				.getStringExtra("com.solrilio.android.tsm2.service.extra.deviceMAC");
		if (deviceAddress != null) {
			Log.d(logTag, "Bluetooth address: " + deviceAddress);
		} else {
			Log.e(logTag, "Bluetooth address is null ");
		}

		deviceName = intent
				.getStringExtra("com.solrilio.android.tsm2.service.extra.deviceName");
		if (deviceName != null) {
			Log.d(logTag, "Bluetooth name: " + deviceName);
		} else {
			Log.e(logTag, "Bluetooth name  is null ");
		}

		// The address and name are passed on even when they are null.
		String type = DeviceConfig.getInstance(appContext)
				.getDeviceCode(deviceName);
		Log.d(logTag, "Bluetooth vendor: " + type);

		// Create and initialize smart io
		boolean isConn = false;
		// The connection completes through ConnectCallback, so true here only means the io was
		// created.
		if (waitForIoRelease()) {
			smartIo = SmartIOFactory.create(appContext, type, deviceAddress,
					new ConnectCallback(this, intent));
			isConn = smartIo != null;
		} else {
			Log.e(logTag,
					"BL io is already used ,Failed to connect smart io");
		}

		return isConn;
	}

	/**
	 * Disconnect io.
	 */
	final void disconnectIo() {
		try {
			// ioInUse is cleared only when an io existed to close.
			if (smartIo != null) {
				smartIo.close();
				smartIo = null;
				ioInUse = false;
				Log.d(logTag,
						"Shutdown WearableDeviceService RFCSMXIO, isUsed :"
								+ ioInUse);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(logTag,
					"Failed to close smart io,error message: "
							+ ex.getMessage());
		}
	}

	/**
	 * Wait for io release.
	 * 
	 * @return true, if successful
	 */
	private boolean waitForIoRelease() {

		boolean isOK = true;
		if (ioInUse) {
			// This polls every 200 ms and sleeps up to 9 times (count 0 to 8), so it blocks the
			// caller for up to about 1800 ms. Interrupts are ignored.
			int count = 0;
			while (ioInUse) {
				Log.w(logTag, "BTIO is already used, wait for times:" + count);
				try {
					Thread.sleep(200);
				} catch (Exception ex) {
				}
				if (count >= 8) {
					Log.e(logTag, "BTIO is already used, " + count);
					break;
				}
				count++;
			}

			if (ioInUse) {
				isOK = false;
				Log.e(logTag, "BTIO is already used wating for 1000 ms ");
			} else {
				isOK = true;
			}
		}

		return isOK;
	}

	/**
	 * Marks the io as in use.
	 */
	final void markIoInUse() {
		ioInUse = true;
	}

	/**
	 * Wait for connection.
	 * 
	 * @return true, if successful
	 */
	final boolean waitForConnection() {
		boolean isOK = false;

		// This polls every 300 ms and sleeps up to 21 times (count 0 to 20), about 6.3 s in all.
		// It returns true only when an io exists and its card is connected.
		int count = 0;
		boolean btIoIsNull = (smartIo == null);
		Log.d(logTag, "bt io is null? :" + btIoIsNull);

		if (!btIoIsNull) {
			Log.d(logTag,
					"btIO.isCardConnected:" + smartIo.isCardConnected());
		}

		while (smartIo == null || !smartIo.isCardConnected()) {
			Log.w(logTag,
					"bt io is null, wait for " + count);

			try {
				Thread.sleep(300);
			} catch (Exception ex) {
			}

			if (count >= 20) {
				Log.e(logTag, "bt io is null, " + count);
				break;
			}

			count++;
		}

		if (smartIo == null || !smartIo.isCardConnected()) {
			Log.e(logTag,
					"bt io is not connected after wating for 6 s ");
			isOK = false;
		} else {
			isOK = true;
		}

		return isOK;
	}

	/**
	 * Notifies the registered callbacks that the service is connected.
	 */
	final void notifyServiceConnected() {
		int count = callbacks.beginBroadcast();
		Log.d(logTag, "on service connect beginBroadcast: " + count);
		for (int i = 0; i < count; i++) {
			try {
				((ITSM2Callback) callbacks.getBroadcastItem(i))
						.onServiceConnected();
			} catch (RemoteException ex) {
				ex.printStackTrace();
			}
		}
		callbacks.finishBroadcast();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {

		Log.d(logTag, "WearableDeviceService on bind.");

		boolean connected = connectDevice(intent);
		// Returning null refuses the bind when the io stays busy.
		return connected ? binder : null;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		appContext = getApplicationContext();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		Log.d(logTag, "WearableDeviceServicee on destroy");
		disconnectIo();
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onRebind(android.content.Intent)
	 */
	@Override
	public void onRebind(Intent intent) {
		Log.i(logTag, "WearableDeviceService onRebind");
		// The service reconnects using the new intent's address and name, and the result is
		// ignored.
		connectDevice(intent);
		super.onRebind(intent);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onUnbind(android.content.Intent)
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(logTag, "WearableDeviceService on unbind");
		disconnectIo();
		return super.onUnbind(intent);
	}
}
