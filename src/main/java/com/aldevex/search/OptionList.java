/*
 * Holds an ordered list of OptionItem choices, optionally split into named groups, and passes it
 * between Android components as a Parcelable. Items sit in insertion order, and groupIndex maps
 * each group name to the positions of its items in that list. addItem only appends, so recorded
 * positions stay valid. Lookups scan the list linearly and match values, types or display names
 * ignoring case, while display helpers skip hidden items. writeToParcel and the Parcel constructor
 * must handle the fields in the same order.
 */
package com.aldevex.search;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OptionList implements Parcelable, Cloneable {

	/**
	 * Items in insertion order; group lists and index lookups refer to positions in this list.
	 */
	protected ArrayList<OptionItem> items = new ArrayList<OptionItem>();
	
	/**
	 * Maps a group name to positions in items, and stays null until the first grouped add. The
	 * LinkedHashMap built there keeps groups in the order they were first seen.
	 */
	protected Map<String, ArrayList<Integer>> groupIndex = null;
	
	/**
	 * Stored, copied by the copy constructor and written to the parcel; getMultiple exposes it.
	 */
	protected boolean multiple;

	/** A choice in one group unchecks the choices of the other groups. */
	protected boolean sectionExclusive;

	public OptionList() {
		
	}
	
	/**
	 * Copies the item list, the group map and the per-group index lists, but the OptionItem objects
	 * are shared with the source. Hiding an item therefore affects both lists.
	 */
	public OptionList(final OptionList optionList) {
		// The copy's groupIndex is a HashMap, so the group iteration order seen by getGroupNames,
		// findGroupOf and writeToParcel may differ from the order the groups were added in.
		this.items = new ArrayList<OptionItem>(optionList.items);
		if (optionList.groupIndex != null) {
			this.groupIndex = new HashMap<String, ArrayList<Integer>>(optionList.groupIndex.size());
			for (Map.Entry<String, ArrayList<Integer>> entry : optionList.groupIndex.entrySet()) {
				this.groupIndex.put(entry.getKey(), new ArrayList<Integer>(entry.getValue()));
			}
		}
		this.multiple = optionList.multiple;
		this.sectionExclusive = optionList.sectionExclusive;
	}
	
	/**
	 * Reads fields in the exact order writeToParcel writes them: multiple, items, the group count,
	 * then each group's name, size and positions, then sectionExclusive. A group count of zero
	 * leaves groupIndex null.
	 */
	public OptionList(final Parcel parcel) {
		this();
		this.multiple = (parcel.readInt() != 0);
		// Appends into the empty list created by the field initializer.
		parcel.readTypedList(this.items, OptionItem.CREATOR);
		int groupSize = parcel.readInt();
		if (groupSize > 0) {
			this.groupIndex = new LinkedHashMap<String, ArrayList<Integer>>(groupSize);
			for (int n = 0; n < groupSize; ++n) {
				String groupName = parcel.readString();
				int groupItems = parcel.readInt();
				ArrayList<Integer> groupListIndices = new ArrayList<Integer>(groupItems);
				for (int i = 0; i < groupItems; ++i) {
					int index = parcel.readInt();
					groupListIndices.add(index);
				}
				this.groupIndex.put(groupName, groupListIndices);
			}
		}
		this.sectionExclusive = (parcel.readInt() != 0);
	}
	
	/**
	 * An out-of-range index, negative ones included, gives null instead of an exception.
	 */
	public OptionItem getItem(int index) {
        if (index >= 0 && index < items.size()) {
		    return items.get(index);
        }
        return null;
	}

	public int getCount() {
		return items.size();
	}

	/**
	 * With a null group it counts over the whole list, otherwise over that group's positions. When
	 * countEnabled is true hidden items are skipped; otherwise all are counted. An unknown group,
	 * or a list without groups, gives 0. Example: the listing-date list has 9 items with one
	 * hidden, so countEnabled(null, true) is 8.
	 */
	public int countEnabled(final String group, boolean countEnabled) {
		int count = 0;
		if (group == null) {
			if (countEnabled) {
				for (OptionItem item : items) {
					if (!item.isHidden()) {
						++count;
					}
				}
			} else {
				count = items.size();
			}
		} else if (this.groupIndex != null) {
			ArrayList<Integer> groupItems = groupIndex.get(group);
			if (groupItems != null) {
				if (countEnabled) {
					for (int index : groupItems) {
						if (!items.get(index).isHidden()) {
							++count;
						}
					}
				} else {
					count = groupItems.size();
				}
			}
		}
		return count;
	}

	/**
	 * Copies only the item references into a new list. The items are shared with this list,
	 * groupIndex stays null, and multiple and sectionExclusive stay false, unlike in the copy
	 * constructor.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		final OptionList optionList = new OptionList();
		optionList.items.addAll(items);
		return optionList;
	}

	/**
	 * Returns the first item whose type matches ignoring case; a null type or no match gives null.
	 */
	public OptionItem findByType(String type) {
		OptionItem selectedItem = null;
		if (type != null) {
			Iterator<OptionItem> iter = items.iterator();
			while (iter.hasNext()) {
				OptionItem item = iter.next();
				String itemType = item.getType();
				if (itemType != null && itemType.equalsIgnoreCase(type)) {
					selectedItem = item;
					break;
				}
			}
		}
		return selectedItem;
	}
	
	/**
	 * Returns null for a null type but an empty list when nothing matches.
	 */
	public List<OptionItem> findAllByType(String type) {
		List<OptionItem> selectedItems = null;
		if (type != null) {
			selectedItems = new ArrayList<OptionItem>();
			Iterator<OptionItem> iter = items.iterator();
			while (iter.hasNext()) {
				OptionItem item = iter.next();
				String itemType = item.getType();
				if (itemType != null && itemType.equalsIgnoreCase(type)) {
					selectedItems.add(item);
				}
			}
		}
		return selectedItems;
	}

	/**
	 * This is intended to find an OptionItem by the Value string match (Not the labeled
	 * value). This uses the string method equalsIgnoreCase() so "ABC" is the same as "abc".
	 * @return The OptionItem that has the same matching Value or null if none was found.
	 */
	public OptionItem findByValue(String value) {
		OptionItem selectedItem = null;
		if (value != null) {
			Iterator<OptionItem> iter = items.iterator();
			while (iter.hasNext()) {
				OptionItem item = iter.next();
				String s = item.getValue();
				// Compare ignoring case
				if (s != null && s.equalsIgnoreCase(value) == true) {
					selectedItem = item;
					break;
				}
			}
		}
		return selectedItem;
	}
	
	/**
	 * Matches the value ignoring case, like findByValue, but returns the position; a null value or
	 * no match gives -1.
	 */
	public int indexOfValue(String value) {
		int index = -1;
		for (int i = 0; i < items.size(); ++i) {
			OptionItem item = items.get(i);
			String s = item.getValue();
			if (s != null && s.equalsIgnoreCase(value) == true) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * Matches the parsed value string, not the item's number field. Values that fail to parse,
	 * null ones included, are skipped by the catch. Example: in the price list,
	 * indexOfNumber(150000) reads "150000" as 150000.0 and returns 4.
	 */
	public int indexOfNumber(double number) {
		int index = -1;
		for (int i = 0; i < items.size(); ++i) {
			OptionItem item = items.get(i);
			try {
				Double d = Double.parseDouble(item.getValue());
				if ((d != null) && (d.doubleValue() == number)) {
					index = i;
					break;
				}
			} catch (Exception ex) {}
		}
		return index;
	}

	public boolean containsValue(String value) {
		boolean found = false;
		if (value != null) {
			Iterator<OptionItem> iter = items.iterator();
			while (iter.hasNext()) {
				OptionItem item = iter.next();
				String s = item.getValue();
				if (s != null && s.equalsIgnoreCase(value) == true) {
					found = true;
					break;
				}
			}
		}
		return found;
	}

	/**
	 * This method does not catch parse failures. An item before the match with a value such as
	 * "Public" makes Double.parseDouble throw NumberFormatException out of this method.
	 */
	public OptionItem findByNumericValue(double number) {
        OptionItem foundItem = null;
        for (OptionItem option : items) {
            if (Double.parseDouble(option.getValue()) == number) {
                foundItem = option;
                break;
            }
        }
		return foundItem;
	}

	/**
	 * Matches the item's number field. Items with a negative number, such as those added through
	 * the two-argument addItem, are never returned.
	 */
	public OptionItem findByNumber(int number) {
		OptionItem selectedItem = null;
		for (int i = 0; i < items.size(); ++i) {
			int itemNumber = items.get(i).getNumber();
			if (itemNumber >= 0 && itemNumber == number) {
				selectedItem = items.get(i);
				break;
			}
		}
		return selectedItem;
	}

	/**
	 * Adds an item with number -1, no type and no group.
	 */
	public void addItem(String displayText, String optionText) {
		this.addItem(displayText, optionText, -1, null, null, null);
	}

	public void addItem(String displayText, String optionText, int number) {
		this.addItem(displayText, optionText, number, null, null, null);
	}
	
	public void addItem(String displayText, String optionText, int number, String type) {
		this.addItem(displayText, optionText, number, type, null, null);
	}

	/**
	 * The fifth argument, optionValue, is used as the group name, and optionLabel is passed on to
	 * the OptionItem. A call with both texts null adds nothing, and a null displayText shows
	 * optionText instead.
	 */
	public void addItem(String displayText, String optionText, int number, String type, String optionValue, String optionLabel) {
		if (!(displayText == null && optionText == null)) {
			String display = (displayText == null) ? optionText : displayText;
			this.addItem(new OptionItem(display, optionText, number, type, optionLabel), optionValue);
		}
	}

	/**
	 * Appends at the end, so the recorded position equals the item's index. A null item is
	 * ignored, and a null group records no group entry.
	 */
	public void addItem(OptionItem item, String group) {
        if (item != null) {
            int index = items.size();
            items.add(index, item);
            if (group != null) {
                if (this.groupIndex == null) {
                    this.groupIndex = new LinkedHashMap<String, ArrayList<Integer>>();
                }
                ArrayList<Integer> groupItems = this.groupIndex.get(group);
                if (groupItems == null) {
                    groupItems = new ArrayList<Integer>();
                    this.groupIndex.put(group, groupItems);
                }
                groupItems.add(index);
            }
        }
	}

    /**
     * Returns the first group, in map order, whose positions include index. It gives null when the
     * index is negative, in no group, or when no groups exist.
     */
    public String findGroupOf(int index) {
        String groupName = null;
        if (this.groupIndex != null && index >= 0) {
            Iterator<String> iter = this.groupIndex.keySet().iterator();
            while(iter.hasNext()) {
                final String group = iter.next();
                if (this.groupIndex.get(group).contains(index)) {
                    groupName = group;
                    break;
                }
            }
        }
        return groupName;
    }

	public void addAll(OptionList optionList) {
		this.addAll(optionList, null);
	}

	/**
	 * Skips items already in this list by OptionItem.equals, so merging the same list twice adds
	 * nothing new. Added items are the same objects as in the source, so hiding one in either list
	 * hides it in both.
	 */
	public void addAll(OptionList optionList, String group) {
		Iterator<OptionItem> iter = optionList.items.iterator();
		while(iter.hasNext()) {
			OptionItem item = iter.next();
            if (!this.items.contains(item)) {
    			this.addItem(item, group);
            }
		}
	}

    /**
     * Builds a new list of the items whose isSelected is true, in list order.
     */
    public ArrayList<OptionItem> getSelectedItems() {
        ArrayList<OptionItem> selected = new ArrayList<OptionItem>();
        for (OptionItem item : items) {
            if (item.isSelected()) {
                selected.add(item);
            }
        }
        return selected;
    }

	/**
	 * For a named group the array is sized to the whole group and visible items are packed at the
	 * front, so hidden items leave null slots at the end: a group of 3 with one hidden gives [a,
	 * b, null]. A null group gives exactly the visible items of the whole list. An unknown group,
	 * or a list without groups, gives null.
	 */
	public OptionItem[] getItemsInGroup(final String groupName) {
		OptionItem[] groupItems = null;
		if (groupName != null) {
			if (this.groupIndex != null) {
				ArrayList<Integer> list = this.groupIndex.get(groupName);
				if (list != null) {
					groupItems = new OptionItem[list.size()];
					int enabledCount = 0;
					for (int i : list) {
						OptionItem item = items.get(i);
						if (!item.isHidden()) {
							groupItems[enabledCount] = item;
							++enabledCount;
						}
					}
				}
			}
		} else {
			groupItems = new OptionItem[this.getEnabledCount()];
			int i = 0;
			for (OptionItem item : items) {
				if (!item.isHidden()) {
					groupItems[i] = item;
					++i;
				}
			}
		}
		return groupItems;
	}
	
	/**
	 * Returns the map's live key set, so removing a name from it removes that group. Gives null
	 * when no group was ever added.
	 */
	public Set<String> getGroupNames() {
		Set<String> groupNames = null;
		if (this.groupIndex != null) {
			groupNames = this.groupIndex.keySet();
		}
		return groupNames;
	}

    public boolean getMultiple() {
        return multiple;
    }

    public int getEnabledCount() {
        return countEnabled(null, true);
    }
	
	public void setMultiple(boolean isMultiple) {
		this.multiple = isMultiple;
	}

	/**
	 * Does nothing for an index with no item.
	 */
	public void setItemHidden(final int index, final boolean hidden) {
		OptionItem item = getItem(index);
		if (item != null) {
            item.setHidden(hidden);
		}
	}
	
	/**
	 * Puts additionalItem first when given, then the display name of each visible item in order,
	 * with an empty string where a name is missing. Example: 8 visible items plus an extra label
	 * give 9 strings.
	 */
	public String[] getDisplayNames(String additionalItem) {
		int enableCnt = getEnabledCount();
		/* Make one more position for the additional item */
		String[] strings = new String[(additionalItem != null) ? (enableCnt + 1): enableCnt];
		int i = 0;
		if (additionalItem != null) {
			strings[i] = additionalItem;
			++i;
		}
		for (OptionItem item : items) {
			if (!item.isHidden()) {
				String displayName = item.getDisplayName();
				strings[i] = (displayName != null) ? displayName : "";
				++i;
			}
		}
		return strings;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Field order here must match the Parcel constructor. A null groupIndex and an empty one both
	 * write a count of 0, and both read back as null.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt((this.multiple) ? 1 : 0);
		parcel.writeTypedList(items);
		if (this.groupIndex != null) {
			parcel.writeInt(this.groupIndex.size());
			for (String groupName : this.groupIndex.keySet()) {
				parcel.writeString(groupName);
				ArrayList<Integer> indices = this.groupIndex.get(groupName);
				parcel.writeInt(indices.size());
				for (int index : indices) {
					parcel.writeInt(index);
				}
			}
		} else {
			parcel.writeInt(0);
		}
		parcel.writeInt((this.sectionExclusive) ? 1 : 0);
	}
	
	/** The visible items of a group (all visible items for null), as getItemsInGroup. */
	public OptionItem[] getItems(String groupName) {
		return getItemsInGroup(groupName);
	}

	/**
	 * Tries a case-insensitive match on value, then on type, then on display name, and returns the
	 * first hit; a null name gives null.
	 */
	public OptionItem getItem(String name) {
		OptionItem item = findByValue(name);
		if (item == null) {
			item = findByType(name);
		}
		if (item == null && name != null) {
			for (OptionItem candidate : items) {
				if (name.equalsIgnoreCase(candidate.getDisplayName())) {
					return candidate;
				}
			}
		}
		return item;
	}

	public void merge(OptionList optionList) {
		addAll(optionList);
	}

	public String[] getLabels(String additionalItem) {
		return getDisplayNames(additionalItem);
	}

	/**
	 * Goes through indexOfNumber, so it matches the parsed value string, not the item's number
	 * field. The two agree only where value and number hold the same figure.
	 */
	public int indexOf(int number) {
		return indexOfNumber(number);
	}

	/** The items the brand marks as chosen by default. */
	public ArrayList<OptionItem> getDefaultSelection() {
		// Returns whichever items are selected at call time, the same list getSelectedItems
		// builds.
		return getSelectedItems();
	}

	public boolean isSectionExclusive() {
		return sectionExclusive;
	}

	public void setSectionExclusive(boolean sectionExclusive) {
		this.sectionExclusive = sectionExclusive;
	}

	public String getSectionForItem(int index) {
		return findGroupOf(index);
	}

	public Set<String> getSections() {
		return getGroupNames();
	}

    /**
     * Required by the Parcelable convention; createFromParcel delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<OptionList> CREATOR = new Parcelable.Creator<OptionList>() {
		public OptionList createFromParcel(Parcel in) {
			return new OptionList(in);
		}
		
		public OptionList[] newArray(int size) {
			return new OptionList[size];
		}
    };
}
