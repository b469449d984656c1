/*
 * Service-side base for IWearableDeviceService, where subclasses such as WearableServiceBinder
 * supply the four methods. onTransact unpacks each incoming transaction, calls the matching method
 * and writes the reply in the layout Proxy reads.
 */
package com.solrilio.android.wearable;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.solrilio.android.tsm2.service.RHGTSM2ServiceError;
import com.solrilio.android.tsm2.service.TSM2CallbackStub;

public abstract class Stub extends Binder implements IWearableDeviceService {
	/**
	 * Returns the object itself when the binder belongs to this process, found through the
	 * descriptor attached in the constructor, and wraps any other binder in a Proxy.
	 */
	public static IWearableDeviceService asInterface(IBinder binder) {
		if (binder == null)
			return null;
		IInterface localInterface = binder
				.queryLocalInterface("com.solrilio.android.wearable.IWearableDeviceService");
		if ((localInterface != null)
				&& ((localInterface instanceof IWearableDeviceService)))
			return (IWearableDeviceService) localInterface;
		return new Proxy(binder);
	}

	public Stub() {
		// Without this, queryLocalInterface finds nothing and even in-process callers go through
		// Proxy.
		attachInterface(this, "com.solrilio.android.wearable.IWearableDeviceService");
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data,
			Parcel reply, int flags)
			throws RemoteException {
		switch (code) {
		// interface descriptor query
		case INTERFACE_TRANSACTION:
			reply
					.writeString("com.solrilio.android.wearable.IWearableDeviceService");
			return true;
		case 1:
			// enforceInterface rejects a parcel whose token is not this descriptor.
			data
					.enforceInterface("com.solrilio.android.wearable.IWearableDeviceService");
			registerCallback(TSM2CallbackStub.asInterface(data.readStrongBinder()));
			reply.writeNoException();
			return true;
		case 2:
			data
					.enforceInterface("com.solrilio.android.wearable.IWearableDeviceService");
			unregisterCallback(TSM2CallbackStub.asInterface(data.readStrongBinder()));
			reply.writeNoException();
			return true;
		case 3:
			data
					.enforceInterface("com.solrilio.android.wearable.IWearableDeviceService");
			RHGTSM2ServiceError connectError = new RHGTSM2ServiceError();
			boolean connected = isCardConnected(connectError);
			reply.writeNoException();
			reply.writeInt(connected ? 1 : 0);
			// Always 1, marking that the error object follows, so Proxy's marker check always
			// succeeds.
			reply.writeInt(1);
			connectError.writeToParcel(reply, 1);
			return true;
		case 4:
			data
					.enforceInterface("com.solrilio.android.wearable.IWearableDeviceService");
			String command = data.readString();
			RHGTSM2ServiceError apduError = new RHGTSM2ServiceError();
			byte[] response = transmitApdu(command, apduError);
			reply.writeNoException();
			// A null response is written as a null array, which Proxy reads back as null.
			reply.writeByteArray(response);
			reply.writeInt(1);
			apduError.writeToParcel(reply, 1);
			return true;
		default:
			return super.onTransact(code, data, reply, flags);
		}
	}
}
