package com.solrilio.android.tsm2.service;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The callback that a client registers with the TSM2 and wearable services. The wearable
 * service's connected and exception events travel as a status and a message.
 */
public interface ITSM2Callback extends IInterface {
    void notifyStatus(boolean status) throws RemoteException;

    void notifyMessage(String message) throws RemoteException;

    void notifyFinished() throws RemoteException;

    default void onServiceConnected() throws RemoteException {
        notifyStatus(true);
    }

    default void onException(String message) throws RemoteException {
        notifyMessage(message);
    }
}
