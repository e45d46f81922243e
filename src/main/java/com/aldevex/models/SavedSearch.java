/*
 * A saved search built on MraCartInfo with cart type SavedSearch. It adds a search name, filter
 * criteria, email and push flags, and an active state. Parcelling writes the parent's data first,
 * then three 1 or 0 ints, the name and the criteria. The private Parcel constructor reads them
 * back through the setters in that same order.
 */
package com.aldevex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.FilterCriteria;
import com.aldevex.apis.MraCartInfo;

public class SavedSearch extends MraCartInfo implements Parcelable {

	private FilterCriteria filterCriteria = null;
	private String searchName = null;
	private boolean emailEnabled = false;
	private boolean pushEnabled = false;
	private boolean active = false;
	public void setActive(boolean active) {
		this.active = active;
	}

	public void setEmailEnabled(boolean emailEnabled) {
		this.emailEnabled = emailEnabled;
	}

	public void setPushEnabled(boolean pushEnabled) {
		this.pushEnabled = pushEnabled;
	}

	@Override
	public String toString() {
		// Uses the inherited value and gives "" in place of null.
		return null == getValue() ? "" : getValue();
	}

	public String getSearchName() {
		return searchName;
	}

	public FilterCriteria getFilterCriteria() {
		return filterCriteria;
	}

	public boolean isActive() {
		return active;
	}

	/* Parcelable method implementations */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parent data must come first because the Parcel constructor calls super(in) before
		// reading these fields.
		super.writeToParcel(dest, flags);
		dest.writeInt(emailEnabled ? 1 : 0);
		dest.writeInt(pushEnabled ? 1 : 0);
		dest.writeInt(active ? 1 : 0);
		dest.writeString(searchName);
		dest.writeParcelable(filterCriteria, 0);
	}

	public static final Parcelable.Creator<SavedSearch> CREATOR = new Parcelable.Creator<SavedSearch>() {
		public SavedSearch createFromParcel(Parcel pc) {
			return new SavedSearch(pc);
		}

		public SavedSearch[] newArray(int size) {
			return new SavedSearch[size];
		}
	};
	/* END Parcelable method implementations */

	public boolean isEmailEnabled() {
		return this.emailEnabled;
	}

	public boolean isPushEnabled() {
		return this.pushEnabled;
	}

	private SavedSearch(Parcel in) {
		super(in);
		setEmailEnabled(in.readInt() == 1);
		setPushEnabled(in.readInt() == 1);
		setActive(in.readInt() == 1);
		setSearchName(in.readString());
		// Mirrors the writeParcelable call in writeToParcel; a null filterCriteria comes back as
		// null.
		setFilterCriteria((FilterCriteria) in.readParcelable(SavedSearch.class.getClassLoader()));
	}

	public SavedSearch(String id, String name) {
		// Flags start false and the name and criteria start null; the third argument passed to
		// MraCartInfo is fixed at -1.
		super(id, name, -1, CartType.SavedSearch);
	}

	public void setFilterCriteria(FilterCriteria filterCriteria) {
		this.filterCriteria = filterCriteria;
	}

	public void setSearchName(String searchName) {
		this.searchName = searchName;
	}

}
