/*
 * Wraps a deep-link URL and splits it with Uri: the host selects the PathType and the first path
 * segment is its value. Only the URL is stored, and it is the one thing written to and read back
 * from a Parcel.
 */
package com.aldevex.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.chat.models.ChatProperty;

import java.util.List;

/**
 * A link into the app, such as listingviewer://conversation/<id>. Its first part names the screen
 * (conversation, menu, search, shareapp, tutorial); the rest is the screen's value. A link to a
 * listing (listingviewer://listing/<key>) has no path type.
 */
public class DeepLink implements Parcelable {

	public enum PathType {
		ChatConversation("conversation"),
		Menu("menu"),
		ListingSearch("search"),
		ShareApp("shareapp"),
		Tutorial("tutorial");

		private final String path;

		PathType(String path) {
			this.path = path;
		}

		/**
		 * The match on the host ignores case; an unknown host such as "listing" gives null.
		 */
		static PathType fromPath(String path) {
			for (PathType type : values()) {
				if (type.path.equalsIgnoreCase(path)) {
					return type;
				}
			}
			return null;
		}
	}

	private final String url;

	public DeepLink(String url) {
		this.url = url;
	}

	/**
	 * The link that opens a listing shared in a chat message.
	 */
	public static DeepLink fromProperty(ChatProperty property) {
		// The key is appended as is, so getPathType gives null and getPathValue gives the key.
		return new DeepLink("listingviewer://listing/" + property.getListingKey());
	}

	public String getUrl() {
		return url;
	}

	public PathType getPathType() {
		return url == null ? null : PathType.fromPath(Uri.parse(url).getHost());
	}

	/**
	 * The part after the screen name, e.g. the conversation id, or null.
	 */
	public String getPathValue() {
		if (url == null) {
			return null;
		}
		List<String> segments = Uri.parse(url).getPathSegments();
		return segments.isEmpty() ? null : segments.get(0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match createFromParcel, which reads back this one string.
		dest.writeString(url);
	}

	public static final Parcelable.Creator<DeepLink> CREATOR = new Parcelable.Creator<DeepLink>() {
		public DeepLink createFromParcel(Parcel in) {
			return new DeepLink(in.readString());
		}

		public DeepLink[] newArray(int size) {
			return new DeepLink[size];
		}
	};
}
