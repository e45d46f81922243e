/*
 * This class keeps one listing photo's fields as immutable values and carries them between Android
 * components in a Parcel. writeToParcel writes the five strings in constructor order, and CREATOR
 * reads them back in that order into the constructor, so the two must change together.
 */
package com.aldevex.apis.mra.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One photo of a listing as the MLS photo service lists it: its id, the image and thumbnail URLs,
 * its title (caption) and description.
 */
public class MraPhoto implements Parcelable {
	private final String id;
	private final String url;
	private final String thumbnailUrl;
	private final String title;
	private final String description;

	public MraPhoto(String id, String url, String thumbnailUrl, String title, String description) {
		this.id = id;
		this.url = url;
		this.thumbnailUrl = thumbnailUrl;
		this.title = title;
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the read order in CREATOR.
		dest.writeString(id);
		dest.writeString(url);
		dest.writeString(thumbnailUrl);
		dest.writeString(title);
		dest.writeString(description);
	}

	public static final Creator<MraPhoto> CREATOR = new Creator<MraPhoto>() {
		@Override
		public MraPhoto createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the reads fill id, url, thumbnailUrl,
			// title and description in the order written.
			return new MraPhoto(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
		}

		@Override
		public MraPhoto[] newArray(int size) {
			return new MraPhoto[size];
		}
	};
}
