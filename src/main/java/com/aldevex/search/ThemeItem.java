/*
 * Holds one theme entry's name, two labels and two colours. getLabel picks the icon label only
 * when icons are shown and one exists. getColor picks the text or the background colour, and the
 * background colour also serves as the marker colour.
 */
package com.aldevex.search;

/**
 * One entry of the brand's property theme (mraPropertyThemeList): the name it applies to (a
 * status, a property type, or a marker such as "Open House", "New", "Default"), its colours and
 * its labels.
 */
public class ThemeItem {

	public enum ColorType {
		BACKGROUND,
		TEXT
	}

	private final String name;
	private final String label;
	private final String iconLabel;
	private final int backgroundColor;
	private final int textColor;

	public ThemeItem(String name, String label, String iconLabel, int backgroundColor, int textColor) {
		this.name = name;
		this.label = label;
		this.iconLabel = iconLabel;
		this.backgroundColor = backgroundColor;
		this.textColor = textColor;
	}

	public String getName() {
		return name;
	}

	/** The label shown on a listing; with icons, the icon label if there is one. */
	public String getLabel(boolean showIcons) {
		// With showIcons true and a null icon label, the plain label is returned, which may itself
		// be null.
		return showIcons && iconLabel != null ? iconLabel : label;
	}

	public int getColor(ColorType colorType) {
		return colorType == ColorType.TEXT ? textColor : backgroundColor;
	}

	/** The colour of the map marker of this entry (its background colour). */
	public int getMarkerId() {
		return backgroundColor;
	}
}
