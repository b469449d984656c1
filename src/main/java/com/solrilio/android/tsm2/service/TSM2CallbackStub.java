/*
 * Turns incoming callback transactions 1, 2 and 3 into calls to notifyStatus, notifyMessage and
 * notifyFinished on the subclass, and gives services an ITSM2Callback for any binder they receive.
 */
package com.solrilio.android.tsm2.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The receiving side of ITSM2Callback: a client extends it, a service reaches it through
 * asInterface.
 */
public abstract class TSM2CallbackStub extends Binder implements ITSM2Callback {
    static final String DESCRIPTOR = "com.solrilio.android.tsm2.service.ITSM2Callback";

    public TSM2CallbackStub() {
        attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder, the local object itself when the binder lives in this
     * process, and otherwise a proxy that sends calls across the binder.
     */
    public static ITSM2Callback asInterface(IBinder binder) {
        if (binder == null)
            return null;
        IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
        if (localInterface instanceof ITSM2Callback)
            return (ITSM2Callback) localInterface;
        return new TSM2CallbackProxy(binder);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        switch (code) {
        case 1:
            data.enforceInterface(DESCRIPTOR);
            // Any nonzero int reads as true, so 2 and 1 both give true and 0 gives false.
            notifyStatus(data.readInt() != 0);
            break;
        case 2:
            data.enforceInterface(DESCRIPTOR);
            notifyMessage(data.readString());
            break;
        case 3:
            data.enforceInterface(DESCRIPTOR);
            notifyFinished();
            break;
        default:
            return super.onTransact(code, data, reply, flags);
        }
        reply.writeNoException();
        return true;
    }
}
