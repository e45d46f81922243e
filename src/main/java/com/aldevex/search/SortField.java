/*
 * Holds a sort as a field name plus an order. A sort can be built directly, from a brand sort
 * option whose value may end in "Ascending" or "Descending", or from a Parcel. toString writes the
 * option form back. equals and hashCode ignore letter case in the field name, so sorts read from
 * differently cased options compare equal. The Parcel form is the field name followed by the
 * order's ordinal, and it is read back in that same order.
 */
package com.aldevex.search;

import android.os.Parcel;
import android.os.Parcelable;

/** A sort of the listings: a field name (PropertyField names) and an order. */
public class SortField implements Parcelable {

	public enum SortOrder {
		ASCENDING,
		DESCENDING
	}

	private static final String DESCENDING_SUFFIX = "Descending";
	private static final String ASCENDING_SUFFIX = "Ascending";

	private final String fieldName;
	private final SortOrder sortOrder;

	public SortField(String fieldName, SortOrder sortOrder) {
		this.fieldName = fieldName;
		// A null order is stored as ascending, so getSortOrder never returns null.
		this.sortOrder = sortOrder != null ? sortOrder : SortOrder.ASCENDING;
	}

	/**
	 * The sort an option of the brand's mraSortOptionList names: its value is the field name,
	 * followed by "Descending" for a descending sort ("PriceDescending", "SqrFootage").
	 */
	public SortField(OptionItem option) {
		// The Descending suffix is checked first. "PriceDescending" gives field "Price"
		// descending, "PriceAscending" gives "Price" ascending, and "SqrFootage" is kept whole as
		// ascending. A null value gives an empty field name.
		String value = option.getValue() != null ? option.getValue() : "";
		if (value.endsWith(DESCENDING_SUFFIX)) {
			fieldName = value.substring(0, value.length() - DESCENDING_SUFFIX.length());
			sortOrder = SortOrder.DESCENDING;
		} else if (value.endsWith(ASCENDING_SUFFIX)) {
			fieldName = value.substring(0, value.length() - ASCENDING_SUFFIX.length());
			sortOrder = SortOrder.ASCENDING;
		} else {
			fieldName = value;
			sortOrder = SortOrder.ASCENDING;
		}
	}

	protected SortField(Parcel in) {
		fieldName = in.readString();
		// The order comes back by ordinal, so reordering the SortOrder constants changes how sorts
		// already written to parcels are read.
		sortOrder = SortOrder.values()[in.readInt()];
	}

	/** Price, highest first. */
	public static SortField getDefault() {
		return new SortField(PropertyField.PRICE.getName(), SortOrder.DESCENDING);
	}

	public String getFieldName() {
		return fieldName;
	}

	public SortOrder getSortOrder() {
		return sortOrder;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SortField)) {
			return false;
		}
		SortField other = (SortField) o;
		return sortOrder == other.sortOrder
				&& (fieldName == null ? other.fieldName == null : fieldName.equalsIgnoreCase(other.fieldName));
	}

	@Override
	public int hashCode() {
		// The name is lower-cased so that sorts equal under equalsIgnoreCase hash alike.
		return (fieldName == null ? 0 : fieldName.toLowerCase().hashCode()) * 31 + sortOrder.hashCode();
	}

	@Override
	public String toString() {
		// Ascending is written without a suffix, so "PriceAscending" read through the option
		// constructor comes back as "Price".
		return sortOrder == SortOrder.DESCENDING ? fieldName + DESCENDING_SUFFIX : fieldName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fieldName);
		dest.writeInt(sortOrder.ordinal());
	}

	public static final Parcelable.Creator<SortField> CREATOR = new Parcelable.Creator<SortField>() {
		public SortField createFromParcel(Parcel in) {
			return new SortField(in);
		}

		public SortField[] newArray(int size) {
			return new SortField[size];
		}
	};
}
