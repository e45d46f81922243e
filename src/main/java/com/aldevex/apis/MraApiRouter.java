/*
 * Picks which backend serves each request: Matrix, Paragon or the MLS API service. It decides from
 * flags read from BrandConfig once, when the shared instance is built. Most routed calls test the
 * flags in a fixed order, Matrix, then Paragon, then MLS, so only the first enabled backend is
 * used; saveContact tests Paragon before Matrix. Many calls first run checkTimeout, which throws
 * UnauthorizedException once the stored login has expired, before any backend is reached. With no
 * flag set, most lookups return null rather than throw. Static helpers cover title casing, MD5 hex
 * digests and reading a stream into a string.
 */
package com.aldevex.apis;

import android.text.TextUtils;

import com.aldevex.StringResources;
import com.aldevex.apis.matrix.MatrixHttpApi;
import com.aldevex.apis.matrix.MatrixRepository;
import com.aldevex.apis.mlsapi.MlsApiService;
import com.aldevex.apis.mra.model.PhotoOptions;
import com.aldevex.apis.paragon.ParagonApiClient;
import com.aldevex.auth.dialog.CredentialStore;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.exceptions.UnauthorizedException;
import com.aldevex.models.AgentInfo;
import com.aldevex.models.SavedSearch;
import com.aldevex.search.HomeAnnotation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import timber.log.Timber;

/**
 * Routes API commands to the right backend
 *
 */
public class MraApiRouter {
	/**
	 * The backend switches are set only in the constructor, so a BrandConfig change takes effect
	 * only after resetInstance and a new getInstance.
	 */
	private boolean mraEnabled;
	private boolean paragonEnabled;
	/**
	 * This contact is stored and returned through setContact and getContact; none of the routing
	 * methods read it.
	 */
	private IMraContact contact;
	private boolean matrixEnabled;

	protected MraApiRouter() {
		BrandConfig appConfig = BrandConfig.getInstance();
		mraEnabled = appConfig.getBoolean("mraApiEnabled");
		paragonEnabled = appConfig.getBoolean("mraParagonApiEnabled");
		// Matrix is switched on by the mraMatrixApiRoot string being non-null, not by a boolean
		// setting like the other two.
		matrixEnabled = appConfig.getString("mraMatrixApiRoot") != null;

	}

	/**
	 * Uppercases the first character of each space-separated word and leaves the rest of the word
	 * as given, so "mARY ann" becomes "MARY Ann". Null or empty input gives "".
	 */
	public static String toTitleCase(String name) {
		if (TextUtils.isEmpty(name)) {
			return "";
		}
		String title = null;
		if (name.contains(" ")) {
			title = "";
			// Splitting on single spaces yields empty pieces for repeated spaces; both branches
			// below skip them. Each kept word gets a trailing space, so "john  smith" builds "John
			// Smith " before the cut below.
			String [] names = name.split(" ");
			for (String n: names) {
				if (n.length() > 1) {
					title += Character.toUpperCase(n.charAt(0)) + n.substring(1) + " ";
				} else if (n.length() == 1){
					title += Character.toUpperCase(n.charAt(0)) + " ";
				}
			}
			// Any kept word leaves at least two characters here. Input of spaces alone splits into
			// no words, and this test keeps substring from running with a negative end.
			if (title.length() > 1) {
				title = title.substring(0, title.length()-1);
			}
		} else {
			// With no space, only the first character changes, so "smith" becomes "Smith". The
			// name is non-empty here, so charAt(0) cannot fail.
			title = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		}
		return title;
	}

	private static MraApiRouter instance = null;

	/**
	 * Builds the router on the first call and returns that same object afterwards. Its flags
	 * reflect BrandConfig at the moment it was built.
	 */
	public static MraApiRouter getInstance() {
		if (instance == null) {
			instance = new MraApiRouter();
		}
		return instance;
	}

	/**
	 * Drops the shared router so the next getInstance rereads BrandConfig. Callers still holding
	 * the old object keep its old flags and contact.
	 */
	public static void resetInstance() {
		instance = null;
	}

	public void setContact(IMraContact contact) {
		this.contact = contact;
	}

	public IMraContact getContact() {
		return contact;
	}

	public boolean isMatrixOrMraEnabled() {
		return (mraEnabled || matrixEnabled);
	}

	public boolean isAnyApiEnabled() {
		return mraEnabled || matrixEnabled || paragonEnabled;
	}

	public boolean usesMatrixApi() {
		 return matrixEnabled;
	}

	/**
	 * Return true if the device is configured to use Matrix REST API.
	 * This does not check for API credentials.
	 */
	public boolean isMatrixEnabled() {
		return matrixEnabled;
	}

	protected void checkAuthorization() throws UnauthorizedException {
		// Passes 168 as the timeout to CredentialStore.isLoginExpired. This is a larger value than
		// the 4 used by the photo, contact-field, request and access calls.
		checkTimeout(168);
	}

	/**
	 * @return true if this MRA host is configured for Matrix API access
	 */
	public boolean hasMatrixApi() {
		return matrixEnabled;
	}

	/**
	 * Encodes the input as ISO-8859-1, so each character becomes one byte and characters outside
	 * that set are replaced. It then hashes the bytes with MD5 and returns 32 lowercase hex
	 * digits. A null input fails at getBytes.
	 */
	public static String md5(String in) throws NoSuchAlgorithmException, UnsupportedEncodingException {

		MessageDigest digest;
		digest = MessageDigest.getInstance("MD5");
		digest.update(in.getBytes("iso-8859-1"));
		byte[] md5Bytes = digest.digest();
		return toHex(md5Bytes);
	}

	/**
	 * Logs in through the first enabled backend, in Matrix, Paragon, MLS order. The Matrix and
	 * Paragon paths build a new client object, while the MLS path uses the shared service. Returns
	 * null when no backend is on, and no checkTimeout call comes first.
	 */
	public AgentInfo getAgentInfo(String agentId, String password) throws IOException, AldeVexException {
		AgentInfo agentInfo = null;
		if (matrixEnabled) {
			agentInfo = new MatrixHttpApi().login(agentId, password);
		}else if (paragonEnabled) {
			agentInfo = new ParagonApiClient().login(agentId, password);

		} else if (mraEnabled) {
			agentInfo = MlsApiService.getInstance().login(agentId, password);
		}
		return agentInfo;
	}

	public boolean isDefaultEnabled() {
		return true;
	}

	public boolean isOfflineMode() {
		return false;
	}

    /**
     * Get the list of contacts from the configured backend
     */
    public List<IMraContact> getContacts() throws Exception {
        List<IMraContact> contacts;
        checkAuthorization();
        if (matrixEnabled) {
            // Matrix contacts are copied into a new ArrayList. The other backends' lists are
            // returned as they come.
            contacts = new ArrayList<>(MatrixRepository
                    .getInstance().getContacts());
        } else if (paragonEnabled) {
            contacts = ParagonApiClient.getInstance().getContacts();
        } else if (mraEnabled) {
            contacts = MlsApiService.getInstance().getContacts();
		} else {
            // With no backend enabled this is null, not an empty list, so callers must check.
            contacts = null;
        }
		return contacts;
    }

    public List<SavedSearch> getSavedSearches() throws Exception {
		List<SavedSearch> searches;
		checkAuthorization();
		if (matrixEnabled) {
			searches = MatrixRepository
					.getInstance().getSavedSearches();
		} else if (paragonEnabled) {
			searches = ParagonApiClient.getInstance().getSavedSearches();
		} else if (mraEnabled) {
			searches = MlsApiService.getInstance().getSavedSearches();
		} else {
			searches = null;
		}
		return searches;
	}

	/**
	 * Return true if the Matrix API root is configured
	 */
	public boolean isMatrixConfigured() {
		return matrixEnabled;
	}
	/**
	 * Return true if we are connected to Matrix
	 * so we treat this like a Matrix instance
	 */
	public boolean isMatrixBacked() {
		return matrixEnabled;
	}

	public boolean isMraApiEnabled() {
		return mraEnabled;
	}

	public boolean isRealtimeEnabled() {
		return false;
	}
	public boolean isRemoteApiEnabled() {
		return matrixEnabled || mraEnabled;
	}

	public PhotoOptions getPhotoOptions(String homeId) throws Exception {
        checkTimeout(4);
        // The MLS service is used here whatever the Matrix and Paragon flags say. The same holds
        // for updateContactFields, submitRequest and submitParams.
        MlsApiService service = MlsApiService.getInstance();
        return service.getPhotoOptions(homeId);
    }


    public void updateContactFields(String contactId, Map<String, String> changedContactFields) throws Exception {
		checkTimeout(4);
		MlsApiService.getInstance().postJson(contactId, changedContactFields);

	}
	/**
	 * Turns a cart into listing ids according to its type. Matrix has a call per type; Other and
	 * any type without its own case read the generic cart contents. Paragon handles only
	 * ContactCart, Other and SavedSearch, and any other type leaves the result null. The MLS path
	 * reads saved-search results by cart id, and for every other type calls getCartItemIds, which
	 * takes no cart id. For example, a Favorite cart calls repo.getContactFavorites(id) on Matrix
	 * but yields null on Paragon.
	 */
	public List<String> getCartIds(MraCartInfo cart) throws Exception {
		List<String> ids = null;
		String cartId = cart.getId();
		if (matrixEnabled) {
			MatrixRepository repo = MatrixRepository.getInstance();
			switch(cart.getCartType()) {
				case Favorite:
					ids = repo.getContactFavorites(cartId);
					break;
				case Possibility:
					ids = repo.getContactPossibilities(cartId);
					break;
				case SavedSearch:
					ids = repo.getSavedSearchResults(cartId);
					break;
				case ContactCart:
					ids = repo.getCartContentsForContact(cartId);
					break;
				case AutoEmail:
					ids = repo.getAutoEmails(cartId);
					break;
				case Other:
				default:
					ids = repo.getCartContents(cart.getId());
			}
		} else if (paragonEnabled) {
			ParagonApiClient apiClient = ParagonApiClient.getInstance();
			switch (cart.getCartType()) {
				case ContactCart:
				case Other:
					ids = apiClient.getCartContents(cartId);
					break;
				case SavedSearch:
					ids = apiClient.getSavedSearchResults(cartId);
					break;
			}
		} else if (mraEnabled && isMraApiEnabled()) {
			MlsApiService mlsApiService = MlsApiService.getInstance();
			switch (cart.getCartType()) {
				case SavedSearch:
					ids = mlsApiService.getSavedSearchResults(cartId);
					break;
				case AutoEmail:
				case Possibility:
				case Favorite:
				case ContactCart:
				case Other:
				default:
					ids = mlsApiService.getCartItemIds();
			}
		}
		return ids;
	}

	public void verifyAccess(String username, String password) throws Exception {
		// Succeeds unless checkTimeout finds the login expired and throws UnauthorizedException.
		checkTimeout(4);
	}

	public void addToCart(HomeAnnotation listing, String cartId, String contactId, String cartTitle) throws Exception {

		if (matrixEnabled) {

			MatrixRepository repo = MatrixRepository.getInstance();
			// A non-empty contactId targets that contact's cart; otherwise the repository is given
			// only the title and cart id.
			if (!TextUtils.isEmpty(contactId)) {
				repo.addContactToCart(contactId, cartTitle, cartId);
			} else {
				repo.addToCart(cartTitle, cartId);
			}
		} else if (paragonEnabled) {
			// Paragon only logs and returns normally, so the caller sees no failure.
			Timber.e("Paragon does not allow adding to carts");
		} else if (mraEnabled) {
			MlsApiService.getInstance().addToCart(cartId);
		}
	}

	public List<MraCartInfo> getCarts(HomeAnnotation listing) throws Exception {
		List<MraCartInfo> cartList = null;
		checkAuthorization();
		if (matrixEnabled) {
			MatrixRepository repo = MatrixRepository.getInstance();
			cartList = repo.getCarts(listing);
		} else if (paragonEnabled) {
			cartList = ParagonApiClient.getInstance().getCarts();
		} else if (mraEnabled) {
			cartList = MlsApiService.getInstance().getCarts();
		}
		return cartList;
	}

	/**
	 * Paragon saves the contact and returns the caller's own object. Matrix saves nothing here and
	 * instead re-reads the contact by id from the repository. With neither enabled, the input
	 * comes back unchanged.
	 */
	public IMraContact saveContact(IMraContact updatedContact) throws Exception {
		IMraContact authenticatedContact = null;
		if (paragonEnabled) {
			ParagonApiClient.getInstance().saveContact(updatedContact);
			authenticatedContact = updatedContact;

		} else if (matrixEnabled) {
			authenticatedContact = MatrixRepository.getInstance().getContact(updatedContact.getId());
		}
		else {
			authenticatedContact = updatedContact;
		}
			return authenticatedContact;
	}
	/**
	 * Nothing is ever deleted; each branch only logs an error. The expiry check still runs first
	 * and can throw.
	 */
	public void deleteContact(String id) throws Exception {
		checkAuthorization();
		if (matrixEnabled) {
			Timber.e("Matrix doesn't support deleting contacts");
		} else if (paragonEnabled) {
			Timber.e("Paragon doesn't support deleting contacts");
		} else if (mraEnabled) {
			Timber.e("MRA API doesn't support deleting contacts");
		}
	}

	public IMraContact createContact(String firstName, String lastName, String email, String phone, String address, String zipCode) throws Exception {
		return upsertContact(null, firstName, lastName, email, phone, address, zipCode);

	}

	/**
	 * A null or empty id means create; anything else updates that id. Matrix and MLS do the write
	 * and return the resulting contact. Paragon logs and returns null, as does the case with no
	 * backend on.
	 */
	public IMraContact upsertContact(String id, String firstName, String lastName, String email, String phone, String address, String zipCode) throws Exception {
		checkAuthorization();
		IMraContact contact = null;
		boolean isNew = TextUtils.isEmpty(id);
		if (matrixEnabled) {
			MatrixRepository repo = MatrixRepository.getInstance();
			if (isNew) {
				contact = repo.addContact(firstName, lastName, email, phone, address, zipCode);
			}
			else {
				contact = repo.updateContact(id, firstName, lastName, email, phone, address, zipCode);
			}
		} else if (paragonEnabled) {
			Timber.e("Paragon doesn't support editing contacts");
		} else if (mraEnabled) {
			MlsApiService mlsApiService = MlsApiService.getInstance();
			if (isNew) {
				contact = mlsApiService.addContact(firstName, lastName, email, phone, address, zipCode);
			}
			else {
				contact = mlsApiService.updateContact(id, firstName, lastName, email, phone, address, zipCode);
			}
		}

		return contact;
	}

	public void submitRequest(String photoRequestUrl, String imageUrl, Map<String, String> photoRequestParams) throws Exception {
		checkTimeout(4);
		MlsApiService.getInstance().uploadPhoto(imageUrl, photoRequestUrl, photoRequestParams);

	}
	public void submitParams(String mortgageEmailUrl, Map<String, String> emailParams) throws Exception {
		checkTimeout(4);
		MlsApiService.getInstance().postJsonChecked(mortgageEmailUrl, emailParams);
	}

	/**
	 * Returns a string resource id, or -1 when the exception is not an authorization failure. A
	 * AldeVexException counts only if its message contains the 401 text.
	 */
	public static int getAuthErrorMessage(Exception e) {
		if (e instanceof UnauthorizedException){
			return StringResources.auth_error_message;
		} else if (e instanceof AldeVexException && e.getMessage() != null && e.getMessage().contains("401 Authorization Required")){
			return StringResources.auth_error_message;
		}
		return -1;
	}

	/**
	 * Callers run this before contacting a backend, so an expired login fails at once with
	 * UnauthorizedException and no request is sent.
	 */
	protected void checkTimeout(long absoluteTimeoutSeconds) throws UnauthorizedException {

		boolean expired = CredentialStore.isLoginExpired(absoluteTimeoutSeconds);
		if (expired) {
			throw new UnauthorizedException("Authentication Timeout");
		}
	}

	/**
	 * Joins lines with no separator, so "a\nb" comes back as "ab", and decodes with the platform
	 * default charset. A read error is printed and the text read so far is returned instead of
	 * throwing. Closing the reader also closes the given stream.
	 */
	public static String readStream(InputStream in) {
		StringBuilder sb = new StringBuilder();
		BufferedReader r = null;
		try {
			r = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = r.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			if (r != null) {
				try {
					r.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		return sb.toString();
	}

    private static String toHex(byte[] buf)
    {
        // Each byte gives exactly two digits, so the builder is sized to twice the byte count;
        // MD5's 16 bytes yield 32 characters.
        StringBuilder result = new StringBuilder(2*buf.length);
        for (byte aBuf : buf) {
            appendHex(result, aBuf);
        }
        return result.toString();
    }
    private static void appendHex(StringBuilder sb, byte b)
    {
        final String HEX = "0123456789abcdef";
        // The masks matter because b is sign-extended. For b = (byte)0xA5, b>>4 is -6, and masking
        // gives 10, so the pair written is "a5".
        sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
    }

}
