/*
 * Keeps one option's texts, its numeric code and its selection state, and carries them through a
 * Parcel. Several getters are aliases of one field: getDisplayName, getDisplayText and getName;
 * getNumber, getCode and getId; getValue and optionValue. The numeric readers fall back to number
 * when the value doesn't parse. Identity rests on the value alone, so lists and sets treat two
 * items whose values match in any letter case as one.
 */
package com.aldevex.search;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One choice of an option list: the text shown, the value sent to the server, a number (the code
 * of a status or type in the listing database, or the numeric value of a range step; -1 for
 * none), a type, a label (a second line of text), the group it belongs to and how the server
 * matches several selections of it (all or any).
 */
public class OptionItem implements Parcelable {

	public enum MatchType {
		ALL,
		ANY
	}

	private String displayName;
	private String value;
	/**
	 * -1 means no number.
	 */
	private int number = -1;
	private String type;
	private String label;
	/**
	 * Starts as "" and setGroup turns null into "", so the group is never null and ungrouped items
	 * all share "".
	 */
	private String group = "";
	private MatchType matchType = MatchType.ALL;
	private boolean hidden;
	private boolean selected;

	public OptionItem(String displayName, String value) {
		this(displayName, value, -1, null, null);
	}

	public OptionItem(String displayName, String value, int number, String type, String label) {
		this.displayName = displayName;
		this.value = value;
		this.number = number;
		this.type = type;
		this.label = label;
	}

	protected OptionItem(Parcel in) {
		displayName = in.readString();
		value = in.readString();
		number = in.readInt();
		type = in.readString();
		label = in.readString();
		group = in.readString();
		// Reads fields in the order writeToParcel writes them. The match type travels as its
		// ordinal, so reordering MatchType's constants changes what an earlier parcel means.
		matchType = MatchType.values()[in.readInt()];
		hidden = in.readInt() != 0;
		selected = in.readInt() != 0;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDisplayText() {
		return displayName;
	}

	public String getName() {
		return displayName;
	}

	public String getValue() {
		return value;
	}

	public String optionValue() {
		return value;
	}

	/** The label, else the display name. */
	public String getLabel() {
		return label != null ? label : displayName;
	}

	/** The second line of text; null if none. */
	public String getSubtitle() {
		return label;
	}

	public String getType() {
		return type;
	}

	public int getNumber() {
		return number;
	}

	/** The code of the option in the listing database (its number). */
	public int getCode() {
		return number;
	}

	public int getId() {
		return number;
	}

	/** The value as a number; the item's number when the value is not one. */
	public int getIntValue() {
		try {
			// " 12 " gives 12. "12.5", a non-number, or a null value (its NullPointerException is
			// a RuntimeException) gives number instead.
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return number;
		}
	}

	/** For listing-date options: the days back from today that the value names. */
	public int getDays() {
		return getIntValue();
	}

	public int getDaysAgo() {
		return getDays();
	}

	/** The group name; "" when ungrouped. */
	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group != null ? group : "";
	}

	public MatchType getMatchType() {
		return matchType;
	}

	public void setMatchType(MatchType matchType) {
		this.matchType = matchType != null ? matchType : MatchType.ALL;
	}

	/** The "any" choice: no value. */
	public boolean isAny() {
		return TextUtils.isEmpty(value);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/** Items are equal when their values are (any letter case). */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof OptionItem)) {
			return false;
		}
		String other = ((OptionItem) o).value;
		// Two items with null values are equal, and a null value never equals a non-null one.
		return value == null ? other == null : value.equalsIgnoreCase(other);
	}

	@Override
	public int hashCode() {
		// Lowercasing matches the case-insensitive equals, so "Condo" and "condo" share a hash.
		return value == null ? 0 : value.toLowerCase().hashCode();
	}

	/** The value (the text form criteria store and send). */
	@Override
	public String toString() {
		// Returns null when the item has no value.
		return value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(displayName);
		dest.writeString(value);
		dest.writeInt(number);
		dest.writeString(type);
		dest.writeString(label);
		dest.writeString(group);
		// matchType and group are never null here, since their setters replace null.
		dest.writeInt(matchType.ordinal());
		dest.writeInt(hidden ? 1 : 0);
		dest.writeInt(selected ? 1 : 0);
	}

	public static final Parcelable.Creator<OptionItem> CREATOR = new Parcelable.Creator<OptionItem>() {
		public OptionItem createFromParcel(Parcel in) {
			return new OptionItem(in);
		}

		public OptionItem[] newArray(int size) {
			return new OptionItem[size];
		}
	};
}
