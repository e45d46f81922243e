/*
 * Holds an office's name, id, address, phone, fax, email, contact and website, and writes them
 * through a Parcel. Most setters store "" in place of null, and the city, state, street and zip
 * getters also return "" for null or empty values, so address strings can be built without null
 * checks. setEmail, and fields such as alternatePhone and mailingAddress that have no setter, keep
 * null as it comes. The plain getters, such as those for phone, fax and contact name, return the
 * raw field, so they give null on a default Office.
 */
package com.aldevex.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Office implements Parcelable {

	private String officeName;
	private String officeId;
	private String street;
	private String city;
	private String state;
	private String zip;
	private String phone;
	private String contactName;
	private String fax;
	private String email;
	private String alternatePhone;
	private String mailingAddress;
	private String website;

	public void setStreet(String street) {
		// Null becomes "" here, and the same rule holds in every setter below except setEmail.
		this.street = street == null ? "" : street;
	}

	public void setFax(String fax) {
		this.fax = fax == null ? "" : fax;
	}

	public void setCity(String city) {
		this.city = city == null ? "" : city;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName == null ? "" : contactName;
	}

	public void setOfficeId(String officeId) {
		this.officeId = officeId == null ? "" : officeId;
	}

	public void setOfficeName(String officeName) {
		this.officeName = officeName == null ? "" : officeName;
	}

	public void setPhone(String phone) {
		this.phone = phone == null ? "" : phone;
	}

	public void setWebsite(String website) {
		this.website = website == null ? "" : website;
	}

	public void setState(String state) {
		this.state = state == null ? "" : state;
	}

	public void setZip(String zip) {
		this.zip = zip == null ? "" : zip;
	}

	public String getStreet() {
		// This check still matters because a default or unparcelled Office can hold null where the
		// setter never ran.
		return !TextUtils.isEmpty(street) ? street : "";
	}

	public String getFax() {
		return fax;
	}

	public String getCity() {
		return !TextUtils.isEmpty(city) ? city : "";
	}

	public String getContactName() {
		return contactName;
	}

	public String getOfficeId() {
		return officeId;
	}

	public String getPhone() {
		return phone;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the private Parcel constructor's reads exactly; a new field
		// has to go at the same position in both methods.
		dest.writeString(officeName);
		dest.writeString(officeId);
		dest.writeString(street);
		dest.writeString(city);
		dest.writeString(state);
		dest.writeString(zip);
		dest.writeString(phone);
		dest.writeString(contactName);
		dest.writeString(fax);
		dest.writeString(email);
		dest.writeString(alternatePhone);
		dest.writeString(mailingAddress);
		dest.writeString(website);
	}

	public static final Parcelable.Creator<Office> CREATOR = new Parcelable.Creator<Office>() {
		public Office createFromParcel(Parcel pc) {
			return new Office(pc);
		}

		public Office[] newArray(int size) {
			return new Office[size];
		}
	};

	/**
	 * A fresh Office returns null here, since only setWebsite turns null into "".
	 */
	public String getWebsite() {
		return website;
	}

	public String getOfficeName() {
		return officeName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		// Unlike the other setters, this one stores null as it is.
		this.email = email;
	}

	public Office() { }

	/**
	 * Private, so unparcelling goes through CREATOR.
	 */
	private Office(Parcel in) {
		officeName = in.readString();
		officeId = in.readString();
		street = in.readString();
		city = in.readString();
		state = in.readString();
		zip = in.readString();
		phone = in.readString();
		contactName = in.readString();
		fax = in.readString();
		email = in.readString();
		alternatePhone = in.readString();
		mailingAddress = in.readString();
		website = in.readString();
	}

	public String getState() {
		return !TextUtils.isEmpty(state) ? state : "";
	}

	public String getZip() {
		return !TextUtils.isEmpty(zip) ? zip : "";
	}

}
