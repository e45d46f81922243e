/*
 * Holds a label, a value and an action string for one agent extra, filled by Gson or from a
 * Parcel. The action's scheme, meaning the text before the first colon, is mapped to an Action.
 * That Action decides whether isLink is true and whether getActionValue strips the scheme off.
 */
package com.aldevex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class RosterAgentExtra implements Parcelable {
	public enum Action {
		EMAIL("mailto"),
		HTTP("http"),
		HTTPS("https"),
		PHONE("tel"),
		UNKNOWN("unknown");

		private String name;

		Action(String name) {
			this.name = name;
		}

		/**
		 * The match is exact and case-sensitive, so "TEL" gives UNKNOWN; getActionType never
		 * passes null here.
		 */
		public static Action getAction(String name) {
			for (Action action: values()) {
				if (name.equals(action.name)) {
					return action;
				}
			}
			return UNKNOWN;
		}
	}

	@SerializedName("label")
	private String label;
	@SerializedName("value")
	private String value;
	@SerializedName("action")
	private String action;

	public RosterAgentExtra(String label, String value, String action) {
		this.label = label;
		this.value = value;
		this.action = action;
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}

	public String getActionValue() {
		Action action = getActionType();
		if (action == Action.EMAIL || action == Action.PHONE) {
			// For EMAIL and PHONE, every occurrence of "mailto:" or "tel:" is removed, so
			// "tel:5550100" becomes "5550100". Other types return the action unchanged, null
			// included.
			return this.action.replace(action.name + ":", "");
		}
		return this.action;
	}

	public Action getActionType() {
		if (action == null) {
			return Action.UNKNOWN;
		}
		String key;
		// Only the text before the first colon is used, so "mailto:a" gives "mailto", which is
		// EMAIL. Without a colon the whole string is the key, so "http" gives HTTP.
		if (action.contains(":")) {
			key = action.substring(0, action.indexOf(":"));
		} else {
			key = action;
		}
		return Action.getAction(key);
	}

	public boolean isLink() {
		Action action = getActionType();
		// PHONE is not counted as a link, even though getActionValue strips its scheme.
		return action == Action.HTTP || action == Action.HTTPS || action == Action.EMAIL;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the reads in the Parcel constructor below.
		dest.writeString(label);
		dest.writeString(value);
		dest.writeString(action);
	}

	protected RosterAgentExtra(Parcel source) {
		label = source.readString();
		value = source.readString();
		action = source.readString();
	}

	public static final Parcelable.Creator<RosterAgentExtra> CREATOR = new Parcelable.Creator<RosterAgentExtra>() {
		@Override
		public RosterAgentExtra createFromParcel(Parcel source) {
			return new RosterAgentExtra(source);
		}

		@Override
		public RosterAgentExtra[] newArray(int size) {
			return new RosterAgentExtra[size];
		}
	};
}
