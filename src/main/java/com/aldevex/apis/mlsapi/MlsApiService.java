/*
 * Wraps the app backend's MLS, contact, cart, trial and photo endpoints behind one shared instance
 * that is created on first use. Each URL is built from the base address, which the static fields
 * read once, plus the customer short code picked in the constructor. The URL is then passed to the
 * inherited get, request, getParsed or requestParsed helpers, which return either a stream or a
 * parser's result. Calls that return lists turn a null parse result into an empty list. The
 * best-effort calls check connectivity first and turn failures into null or an error status
 * instead of throwing. Photo uploads take a separate OkHttp path that resizes the file in place
 * and sends the stored credentials as Basic auth.
 */
package com.aldevex.apis.mlsapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.aldevex.BaseApplication;
import com.aldevex.StringResources;
import com.aldevex.agent.ImageHelper;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.MraApiRouter;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.apis.MraSearchItem;
import com.aldevex.apis.mlsapi.parsers.AgentInfoParser;
import com.aldevex.apis.mlsapi.parsers.AgentMessageParser;
import com.aldevex.apis.mlsapi.parsers.CartInfoParser;
import com.aldevex.apis.mlsapi.parsers.ImageUpdateParser;
import com.aldevex.apis.mlsapi.parsers.ListingKeysParser;
import com.aldevex.apis.mlsapi.parsers.PartnerAdParser;
import com.aldevex.apis.mlsapi.parsers.PhotoOptionsParser;
import com.aldevex.apis.mlsapi.parsers.SearchSuggestionItemMapper;
import com.aldevex.apis.mlsapi.parsers.StringArrayParser;
import com.aldevex.apis.matrix.parsers.ContactParser;
import com.aldevex.apis.mra.model.BrandedAgentCheck;
import com.aldevex.apis.mra.model.ImageUpdate;
import com.aldevex.apis.mra.model.PartnerAd;
import com.aldevex.apis.mra.model.PhotoOptions;
import com.aldevex.auth.dialog.CredentialStore;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.ContentType;
import com.aldevex.http.HttpUtils;
import com.aldevex.mappers.FormResponseMapper;
import com.aldevex.mappers.MlsMapMapper;
import com.aldevex.mappers.SavedSearchMapper;
import com.aldevex.models.Agent;
import com.aldevex.models.AgentInfo;
import com.aldevex.models.AgentSubscription;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.models.ApiTypeResultMap;
import com.aldevex.models.MLS;
import com.aldevex.models.ResponseStatus;
import com.aldevex.models.SavedSearch;
import com.aldevex.util.Base64Encoder;
import com.aldevex.util.NetworkUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

public class MlsApiService extends BaseHttpService {
	/**
	 * Read once when the class is initialised, so these URLs and the two built from them below do
	 * not follow later changes to the base address.
	 */
	protected static final String baseUrl = BaseApplication.getBaseMraUrl();
	protected static final String mlsApiUrl = baseUrl + "/mlsapi/";
	protected static final String mlsUpdateUrl = baseUrl + "/mls-update/";

	/**
	 * Created by getInstance and cleared by reset. Clearing it is the only way to make the
	 * constructor run again and re-read the short code.
	 */
	private static MlsApiService instance;

	/**
	 * Customer path segment used by most endpoints. It is fixed per instance once the constructor
	 * has run.
	 */
	protected String customerShortCode;

	/**
	 * Uses the configured mraCustomerShortCode and falls back to the brand name when that value is
	 * null or empty.
	 */
	protected MlsApiService() {
		BrandConfig brandConfig = BrandConfig.getInstance();
		customerShortCode = brandConfig.getStringValue("mraCustomerShortCode");

		if(TextUtils.isEmpty(customerShortCode)) {
			customerShortCode = brandConfig.getBrandName();
		}
	}

	/**
	 * Creates the shared instance on the first call and returns the same object on every later
	 * call until reset is called.
	 */
	public static MlsApiService getInstance() {
		if (instance == null) {
			instance = new MlsApiService();
		}

		return instance;
	}

	/**
	 * Joins the two values with a colon and Base64-encodes the platform-default bytes. For
	 * example, user "u" and password "p" encode "u:p", and the result is prefixed with "Basic ".
	 */
	private String buildBasicAuthHeader(String username, String password) {
		String authRaw = username + ":" + password;
		return "Basic " + Base64Encoder.encode(authRaw.getBytes());
	}

	/**
	 * The next getInstance call builds a new service, so a changed brand configuration takes
	 * effect for the short code.
	 */
	public static void reset() {
		instance = null;
	}

	/**
	 * Sends the same Basic credential in both the Authorization and X-MLS-Authorization headers on
	 * a GET. The body is parsed into AgentInfo, and any error raised by readResponse reaches the
	 * caller.
	 */
	public AgentInfo login(String username, String password) throws AldeVexException, IOException {
		URL url = new URL(mlsApiUrl + "Login/" + customerShortCode);
		HttpURLConnection conn = super.openConnection(url, HttpMethod.GET);

		String authRaw = buildBasicAuthHeader(username, password);

		conn.setRequestProperty("Authorization", authRaw);
		conn.setRequestProperty("X-MLS-Authorization", authRaw);

		InputStream resultStream = readResponse(conn);
		return parseStream(resultStream, new AgentInfoParser());
	}

	/**
	 * Uses the same contents endpoint as getCartItemIds, but parses the full cart entries instead
	 * of only listing keys. A null parse gives an empty list.
	 */
	public List<MraCartInfo> getCarts() throws AldeVexException, IOException {
		String url = mlsApiUrl + "generalCarts/" + customerShortCode + "/contents";

		ApiTypeResultList<MraCartInfo> list = (ApiTypeResultList<MraCartInfo>)getParsed(url, new CartInfoParser());
		return list != null ? list.getResultList() : new ArrayList<MraCartInfo>();
	}

	/**
	 * Reads the raw stream and calls ContactParser.parseList directly instead of going through
	 * getParsed. A null result becomes an empty list.
	 */
	public List<IMraContact> getContacts() throws AldeVexException, IOException {
		String url = mlsApiUrl + "contacts/" + customerShortCode + "/index";
		InputStream stream = get(url);

		ContactParser parser = new ContactParser();
		ApiTypeResultList<IMraContact> list = parser.parseList(stream);

		return list != null ? list.getResultList() : new ArrayList<IMraContact>();
	}
	
	/**
	 * Returns the agent's saved searches, or an empty list when the mapper yields nothing.
	 */
	public List<SavedSearch> getSavedSearches() throws AldeVexException, IOException {
		String url = mlsApiUrl + "savedSearches/" + customerShortCode + "/index";
		
		ApiTypeResultList<SavedSearch> list = (ApiTypeResultList<SavedSearch>)getParsed(url, new SavedSearchMapper());
		return list != null ? list.getResultList() : new ArrayList<SavedSearch>();
	}
	
	/**
	 * Posts to a path directly under the base URL, not under mlsapi. The response body is ignored.
	 */
	public void notifyExpiredTrial(String emailAddress) throws AldeVexException, IOException {
		Map<String, String> data = new HashMap<String, String>();
		data.put("email", emailAddress);

		String url = baseUrl + "/expiredTrial/" + customerShortCode;
		request(url, data, HttpMethod.POST);
	}

	/**
	 * Expects a complete URL. It returns null when offline or on either exception, so callers
	 * cannot tell a failure from a null body.
	 */
	public String fetchText(String url) {
		if(NetworkUtils.isConnected()) {
			try {
				InputStream resultStream = get(url);
				return HttpUtils.readStream(resultStream);
			} catch(AldeVexException ex) {
				ex.printStackTrace();
			} catch(IOException ex) {
				ex.printStackTrace();
			}
		}

		return null;
	}

	public void notifyExpiredSubscription(String emailAddress) throws AldeVexException, IOException {
		Map<String, String> data = new HashMap<String, String>();
		data.put("email", emailAddress);

		String url = baseUrl + "/expiredSubscription/" + customerShortCode;
		request(url, data, HttpMethod.POST);
	}
	
	/**
	 * All six fields are placed in the map even when null. The contact id goes at the end of the
	 * update path, and the server's reply is parsed back into a contact.
	 */
	public IMraContact updateContact(String id, String firstName, String lastName, String email, String phoneHome, String phoneOffice, String phoneMobile) throws AldeVexException, IOException {
		Map<String, String> data = new HashMap<String, String>();
		data.put("FirstName", firstName);
		data.put("LastName", lastName);
		data.put("Email", email);
		data.put("PhoneHome", phoneHome);
		data.put("PhoneOffice", phoneOffice);
		data.put("PhoneMobile", phoneMobile);

		String url = mlsApiUrl + "contacts/" + customerShortCode + "/update/" + id;
		return requestParsed(url, data, HttpMethod.POST, new ContactParser());
	}

	public PhotoOptions getPhotoOptions(String imageId) throws AldeVexException, IOException {
		PhotoOptionsParser parser = new PhotoOptionsParser();
		String path = mlsUpdateUrl + "images/";
		// For example, imageId "42" gives the base URL followed by "/mls-update/images/42".
		String url = String.format("%s%s", path, imageId);

		return getParsed(url, parser);
	}

	/**
	 * Fetches the listing keys that match the saved search with the given id. An empty list is
	 * returned when parsing yields null.
	 */
	public List<String> getSavedSearchResults(String savedSearchId) throws AldeVexException, IOException {
		String url = mlsApiUrl + "savedSearches/" + customerShortCode + "/results/" + savedSearchId;

		ApiTypeResultList<String> list = (ApiTypeResultList<String>)getParsed(url, new StringArrayParser());
		return list != null ? list.getResultList() : new ArrayList<String>();
	}

	/**
	 * Never throws. Being offline, a server error and a network error each produce a
	 * ResponseStatus carrying a title and a message. On success, the mapper's own status is
	 * returned.
	 */
	public ResponseStatus requestPasswordReset(String username) {
		ResponseStatus responseStatus = new ResponseStatus();

		if (!NetworkUtils.isConnected()) {
			responseStatus.setErrorTitle("Spotty internet connection?");
			responseStatus.setError("Please make sure you are have a connection, then try again.");
		} else {
			try {
				String url = baseUrl + "/listingco/forgotPasswordPost/listingco";
				Map<String, String> data = new HashMap<String, String>();
				data.put("username", username);

				// Sent through a separate service created for ContentType.JSON instead of through
				// this instance. The path uses a fixed segment rather than the short code.
				return BaseHttpService.createWithType(ContentType.JSON).requestParsed(url, data, HttpMethod.POST, new FormResponseMapper());
			} catch(AldeVexException e) {
				e.printStackTrace();
				responseStatus.setErrorTitle("We’re in a tight spot");
				responseStatus.setError("There seems to be an issue. We have been notified and are working on a fix. Please check back soon.");
			} catch(IOException e) {
				e.printStackTrace();
				responseStatus.setErrorTitle("We spotted a network issue");
				responseStatus.setError("It seems like you may have lost connectivity recently. Please check your internet connection and try again.");
			}
		}

		return responseStatus;
	}

	public double getMortgageRate() throws AldeVexException, IOException {

		// Reads the short code straight from the brand config, so the brand-name fallback chosen
		// in the constructor does not apply here.
		String url = baseUrl + "/mortgage/current_rate/" + BrandConfig.getInstance().getStringValue("mraCustomerShortCode");
		InputStream inputStream = get(url);
		String content = MraApiRouter.readStream(inputStream);
		JsonObject response = new JsonParser().parse(content).getAsJsonObject();
		// Stays 0 when the response has no interest_rate key. A body that is not a JSON object
		// makes getAsJsonObject throw instead.
		double rate = 0;
		if (response != null && response.has("interest_rate")) {
			rate = response.get("interest_rate").getAsDouble();
		}

		return rate;
	}

	/**
	 * Parses only the listing keys from the cart contents endpoint. Null becomes an empty list.
	 */
	public List<String> getCartItemIds() throws AldeVexException, IOException {
		String url = mlsApiUrl + "generalCarts/" + customerShortCode + "/contents";

		ApiTypeResultList<String> list = (ApiTypeResultList<String>)getParsed(url, new ListingKeysParser());
		return list != null ? list.getResultList() : new ArrayList<String>();
	}
	
	/**
	 * Serialises the map with Gson into a flat JSON object, for example {"a":"1"}, and posts it to
	 * the base URL followed by urlAddendum.
	 */
	public void postJson(String urlAddendum, Map<String, String> data) throws AldeVexException, IOException {
		String params = new Gson().toJson(data);

		String url = String.format("%s%s", baseUrl, urlAddendum);
		try {
			HttpURLConnection conn = openConnection(new URL(url), HttpMethod.POST);

			byte[] bytes = params.getBytes();

			// Fixed-length streaming needs the exact byte count before the body is written. The
			// byte array length is used because it can differ from the string length when
			// characters take more than one byte.
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestProperty("Content-Type", "application/json");
			OutputStream out = new BufferedOutputStream(conn.getOutputStream());
			out.write(bytes);
			// Closing the stream completes the request body before readResponse reads the server's
			// reply.
			out.close();

			readResponse(conn);
		} catch(AldeVexException ex) {
			// An exception with no message is rethrown as it is. Otherwise the server-unavailable
			// text is removed and the rest is parsed as an ImageUpdate body. If that body holds
			// error messages, they replace the original exception.
			String msg = ex.getMessage();
			if(msg == null) {
				throw ex;
			} else {
				String server_unavailable = BaseApplication.getAppResources().getString(StringResources.server_unavailable);
				msg = msg.replace(server_unavailable, "");
				ImageUpdateParser parser = new ImageUpdateParser();
				ImageUpdate update = parser.parse(msg);

				if(update.getErrorMessages().size() > 0) {
					throw new AldeVexException(update.getErrorMessage());
				} else {
					throw ex;
				}
			}
		}
	}

	public void beginTrial(String agentId, String emailAddress) throws AldeVexException, IOException {
		Map<String, String> data = new HashMap<String, String>();
		data.put("username", agentId);
		data.put("email_address", emailAddress);
		
		String url = mlsApiUrl + "beginTrial/" + customerShortCode;
		request(url, data, HttpMethod.POST);
	}

	/**
	 * The server's word on the agent's app subscription; AccountState refuses the login unless it
	 * is in force.
	 */
	public AgentSubscription getSubscription(String username) throws AldeVexException, IOException {
		// The username goes in as request data to get, and the whole body is read into a string
		// before AgentSubscription.parse interprets it.
		Map<String, String> data = new HashMap<String, String>();
		data.put("username", username);

		String url = mlsApiUrl + "subscription/" + customerShortCode;
		return AgentSubscription.parse(HttpUtils.readStream(get(url, data)));
	}

	/**
	 * Adds one listing to the cart by its key. The reply is ignored.
	 */
	public void addToCart(String listingId) throws AldeVexException, IOException {
		Map<String, String> data = new HashMap<String, String>();
		data.put("ListingKey", listingId);

		String url = mlsApiUrl + "generalCarts/" + customerShortCode + "/add";
		request(url, data, HttpMethod.POST);
	}
	
	/**
	 * Same field set as updateContact, but posted to the add endpoint. The created contact comes
	 * back parsed.
	 */
	public IMraContact addContact(String firstName, String lastName, String email, String phoneHome, String phoneOffice, String phoneMobile) throws AldeVexException, IOException {
		Map<String, String> data = new HashMap<String, String>();
		data.put("FirstName", firstName);
		data.put("LastName", lastName);
		data.put("Email", email);
		data.put("PhoneHome", phoneHome);
		data.put("PhoneOffice", phoneOffice);
		data.put("PhoneMobile", phoneMobile);

		String url = mlsApiUrl + "contacts/" + customerShortCode + "/add";
		return requestParsed(url, data, HttpMethod.POST, new ContactParser());
	}

	/**
	 * Behaves the same as postJson, including the error-message substitution, except that an
	 * IOException from the connection is handled differently below.
	 */
	public void postJsonChecked(String urlAddendum, Map<String, String> data) throws AldeVexException, IOException {
		String params = new Gson().toJson(data);

		String url = String.format("%s%s", baseUrl, urlAddendum);
		try {
			HttpURLConnection conn = openConnection(new URL(url), HttpMethod.POST);

			byte[] bytes = params.getBytes();

			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestProperty("Content-Type", "application/json");
			OutputStream out = new BufferedOutputStream(conn.getOutputStream());
			out.write(bytes);
			out.close();

			readResponse(conn);
		} catch(AldeVexException ex) {
			String msg = ex.getMessage();
			if(msg == null) {
				throw ex;
			} else {
				String server_unavailable = BaseApplication.getAppResources().getString(StringResources.server_unavailable);
				msg = msg.replace(server_unavailable, "");
				ImageUpdateParser parser = new ImageUpdateParser();
				ImageUpdate update = parser.parse(msg);

				if(update.getErrorMessages().size() > 0) {
					throw new AldeVexException(update.getErrorMessage());
				} else {
					throw ex;
				}
			}
		}catch (IOException ex){
			// The original IOException's message and cause are not carried over. Callers only see
			// this generic text.
			throw new IOException("An unknown connection error has occurred. Please try again.");
		}
	}
	
	public void uploadPhoto(String filename, String address, Map<String, String> params) throws AldeVexException, IOException {
		// The address is appended to the base URL with no separator, so it must bring its own
		// leading slash when the base lacks a trailing one.
		String url = String.format("%s%s", baseUrl, address);
		uploadMultipart(url, filename, params);
	}

	public Map<String, ArrayList<MLS>> getMlsCheckList(double lat, double lng) {
		if(NetworkUtils.isConnected()) {
			try {
				String url = baseUrl + "/listingco/mlsCheckList";
				Map<String, String> data = new HashMap<String, String>();
				data.put("detail", "1");

				// Coordinates are sent only when both are non-zero. For example, lat 0.0 with lng
				// 12.5 sends no location, and the server receives only detail=1.
				if(lat != 0.0 && lng != 0.0) {
					// String concatenation uses the double's default text form, so 40.7 is sent as
					// "40.7".
					data.put("lat", "" + lat);
					data.put("lon", "" + lng);
				}

				// Returns null when offline, when either exception is logged, or when the mapper
				// yields null.
				ApiTypeResultMap map = getParsed(url, data, new MlsMapMapper());
				return map != null ? (Map<String, ArrayList<MLS>>)map.getResultList() : null;
			} catch (AldeVexException e) {
				Timber.e(e, "Exception retrieving MLS List: ");
			} catch (IOException e) {
				Timber.e(e, "Exception retrieving MLS List: ");
			}
		}

		return null;
	}

	public List<MraSearchItem> searchSuggestions(String query, String type) {
		if(NetworkUtils.isConnected()) {
			// A null type becomes empty so that the prefix below adds nothing.
			if(type == null) {
				type = "";
			}
			String searchUrl = BrandConfig.getInstance().getStringValue("searchSuggestionsUrl");
			Map<String, String> data = new HashMap<String, String>();
			data.put("v", "4");
			data.put("q", query);

			String urlParams;
			try {
				// The type text is placed, as given, in front of the encoded v and q parameters.
				urlParams = type + encodeParams(data);
			} catch (UnsupportedEncodingException e) {
				return null;
			}
			try {
				// The base URL comes from brand config instead of the backend base address.
				InputStream is = requestFull(searchUrl, urlParams, HttpMethod.GET, null, null, null);

				SearchSuggestionItemMapper mapper = new SearchSuggestionItemMapper();
				ApiTypeResultList itemList = (ApiTypeResultList)parseStream(is, mapper);
				return itemList.getResultList();
			} catch(IOException e) {
				e.printStackTrace();
			} catch(AldeVexException e) {
				e.printStackTrace();
			}
		}

		// Reached when offline or after a logged network or parse failure.
		return null;
	}

	/**
	 * Uses a plain connection from URL.openConnection instead of the inherited openConnection. A
	 * body is parsed only on status 200. Any IOException yields null, and the connection is always
	 * disconnected in finally.
	 */
	public BrandedAgentCheck checkBrandedAgent(String hash, String osVersion) {
		HttpURLConnection conn = null;
		BrandedAgentCheck bac = null;
		try {
			URL url;

			// The h parameter is left out entirely when no hash is given.
			if(hash != null) {
				url = new URL(String.format("%s/brandedagentcheck?h=%s&device_type=Android&os=%s", baseUrl, hash, osVersion));
			} else {
				url = new URL(String.format("%s/brandedagentcheck?device_type=Android&os=%s", baseUrl, osVersion));
			}

			conn = (HttpURLConnection)url.openConnection();

			int status = conn.getResponseCode();
			if(status == 200) {
				AgentMessageParser parser = new AgentMessageParser();
				bac = parser.parse(conn.getInputStream());
			}
		} catch(IOException e) {

		} finally {
			if(conn != null) {
				conn.disconnect();
			}
		}

		return bac;
	}

	private void uploadMultipart(String urlString, String photoPath, Map<String, String> params) throws AldeVexException, IOException {
		// Prefers the credential store for each value and falls back separately to the saved
		// preference, which defaults to an empty string.
		SharedPreferences prefs = BaseApplication.getPreferences();
		String username = CredentialStore.getSavedUsername();
		if(TextUtils.isEmpty(username)) {
			username = prefs.getString("username", "");
		}
		String password = CredentialStore.getInstance().getPassword();
		if(TextUtils.isEmpty(password)) {
			password = prefs.getString("password", "");
		}

		// Shrink the photo in place before uploading it
		Bitmap bitmap = ImageHelper.loadBitmap(photoPath);
		// Passes 1280 and 960 as the bounds. The next line writes the result back over the
		// original file at photoPath, so the caller's file is changed.
		bitmap = ImageHelper.fitBitmap(bitmap, 1280, 960);
		ImageHelper.saveBitmap(photoPath, bitmap);
		File file = new File(photoPath);

		MultipartBody.Builder builder = new MultipartBody.Builder();
		builder.setType(MultipartBody.FORM);
		// The sequence part is always the largest int, sent as the text "2147483647".
		builder.addFormDataPart("sequence", String.valueOf(Integer.MAX_VALUE));
		builder.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file));

		// Extra parameters are optional. Entries whose key or value is null or empty are skipped
		// rather than sent.
		if(params != null) {
			for(Map.Entry<String, String> entry : params.entrySet()) {
				String name = entry.getKey();
				String val = entry.getValue();
				if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(val)) {
					builder.addFormDataPart(entry.getKey(), entry.getValue());
				}
			}
		}

		MultipartBody requestBody = builder.build();

		URL url = new URL(urlString);

		Request.Builder requestBuilder = new Request.Builder();
		requestBuilder.header("Connection", "Keep-Alive");
		requestBuilder.header("Authorization", buildBasicAuthHeader(username, password));
		requestBuilder.url(url);
		requestBuilder.post(requestBody);
		Request request = requestBuilder.build();

		// A new client is created for each upload, and the call runs synchronously on the calling
		// thread.
		OkHttpClient okHttpClient = new OkHttpClient();

		Response response = okHttpClient.newCall(request).execute();
		// Only a non-successful status is examined. If its body still reports success, the method
		// returns normally.
		if(!response.isSuccessful()) {
			ImageUpdateParser parser = new ImageUpdateParser();
			ImageUpdate update = parser.parse(response.body().byteStream());
			if(!update.isSuccess()) {
				Context context = BaseApplication.getApp();
				String errorMessage = update.getErrorMessage();
				// Falls back to the generic localized message when the server gives no error text.
				errorMessage = TextUtils.isEmpty(errorMessage) ? context.getString(StringResources.an_error_has_occurred) : errorMessage;
				throw new AldeVexException(errorMessage);
			}
		}
	}

	/**
	 * Reads the credentials from preferences only, unlike uploadMultipart, and adds agent_id only
	 * when an agent is given.
	 */
	public String fetchSearchContext(Agent agent) throws IOException, JSONException {
		SharedPreferences prefs = BaseApplication.getPreferences();
		String username = prefs.getString("username", "");
		String password = prefs.getString("password", "");
		String url = baseUrl + "/account/brand/" + BrandConfig.getInstance().getStringValue("mraCustomerShortCode");
		Map<String, String> params = new HashMap<String, String>();
		params.put("email_address", username);
		params.put("password", password);
		if(agent != null) {
			params.put("agent_id", agent.getAgentId());
		}

		try {
			InputStream inputStream = get(url, params);
			String json = MraApiRouter.readStream(inputStream);
			JSONObject obj = new JSONObject(json);
			String status = obj.optString("status", null);
			String context = obj.optString("search-context", null);
			// Returns the context only when status is exactly "success" and the field is present.
			// optString returns null for an absent key because null is passed as its default.
			if("success".equals(status) && context != null) {
				return context;
			}
		} catch(AldeVexException e) {

		}

		// Reached when the check fails or an AldeVexException is swallowed. A JSONException still
		// propagates to the caller.
		return null;
	}

	public PartnerAd getPartnerAd(String brand, int width, int height, double listLat, double listLng, double userLat, double userLng) {
		String urlFormat = baseUrl + "/ad/getad/%s/%sx%s/android/%s/%s/%s/%s";
		String to = null;
		try {
			// %s formats each number with its default text. For example, brand "b", 320 by 50 and
			// list latitude 40.5 give ".../ad/getad/b/320x50/android/40.5/..." followed by the
			// remaining coordinates.
			to = String.format(urlFormat, brand, width, height, listLat, listLng, userLat, userLng);
			PartnerAdParser parser = new PartnerAdParser();
			PartnerAd ad = (PartnerAd)this.getParsed(to, parser);
			if (ad == null) {
				return null;
			}
			// Stores the exact request URL on the ad for later use by its holder.
			ad.setRequestUrl(to);
			return ad;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (AldeVexException e) {
			e.printStackTrace();
		}

		// Any network or server error is printed and then reported as no ad.
		return null;
	}
}
