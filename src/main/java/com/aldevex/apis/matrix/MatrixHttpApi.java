/*
 * Calls a versioned REST API whose root comes from brand config, building each URL under baseUrl
 * and using the inherited get, request, getParsed and requestParsed helpers with a parser for each
 * result type. login is a two-step exchange: it first gets a SAML response and a timestamp, then
 * posts that response to a login URL carrying the app id and a hash of app id, timestamp and salt.
 * It then saves the returned agent ID as matrixId in shared preferences. checkResponse maps HTTP
 * 400 to a MatrixApiException built from the error body and 403 to UnauthorizedException, then
 * defers to the base check.
 */
package com.aldevex.apis.matrix;

import android.content.SharedPreferences;

import com.aldevex.BaseApplication;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.MraApiRouter;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.apis.matrix.parsers.ContactParser;
import com.aldevex.apis.matrix.parsers.SavedSearchParser;
import com.aldevex.apis.matrix.parsers.StringListParser;
import com.aldevex.apis.matrix.model.MatrixContact;
import com.aldevex.apis.mlsapi.parsers.AgentInfoParser;
import com.aldevex.apis.mlsapi.parsers.CartInfoParser;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtils;
import com.aldevex.http.exceptions.UnauthorizedException;
import com.aldevex.models.AgentInfo;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.models.SavedSearch;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import logging.util.Logger;

public class MatrixHttpApi extends BaseHttpService
{
	private BrandConfig		config = BrandConfig.getInstance();
	private final String rootUrl = config.getString("mraMatrixApiRoot");
	/**
	 * A slash is added only when the configured root lacks one, so roots x and x/ both give x/v2;
	 * paths passed to buildUrl therefore begin with a slash.
	 */
	private final String baseUrl = rootUrl + (rootUrl.endsWith ("/")? "" : "/") + "v2";

	private String buildUrl (String path)
	{
		return baseUrl + path;
	}

	private String buildCartsUrl (String matrixId)
	{
		return buildUrl ("/GeneralCarts/Index") + "/" + matrixId;
	}

	private String buildContactDetailsUrl (String contactId)
	{
		return buildUrl ("/Contacts/Details") + "/" + contactId;
	}

	private String buildContactsUrl (String matrixId)
	{
		return buildUrl ("/Contacts/Index") + "/" + matrixId;
	}

	private String buildSavedSearchesUrl (String matrixId)
	{
		return buildUrl ("/SavedSearches/Index") + "/" + matrixId;
	}

	/**
	 * Returns the parsed AgentInfo, or null if the parser yields none; a failure in the first step
	 * throws before the second request is made.
	 */
	public AgentInfo login (String username, String password) throws IOException, AldeVexException
	{
		boolean addAdditionalHeaders = config.getBoolean ("mraMatrixApiAddAdditionalHeaders");
		InputStream response = null;
		String stringResponse;
		Map<String, String> parms = new HashMap<String, String>();
		parms.put ("username", username);
		parms.put ("password", password);

		// With the flag set, the SAML path is fetched by GET and the username and password map is
		// never sent; otherwise they are posted as parameters to the same path.
		if (addAdditionalHeaders)
		{
			response = get (getSamlResponsePath());
			stringResponse = HttpUtils.readStream (response);
			Logger.debug ("Response = " + stringResponse);
		}
		else
		{
			response = request (getSamlResponsePath(), parms, HttpMethod.POST);
			stringResponse = HttpUtils.readStream (response);
		}

		//  load the response
		String userToken;
		String dateTime;

		try
		{
			JSONObject obj = new JSONObject (stringResponse);
			JSONObject err = obj.optJSONObject ("Error");

			// The Error object is checked before the token is read. An ErrorCode of 403 becomes
			// UnauthorizedException; any other code, including a missing one read as 0, becomes a
			// plain AldeVexException with the server's message.
			if (err != null)
			{
				//  errored
				String message = err.optString ("Message");
				int code = err.optInt ("ErrorCode", 0);

				if (code == 403)
				{
					throw new UnauthorizedException (message);
				}
				else
				{
					throw new AldeVexException (message);
				}
			}

			userToken = obj.getString ("SAMLResponse");
			dateTime = obj.getString ("DateTime");

		}
		catch (JSONException err)
		{
			// A body that is not JSON, or that lacks SAMLResponse or DateTime, always yields this
			// fixed message.
			throw new AldeVexException ("BAD_LOGIN_CREDENTIALS");
		}

		//  clear the parameters & prepare to log in
		parms.clear();
		// The reused map now carries only the SAML token, so the second request does not resend
		// username or password.
		parms.put ("SAMLResponse", userToken);

		//  get our app id and salt info
		String appId = config.getString("mraMatrixApiAppId");
		String salt = config.getString("mraMatrixApiSalt");

		String hash = "";

		//  build the hash
		try
		{
			// The hash input is appId, dateTime and salt joined with no separators. The URL's last
			// segment is the hash followed by the same dateTime, e.g. hash h and time t give
			// /Account/Login/appId/ht.
			hash = MraApiRouter.md5 (appId + dateTime + salt);
		}
		catch (NoSuchAlgorithmException err)
		{
			//  hash stays empty
		}


		AgentInfo data = requestParsed (buildLoginUrl (appId, hash + dateTime), parms, HttpMethod.POST, new AgentInfoParser());

		// Saved only for a non-null result, so a null parse leaves any earlier matrixId in place;
		// MatrixRepository reads this key back as the agent id.
		if (data != null)
		{
			//	Save the matrix ID
			SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
			editor.putString ("matrixId", data.getAgentID());
			editor.apply();
		}

		return data;
	}

	public MatrixContact getContact (String contactId) throws AldeVexException, IOException
	{
		return getParsed (buildContactDetailsUrl (contactId), new ContactParser());
	}

	/**
	 * Reads the stream itself and calls ContactParser.parseList instead of going through
	 * getParsed, so the list form of the parser is used.
	 */
	public ApiTypeResultList<IMraContact> getContacts (String matrixId) throws AldeVexException, IOException
	{
		InputStream response = get (buildContactsUrl (matrixId));
		ApiTypeResultList<IMraContact> data = new ContactParser().parseList (response);
		return data;
	}

	public ApiTypeResultList<SavedSearch> getSavedSearches (String matrixId) throws IOException, AldeVexException
	{
		return getParsed (buildSavedSearchesUrl (matrixId), new SavedSearchParser());
	}

	/**
	 * home maps to PhoneHome and phone to PhoneOffice; all six keys are put on every call, even
	 * when a value is null.
	 */
	public MatrixContact updateContact (String contactId, String firstName, String lastName, String email, String home, String phone, String mobile) throws IOException, AldeVexException
	{
		Map<String, String> parms = new HashMap<String, String>();
		parms.put ("FirstName", firstName);
		parms.put ("LastName", lastName);
		parms.put ("Email", email);
		parms.put ("PhoneHome", home);
		parms.put ("PhoneOffice", phone);
		parms.put ("PhoneMobile", mobile);
		MatrixContact data = requestParsed (baseUrl + "/Contacts/Update/" + contactId, parms, HttpMethod.POST, new ContactParser());
		return data;
	}

	/**
	 * Only 400 and 403 are handled here; other codes and a null connection go to the base check.
	 * The 400 body is read from the error stream and parsed by MatrixApiException, so callers can
	 * test isCrossCartException.
	 */
	@Override
	protected boolean checkResponse (HttpURLConnection connection) throws IOException, AldeVexException
	{
		if (connection != null)
		{
			int code = connection.getResponseCode();

			if (code == 400)
			{
				//	The error body is JSON describing the API error
				InputStream err = connection.getErrorStream();
				String body = HttpUtils.readStream (err);
				Logger.error ("Invalid Matrix Response: " + code + " (" + body + ")");
				throw new MatrixApiException (body);
			}
			else if (code == 403)
			{
				throw new UnauthorizedException ("Response Code: " + code);
			}
		}

		return super.checkResponse (connection);
	}

	/**
	 * Each value maps to one endpoint in buildSearchUrl, and all of them return a list of strings
	 * through StringListParser.
	 */
	public enum SearchType
	{
		SAVED_SEARCH,
		CART_CONTENTS,
		AUTO_EMAILS,
		CART_CONTENTS_FOR_CONTACT,
		CONTACT_POSSIBILITIES,
		CONTACT_FAVORITES
	}

	private ApiTypeResultList<String> fetchSearchResults (SearchType st, String id1, String id2) throws AldeVexException, IOException
	{
		String url = buildSearchUrl (st, id1, id2);
		ApiTypeResultList<String> data = getParsed (url, new StringListParser());
		return data;
	}

	/**
	 * id1 is the last path segment for every type. Only CART_CONTENTS uses id2, placed before id1,
	 * e.g. id1 12 and id2 A give /GeneralCarts/Contents/A/12.
	 */
	private String buildSearchUrl (SearchType type, String id1, String id2)
	{
		switch (type)
		{
			case SAVED_SEARCH:
				return buildUrl ("/SavedSearches/Results") + "/" + id1;

			case CART_CONTENTS:
				return buildUrl ("/GeneralCarts/Contents") + "/" + id2 + "/" + id1;

			case CART_CONTENTS_FOR_CONTACT:
				return buildUrl ("/Contacts/CartContents") + "/" + id1;

			case AUTO_EMAILS:
				return buildUrl ("/AutoEmails/Results") + "/" + id1;

			case CONTACT_POSSIBILITIES:
				return buildUrl ("/Contacts/Possibilities") + "/" + id1;

			case CONTACT_FAVORITES:
				return buildUrl ("/Contacts/Favorites") + "/" + id1;

			default:
				break;
		}

		return null;
	}

	private String buildLoginUrl (String appPublicKey, String hash)
	{
		return this.buildUrl ("/Account/Login") + "/" + appPublicKey + "/" + hash;
	}

	private String getSamlResponsePath()
	{
		return config.getString("mraMatrixApiPathSamlResponse");
	}

	/**
	 * Passes an empty id2, which only CART_CONTENTS would put into the URL.
	 */
	public ApiTypeResultList<String> getSearchResults (SearchType st, String id) throws AldeVexException, IOException
	{
		return this.fetchSearchResults (st, id, "");
	}

	public ApiTypeResultList<String> getSearchResults (SearchType st, String id1, String id2) throws AldeVexException, IOException
	{
		return this.fetchSearchResults (st, id1, id2);
	}

	/**
	 * A configured mraMatrixCartsList takes precedence and no request is made; only without it are
	 * carts fetched from the server for agentId.
	 */
	public ApiTypeResultList<MraCartInfo> getCarts (String agentId, HomeAnnotation annotation) throws AldeVexException, IOException
	{
		OptionList carts = BrandConfig.getInstance().getOptionList ("mraMatrixCartsList");
		ApiTypeResultList<MraCartInfo> data;

		if (carts != null)
		{
			//	Build the carts from the configured list
			String type = null;

			if (annotation != null)
			{
				type = annotation.getPropertyTypeItem().getType();
			}

			List<MraCartInfo> list = new ArrayList<MraCartInfo> (carts.getCount());

			for (int i = 0; i < carts.getCount(); i++)
			{
				OptionItem item = carts.getItem (i);
				String itemType = item.getType();

				// An item is kept when there is no annotation, the item has no type, or the types
				// match ignoring case. For example, type condo keeps CONDO and untyped items and
				// drops land.
				if (type == null || itemType == null || type.equalsIgnoreCase (itemType))
				{
					// The option's integer value becomes the cart id string, and -1 is passed as
					// the third argument.
					MraCartInfo cart = new MraCartInfo (Integer.toString (item.getIntValue()), item.getLabel(), - 1);
					list.add (cart);
				}
			}

			data = new ApiTypeResultList<MraCartInfo> (list);
		}
		else
		{
			//	Get carts from the server
			data = getParsed (buildCartsUrl (agentId), new CartInfoParser());
		}

		return data;
	}

	/**
	 * changelist is sent under ListingKey, and the raw response body is returned without parsing.
	 */
	public String addToCart (String agentId, int cartId, String changelist) throws IOException, AldeVexException
	{
		Map<String, String> parms = new HashMap<String, String>();
		parms.put ("ListingKey", changelist);
		String url = baseUrl + "/GeneralCarts/Add/" + agentId + "/" + cartId;
		InputStream response = request (url, parms, HttpMethod.POST);
		String stringResponse = HttpUtils.readStream (response);
		return stringResponse;
	}

	/**
	 * Same request shape as addToCart but on the contact's cart path; the response stream is
	 * neither read nor returned.
	 */
	public void addContactToCart (String contactId, String agentId, String changelist) throws IOException, AldeVexException
	{
		Map<String, String> parms = new HashMap<String, String>();
		parms.put ("ListingKey", changelist);
		String url = baseUrl + "/Contacts/CartContents/Add/" + contactId + "/" + agentId;
		request (url, parms, HttpMethod.POST);
	}

	/**
	 * Posts the same six fields as updateContact to the agent's Add path and parses the reply as
	 * one contact.
	 */
	public MatrixContact addContact (String agentId, String firstName, String lastName, String email, String home, String phone, String mobile) throws IOException, AldeVexException
	{
		Map<String, String> parms = new HashMap<String, String>();
		parms.put ("FirstName", firstName);
		parms.put ("LastName", lastName);
		parms.put ("Email", email);
		parms.put ("PhoneHome", home);
		parms.put ("PhoneOffice", phone);
		parms.put ("PhoneMobile", mobile);
		MatrixContact data = requestParsed (baseUrl + "/Contacts/Add/" + agentId, parms, HttpMethod.POST, new ContactParser());
		return data;
	}
}
