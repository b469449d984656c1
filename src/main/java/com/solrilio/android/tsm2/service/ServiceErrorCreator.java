/*
 * Parcelable creator for RHGTSM2ServiceError: it rebuilds an instance through its Parcel
 * constructor and allocates arrays of the requested size.
 */
package com.solrilio.android.tsm2.service;

import android.os.Parcel;
import android.os.Parcelable;

final class ServiceErrorCreator implements Parcelable.Creator {
    @Override
    public final RHGTSM2ServiceError createFromParcel(final Parcel in) {
        return new RHGTSM2ServiceError(in);
    }

    @Override
    public final RHGTSM2ServiceError[] newArray(final int size) {
        return new RHGTSM2ServiceError[size];
    }
}
