/*
 * Holds the class name and message of an exception for the caller of a binder call, and moves both
 * through a Parcel as two strings.
 */
package com.solrilio.android.tsm2.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The error that a service call fills for its caller: the failing exception's class and message.
 */
public final class RHGTSM2ServiceError implements Parcelable {
    public static final Parcelable.Creator<RHGTSM2ServiceError> CREATOR = new ServiceErrorCreator();

    private String errorType;
    private String errorMessage;

    public RHGTSM2ServiceError() {
    }

    /**
     * Builds the error from a parcel that holds the two strings in the order writeToParcel writes
     * them.
     */
    RHGTSM2ServiceError(Parcel in) {
        readFromParcel(in);
    }

    public void setError(Class<?> type, String message) {
        // Stores the fully qualified name, so an IllegalStateException gives
        // java.lang.IllegalStateException.
        this.errorType = type.getName();
        this.errorMessage = message;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void readFromParcel(Parcel in) {
        errorType = in.readString();
        errorMessage = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(errorType);
        dest.writeString(errorMessage);
    }
}
