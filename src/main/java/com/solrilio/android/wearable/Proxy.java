/*
 * Client-side marshalling of IWearableDeviceService for a remote binder, returned by
 * Stub.asInterface when the service lives in another process. Each call writes the interface token
 * and arguments, then transacts with a fixed code: 1 register, 2 unregister, 3 isCardConnected, 4
 * transmitApdu. It reads the reply in exactly the order Stub.onTransact writes it, and both
 * parcels are recycled in finally.
 */
package com.solrilio.android.wearable;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.solrilio.android.tsm2.service.ITSM2Callback;
import com.solrilio.android.tsm2.service.RHGTSM2ServiceError;

final class Proxy implements IWearableDeviceService {
	private IBinder remote;

	Proxy(IBinder remote) {
		this.remote = remote;
	}

	@Override
	public final IBinder asBinder() {
		return this.remote;
	}

	@Override
	public final void registerCallback(ITSM2Callback callback)
			throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data
					.writeInterfaceToken("com.solrilio.android.wearable.IWearableDeviceService");
			IBinder binder = null;
			if (callback != null)
				binder = callback.asBinder();
			data.writeStrongBinder(binder);
			// Flag 0 makes the call synchronous, so the reply is filled when transact returns.
			this.remote.transact(1, data, reply, 0);
			// Rethrows an exception that the service side wrote into the reply in place of a
			// result.
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public final boolean isCardConnected(
			RHGTSM2ServiceError error)
			throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data
					.writeInterfaceToken("com.solrilio.android.wearable.IWearableDeviceService");
			this.remote.transact(3, data, reply, 0);
			reply.readException();
			boolean connected = reply.readInt() != 0;
			// A nonzero marker means an error object follows; Stub always writes 1, so the error
			// is always read from the reply.
			if (reply.readInt() != 0) {
				error.readFromParcel(reply);
			}
			return connected;
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public final byte[] transmitApdu(String command,
			RHGTSM2ServiceError error)
			throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data
					.writeInterfaceToken("com.solrilio.android.wearable.IWearableDeviceService");
			data.writeString(command);
			this.remote.transact(4, data, reply, 0);
			reply.readException();
			// A null array from the service stays null here.
			byte[] response = reply.createByteArray();
			if (reply.readInt() != 0) {
				error.readFromParcel(reply);
			}
			return response;
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public final void unregisterCallback(ITSM2Callback callback)
			throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data
					.writeInterfaceToken("com.solrilio.android.wearable.IWearableDeviceService");
			IBinder binder = null;
			if (callback != null)
				binder = callback.asBinder();
			data.writeStrongBinder(binder);
			this.remote.transact(2, data, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}
}
