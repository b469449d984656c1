/*
 * Client-side binder proxy for ITSM2Callback. Each method packs its arguments into a parcel headed
 * by the interface descriptor, sends a synchronous transaction with its own code to the remote
 * binder, and rethrows any exception the remote side wrote back. Parcels are recycled in finally,
 * so they return to the pool even when the call fails.
 */
package com.solrilio.android.tsm2.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class TSM2CallbackProxy implements ITSM2Callback {
    private IBinder remote;

    TSM2CallbackProxy(IBinder binder) {
        this.remote = binder;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    @Override
    public final void notifyFinished() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.solrilio.android.tsm2.service.ITSM2Callback");
            // The codes 3, 2 and 1 for notifyFinished, notifyMessage and notifyStatus must match
            // what the receiving stub dispatches on, and so must the token string.
            this.remote.transact(3, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final void notifyMessage(String message) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.solrilio.android.tsm2.service.ITSM2Callback");
            data.writeString(message);
            this.remote.transact(2, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final void notifyStatus(boolean status) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.solrilio.android.tsm2.service.ITSM2Callback");
            // The boolean travels as an int: 1 for true, 0 for false.
            data.writeInt(status ? 1 : 0);
            this.remote.transact(1, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

}
