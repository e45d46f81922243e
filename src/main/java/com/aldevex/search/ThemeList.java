/*
 * Keeps theme entries in a map keyed by their exact name, in the order they were added. Lookups
 * try the exact name first and then scan for a case-insensitive match. The colour and label
 * helpers build on that lookup and give 0 or null when no entry matches.
 */
package com.aldevex.search;

import java.util.LinkedHashMap;
import java.util.Map;

/** The brand's property theme: theme entries by name, in the brand's order; names match in any letter case. */
public class ThemeList {

	private final Map<String, ThemeItem> items = new LinkedHashMap<String, ThemeItem>();

	public void addItem(ThemeItem item) {
		if (item != null && item.getName() != null) {
			// Entries with a null name are dropped. A repeated exact name replaces the earlier
			// entry but keeps its place in the order, while names differing only in case are
			// stored as separate entries.
			items.put(item.getName(), item);
		}
	}

	public ThemeItem getItem(String name) {
		if (name == null) {
			return null;
		}
		ThemeItem item = items.get(name);
		if (item == null) {
			// The scan follows insertion order, so with both "Active" and "ACTIVE" stored, a
			// lookup of "active" finds whichever was added first.
			for (Map.Entry<String, ThemeItem> entry : items.entrySet()) {
				if (entry.getKey().equalsIgnoreCase(name)) {
					return entry.getValue();
				}
			}
		}
		return item;
	}

	/** The colour of the named entry; 0 when there is none. */
	public int getColor(String name, ThemeItem.ColorType colorType) {
		ThemeItem item = getItem(name);
		return item != null ? item.getColor(colorType) : 0;
	}

	/** The label of the named entry; null when there is none. */
	public String getLabel(String name, boolean showIcons) {
		ThemeItem item = getItem(name);
		return item != null ? item.getLabel(showIcons) : null;
	}

	public Map<String, ThemeItem> getThemeItems() {
		// The map itself is returned, so changes made by the caller change this list.
		return items;
	}
}
