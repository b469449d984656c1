/*
 * Dispatches incoming SEI TSM2 binder calls to five abstract methods by code. Codes 1 and 2 add or
 * drop a callback, and codes 3 to 5 run an OTA command or read the CPLC, then reply with the
 * result followed by the error.
 */
package com.solrilio.android.tsm2.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder of the SEI TSM2 remote service: reads each call from its parcel and writes the result
 * and the caller's error back.
 */
abstract class RemoteServiceBase extends Binder implements IInterface {
	static final String DESCRIPTOR = "com.solrilio.android.tsm2.service.IRHGSEITSM2RemoteService";

	RemoteServiceBase() {
		attachInterface(this, DESCRIPTOR);
	}

	public abstract void registerCallback(ITSM2Callback cb);

	public abstract void unregisterCallback(ITSM2Callback cb);

	public abstract boolean executeOta(RHGData data, RHGTSM2ServiceError error);

	public abstract boolean executeOtaTemp(String functionId, String parameters, RHGTSM2ServiceError error);

	public abstract byte[] getCplc(RHGTSM2ServiceError error);

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		if (code == INTERFACE_TRANSACTION) {
			reply.writeString(DESCRIPTOR);
			return true;
		}
		// Only codes 1 to 5 belong to this interface; any other code, such as 6, is left to
		// Binder's own handling.
		if (code < 1 || code > 5) {
			return super.onTransact(code, data, reply, flags);
		}
		data.enforceInterface(DESCRIPTOR);
		// One is made for every handled code, though only codes 3, 4 and 5 write it into the
		// reply.
		RHGTSM2ServiceError error = new RHGTSM2ServiceError();
		switch (code) {
		case 1:
			registerCallback(TSM2CallbackStub.asInterface(data.readStrongBinder()));
			reply.writeNoException();
			return true;
		case 2:
			unregisterCallback(TSM2CallbackStub.asInterface(data.readStrongBinder()));
			reply.writeNoException();
			return true;
		case 3:
			// A leading int of zero means the caller sent no RHGData, and executeOta receives
			// null.
			RHGData otaData = data.readInt() != 0 ? RHGData.CREATOR.createFromParcel(data) : null;
			boolean result = executeOta(otaData, error);
			reply.writeNoException();
			reply.writeInt(result ? 1 : 0);
			break;
		case 4:
			boolean tempResult = executeOtaTemp(data.readString(), data.readString(), error);
			reply.writeNoException();
			reply.writeInt(tempResult ? 1 : 0);
			break;
		default:
			byte[] cplc = getCplc(error);
			reply.writeNoException();
			reply.writeByteArray(cplc);
			break;
		}
		// The int 1 marks the error as present before its two strings, so the reply to code 3
		// reads: no-exception header, result int, 1, error type, error message.
		reply.writeInt(1);
		error.writeToParcel(reply, 1);
		return true;
	}
}
