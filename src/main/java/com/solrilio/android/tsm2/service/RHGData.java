/*
 * Carries one OTA command through a Parcel as three strings (the function id, the parameters and
 * the TSM type), any of which may be null.
 */
package com.solrilio.android.tsm2.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An OTA command: its function id, its parameters (the service id) and the TSM it is for.
 */
public final class RHGData implements Parcelable {
	public static final Parcelable.Creator<RHGData> CREATOR = new RHGDataCreator();

	private String functionId;
	private String parameters;
	private String tsmType;

	public String getFunctionId() {
		return functionId;
	}

	public void setFunctionId(String functionId) {
		this.functionId = functionId;
	}

	public String getParameters() {
		return parameters;
	}

	public void setParameters(String parameters) {
		this.parameters = parameters;
	}

	/**
	 * The service id is not stored separately: it is the parameters string, so setParameters also
	 * sets it.
	 */
	public String getServiceId() {
		return parameters;
	}

	public String getTsmType() {
		return tsmType;
	}

	public void setTsmType(String tsmType) {
		this.tsmType = tsmType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A reader of this parcel gets the values back in the order written here: functionId,
		// parameters, tsmType.
		dest.writeString(functionId);
		dest.writeString(parameters);
		dest.writeString(tsmType);
	}
}
