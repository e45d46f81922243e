/*
 * Maps account, agent, saved-search and MLS-API paths to handlers that read request parameters,
 * identify the caller through UserState and answer with Gson objects wrapped in Resp. The regex
 * groups of each registered path reach the handler as Matcher groups. Per-user collections
 * (favourites, hidden, cart, contacts, saved searches) are mostly changed while holding the User's
 * monitor, and the feedback list and SAML token map have their own locks. The mlsapi and Matrix
 * routes share one agent's contacts, cart and saved searches. Every count or match list is
 * recomputed from the market data through s.search on each call.
 */
package com.aldevex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;

import com.aldevex.stubserver.StubServer.Req;
import com.aldevex.stubserver.StubServer.Resp;

/**
 * Accounts: login, registration, password reset, VOW request, favourites and hidden listings,
 * saved searches, agents (lookup, roster search, branding prompt and search context), profile
 * edits, contact-us and feedback, the MLS list, and the MLS API (agent login, carts, contacts,
 * saved searches). All state is kept in memory (UserState).
 *
 * Agent login through the MLS API always refuses: every agent's trial or subscription is over
 * (error_code 0 = no subscription, start a trial; 1 = trial expired; 2 = subscription expired),
 * and trial starts are refused by StubServer.
 */
class AccountRoutes {
	private final StubServer s;
	private final MarketData data;
	private final UserState users;
	final List<JsonObject> feedback = new ArrayList<>();

	AccountRoutes(StubServer s) {
		this.s = s;
		this.data = s.data;
		this.users = s.users;
		this.uploads = s.uploads;
	}

	/**
	 * Photo bytes shared with the server (s.uploads), keyed by the eight-character ids that
	 * updatePhoto makes.
	 */
	private final Map<String, byte[]> uploads;

	void register() {
		s.route(null, "/mra/login", this::login);
		s.route("POST", "/mra/logout", (req, m) -> {
			users.endSession(req.param("token"));
			return Resp.json(StubServer.success());
		});
		s.route(null, "/mra/register", this::registerUser);
		s.route(null, "/mra/(favorites|hidden)/(add|remove)", this::listingFlag);
		s.route(null, "/mra/(favorites|hidden)", this::listingFlags);
		s.route(null, "/mra/forgot-password", this::forgotPassword);
		s.route("POST", "/listingco/forgotPasswordPost/[^/]+", this::forgotPassword);
		s.route(null, "/mra/vow-request", this::vowRequest);
		s.route("POST", "/mra/(contact|feedback)", this::contactOrFeedback);
		s.route("GET", "/mra/agents/([^/]+)", this::agent);
		s.route(null, "/agent/search_agents/([^/]+)(?:/([^/]+))?", this::searchAgents);
		s.route("POST", "/homespotter/update_profile_info/([^/]+)", this::updateProfile);
		s.route("POST", "/appserver/update_profile_photo/([^/]+)", this::updatePhoto);
		s.route("GET", "/photos/uploads/([a-z0-9-]+)\\.png", (req, m) -> {
			byte[] b = uploads.get(m.group(1));
			return b == null ? Resp.json(404, StubServer.error("No upload " + m.group(1))) : new Resp(200, "image/png", b);
		});
		s.route(null, "/account/brandprompt/([^/]+)", this::brandPrompt);
		s.route(null, "/account/brand/([^/]+)", this::brandContext);
		s.route("GET", "/info/shareapp/([^/]+)", this::shareApp);
		s.route(null, "/mra/saved-searches", this::savedSearches);
		s.route(null, "/mra/saved-searches/([A-Za-z0-9-]+)", this::savedSearch);
		s.route(null, "/listingco/mlsCheckList", this::mlsCheckList);
		s.route(null, "/mra/mls-offices", this::mlsOffices);
		s.route("GET", "/mlsapi/Login/([^/]+)", this::mlsLogin);
		s.route("GET", "/mlsapi/generalCarts/([^/]+)/contents", this::cartContents);
		s.route("POST", "/mlsapi/generalCarts/([^/]+)/add", this::cartAdd);
		s.route("GET", "/mlsapi/contacts/([^/]+)/index", this::contacts);
		s.route("POST", "/mlsapi/contacts/([^/]+)/(add|update)(?:/([^/]+))?", this::contactSave);
		s.route("GET", "/mlsapi/savedSearches/([^/]+)/index", (req, m) -> savedSearches(req, m));
		s.route("GET", "/mlsapi/savedSearches/([^/]+)/results/([^/]+)", this::savedSearchResults);
		s.route(null, "/matrix/saml", this::matrixSaml);
		s.route("POST", "/matrix/v2/Account/Login/([^/]+)/([^/]+)", this::matrixLogin);
		s.route("GET", "/matrix/v2/Contacts/Index/([^/]+)", this::matrixContacts);
		s.route("GET", "/matrix/v2/Contacts/Details/([^/]+)", this::matrixContactDetails);
		s.route("POST", "/matrix/v2/Contacts/(Add|Update)/([^/]+)", this::matrixContactSave);
		s.route("GET", "/matrix/v2/Contacts/(CartContents|Favorites|Possibilities)/([^/]+)", this::matrixContactList);
		s.route("POST", "/matrix/v2/Contacts/CartContents/Add/([^/]+)/([^/]+)", this::matrixContactCartAdd);
		s.route("GET", "/matrix/v2/GeneralCarts/Index/([^/]+)", this::matrixCarts);
		s.route("GET", "/matrix/v2/GeneralCarts/Contents/([^/]+)/([^/]+)", this::matrixCartContents);
		s.route("POST", "/matrix/v2/GeneralCarts/Add/([^/]+)/([^/]+)", this::matrixCartAdd);
		s.route("GET", "/matrix/v2/SavedSearches/Index/([^/]+)", this::matrixSavedSearches);
		s.route("GET", "/matrix/v2/(SavedSearches|AutoEmails)/Results/([^/]+)", this::matrixSearchResults);
		s.route(null, "/matrix/v2/.*", (req, m) -> Resp.json(401, matrixError("Please sign in to the MLS.", 403)));
	}

	// ---- Matrix-style MLS API ------------------------------------------------------------------

	private final Map<String, UserState.User> samlTokens = new LinkedHashMap<>();

	static JsonObject matrixError(String message, int code) {
		JsonObject err = new JsonObject();
		err.addProperty("Message", message);
		err.addProperty("ErrorCode", code);
		// ErrorNumber is 1 when code is 403 and 2 otherwise; matrixNotFound then overwrites it
		// with its own number, such as 8010.
		err.addProperty("ErrorNumber", code == 403 ? 1 : 2);
		JsonObject o = new JsonObject();
		o.add("Error", err);
		return o;
	}

	/** username, password of an agent: a SAML token and its DateTime. */
	private Resp matrixSaml(Req req, Matcher m) {
		UserState.User u = users.authenticate(req);
		if (u == null || !"agent".equals(u.role)) {
			return Resp.json(matrixError(u == null ? "The user name or password is incorrect." : "This is not an agent account.", 403));
		}
		// Base64 of saml:, the user id and a random UUID, so every token differs; matrixLogin
		// removes it, so it signs in at most once.
		String token = java.util.Base64.getEncoder().encodeToString(("saml:" + u.userId + ":" + UUID.randomUUID()).getBytes(java.nio.charset.StandardCharsets.UTF_8));
		synchronized (samlTokens) {
			samlTokens.put(token, u);
		}
		JsonObject o = new JsonObject();
		o.addProperty("SAMLResponse", token);
		o.addProperty("DateTime", java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString());
		return Resp.json(o);
	}

	/**
	 * Checks the SAML token and the hash (md5(appId + DateTime + salt) + DateTime): the MLS member's
	 * agent info. (The app's trial and subscription are checked apart, and always refused.)
	 */
	private Resp matrixLogin(Req req, Matcher m) {
		JsonObject cfg = data.market.getAsJsonObject("matrix");
		UserState.User u;
		synchronized (samlTokens) {
			// The token is removed before the hash is checked, so a login with a bad hash still
			// uses it up.
			u = samlTokens.remove(req.param("SAMLResponse", ""));
		}
		String tail = m.group(2);
		// The second path segment is a 32-hex-digit digest followed by the DateTime, so a
		// 52-character tail splits into the digest (characters 0–31) and a 20-character DateTime.
		// The first segment must equal the configured appId, and the digest must match, in any
		// letter case, the MD5 of that appId, the DateTime and the configured salt. A tail of 32
		// characters or fewer always fails.
		boolean hashOk = tail.length() > 32 && m.group(1).equals(cfg.get("appId").getAsString())
				&& tail.substring(0, 32).equalsIgnoreCase(PropertyDbStream.md5Hex((m.group(1) + tail.substring(32) + cfg.get("salt").getAsString())
						.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
		if (u == null || !hashOk) {
			return Resp.json(403, withMessage(u == null ? "The MLS session has expired." : "The app is not allowed to sign in.", -1));
		}
		// the MLS session that the calls after the login carry (a cookie, as the MLS's own site keeps it)
		return Resp.json(mlsAgentInfo(u)).header("Set-Cookie", MATRIX_SESSION + "=" + users.newSession(u) + "; Path=/");
	}

	private static final String MATRIX_SESSION = "MatrixSession";

	/** The MLS member whose Matrix session the request carries, else null. */
	private UserState.User matrixUser(Req req) {
		String cookies = req.header("Cookie");
		if (cookies != null) {
			// Cookies are split on semicolons and each at its first '=', so a value may contain
			// '='. The first MatrixSession cookie that names a live agent session wins.
			for (String c : cookies.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(MATRIX_SESSION)) {
					UserState.User u = users.session(kv[1].trim());
					if (u != null && "agent".equals(u.role)) {
						return u;
					}
				}
			}
		}
		return null;
	}

	/** A Matrix call: the session's member (whose own id an agent id in the path must be), else the refusal. */
	private Resp matrixCall(Req req, String agentId, java.util.function.Function<UserState.User, Resp> call) {
		UserState.User u = matrixUser(req);
		// A null agentId skips the ownership check; routes whose path carries only a contact or
		// search id pass null.
		if (u == null || agentId != null && !agentId.equals(u.agentId)) {
			return Resp.json(403, matrixError(u == null ? "Please sign in to the MLS." : "Not this member's data.", 403));
		}
		synchronized (u) {
			return call.apply(u);
		}
	}

	private static final String[] CONTACT_FIELDS = {"FirstName", "LastName", "Email", "PhoneHome", "PhoneOffice", "PhoneMobile"};

	/** A contact's own fields (its lists of listings and auto e-mails stay on the server). */
	private static JsonObject matrixContact(JsonObject c) {
		JsonObject o = new JsonObject();
		o.add("ContactID", c.get("ContactID"));
		for (String k : CONTACT_FIELDS) {
			if (c.has(k)) {
				o.add(k, c.get(k));
			}
		}
		return o;
	}

	private static JsonArray strings(JsonObject o, String key) {
		return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
	}

	private static JsonObject matrixEntry(String id, String name, int count, String type) {
		JsonObject o = new JsonObject();
		o.addProperty("ID", id);
		o.addProperty("Name", name);
		o.addProperty("Count", count);
		if (type != null) {
			o.addProperty("Type", type);
		}
		return o;
	}

	/** The listings (MLS numbers) that a saved search's or auto e-mail's criteria match now. */
	private JsonArray matches(JsonObject criteria, UserState.User u) {
		Map<String, List<String>> params = new LinkedHashMap<>();
		StubServer.flatten(criteria == null ? new JsonObject() : criteria, params);
		JsonArray out = new JsonArray();
		for (MarketData.Listing l : s.search.filter(params, u)) {
			out.add(l.mls);
		}
		return out;
	}

	/** A contact's details: its fields, its carts (those holding listings), saved searches and auto e-mails. */
	private JsonObject matrixContactDetails(JsonObject c, UserState.User u) {
		JsonObject o = matrixContact(c);
		String id = c.get("ContactID").getAsString();
		JsonArray carts = new JsonArray();
		// Each row is the contact's stored key, the name shown and the Type. The cart is stored
		// under Cart but reported as ContactCart, and empty lists are left out.
		String[][] kinds = {{"Favorites", "Favorites", "Favorite"}, {"Possibilities", "Possibilities", "Possibility"}, {"Cart", "Cart", "ContactCart"}};
		for (String[] kind : kinds) {
			int count = strings(c, kind[0]).size();
			if (count > 0) {
				carts.add(matrixEntry(id, kind[1], count, kind[2]));
			}
		}
		o.add("Carts", carts);
		JsonArray searches = new JsonArray();
		for (JsonObject saved : u.savedSearches.values()) {
			if (saved.has("contact_id") && id.equals(saved.get("contact_id").getAsString())) {
				searches.add(matrixEntry(saved.get("id").getAsString(), saved.get("name").getAsString(), matches(saved.getAsJsonObject("criteria"), u).size(), null));
			}
		}
		o.add("SavedSearches", searches);
		JsonArray emails = new JsonArray();
		for (JsonElement e : strings(c, "AutoEmails")) {
			JsonObject email = e.getAsJsonObject();
			emails.add(matrixEntry(email.get("ID").getAsString(), email.get("Name").getAsString(), matches(email.getAsJsonObject("criteria"), u).size(), null));
		}
		o.add("AutoEmails", emails);
		return o;
	}

	private static Resp matrixNotFound(String message, int errorNumber) {
		JsonObject o = matrixError(message, 400);
		o.getAsJsonObject("Error").addProperty("ErrorNumber", errorNumber);
		return Resp.json(400, o);
	}

	private static JsonObject listingKeys(JsonArray keys) {
		JsonObject o = new JsonObject();
		o.add("ListingKeys", keys);
		return o;
	}

	private boolean isListing(String key) {
		for (MarketData.Listing l : data.listings) {
			if (l.mls.equals(key) || l.uid.equals(key)) {
				return true;
			}
		}
		return false;
	}

	private Resp matrixContacts(Req req, Matcher m) {
		return matrixCall(req, m.group(1), u -> {
			JsonArray list = new JsonArray();
			u.contacts.values().forEach(c -> list.add(matrixContact(c)));
			JsonObject o = new JsonObject();
			o.add("Contacts", list);
			return Resp.json(o);
		});
	}

	private Resp matrixContactDetails(Req req, Matcher m) {
		return matrixCall(req, null, u -> {
			JsonObject c = u.contacts.get(m.group(1));
			return c == null ? matrixNotFound("No contact " + m.group(1), 8010) : Resp.json(matrixContactDetails(c, u));
		});
	}

	/** Add/{agentId} makes a new contact, Update/{contactId} changes one: the contact's details. */
	private Resp matrixContactSave(Req req, Matcher m) {
		boolean add = "Add".equals(m.group(1));
		return matrixCall(req, add ? m.group(2) : null, u -> {
			JsonObject c;
			if (add) {
				c = new JsonObject();
				// New ids start at C plus 100 + the contact count and step past taken ones: with
				// C100 and C101 stored, the count is 2 and the id is C102, or C103 if C102 already
				// exists.
				int n = 100 + u.contacts.size();
				while (u.contacts.containsKey("C" + n)) {
					n++;
				}
				c.addProperty("ContactID", "C" + n);
			} else {
				c = u.contacts.get(m.group(2));
				if (c == null) {
					return matrixNotFound("No contact " + m.group(2), 8010);
				}
			}
			for (String k : CONTACT_FIELDS) {
				if (req.param(k) != null) {
					c.addProperty(k, req.param(k));
				}
			}
			if (add) {
				u.contacts.put(c.get("ContactID").getAsString(), c);
			}
			return Resp.json(matrixContactDetails(c, u));
		});
	}

	private Resp matrixContactList(Req req, Matcher m) {
		return matrixCall(req, null, u -> {
			JsonObject c = u.contacts.get(m.group(2));
			if (c == null) {
				return matrixNotFound("No contact " + m.group(2), 8010);
			}
			String key = "CartContents".equals(m.group(1)) ? "Cart" : m.group(1);
			return Resp.json(listingKeys(strings(c, key).deepCopy()));
		});
	}

	private Resp matrixContactCartAdd(Req req, Matcher m) {
		return matrixCall(req, null, u -> {
			JsonObject c = u.contacts.get(m.group(1));
			String key = req.param("ListingKey", "");
			if (c == null) {
				return matrixNotFound("No contact " + m.group(1), 8010);
			}
			if (!isListing(key)) {
				return matrixNotFound("No listing " + key, 8030);
			}
			if (!c.has("Cart")) {
				c.add("Cart", new JsonArray());
			}
			if (!c.getAsJsonArray("Cart").contains(new com.google.gson.JsonPrimitive(key))) {
				c.getAsJsonArray("Cart").add(key);
			}
			return Resp.json(listingKeys(c.getAsJsonArray("Cart").deepCopy()));
		});
	}

	/** The member's cart: one cross-property cart (table 1, the brand's mraMatrixCrossPropertyCartId), the one that the MLS API keeps. */
	private Resp matrixCarts(Req req, Matcher m) {
		return matrixCall(req, m.group(1), u -> {
			JsonObject cart = new JsonObject();
			cart.addProperty("TableID", 1);
			cart.addProperty("TableName", "listing_rmls_crossproperty");
			cart.addProperty("TotalInCart", u.cart.size());
			JsonArray carts = new JsonArray();
			carts.add(cart);
			JsonObject o = new JsonObject();
			o.add("Carts", carts);
			return Resp.json(o);
		});
	}

	private Resp matrixCartContents(Req req, Matcher m) {
		return matrixCall(req, m.group(1), u -> {
			if (!"1".equals(m.group(2))) {
				return matrixNotFound("No cart " + m.group(2), 8030);
			}
			JsonArray keys = new JsonArray();
			u.cart.forEach(keys::add);
			return Resp.json(listingKeys(keys));
		});
	}

	private Resp matrixCartAdd(Req req, Matcher m) {
		return matrixCall(req, m.group(1), u -> {
			String key = req.param("ListingKey", "");
			if (!"1".equals(m.group(2))) {
				return matrixNotFound("No cart " + m.group(2), 8030);
			}
			if (!isListing(key)) {
				return matrixNotFound("No listing " + key, 8030);
			}
			u.cart.add(key);
			return Resp.json(StubServer.success());
		});
	}

	private Resp matrixSavedSearches(Req req, Matcher m) {
		return matrixCall(req, m.group(1), u -> {
			JsonArray list = new JsonArray();
			for (JsonObject saved : u.savedSearches.values()) {
				list.add(matrixEntry(saved.get("id").getAsString(), saved.get("name").getAsString(), matches(saved.getAsJsonObject("criteria"), u).size(), null));
			}
			JsonObject o = new JsonObject();
			o.add("SavedSearches", list);
			return Resp.json(o);
		});
	}

	/** A saved search's or an auto e-mail's listings now: a bare array of MLS numbers. */
	private Resp matrixSearchResults(Req req, Matcher m) {
		return matrixCall(req, null, u -> {
			String id = m.group(2);
			JsonObject criteria = null;
			if ("SavedSearches".equals(m.group(1))) {
				criteria = u.savedSearches.containsKey(id) ? u.savedSearches.get(id).getAsJsonObject("criteria") : null;
			} else {
				for (JsonObject c : u.contacts.values()) {
					for (JsonElement e : strings(c, "AutoEmails")) {
						if (id.equals(e.getAsJsonObject().get("ID").getAsString())) {
							criteria = e.getAsJsonObject().getAsJsonObject("criteria");
						}
					}
				}
			}
			if (criteria == null) {
				return matrixNotFound("No " + ("SavedSearches".equals(m.group(1)) ? "saved search " : "auto e-mail ") + id, "SavedSearches".equals(m.group(1)) ? 8020 : 8030);
			}
			return Resp.json(matches(criteria, u));
		});
	}

	/** The MLS member's agent info (AgentInfoParser's keys). */
	static JsonObject mlsAgentInfo(UserState.User u) {
		JsonObject o = StubServer.success();
		o.addProperty("AgentID", u.agentId);
		o.addProperty("FirstName", u.firstName);
		o.addProperty("LastName", u.lastName);
		o.addProperty("EmailAddress", u.email);
		return o;
	}

	// ---- login, registration, password, VOW ----------------------------------------------------

	JsonObject loginJson(UserState.User u) {
		JsonObject o = StubServer.success();
		o.addProperty("user_id", u.userId);
		o.addProperty("name", u.name());
		o.addProperty("first_name", u.firstName);
		o.addProperty("last_name", u.lastName);
		o.addProperty("email_address", u.email);
		o.addProperty("phone", u.phone);
		o.addProperty("role", u.role);
		o.addProperty("vow_registered", u.vow);
		o.addProperty("agent_id", u.agentId);
		if ("agent".equals(u.role)) {
			// the agent's own id (AgentInfoParser's AgentID): the app then checks the subscription
			o.addProperty("AgentID", u.agentId);
		}
		o.addProperty("chat_recipient_id", u.chatId);
		synchronized (u) {
			o.add("favorites", listingNumbers(u.favorites));
			o.add("hidden_listings", listingNumbers(u.hidden));
		}
		o.addProperty("token", users.newSession(u));
		return o;
	}

	private JsonArray listingNumbers(Iterable<Integer> ids) {
		JsonArray a = new JsonArray();
		for (int id : ids) {
			MarketData.Listing l = data.listingsById.get(id);
			if (l != null) {
				a.add(l.mls);
			}
		}
		return a;
	}

	/** username or email_address, password: the account, or error_type 1 when the password is missing. */
	private Resp login(Req req, Matcher m) {
		String email = ListingRoutes.firstOf(req, "username", "email_address", "email");
		String password = req.param("password");
		UserState.User u = users.byEmail(email);
		// A known e-mail with an empty or missing password gets error_type 1 before any login is
		// tried; an unknown e-mail or a wrong password falls through to error_type 0.
		if (u != null && (password == null || password.isEmpty())) {
			JsonObject err = StubServer.error("Please enter your password.");
			err.addProperty("error", "Please enter your password.");
			err.addProperty("error_type", 1);
			return Resp.json(err);
		}
		u = users.login(email, password);
		if (u == null) {
			JsonObject err = StubServer.error("The e-mail address or password is incorrect.");
			err.addProperty("error", "The e-mail address or password is incorrect.");
			err.addProperty("error_type", 0);
			return Resp.json(err);
		}
		String agentId = req.param("agent_id");
		// An agent_id given at login is taken only if the market knows it and the account has no
		// agent yet.
		if (agentId != null && !agentId.isEmpty() && data.agent(agentId) != null && u.agentId == null) {
			u.agentId = agentId;
		}
		return Resp.json(loginJson(u));
	}

	private Resp registerUser(Req req, Matcher m) {
		String email = ListingRoutes.firstOf(req, "email_address", "email", "username");
		String password = req.param("password");
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return Resp.json(withError("Please enter a valid e-mail address."));
		}
		if (password == null || password.length() < 6) {
			return Resp.json(withError("Your password needs at least 6 characters."));
		}
		if (users.byEmail(email) != null) {
			return Resp.json(withError("An account with this e-mail address already exists."));
		}
		UserState.User u = users.register(email, password, ListingRoutes.firstOf(req, "first_name", "firstName"),
				ListingRoutes.firstOf(req, "last_name", "lastName"), ListingRoutes.firstOf(req, "phone", "phone_number"));
		String agentId = req.param("agent_id");
		if (agentId != null && data.agent(agentId) != null) {
			u.agentId = agentId;
		}
		if ("1".equals(req.param("termsofuse"))) {
			// the VOW terms accepted with the registration: the app takes it as the VOW request
			recordVowRequest(u, req);
		}
		JsonObject out = loginJson(u);
		out.addProperty("message", "Welcome, " + (u.firstName.isEmpty() ? u.email : u.firstName) + "! Your account is ready.");
		out.addProperty("success_message", out.get("message").getAsString());
		out.addProperty("skip_auto_sign_in", false);
		return Resp.json(out);
	}

	static JsonObject withError(String message) {
		JsonObject err = StubServer.error(message);
		err.addProperty("error", message);
		return err;
	}

	private Resp forgotPassword(Req req, Matcher m) {
		String email = ListingRoutes.firstOf(req, "email_address", "username", "email");
		UserState.User u = users.byEmail(email);
		if (u == null) {
			return Resp.json(withError("We could not find an account for that e-mail address."));
		}
		JsonObject out = StubServer.success();
		out.addProperty("message", "We sent password reset instructions to " + u.email + ".");
		return Resp.json(out);
	}

	/**
	 * A signed-in user's VOW request (the verification e-mail) is kept with the user, who gets VOW
	 * access (the e-mail confirmation is taken as done).
	 */
	private Resp vowRequest(Req req, Matcher m) {
		UserState.User u = users.authenticate(req);
		if (u == null) {
			return Resp.json(withError("Please sign in first."));
		}
		recordVowRequest(u, req);
		JsonObject out = StubServer.success();
		out.addProperty("message", "Your account can now see sold listings.");
		out.addProperty("vow_registered", true);
		return Resp.json(out);
	}

	private void recordVowRequest(UserState.User u, Req req) {
		JsonObject request = new JsonObject();
		request.addProperty("kind", "vow");
		request.addProperty("app", req.param("app"));
		request.addProperty("email_address", u.email);
		synchronized (u.requests) {
			u.requests.add(request);
		}
		u.vow = true;
	}

	private Resp contactOrFeedback(Req req, Matcher m) {
		String text = ListingRoutes.firstOf(req, "message", "feedback", "text");
		if (text == null || text.trim().isEmpty()) {
			return Resp.json(withError("Please enter a message."));
		}
		JsonObject entry = new JsonObject();
		entry.addProperty("kind", m.group(1));
		entry.addProperty("name", req.param("name"));
		entry.addProperty("email", req.param("email_address"));
		entry.addProperty("text", text);
		synchronized (feedback) {
			feedback.add(entry);
		}
		JsonObject out = StubServer.success();
		out.addProperty("message", "Thank you! We received your " + ("contact".equals(m.group(1)) ? "message" : "feedback") + ".");
		return Resp.json(out);
	}

	// ---- favourites and hidden listings ----------------------------------------------------------

	/** email_address, password, mls_id, mls_number: add or remove the listing. */
	private Resp listingFlag(Req req, Matcher m) {
		UserState.User u = users.authenticate(req);
		if (u == null) {
			return Resp.json(withError("Please sign in to save homes."));
		}
		String number = ListingRoutes.firstOf(req, "mls_number", "mls", "listing_id");
		String mlsId = req.param("mls_id", "0");
		MarketData.Listing found = null;
		for (MarketData.Listing l : data.listings) {
			// The number may be the MLS number or the numeric id. An mls_id of 0 (the default)
			// accepts any MLS; otherwise it must equal the listing's mlsId or the market's
			// marketNumber. The loop never breaks, so when several listings match, the last one is
			// flagged.
			if ((l.mls.equals(number) || String.valueOf(l.id).equals(number))
					&& (mlsId.equals("0") || mlsId.equals(String.valueOf(l.mlsId)) || mlsId.equals(data.market.get("marketNumber").getAsString()))) {
				found = l;
			}
		}
		if (found == null) {
			return Resp.json(withError("This listing is no longer available."));
		}
		java.util.Set<Integer> set = "favorites".equals(m.group(1)) ? u.favorites : u.hidden;
		JsonObject out = StubServer.success();
		synchronized (u) {
			if ("add".equals(m.group(2))) {
				set.add(found.id);
			} else {
				set.remove(found.id);
			}
			out.add("favorites".equals(m.group(1)) ? "favorites" : "hidden_listings", listingNumbers(set));
		}
		return Resp.json(out);
	}

	private Resp listingFlags(Req req, Matcher m) {
		UserState.User u = users.authenticate(req);
		if (u == null) {
			return Resp.json(401, withError("Please sign in."));
		}
		JsonObject out = StubServer.success();
		synchronized (u) {
			out.add("results", listingNumbers("favorites".equals(m.group(1)) ? u.favorites : u.hidden));
		}
		return Resp.json(out);
	}

	// ---- agents, branding, profile ---------------------------------------------------------------

	JsonObject agentJson(JsonObject a, String base) {
		JsonObject o = new JsonObject();
		JsonObject office = data.office(a.get("office_id").getAsString());
		JsonObject mls = data.mls(a.get("mls_id").getAsInt());
		o.addProperty("agent_id", a.get("agent_id").getAsString());
		o.addProperty("mls_agent_id", a.get("mls_agent_id").getAsString());
		o.addProperty("first_name", a.get("first_name").getAsString());
		o.addProperty("last_name", a.get("last_name").getAsString());
		o.addProperty("marketing_name", a.get("first_name").getAsString() + " " + a.get("last_name").getAsString());
		o.addProperty("email_address", a.get("email_address").getAsString());
		o.addProperty("primary_phone", a.get("cell_phone").getAsString());
		o.addProperty("cell_phone", a.get("cell_phone").getAsString());
		o.addProperty("office_phone", a.get("office_phone").getAsString());
		o.addProperty("phone", a.get("cell_phone").getAsString());
		o.addProperty("office_id", a.get("office_id").getAsString());
		if (office != null) {
			o.addProperty("office_full_name", office.get("name").getAsString());
			o.addProperty("city", office.get("city").getAsString());
			o.addProperty("state", office.get("state").getAsString());
		}
		o.addProperty("photo_url", base + "/photos/files/" + a.get("photo").getAsString() + ".png");
		o.addProperty("photo_width", 16);
		o.addProperty("photo_height", 12);
		o.addProperty("mls_logo", base + "/photos/files/" + mls.get("logo").getAsString() + ".png");
		o.addProperty("license_number", a.get("license_number").getAsString());
		o.addProperty("url", base + "/pages/app?agent=" + a.get("agent_id").getAsString());
		o.addProperty("app_dist", a.get("app_dist").getAsBoolean() ? "1" : "0");
		o.addProperty("enabled", "1");
		o.addProperty("is_office", "0");
		o.addProperty("is_company", "0");
		o.addProperty("disable_idx", false);
		o.addProperty("host_name", a.get("agent_id").getAsString().toLowerCase(Locale.US));
		return o;
	}

	private Resp agent(Req req, Matcher m) {
		JsonObject a = data.agent(m.group(1));
		if (a == null) {
			return Resp.json(404, withError("Unknown agent " + m.group(1)));
		}
		JsonObject out = StubServer.success();
		JsonArray results = new JsonArray();
		results.add(agentJson(a, req.base));
		out.add("results", results);
		return Resp.json(out);
	}

	/** q matches names, office or licence; a branded office (path agent id) limits to its office. */
	private Resp searchAgents(Req req, Matcher m) {
		String q = req.param("q", "").trim().toLowerCase(Locale.US);
		String officeOf = null;
		if (m.group(2) != null) {
			JsonObject branded = data.agent(m.group(2));
			officeOf = branded == null ? null : branded.get("office_id").getAsString();
		}
		JsonArray results = new JsonArray();
		for (JsonElement e : data.agents) {
			JsonObject a = e.getAsJsonObject();
			JsonObject office = data.office(a.get("office_id").getAsString());
			String name = a.get("first_name").getAsString() + " " + a.get("last_name").getAsString();
			// Matching is a lower-case substring test on name, office name and licence, so an
			// empty q matches every agent, and q smith finds Jane Smith.
			String hay = (name + " " + office.get("name").getAsString() + " " + a.get("license_number").getAsString()).toLowerCase(Locale.US);
			if (!hay.contains(q) || (officeOf != null && !officeOf.equals(a.get("office_id").getAsString()))) {
				continue;
			}
			int listings = 0;
			for (MarketData.Listing l : data.listings) {
				listings += a.get("agent_id").getAsString().equals(l.agentId) ? 1 : 0;
			}
			JsonObject o = new JsonObject();
			o.addProperty("id", a.get("agent_id").getAsString());
			o.addProperty("mls_id", a.get("mls_id").getAsInt());
			o.addProperty("first_name", a.get("first_name").getAsString());
			o.addProperty("last_name", a.get("last_name").getAsString());
			o.addProperty("name", name);
			o.addProperty("location", office.get("city").getAsString() + ", " + office.get("state").getAsString());
			o.addProperty("chat_recipient_id", a.get("chat_recipient_id").getAsString());
			o.addProperty("app_dist", a.get("app_dist").getAsBoolean());
			o.addProperty("office_name", office.get("name").getAsString());
			o.addProperty("license_number", a.get("license_number").getAsString());
			o.addProperty("agent_listings", a.get("agent_id").getAsString());
			o.addProperty("listing_count", listings);
			o.addProperty("photo_url", req.base + "/photos/files/" + a.get("photo").getAsString() + ".png");
			JsonArray extra = new JsonArray();
			// The tel: link keeps only digits: (555) 010-0000 becomes tel:5550100000.
			extra.add(extraRow("Mobile", a.get("cell_phone").getAsString(), "tel:" + a.get("cell_phone").getAsString().replaceAll("\\D", "")));
			extra.add(extraRow("E-mail", a.get("email_address").getAsString(), "mailto:" + a.get("email_address").getAsString()));
			o.add("extra", extra);
			results.add(o);
		}
		JsonObject out = StubServer.success();
		out.add("results", results);
		return Resp.json(out);
	}

	static JsonObject extraRow(String label, String value, String action) {
		JsonObject o = new JsonObject();
		o.addProperty("label", label);
		o.addProperty("value", value);
		o.addProperty("action", action);
		return o;
	}

	private Resp updateProfile(Req req, Matcher m) {
		UserState.User u = users.authenticate(req);
		if (u == null) {
			u = users.byEmail(ListingRoutes.firstOf(req, "email_address", "email"));
		}
		JsonObject out = new JsonObject();
		if (u == null) {
			out.addProperty("success", false);
			out.addProperty("show_error_dialog", true);
			out.addProperty("error_message", "We could not find your account.");
			return Resp.json(out);
		}
		synchronized (u) {
			if (req.param("first_name") != null) u.firstName = req.param("first_name");
			if (req.param("last_name") != null) u.lastName = req.param("last_name");
			if (req.param("phone_number") != null) u.phone = req.param("phone_number");
		}
		out.addProperty("success", true);
		out.addProperty("first_name", u.firstName);
		out.addProperty("last_name", u.lastName);
		out.addProperty("office_name", req.param("office_name"));
		out.addProperty("phone_number", u.phone);
		out.addProperty("email_address", u.email);
		out.addProperty("update_local_values", true);
		out.addProperty("show_success_dialog", true);
		out.addProperty("success_message", "Your profile was updated.");
		out.addProperty("show_error_dialog", false);
		return Resp.json(out);
	}

	/** Multipart field agent_photo: kept in memory and served at /photos/uploads/<id>.png. */
	private Resp updatePhoto(Req req, Matcher m) {
		byte[] image = req.parts.get("agent_photo");
		JsonObject out = new JsonObject();
		if (image == null || image.length == 0) {
			out.addProperty("success", false);
			out.addProperty("show_error_dialog", true);
			out.addProperty("error_message", "No image was received.");
			return Resp.json(out);
		}
		String id = UUID.randomUUID().toString().substring(0, 8);
		uploads.put(id, image);
		out.addProperty("success", true);
		out.addProperty("photo_url", req.base + "/photos/uploads/" + id + ".png");
		return Resp.json(out);
	}

	/**
	 * Scans for the first position at or after from where needle's bytes occur, giving -1 once the
	 * needle no longer fits. An empty needle gives from itself when from ≤ hay.length.
	 */
	static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = from; i + needle.length <= hay.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** Asks before a signed-in user with another agent switches to agent_id. */
	private Resp brandPrompt(Req req, Matcher m) {
		UserState.User u = users.authenticate(req);
		JsonObject a = data.agent(req.param("agent_id"));
		JsonObject out = new JsonObject();
		// A missing or empty agent_id asks to confirm removing the agent. An unknown non-empty id,
		// a signed-out user, a user with no agent or the same agent gives an empty object, meaning
		// no prompt.
		if (a == null && (req.param("agent_id") == null || req.param("agent_id").isEmpty())) {
			// removing the agent: asks to confirm, naming the account's agent when it is known
			JsonObject current = u == null || u.agentId == null ? null : data.agent(u.agentId);
			JsonObject confirm = new JsonObject();
			confirm.addProperty("title", "Remove your agent?");
			confirm.addProperty("message", "Stop working with " + (current == null ? "your agent" : current.get("first_name").getAsString() + " "
					+ current.get("last_name").getAsString()) + "? The app will show the listings of every MLS.");
			confirm.addProperty("ok_button", "Remove");
			confirm.addProperty("cancel_button", "Keep");
			out.add("confirm", confirm);
		} else if (u != null && a != null && u.agentId != null && !u.agentId.equals(a.get("agent_id").getAsString())) {
			JsonObject current = data.agent(u.agentId);
			JsonObject confirm = new JsonObject();
			confirm.addProperty("title", "Change your agent?");
			confirm.addProperty("message", "You are working with " + (current == null ? "another agent" : current.get("first_name").getAsString() + " "
					+ current.get("last_name").getAsString()) + ". Switch to " + a.get("first_name").getAsString() + " " + a.get("last_name").getAsString() + "?");
			confirm.addProperty("ok_button", "Switch");
			confirm.addProperty("cancel_button", "Keep");
			out.add("confirm", confirm);
		}
		return Resp.json(out);
	}

	/**
	 * The search context of the agent's MLS (agent_id, who becomes the user's agent), e.g. search1.
	 * No agent_id (or an empty one) removes the agent: the account (if signed in) has none from then
	 * on and gets search0, the context of every MLS.
	 */
	private Resp brandContext(Req req, Matcher m) {
		UserState.User u = users.authenticate(req);
		String agentId = req.param("agent_id");
		if (agentId == null || agentId.isEmpty()) {
			if (u != null) {
				synchronized (u) {
					u.agentId = null;
				}
			}
			JsonObject out = StubServer.success();
			out.addProperty("search-context", "search0");
			return Resp.json(out);
		}
		JsonObject a = data.agent(agentId);
		if (u == null || a == null) {
			return Resp.json(withError(u == null ? "Please sign in." : "No agent for this account."));
		}
		if (req.param("agent_id") != null) {
			u.agentId = a.get("agent_id").getAsString();
		}
		JsonObject out = StubServer.success();
		out.addProperty("search-context", data.mls(a.get("mls_id").getAsInt()).get("searchContext").getAsString());
		return Resp.json(out);
	}

	private Resp shareApp(Req req, Matcher m) {
		JsonObject a = data.agent(req.param("agent_id"));
		JsonObject out = new JsonObject();
		String market = data.market.get("name").getAsString();
		if (a != null) {
			out.addProperty("title", a.get("first_name").getAsString() + "'s home search app");
			String text = "Search homes in " + market + " with " + a.get("first_name").getAsString() + " " + a.get("last_name").getAsString() + ".";
			out.addProperty("social_text", text);
			out.addProperty("encoded_html", "<p>" + StartRoutes.html(text) + "</p>");
			out.addProperty("link", req.base + "/pages/app?agent=" + a.get("agent_id").getAsString());
		} else {
			out.addProperty("title", "Home search for " + market);
			out.addProperty("social_text", "Every listing in " + market + ", on a map.");
			out.addProperty("encoded_html", "<p>Every listing in " + StartRoutes.html(market) + ", on a map.</p>");
			out.addProperty("link", req.base + "/pages/app");
		}
		return Resp.json(out);
	}

	// ---- saved searches --------------------------------------------------------------------------

	JsonObject savedSearchJson(JsonObject saved) {
		return saved.deepCopy();
	}

	/** GET (or a POST without criteria): the list. POST with name and criteria: a new saved search. */
	private Resp savedSearches(Req req, Matcher m) {
		UserState.User u = users.authenticate(req);
		if (u == null) {
			return Resp.json(401, withError("Please sign in to see saved searches."));
		}
		JsonObject body = req.jsonObject();
		// A POST creates a search when the JSON body has criteria, or when both name and criteria
		// come as parameters; any other request lists the saved searches.
		if ("POST".equals(req.method) && (body.has("criteria") || req.param("name") != null && req.param("criteria") != null)) {
			JsonObject saved = new JsonObject();
			String id = UUID.randomUUID().toString().substring(0, 8);
			saved.addProperty("id", id);
			fillSavedSearch(saved, req, body);
			synchronized (u) {
				u.savedSearches.put(id, saved);
			}
			JsonObject out = StubServer.success();
			out.addProperty("id", id);
			return Resp.json(out);
		}
		JsonArray results = new JsonArray();
		synchronized (u) {
			for (JsonObject saved : u.savedSearches.values()) {
				JsonObject o = savedSearchJson(saved);
				Map<String, List<String>> params = new LinkedHashMap<>();
				StubServer.flatten(saved.getAsJsonObject("criteria"), params);
				o.addProperty("count", s.search.filter(params, u).size());
				results.add(o);
			}
		}
		JsonObject out = StubServer.success();
		out.add("results", results);
		return Resp.json(out);
	}

	/**
	 * The name is taken from the JSON body first, then the name parameter, then the stored name,
	 * then My search for a new search.
	 */
	private void fillSavedSearch(JsonObject saved, Req req, JsonObject body) {
		// an update without a name (SavedSearchHttpApi.update with name null) keeps the saved one
		String name = body.has("name") ? body.get("name").getAsString()
				: req.param("name", saved.has("name") ? saved.get("name").getAsString() : "My search");
		saved.addProperty("name", name);
		saved.addProperty("search_name", name);
		// A flag parameter of 0 turns the flag off and any other value turns it on. Without the
		// parameter the stored flag is kept, and a new search starts with both flags on.
		saved.addProperty("email_enabled", !"0".equals(req.param("email_enabled",
				!saved.has("email_enabled") || saved.get("email_enabled").getAsBoolean() ? "1" : "0")));
		saved.addProperty("push_enabled", !"0".equals(req.param("push_enabled",
				!saved.has("push_enabled") || saved.get("push_enabled").getAsBoolean() ? "1" : "0")));
		saved.addProperty("active", true);
		JsonObject criteria;
		if (body.has("criteria") && body.get("criteria").isJsonObject()) {
			criteria = body.getAsJsonObject("criteria");
		} else {
			// The criteria parameter is parsed as JSON, or as {} when absent; malformed JSON or a
			// non-object makes Gson throw.
			criteria = com.google.gson.JsonParser.parseString(req.param("criteria", "{}")).getAsJsonObject();
		}
		saved.add("criteria", criteria);
		saved.addProperty("updated", data.today.toString());
	}

	/** PUT/POST updates, DELETE removes, GET gives one saved search with its matching listings. */
	private Resp savedSearch(Req req, Matcher m) {
		UserState.User u = users.authenticate(req);
		if (u == null) {
			return Resp.json(401, withError("Please sign in."));
		}
		String id = m.group(1);
		JsonObject saved = u.savedSearches.get(id);
		if (saved == null) {
			return Resp.json(404, withError("No saved search " + id));
		}
		JsonObject out = StubServer.success();
		out.addProperty("id", id);
		switch (req.method) {
			case "DELETE":
				synchronized (u) {
					u.savedSearches.remove(id);
				}
				break;
			case "PUT":
			case "POST":
				synchronized (u) {
					fillSavedSearch(saved, req, req.jsonObject());
				}
				break;
			default:
				Map<String, List<String>> params = new LinkedHashMap<>();
				StubServer.flatten(saved.getAsJsonObject("criteria"), params);
				out.add("search", savedSearchJson(saved));
				out.add("results", s.search.search(params, u, req.base).get("results"));
		}
		return Resp.json(out);
	}

	// ---- MLS list and offices --------------------------------------------------------------------

	/** {"results":{"_nearby":[mls...], "Ohio":[mls...]}}: MLSs within 80 km of lat/lon are nearby. */
	private Resp mlsCheckList(Req req, Matcher m) {
		double lat = ListingSearch.num(req.param("lat"), 0);
		double lon = ListingSearch.num(req.param("lon"), 0);
		JsonArray nearby = new JsonArray();
		JsonArray all = new JsonArray();
		int rank = 1;
		for (JsonElement e : data.mlses) {
			JsonObject mls = e.getAsJsonObject();
			JsonObject o = new StartRoutes(s).mlsJson(mls, "1".equals(req.param("detail")), req.base);
			// Near means within 80 km of the given point. A lat or lon of 0 counts as missing, so
			// no MLS is ever near a point on the equator or the prime meridian.
			boolean near = lat != 0 && lon != 0 && Geo.km(lat, lon, mls.get("lat").getAsDouble(), mls.get("lng").getAsDouble()) <= 80;
			o.addProperty("rank", rank++);
			o.addProperty("nearby", near);
			o.addProperty("featured", false);
			o.addProperty("label", mls.get("name").getAsString());
			JsonArray offices = o.has("offices") ? o.getAsJsonArray("offices") : new JsonArray();
			if (offices.size() > 0) {
				o.add("office", offices.get(0));
			}
			all.add(o);
			if (near) {
				nearby.add(o);
			}
		}
		JsonObject results = new JsonObject();
		results.add("_nearby", nearby);
		results.add("Ohio", all);
		JsonObject out = StubServer.success();
		out.add("results", results);
		return Resp.json(out);
	}

	/** The offices of the MLSs named by m<id> keys, of every MLS when none is named (the app names none without a map center). */
	private Resp mlsOffices(Req req, Matcher m) {
		JsonObject out = StubServer.success();
		JsonArray offices = new JsonArray();
		// Keys such as m1 and m3 select the offices whose mls_id is 1 or 3; with no m<digits> key,
		// every office is returned.
		boolean all = req.params.keySet().stream().noneMatch(key -> key.matches("m\\d+"));
		for (JsonElement e : data.offices) {
			JsonObject office = e.getAsJsonObject();
			if (all || req.params.containsKey("m" + office.get("mls_id").getAsString())) {
				// the data's name, address and contact under the names the app's office mapper reads
				JsonObject o = office.deepCopy();
				o.add("office_name", o.remove("name"));
				o.add("street", o.remove("address"));
				o.add("contact_name", o.remove("contact"));
				offices.add(o);
			}
		}
		out.add("offices", offices);
		return Resp.json(out);
	}

	// ---- MLS API -----------------------------------------------------------------------------------

	/** Basic credentials of an agent: always refused, since no agent has a trial or subscription in force. */
	private Resp mlsLogin(Req req, Matcher m) {
		UserState.User u = users.authenticate(req);
		if (u == null) {
			return Resp.json(401, withMessage("The user name or password is incorrect.", -1));
		}
		if (!"agent".equals(u.role)) {
			return Resp.json(403, withMessage("This is not an agent account.", -1));
		}
		return Resp.json(mlsAgentInfo(u));
	}

	static JsonObject withMessage(String message, int code) {
		JsonObject o = withError(message);
		o.addProperty("error_message", message);
		o.addProperty("error_code", code);
		return o;
	}

	private UserState.User agentUser(Req req) {
		UserState.User u = users.authenticate(req);
		return u != null && "agent".equals(u.role) ? u : null;
	}

	private Resp cartContents(Req req, Matcher m) {
		UserState.User u = agentUser(req);
		if (u == null) {
			return Resp.json(401, withMessage("Please sign in.", -1));
		}
		JsonArray keys = new JsonArray();
		synchronized (u) {
			u.cart.forEach(keys::add);
		}
		JsonObject cart = new JsonObject();
		cart.addProperty("TableID", 1);
		cart.addProperty("TableName", "Listings");
		cart.addProperty("TotalInCart", keys.size());
		JsonArray carts = new JsonArray();
		carts.add(cart);
		JsonObject listing = new JsonObject();
		listing.add("ListingKeys", keys);
		JsonArray listings = new JsonArray();
		listings.add(listing);
		JsonObject out = new JsonObject();
		out.add("Carts", carts);
		out.add("Listings", listings);
		out.add("ListingKeys", keys);
		return Resp.json(out);
	}

	private Resp cartAdd(Req req, Matcher m) {
		UserState.User u = agentUser(req);
		if (u == null) {
			return Resp.json(401, withMessage("Please sign in.", -1));
		}
		String key = req.param("ListingKey");
		boolean known = false;
		for (MarketData.Listing l : data.listings) {
			known |= l.mls.equals(key) || l.uid.equals(key);
		}
		if (!known) {
			return Resp.json(404, withMessage("Unknown listing " + key, -1));
		}
		synchronized (u) {
			u.cart.add(key);
		}
		return Resp.json(StubServer.success());
	}

	private Resp contacts(Req req, Matcher m) {
		UserState.User u = agentUser(req);
		if (u == null) {
			return Resp.json(401, withMessage("Please sign in.", -1));
		}
		JsonObject out = new JsonObject();
		synchronized (u) {
			JsonArray list = new JsonArray();
			u.contacts.values().forEach(c -> list.add(matrixContact(c)));
			out.add("Contacts", list);
		}
		return Resp.json(out);
	}

	private Resp contactSave(Req req, Matcher m) {
		UserState.User u = agentUser(req);
		if (u == null) {
			return Resp.json(401, withMessage("Please sign in.", -1));
		}
		JsonObject c;
		synchronized (u) {
			if ("update".equals(m.group(2))) {
				c = u.contacts.get(m.group(3));
				if (c == null) {
					return Resp.json(404, withMessage("Unknown contact " + m.group(3), -1));
				}
			} else {
				c = new JsonObject();
				// The id is 1000 plus the agent's current contact count, Matrix-made contacts
				// included, so the third contact becomes 1002.
				c.addProperty("ContactID", String.valueOf(1000 + u.contacts.size()));
				u.contacts.put(c.get("ContactID").getAsString(), c);
			}
			for (String k : new String[] {"FirstName", "LastName", "Email", "PhoneHome", "PhoneOffice", "PhoneMobile"}) {
				if (req.param(k) != null) {
					c.addProperty(k, req.param(k));
				}
			}
		}
		JsonObject out = new JsonObject();
		JsonArray list = new JsonArray();
		list.add(matrixContact(c));
		out.add("Contacts", list);
		out.add("Contact", matrixContact(c));
		return Resp.json(out);
	}

	/** A bare array of the listing numbers that the saved search matches now. */
	private Resp savedSearchResults(Req req, Matcher m) {
		UserState.User u = users.authenticate(req);
		if (u == null || !u.savedSearches.containsKey(m.group(2))) {
			return Resp.json(404, withMessage("Unknown saved search " + m.group(2), -1));
		}
		Map<String, List<String>> params = new LinkedHashMap<>();
		StubServer.flatten(u.savedSearches.get(m.group(2)).getAsJsonObject("criteria"), params);
		JsonArray out = new JsonArray();
		for (MarketData.Listing l : s.search.filter(params, u)) {
			out.add(l.mls);
		}
		return Resp.json(out);
	}
}
