/*
 * This class carries one Matrix contact through the app. ContactParser builds it and sets its
 * lists, the IMraContact getters feed the screens, and the Parcel methods let it travel between
 * components. Identity is by id alone, matching any IMraContact with the same id. The phone
 * getters map Matrix fields to the interface names: mobile becomes cell and home becomes primary.
 */
package com.aldevex.apis.matrix.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.aldevex.apis.IMraContact;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.models.BaseResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact as the Matrix API gives it: id, names, e-mail, home, office and mobile phones, and
 * (in the contact's details) the contact's carts, saved searches and auto e-mails.
 */
public class MatrixContact extends BaseResponse implements IMraContact {

	private String id;
	private String firstName;
	private String lastName;
	private String email;
	private String phoneHome;
	private String phoneOffice;
	private String phoneMobile;
	/**
	 * The lists start empty, so the getters return a list even for a contact read without details.
	 */
	private List<MraCartInfo> carts = new ArrayList<MraCartInfo>();
	private List<MraCartInfo> savedSearches = new ArrayList<MraCartInfo>();
	private List<MraCartInfo> autoEmails = new ArrayList<MraCartInfo>();

	public MatrixContact(String id, String firstName, String lastName, String email, String phoneHome, String phoneOffice, String phoneMobile) {
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.phoneHome = phoneHome;
		this.phoneOffice = phoneOffice;
		this.phoneMobile = phoneMobile;
	}

	@Override
	public String getId() {
		return id;
	}

	/**
	 * First and last name, or the e-mail address when the contact has no name.
	 */
	@Override
	public String getDisplayName() {
		// Missing names count as empty and the spaces are trimmed, so a last name "Lee" alone
		// gives "Lee". With no names, the e-mail is returned, which may itself be null.
		String name = ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
		return TextUtils.isEmpty(name) ? email : name;
	}

	@Override
	public String getFirstName() {
		return firstName;
	}

	@Override
	public String getLastName() {
		return lastName;
	}

	@Override
	public String getEmailAddress() {
		return email;
	}

	@Override
	public String getCellPhone() {
		return phoneMobile;
	}

	@Override
	public String getOfficePhone() {
		return phoneOffice;
	}

	@Override
	public String getPrimaryPhone() {
		return phoneHome;
	}

	@Override
	public List<MraCartInfo> getCarts() {
		return carts;
	}

	@Override
	public List<MraCartInfo> getObjects(Type type) {
		// Any type other than SavedSearches, including null, selects the auto e-mails.
		return type == Type.SavedSearches ? savedSearches : autoEmails;
	}

	public void setCarts(List<MraCartInfo> carts) {
		this.carts = carts;
	}

	public void setObjects(Type type, List<MraCartInfo> objects) {
		// This follows the same rule as getObjects, so a null type writes the auto e-mails.
		if (type == Type.SavedSearches) {
			savedSearches = objects;
		} else {
			autoEmails = objects;
		}
	}

	@Override
	public boolean equals(Object o) {
		// Contacts are compared by id with any IMraContact implementation, and TextUtils.equals
		// treats two null ids as equal.
		return o instanceof IMraContact && TextUtils.equals(id, ((IMraContact) o).getId());
	}

	@Override
	public int hashCode() {
		// This agrees with equals: equal ids give equal hashes, and a null id hashes to 0.
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor's read order: seven strings, then
		// carts, saved searches and auto e-mails.
		dest.writeString(id);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(email);
		dest.writeString(phoneHome);
		dest.writeString(phoneOffice);
		dest.writeString(phoneMobile);
		dest.writeTypedList(carts);
		dest.writeTypedList(savedSearches);
		dest.writeTypedList(autoEmails);
	}

	protected MatrixContact(Parcel in) {
		// The strings go into the main constructor in the order written, so each field matches by
		// position.
		this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
		// The parcelled lists replace the empty lists the main constructor set up.
		carts = in.createTypedArrayList(MraCartInfo.CREATOR);
		savedSearches = in.createTypedArrayList(MraCartInfo.CREATOR);
		autoEmails = in.createTypedArrayList(MraCartInfo.CREATOR);
	}

	/**
	 * Android needs this to rebuild contacts and arrays of them from a Parcel.
	 */
	public static final Parcelable.Creator<MatrixContact> CREATOR = new Parcelable.Creator<MatrixContact>() {
		public MatrixContact createFromParcel(Parcel in) {
			return new MatrixContact(in);
		}

		public MatrixContact[] newArray(int size) {
			return new MatrixContact[size];
		}
	};
}
