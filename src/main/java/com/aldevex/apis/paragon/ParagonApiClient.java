/*
 * Sends the agent's MLS requests to the app server under one base path built from the brand's
 * customer short code. login posts the username and password and parses the agent's details. Every
 * later call builds a fresh parameter map from CredentialStore through credentials(), so the saved
 * username and password must be in place before any of them is made. Responses are parsed by the
 * shared contact, saved-search, string-list and cart parsers into plain result lists.
 */
package com.aldevex.apis.paragon;

import com.aldevex.BaseApplication;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.apis.matrix.parsers.ContactParser;
import com.aldevex.apis.matrix.parsers.SavedSearchParser;
import com.aldevex.apis.matrix.parsers.StringListParser;
import com.aldevex.apis.mlsapi.parsers.AgentInfoParser;
import com.aldevex.apis.mlsapi.parsers.CartInfoParser;
import com.aldevex.auth.dialog.CredentialStore;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.models.AgentInfo;
import com.aldevex.models.SavedSearch;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The client of a Paragon MLS system, reached through the app server at
 * <base>/paragon/<customer short code>/...; the agent signs in with their MLS credentials, which
 * each later call sends again. It answers in the Matrix formats.
 */
public class ParagonApiClient extends BaseHttpService {

	/**
	 * Created lazily by getInstance; the synchronized method makes every caller share one
	 * instance.
	 */
	private static ParagonApiClient instance;

	/**
	 * Computed once when the instance is built, so later changes to the base URL or the brand's
	 * short code are not picked up by the singleton.
	 */
	private final String rootUrl = BaseApplication.getBaseMraUrl() + "/paragon/"
			+ BrandConfig.getInstance().getStringValue("mraCustomerShortCode");

	public static synchronized ParagonApiClient getInstance() {
		if (instance == null) {
			instance = new ParagonApiClient();
		}
		return instance;
	}

	public AgentInfo login(String username, String password) throws IOException, AldeVexException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", username);
		params.put("password", password);
		// Only this call sends the credentials given by the caller; the others read them from
		// CredentialStore.
		return requestParsed(rootUrl + "/Login", params, HttpMethod.POST, new AgentInfoParser());
	}

	public List<IMraContact> getContacts() throws IOException, AldeVexException {
		// Fetches the raw response first and parses it afterwards, while the other list calls let
		// getParsed do both steps.
		return new ContactParser().parseList(get(rootUrl + "/Contacts", credentials())).getResultList();
	}

	public List<SavedSearch> getSavedSearches() throws IOException, AldeVexException {
		return getParsed(rootUrl + "/SavedSearches", credentials(), new SavedSearchParser()).getResultList();
	}

	public List<String> getSavedSearchResults(String searchId) throws IOException, AldeVexException {
		// The search id is appended to the path as it is, without encoding.
		return getParsed(rootUrl + "/SavedSearches/Results/" + searchId, credentials(), new StringListParser()).getResultList();
	}

	public List<MraCartInfo> getCarts() throws IOException, AldeVexException {
		return getParsed(rootUrl + "/Carts", credentials(), new CartInfoParser()).getResultList();
	}

	public List<String> getCartContents(String cartId) throws IOException, AldeVexException {
		return getParsed(rootUrl + "/Carts/Contents/" + cartId, credentials(), new StringListParser()).getResultList();
	}

	public void saveContact(IMraContact contact) throws IOException, AldeVexException {
		// Starts from the credential map and adds the contact fields to it, so one POST body
		// carries both.
		Map<String, String> params = credentials();
		params.put("FirstName", contact.getFirstName());
		params.put("LastName", contact.getLastName());
		params.put("Email", contact.getEmailAddress());
		params.put("PhoneHome", contact.getPrimaryPhone());
		params.put("PhoneOffice", contact.getOfficePhone());
		params.put("PhoneMobile", contact.getCellPhone());
		// The reply is not parsed; failures surface only as the declared exceptions.
		request(rootUrl + "/Contacts/Update/" + contact.getId(), params, HttpMethod.POST);
	}

	private Map<String, String> credentials() {
		// A new map on each call, so a caller such as saveContact can add its own entries without
		// touching other requests.
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", CredentialStore.getSavedUsername());
		params.put("password", CredentialStore.getInstance().getPassword());
		return params;
	}
}
