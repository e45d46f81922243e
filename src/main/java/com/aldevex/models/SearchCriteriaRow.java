/*
 * Plain data holder for one row of search criteria: a key, a value, a count, a row type, a
 * selected flag, selected values, an index and an optional Bundle of extras. Each constructor sets
 * the key and row type, two of them add a value and one also adds a count. Everything else goes
 * through setters, and the class has no logic of its own.
 */
package com.aldevex.models;

import android.os.Bundle;

import com.aldevex.search.SearchCriteriaRowType;

public class SearchCriteriaRow {

	private Bundle extras;
	private int index;
	private String key;
	private String value;
	private String[] selectedValues;
	private boolean selected;
	private int count;

	private SearchCriteriaRowType rowType;

	public SearchCriteriaRow(String key, String value, 
			SearchCriteriaRowType rowType) {
		this.key = key;
		this.value = value;
		this.rowType = rowType;
	}

	public SearchCriteriaRow(String key, String value, int count, 
			SearchCriteriaRowType rowType) {
		this.key = key;
		this.value = value;
		this.count = count;
		this.rowType = rowType;
	}

	/**
	 * With this constructor, value stays null and count stays 0.
	 */
	public SearchCriteriaRow(String key, 
			SearchCriteriaRowType rowType) {
		this.key = key;
		this.rowType = rowType;
	}

	public SearchCriteriaRowType getRowType() {
		return this.rowType;
	}

	public int getCount() {
		return count;
	}

	public String getValue() {
		return value;
	}
	
	/**
	 * Returns the stored array itself, so changes a caller makes to it affect this row.
	 */
	public String[] getSelectedValues() {
		return selectedValues;
	}

	public int getIndex() {
		return index;
	}

	public String getKey() {
		return key;
	}

	public boolean isSelected() {
		return this.selected;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public void setSelectedValues(String[] selectedValues) {
		this.selectedValues = selectedValues;
	}
	public Bundle getExtras() {
		return extras;
	}
	public void setExtras(Bundle extras) {
		this.extras = extras;
	}



}
