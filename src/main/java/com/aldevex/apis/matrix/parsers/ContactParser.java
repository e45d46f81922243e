/*
 * This parser turns Matrix contact JSON into MatrixContact objects. parse reads one contact and
 * parseList reads a wrapped or bare list, and both go through parseContact. parseContact fills the
 * names and phones, then the three listing collections through parseCarts. A JSON error becomes an
 * AldeVexException carrying the JSON message.
 */
package com.aldevex.apis.matrix.parsers;

import com.aldevex.apis.IMraContact;
import com.aldevex.apis.MraApiRouter;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.apis.matrix.model.MatrixContact;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.StreamParser;
import com.aldevex.models.ApiTypeResultList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads Matrix contacts. A contact is {"ContactID", "FirstName", "LastName", "Email", "PhoneHome",
 * "PhoneOffice", "PhoneMobile"}, and in its details also "Carts" ([{"ID", "Name", "Count",
 * "Type": ContactCart|Favorite|Possibility}]), "SavedSearches" and "AutoEmails" ([{"ID", "Name",
 * "Count"}]). A contact list is {"Contacts": [contacts]} or a bare array.
 */
public class ContactParser implements StreamParser<MatrixContact> {

	@Override
	public MatrixContact parse(InputStream input) throws AldeVexException {
		try {
			// The whole stream is read into text before parsing.
			return parseContact(new JSONObject(MraApiRouter.readStream(input)));
		} catch (JSONException e) {
			throw new AldeVexException("Unreadable contact: " + e.getMessage());
		}
	}

	public ApiTypeResultList<IMraContact> parseList(InputStream input) throws AldeVexException {
		// The body is read once into text so it can be tried in two shapes.
		String body = MraApiRouter.readStream(input);
		List<IMraContact> contacts = new ArrayList<IMraContact>();
		try {
			JSONArray array;
			try {
				// The wrapped shape is tried first. If the body is not an object or lacks
				// "Contacts", the same text is parsed as a bare array, and only that second
				// failure is reported.
				array = new JSONObject(body).getJSONArray("Contacts");
			} catch (JSONException e) {
				array = new JSONArray(body);
			}
			for (int i = 0; i < array.length(); i++) {
				// One entry that is not an object or lacks ContactID fails the whole list, so no
				// partial list is returned.
				contacts.add(parseContact(array.getJSONObject(i)));
			}
		} catch (JSONException e) {
			throw new AldeVexException("Unreadable contact list: " + e.getMessage());
		}
		return new ApiTypeResultList<IMraContact>(contacts);
	}

	private MatrixContact parseContact(JSONObject json) throws JSONException {
		// ContactID is the only required field, and every other missing field becomes null.
		MatrixContact contact = new MatrixContact(json.getString("ContactID"),
				json.optString("FirstName", null), json.optString("LastName", null), json.optString("Email", null),
				json.optString("PhoneHome", null), json.optString("PhoneOffice", null), json.optString("PhoneMobile", null));
		// Carts take their type from each entry, while saved searches and auto e-mails get a fixed
		// type. A missing array gives an empty list.
		contact.setCarts(parseCarts(json.optJSONArray("Carts"), null));
		contact.setObjects(IMraContact.Type.SavedSearches, parseCarts(json.optJSONArray("SavedSearches"), MraCartInfo.CartType.SavedSearch));
		contact.setObjects(IMraContact.Type.AutoEmails, parseCarts(json.optJSONArray("AutoEmails"), MraCartInfo.CartType.AutoEmail));
		return contact;
	}

	/**
	 * @param type the type of every entry, or null to read each entry's "Type"
	 */
	private List<MraCartInfo> parseCarts(JSONArray array, MraCartInfo.CartType type) throws JSONException {
		List<MraCartInfo> carts = new ArrayList<MraCartInfo>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				// Without a "Type", an entry is a ContactCart. A value that names no CartType
				// makes valueOf throw IllegalArgumentException, which the JSONException handlers
				// do not catch.
				MraCartInfo.CartType cartType = type != null ? type : MraCartInfo.CartType.valueOf(json.optString("Type", "ContactCart"));
				// ID is required. A missing name falls back to the type's name, so an unnamed
				// favourite is called "Favorite", and a missing count becomes 0.
				carts.add(new MraCartInfo(json.getString("ID"), json.optString("Name", cartType.name()), json.optInt("Count", 0), cartType));
			}
		}
		return carts;
	}
}
