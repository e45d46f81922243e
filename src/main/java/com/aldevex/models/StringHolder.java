/*
 * Mutable holder for one string; setValue does not call the empty onSet.
 */
package com.aldevex.models;

public class StringHolder {

	private String value = null;

	public StringHolder() {

	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void onSet(String value) {

	}
}
