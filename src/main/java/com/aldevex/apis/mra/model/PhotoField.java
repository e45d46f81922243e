/*
 * This class describes how a photo title or description may be edited. getType derives the kind of
 * input from the pick list and the free-text flag, and getValues supplies the (key, value)
 * choices.
 */
package com.aldevex.apis.mra.model;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules of a photo's title or description field: its label, its length limit, whether it is
 * required, and for the title a pick list of (key, value) pairs that may or may not allow free
 * text.
 */
public class PhotoField {
	/** Plain text. */
	public static final int TYPE_TEXT = 0;
	/** One of the pick list values only. */
	public static final int TYPE_PICKLIST = 1;
	/** Free text, with the pick list values as suggestions. */
	public static final int TYPE_FREEFORM_PICKLIST = 2;

	private final String label;
	private final boolean allowFreeform;
	private final int maxLength;
	private final boolean required;
	private final List<Pair<String, String>> values;

	public PhotoField(String label, boolean allowFreeform, int maxLength, boolean required, List<Pair<String, String>> values) {
		this.label = label;
		this.allowFreeform = allowFreeform;
		this.maxLength = maxLength;
		this.required = required;
		// A null list becomes empty, so getType and getValues never see null.
		this.values = values != null ? values : new ArrayList<Pair<String, String>>();
	}

	public String getLabel() {
		return label;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public boolean isRequired() {
		return required;
	}

	/**
	 * This is visible only inside this package, while outside code sees the flag's effect through
	 * getType.
	 */
	boolean allowsFreeform() {
		return allowFreeform;
	}

	/**
	 * TYPE_TEXT without pick list values, else TYPE_FREEFORM_PICKLIST when free text is allowed,
	 * else TYPE_PICKLIST.
	 */
	public int getType() {
		// The pick list decides first: with no values the field is plain text even when free text
		// is disallowed. For example, one value ("1", "Front") gives TYPE_PICKLIST when
		// allowFreeform is false and TYPE_FREEFORM_PICKLIST when it is true.
		if (values.isEmpty()) {
			return TYPE_TEXT;
		}
		return allowFreeform ? TYPE_FREEFORM_PICKLIST : TYPE_PICKLIST;
	}

	public List<Pair<String, String>> getValues() {
		return values;
	}
}
