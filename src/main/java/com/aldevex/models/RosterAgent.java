/*
 * An Agent that Gson fills from the JSON keys named in @SerializedName and that can also travel
 * through a Parcel. Phone and email are not stored fields; they are looked up in the extras list
 * by action type. addOfficeNameToExtras and addLocationToExtras append the office and location to
 * that same list as extra entries. Some getters turn null into "", while others return the raw
 * field. writeToParcel and the Parcel constructor must list the same fields in the same order.
 */
package com.aldevex.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RosterAgent extends Agent implements Parcelable {

	@SerializedName("id")
	private String mAgentId;
	@SerializedName("mls_id")
	private String mMlsId;
	@SerializedName("first_name")
	private String mFirstName;
	@SerializedName("last_name")
	private String mLastName;
	@SerializedName("name")
	private String mName;
	@SerializedName("location")
	private String mLocation;
	@SerializedName("chat_recipient_id")
	private String mChatRecipientId;
	/**
	 * Set from the JSON key "app_dist"; Gson leaves it false when the key is absent.
	 */
	@SerializedName("app_dist")
	private boolean mIsBrandingAllowed;
	@SerializedName("office_name")
	private String mOfficeName;
	@SerializedName("license_number")
	private String mLicenseNumber;
	/**
	 * Any non-empty value here makes isMyListingsEnabled true.
	 */
	@SerializedName("agent_listings")
	private String mAgentListingId;
	@SerializedName("photo_url")
	private String mImageUrl;

	/**
	 * Null when the JSON has no "extra" key; getExtraByType and both add methods check for that.
	 */
	@SerializedName("extra")
	private List<RosterAgentExtra> mExtras;

	public static final String LABEL_OFFICE = "Office";
	public static final String LABEL_LOCATION = "Location";

	/**
	 * Scans the list in order and returns the value of the first extra whose action type matches.
	 * Otherwise it returns "", including when mExtras is null. For example, an extra with action
	 * "tel:5550100" and value "555-0100" is classified as PHONE, and the value "555-0100" is
	 * returned.
	 */
	private String getExtraByType(RosterAgentExtra.Action action) {
		if (mExtras == null) {
			return "";
		}
		for (RosterAgentExtra extra: mExtras) {
			if (extra.getActionType() == action) {
				return extra.getValue();
			}
		}
		return "";
	}

	@Override
	public String getPrimaryPhone() {
		// getPrimaryPhone and getPhoneNumber both return the first PHONE extra's value.
		return getExtraByType(RosterAgentExtra.Action.PHONE);
	}

	@Override
	public String getPhoneNumber() {
		return getExtraByType(RosterAgentExtra.Action.PHONE);
	}

	@Override
	public String getEmail() {
		return getExtraByType(RosterAgentExtra.Action.EMAIL);
	}

	public boolean isMyListingsEnabled() {
		return !TextUtils.isEmpty(mAgentListingId);
	}

	public boolean isBrandingAllowed() {
		return mIsBrandingAllowed;
	}

	public String getChatRecipientId() {
		return mChatRecipientId;
	}

	public String getAgentListingsId() {
		return mAgentListingId;
	}

	/**
	 * Creates mExtras when Gson left it null because "extra" is missing. The added extra
	 * has a null action, so its type is UNKNOWN. Calling this twice adds the office twice.
	 */
	public void addOfficeNameToExtras() {
		if (!TextUtils.isEmpty(mOfficeName)) {
			if (mExtras == null) {
				mExtras = new ArrayList<>();
			}
			mExtras.add(new RosterAgentExtra(LABEL_OFFICE, mOfficeName, null));
		}
	}

	/**
	 * Works the same way as addOfficeNameToExtras, but for the location. It creates the list when
	 * needed, adds an UNKNOWN-typed entry labelled Location, and adds it again on each call.
	 */
	public void addLocationToExtras() {
		if (!TextUtils.isEmpty(mLocation)) {
			if (mExtras == null) {
				mExtras = new ArrayList<>();
			}
			mExtras.add(new RosterAgentExtra(LABEL_LOCATION, mLocation, null));
		}
	}

	@Override
	public String getAgentId() {
		return mAgentId;
	}

	@Override
	public String getFirstName() {
		return mFirstName;
	}

	@Override
	public String getLastName() {
		return mLastName;
	}

	@Override
	public String getMlsAgentId() {
		// Null becomes ""; getAgentId returns the raw id, while getHsAgentId gives that same id
		// with null turned into "".
		return mMlsId == null ? "" : mMlsId;
	}

	@Override
	public boolean isAgentEnabled() {
		return true;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getOfficeName() {
		return mOfficeName;
	}

	@Override
	public String getPhotoUrl() {
		return mImageUrl == null ? "" : mImageUrl;
	}

	@Override
	public String getLicenseNumber() {
		return mLicenseNumber;
	}

	public String getLocation() {
		return mLocation;
	}

	public String getInitials() {
		// Takes the first letter of each name and skips any part that is null or empty. For
		// example, "Ann" and "Lee" give "AL", null and "Lee" give "L", and both empty give "".
		return String.format("%s%s", !TextUtils.isEmpty(mFirstName) ? mFirstName.substring(0, 1) : "",
				!TextUtils.isEmpty(mLastName) ? mLastName.substring(0, 1) : "");
	}

	public String getHsAgentId() {
		return mAgentId == null ? "" : mAgentId;
	}

	public List<RosterAgentExtra> getExtras() {
		return mExtras;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mAgentId);
		dest.writeString(mMlsId);
		dest.writeString(mFirstName);
		dest.writeString(mLastName);
		dest.writeString(mName);
		dest.writeString(mLocation);
		dest.writeString(mOfficeName);
		dest.writeString(mLicenseNumber);
		dest.writeString(mImageUrl);
		dest.writeString(mAgentListingId);
		dest.writeString(mChatRecipientId);
		// Stored as one byte; any non-zero byte reads back as true.
		dest.writeByte(mIsBrandingAllowed ? (byte) 1 : (byte) 0);
		// A null list is written as a marker that createTypedArrayList reads back as null, so
		// missing extras stay null after unparcelling.
		dest.writeTypedList(mExtras);
	}

	protected RosterAgent(Parcel source) {
		mAgentId = source.readString();
		mMlsId = source.readString();
		mFirstName = source.readString();
		mLastName = source.readString();
		mName = source.readString();
		mLocation = source.readString();
		mOfficeName = source.readString();
		mLicenseNumber = source.readString();
		mImageUrl = source.readString();
		mAgentListingId = source.readString();
		mChatRecipientId = source.readString();
		mIsBrandingAllowed = source.readByte() != 0;
		mExtras = source.createTypedArrayList(RosterAgentExtra.CREATOR);
	}

	public static final Creator<RosterAgent> CREATOR = new Creator<RosterAgent>() {
		@Override
		public RosterAgent createFromParcel(Parcel source) {
			return new RosterAgent(source);
		}

		@Override
		public RosterAgent[] newArray(int size) {
			return new RosterAgent[size];
		}
	};
}
