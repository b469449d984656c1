package com.solrilio.android.tsm2.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What a client app of the two TSM2 services does: binds, registers, and sends calls. */
final class TSM2Client {
	private TSM2Client() {
	}

	/**
	 * Binds as a client app does, the service resolved from the manifest; once the bind has
	 * connected, hands its binder on and registers the callback (transaction 1).
	 */
	static ServiceConnection bind(Class<?> type, String descriptor, TSM2CallbackStub callback,
			Consumer<IBinder> connected) {
		Application app = RuntimeEnvironment.getApplication();
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				connected.accept(binder);
				Parcel in = request(descriptor);
				in.writeStrongBinder(callback);
				try {
					call(binder, 1, in);
				} catch (RemoteException e) {
					throw new AssertionError(e);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		app.bindService(new Intent().setClassName(app.getPackageName(), type.getName()), connection,
				Context.BIND_AUTO_CREATE);
		shadowOf(getMainLooper()).idle();
		return connection;
	}

	/** The update dialog names the NFC failure; its OK opens the upgrade URL. */
	static void assertUpdateDialogOpensItsUrl() {
		Application app = RuntimeEnvironment.getApplication();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.update_title), shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("NFC"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://nfcstore.example/upgrade", view.getDataString());
	}

	static Parcel request(String descriptor) {
		Parcel in = Parcel.obtain();
		in.writeInterfaceToken(descriptor);
		return in;
	}

	/** Writes the command F1/S1 that the stand-in OTA server knows. */
	static Parcel command(Parcel in) {
		RHGData data = new RHGData();
		data.setFunctionId("F1");
		data.setParameters("S1");
		in.writeInt(1);
		data.writeToParcel(in, 0);
		return in;
	}

	static Parcel call(IBinder binder, int code, Parcel in) throws RemoteException {
		Parcel out = Parcel.obtain();
		binder.transact(code, in, out, 0);
		out.readException();
		return out;
	}

	/** Reads a boolean result and the error behind it. */
	static boolean result(Parcel out, RHGTSM2ServiceError error) {
		boolean result = out.readInt() != 0;
		out.readInt();
		error.readFromParcel(out);
		return result;
	}

	/** Reads the CPLC and the error behind it. */
	static byte[] cplc(Parcel out, RHGTSM2ServiceError error) {
		byte[] cplc = out.createByteArray();
		out.readInt();
		error.readFromParcel(out);
		return cplc;
	}
}
