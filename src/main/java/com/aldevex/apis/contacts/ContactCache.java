/*
 * This class holds one process-wide contact list behind synchronized static methods. store keeps a
 * copy of the caller's list, while getContacts hands out that copy itself, and the list is empty
 * until the first store.
 */
package com.aldevex.apis.contacts;

import com.aldevex.apis.IMraContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The agent's MLS contacts as last loaded, kept for the rest of the app's run.
 */
public class ContactCache {

	private static List<IMraContact> contacts = Collections.emptyList();

	public static synchronized void store(List<IMraContact> contacts) {
		ContactCache.contacts = new ArrayList<IMraContact>(contacts);
	}

	public static synchronized List<IMraContact> getContacts() {
		return contacts;
	}
}
