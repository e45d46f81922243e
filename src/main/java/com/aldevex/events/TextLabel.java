/*
 * Describes a label and an optional sub-label, either as string resource ids or as literal text,
 * along with a flagged state. A resource id of -1 means no resource, and both ids keep that
 * default when a text constructor is used.
 */
package com.aldevex.events;

import android.text.TextUtils;

public class TextLabel {

	private CharSequence text;
	private CharSequence subText;
	private boolean flagged;
	private int resId = -1;
	private int subResId = -1;

	public TextLabel(int resId) {
		this(resId, false);
	}

	public CharSequence getSubText() {
		return subText;
	}

	public int getSubResId() {
		return subResId;
	}

	public CharSequence getText() {
		return text;
	}

	public int getResId() {
		return resId;
	}

	/**
	 * True when the literal text is non-empty or a resource id is set; for example new
	 * TextLabel("") gives false, while new TextLabel(7) gives true with null text.
	 */
	public boolean hasText() {
		return (!TextUtils.isEmpty(text) || resId != -1);
	}

	public boolean isFlagged() {
		return flagged;
	}

	public boolean hasResId() {
		return resId != -1;
	}

	public TextLabel(int resId, boolean flagged) {
		this(resId, -1, flagged);
	}

	public TextLabel(int resId, int subResId, boolean flagged) {
		this.resId = resId;
		this.subResId = subResId;
		this.flagged = flagged;
	}

	public TextLabel(CharSequence text, boolean flagged) {
		this(text, null, flagged);
	}

	public TextLabel(CharSequence text) {
		this(text, false);
	}

	public TextLabel(CharSequence text, CharSequence subText, boolean flagged) {
		this.text = text;
		this.subText = subText;
		this.flagged = flagged;
	}

}
