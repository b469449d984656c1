/*
 * Binder interface to the wearable service: APDUs go out as hex strings and responses come back as
 * bytes, with failures written into the passed error object.
 */
package com.solrilio.android.wearable;

import android.os.IInterface;
import android.os.RemoteException;

import com.solrilio.android.tsm2.service.ITSM2Callback;
import com.solrilio.android.tsm2.service.RHGTSM2ServiceError;

public interface IWearableDeviceService extends IInterface {
	/**
	 * WearableServiceBinder returns null here on any failure.
	 */
	public abstract byte[] transmitApdu(String command,
			RHGTSM2ServiceError error)
			throws RemoteException;

	public abstract boolean isCardConnected(
			RHGTSM2ServiceError error)
			throws RemoteException;

	public abstract void registerCallback(ITSM2Callback callback)
			throws RemoteException;

	public abstract void unregisterCallback(ITSM2Callback callback)
			throws RemoteException;

}
