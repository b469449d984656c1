/*
 * Unpacks SP TSM2 binder calls by code and passes them to the abstract methods: 1 and 2 handle
 * callbacks, 3 runs an OTA command and 4 reads the CPLC. Codes 3 and 4 reply with their result,
 * then a present-marker of 1 and the filled error, so the client learns why a call failed.
 */
package com.solrilio.android.tsm2.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The receiving side of the SP TSM2 service's binder: onTransact reads each call and hands it to
 * the method that SpRemoteServiceStub overrides.
 */
abstract class SpRemoteServiceBase extends Binder implements IInterface {
	static final String DESCRIPTOR = "com.solrilio.android.tsm2.service.ISPTSM2RemoteService";

	SpRemoteServiceBase() {
		attachInterface(this, DESCRIPTOR);
	}

	public abstract void registerCallback(ITSM2Callback callback) throws RemoteException;

	public abstract void unregisterCallback(ITSM2Callback callback) throws RemoteException;

	public abstract boolean executeOtaCommand(RHGData data, RHGTSM2ServiceError error)
			throws RemoteException;

	public abstract byte[] retrieveCplc(RHGTSM2ServiceError error) throws RemoteException;

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		// Unlike the SEI binder, the CPLC call here is code 4 and there is no temporary OTA call;
		// a code such as 5 falls through to Binder.
		switch (code) {
		case INTERFACE_TRANSACTION:
			reply.writeString(DESCRIPTOR);
			return true;
		case 1:
			// Each case checks the interface token itself before it reads any argument.
			data.enforceInterface(DESCRIPTOR);
			registerCallback(TSM2CallbackStub.asInterface(data.readStrongBinder()));
			reply.writeNoException();
			return true;
		case 2:
			data.enforceInterface(DESCRIPTOR);
			unregisterCallback(TSM2CallbackStub.asInterface(data.readStrongBinder()));
			reply.writeNoException();
			return true;
		case 3:
			data.enforceInterface(DESCRIPTOR);
			// A zero int before the data means no RHGData was sent, and executeOtaCommand gets
			// null.
			RHGData command = data.readInt() != 0 ? RHGData.CREATOR.createFromParcel(data) : null;
			RHGTSM2ServiceError otaError = new RHGTSM2ServiceError();
			boolean result = executeOtaCommand(command, otaError);
			reply.writeNoException();
			reply.writeInt(result ? 1 : 0);
			reply.writeInt(1);
			otaError.writeToParcel(reply, 1);
			return true;
		case 4:
			data.enforceInterface(DESCRIPTOR);
			RHGTSM2ServiceError cplcError = new RHGTSM2ServiceError();
			byte[] cplc = retrieveCplc(cplcError);
			reply.writeNoException();
			reply.writeByteArray(cplc);
			reply.writeInt(1);
			cplcError.writeToParcel(reply, 1);
			return true;
		default:
			return super.onTransact(code, data, reply, flags);
		}
	}
}
