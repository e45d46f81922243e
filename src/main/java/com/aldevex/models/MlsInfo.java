/*
 * Holds an MLS id, name and description and writes them to a Parcel as an int followed by two
 * strings, in that order. Subclasses such as MLS call writeToParcel and the Parcel constructor
 * first, so their own fields come after these.
 */
package com.aldevex.models;

import android.os.Parcel;
import android.os.Parcelable;

public class MlsInfo implements Parcelable {

	protected int mlsId;
	protected String name = null;
	protected String description = null;

	/**
	 * Leaves the id at 0 and both strings null; it is protected, so only subclasses and this
	 * package can use it.
	 */
	protected MlsInfo() {}

	public int getId() {
		return this.mlsId;
	}

	public String getDescription() {
		return this.description;
	}

	public String getName() {
		return this.name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mlsId);
		dest.writeString(name);
		dest.writeString(description);
	}

	public static final Parcelable.Creator<MlsInfo> CREATOR = new Parcelable.Creator<MlsInfo>() {
		public MlsInfo createFromParcel(Parcel pc) {
			return new MlsInfo(pc);
		}

		public MlsInfo[] newArray(int size) {
			return new MlsInfo[size];
		}
	};

	public MlsInfo(Parcel in) {
		mlsId = in.readInt();
		name = in.readString();
		description = in.readString();
	}

	public MlsInfo(int mlsId, String name, String description) {
		this.mlsId = mlsId;
		this.name = name;
		this.description = description;
	}

}
