/*
 * Keeps each end twice: as the chosen option, for the text sent or shown, and as a double, for
 * comparisons and the integer getters. The constructors fill both from options, or fill only the
 * numbers. The open-end values are tested by exact equality, so a number that happens to equal
 * Integer.MIN_VALUE or Integer.MAX_VALUE also reads as open.
 */
package com.aldevex.search;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A range of a numeric search field, its ends chosen from the field's option list. An open end
 * is Integer.MIN_VALUE (no minimum) or Integer.MAX_VALUE (no maximum).
 */
public class RangeValue implements Parcelable {

	private OptionItem minItem;
	private OptionItem maxItem;
	private double min = Integer.MIN_VALUE;
	private double max = Integer.MAX_VALUE;

	/** The open range: any value. */
	public RangeValue() {
	}

	/** The range between two options; a null option leaves that end open. */
	public RangeValue(OptionItem minItem, OptionItem maxItem) {
		this.minItem = minItem;
		this.maxItem = maxItem;
		// An option's value is parsed as a number first. If that fails, its number is used when it
		// is 0 or more; otherwise the end stays open. So value "5+" with number 5 gives 5, and
		// value "Any" with number -1 leaves the end open.
		this.min = minItem != null ? number(minItem, Integer.MIN_VALUE) : Integer.MIN_VALUE;
		this.max = maxItem != null ? number(maxItem, Integer.MAX_VALUE) : Integer.MAX_VALUE;
	}

	/** The range between two numbers (brand defaults); Integer.MIN_VALUE/MAX_VALUE leave an end open. */
	public RangeValue(double min, double max) {
		this.min = min;
		this.max = max;
	}

	protected RangeValue(Parcel in) {
		// Read in the order writeToParcel writes them: the two options, either of which may be
		// null, then the two numbers.
		minItem = in.readParcelable(OptionItem.class.getClassLoader());
		maxItem = in.readParcelable(OptionItem.class.getClassLoader());
		min = in.readDouble();
		max = in.readDouble();
	}

	private static double number(OptionItem item, double open) {
		try {
			return Double.parseDouble(item.getValue());
		} catch (RuntimeException e) {
			return item.getNumber() >= 0 ? item.getNumber() : open;
		}
	}

	/** The option chosen for the minimum; null when open or given as a number. */
	public OptionItem getMinItem() {
		return minItem;
	}

	public OptionItem getMaxItem() {
		return maxItem;
	}

	public int getMin() {
		// Truncates toward zero, so a minimum of 1.5 gives 1; the open ends cast back to the exact
		// Integer bounds.
		return (int) min;
	}

	public int getMax() {
		return (int) max;
	}

	public int minimum() {
		return getMin();
	}

	public int maximum() {
		return getMax();
	}

	public double getMinValue() {
		return min;
	}

	public double getMaxValue() {
		return max;
	}

	public double getMinDouble() {
		return min;
	}

	public double getMaxDouble() {
		return max;
	}

	/** The minimum as the server takes it: the option's value, else the number. */
	public String getMinText() {
		return minItem != null ? minItem.getValue() : text(min);
	}

	public String getMaxText() {
		return maxItem != null ? maxItem.getValue() : text(max);
	}

	/** The minimum as shown: the option's text, else the number. */
	public String getMinLabel() {
		return minItem != null ? minItem.getDisplayName() : text(min);
	}

	public String getMaxLabel() {
		return maxItem != null ? maxItem.getDisplayName() : text(max);
	}

	private static String text(double value) {
		// Whole numbers lose the ".0": 3.0 gives "3" and 2.5 gives "2.5"; an open minimum gives
		// "-2147483648".
		return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
	}

	public boolean isMinUnbounded() {
		return min == Integer.MIN_VALUE;
	}

	public boolean isMaxUnbounded() {
		return max == Integer.MAX_VALUE;
	}

	/** Both ends open. */
	public boolean isUnbounded() {
		return isMinUnbounded() && isMaxUnbounded();
	}

	public boolean isAny() {
		return isUnbounded();
	}

	public boolean contains(double value) {
		return (isMinUnbounded() || value >= min) && (isMaxUnbounded() || value <= max);
	}

	/** A short text of the range ("3+", "1 - 2", "up to 4"); null when it is open. */
	public String displayText() {
		if (isUnbounded()) {
			return null;
		}
		if (isMaxUnbounded()) {
			String label = getMinLabel();
			// Avoids a doubled plus when the option's text already ends in one, so "3" and "3+"
			// both give "3+".
			return label.endsWith("+") ? label : label + "+";
		}
		if (isMinUnbounded()) {
			return "up to " + getMaxLabel();
		}
		// Equal ends show once, so 2 to 2 gives "2".
		if (min == max) {
			return getMinLabel();
		}
		return getMinLabel() + " - " + getMaxLabel();
	}

	@Override
	public String toString() {
		// An open end leaves its side empty: a minimum of 3 with no maximum gives "3-", and the
		// open range gives "-".
		return (isMinUnbounded() ? "" : getMinText()) + "-" + (isMaxUnbounded() ? "" : getMaxText());
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RangeValue)) {
			return false;
		}
		RangeValue other = (RangeValue) o;
		// Compares only the numbers, so a range built from options equals one built from the same
		// numbers; hashCode uses the same two doubles.
		return min == other.min && max == other.max;
	}

	@Override
	public int hashCode() {
		return Double.valueOf(min).hashCode() * 31 + Double.valueOf(max).hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(minItem, flags);
		dest.writeParcelable(maxItem, flags);
		dest.writeDouble(min);
		dest.writeDouble(max);
	}

	public static final Parcelable.Creator<RangeValue> CREATOR = new Parcelable.Creator<RangeValue>() {
		public RangeValue createFromParcel(Parcel in) {
			return new RangeValue(in);
		}

		public RangeValue[] newArray(int size) {
			return new RangeValue[size];
		}
	};
}
