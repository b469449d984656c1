/*
 * Rebuilds an RHGData from a parcel by reading three strings in a fixed order: function id,
 * parameters, then TSM type. Whatever writes the parcel must use the same order.
 */
package com.solrilio.android.tsm2.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * RHGDataクリエータ クラス
 *
 */
final class RHGDataCreator implements Parcelable.Creator<RHGData> {
	@Override
	public RHGData createFromParcel(Parcel source) {
		RHGData data = new RHGData();
		data.setFunctionId(source.readString());
		data.setParameters(source.readString());
		data.setTsmType(source.readString());
		
		return data;
	}

	@Override
	public RHGData[] newArray(int size) {
		return new RHGData[size];
	}
}
