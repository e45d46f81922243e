/*
 * Carries filter criteria and a type code between components as a Parcelable; writeToParcel and
 * the Parcel constructor both use the order type, then criteria, and must stay matched.
 */
package com.aldevex.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.FilterCriteria;

public class VowAccountEvent implements Parcelable {
	// -------[static ]---------------------------------------------------------------------------------------------------
	public static final Parcelable.Creator<VowAccountEvent> CREATOR = new Parcelable.Creator<VowAccountEvent>() {

		public VowAccountEvent createFromParcel(Parcel in) {
			return new VowAccountEvent(in);
		}

		public VowAccountEvent[] newArray(int size) {
			return new VowAccountEvent[size];
		}
	};
	// -------[properties ]-----------------------------------------------------------------------------------------------
	private FilterCriteria criteria;
	private int type;

	// -------[setters/getters ]------------------------------------------------------------------------------------------
	public void setType(int type) {
		this.type = type;
	}

	public FilterCriteria getCriteria() {
		return criteria;
	}

	public int getType() {
		return type;
	}

	// -------[ctor(s) ]---------------------------------------------------------------------------------------------
	public VowAccountEvent(Parcel in) {
		this.type = in.readInt();
		this.criteria = in.readParcelable(FilterCriteria.class.getClassLoader());
	}

	public VowAccountEvent(FilterCriteria criteria) {
		// Every instance built from criteria starts with type 1; setType can change it afterwards.
		this.type = 1;
		// A null argument leaves criteria null, which writeParcelable and readParcelable carry
		// through as null; otherwise the event stores the value returned by criteria.copy() rather
		// than the argument itself.
		if (criteria != null) {
			this.criteria = criteria.copy();
		}
	}

	// -------[overrides ]-----------------------------------------------------------------------------------------------
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeParcelable(criteria, 0);
	}
}
