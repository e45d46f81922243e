/*
 * This is the contact view that parsers build and screens read, and being Parcelable it can be
 * passed between Android components. Carts have their own getter, while getObjects picks one of
 * the other collections by Type.
 */
package com.aldevex.apis;

import android.os.Parcelable;

import java.util.List;

/**
 * A contact of the agent in an MLS system: names, e-mail and phones, the listing carts kept for
 * the contact, and the contact's other listing collections (saved searches, auto e-mails).
 * Contacts are equal when their ids are.
 */
public interface IMraContact extends Parcelable {

	/**
	 * The kinds of listing collection a contact can have besides carts.
	 */
	enum Type {
		SavedSearches, AutoEmails
	}

	String getId();

	String getDisplayName();

	String getFirstName();

	String getLastName();

	String getEmailAddress();

	String getCellPhone();

	String getOfficePhone();

	String getPrimaryPhone();

	List<MraCartInfo> getCarts();

	List<MraCartInfo> getObjects(Type type);
}
