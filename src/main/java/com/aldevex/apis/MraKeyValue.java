/*
 * Holds an id and a value and makes them Parcelable. Identity is the id alone: two objects with
 * the same id are equal and hash alike whatever their values. Objects of different classes, such
 * as an MraCartInfo and a plain MraKeyValue, are never equal.
 */
package com.aldevex.apis;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data structure to hold a simple name/value pair
 *
 */
public class  MraKeyValue implements Parcelable {
	protected String id;
	protected String value;

	public MraKeyValue() {
		value = null;
		id = null;
	}

	public String getId() { return id; }
	public String getValue() { return value; }
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public int hashCode() {
		return (id == null) ? 0 :id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if ((obj == null) || (getClass() != obj.getClass())) {
			return false;
		}
		// The == test covers two null ids, which count as equal. A null id never equals a non-null
		// one.
		return (id == ((MraKeyValue)obj).id) || (id != null && id.equals(((MraKeyValue)obj).id));
	}

	public MraKeyValue(Parcel in) {
		id = in.readString();
		value = in.readString();
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(id);
		parcel.writeString(value);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<MraKeyValue> CREATOR  = new Parcelable.Creator<MraKeyValue>() {
		public MraKeyValue createFromParcel(Parcel in) {
			return new MraKeyValue(in);
		}

		public MraKeyValue[] newArray(int size) {
			return new MraKeyValue[size];
		}
	};
}
