package com.aldevex.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * What the server keeps in memory for its users: accounts (from users.json plus those registered
 * while it runs), favourites, hidden listings, saved searches, contacts, carts, chat messages and
 * profile changes. Nothing is written back to the data files.
 */
public class UserState {
	public static class User {
		public String userId;
		public String email;
		public String password;
		public String firstName;
		public String lastName;
		public String phone;
		public String role;
		public boolean vow;
		public String agentId;
		public Integer mlsId;
		public String chatId;
		public JsonObject subscription;
		public JsonObject trial;
		public final Set<Integer> favorites = new LinkedHashSet<>();
		public final Set<Integer> hidden = new LinkedHashSet<>();
		public final Map<String, JsonObject> savedSearches = new LinkedHashMap<>();
		public final Map<String, JsonObject> contacts = new LinkedHashMap<>();
		public final Set<String> cart = new LinkedHashSet<>();
		public final List<JsonObject> requests = new ArrayList<>();
		public final List<String> pushTokens = new ArrayList<>();

		public String name() {
			return (firstName + " " + lastName).trim();
		}
	}

	private final Map<String, User> usersByEmail = new LinkedHashMap<>();
	private final Map<String, User> sessions = new LinkedHashMap<>();

	public UserState(MarketData data) {
		for (JsonElement e : data.users) {
			JsonObject o = e.getAsJsonObject();
			User u = new User();
			u.userId = o.get("user_id").getAsString();
			u.email = o.get("email_address").getAsString();
			u.password = o.get("password").getAsString();
			u.firstName = str(o, "first_name");
			u.lastName = str(o, "last_name");
			u.phone = str(o, "phone");
			u.role = str(o, "role");
			u.vow = o.has("vow") && o.get("vow").getAsBoolean();
			u.agentId = str(o, "agent_id");
			u.mlsId = o.has("mls_id") ? o.get("mls_id").getAsInt() : null;
			u.chatId = str(o, "chat_recipient_id");
			u.subscription = o.has("subscription") ? o.getAsJsonObject("subscription") : new JsonObject();
			u.trial = o.has("trial") ? o.getAsJsonObject("trial") : new JsonObject();
			if (o.has("favorites")) {
				o.getAsJsonArray("favorites").forEach(f -> u.favorites.add(f.getAsInt()));
			}
			if (o.has("hidden")) {
				o.getAsJsonArray("hidden").forEach(f -> u.hidden.add(f.getAsInt()));
			}
			// an MLS member's cart, contacts and saved searches (the MLS API's and the Matrix API's)
			if (o.has("cart")) {
				o.getAsJsonArray("cart").forEach(k -> u.cart.add(k.getAsString()));
			}
			if (o.has("contacts")) {
				o.getAsJsonArray("contacts").forEach(c -> u.contacts.put(c.getAsJsonObject().get("ContactID").getAsString(), c.getAsJsonObject().deepCopy()));
			}
			if (o.has("saved_searches")) {
				o.getAsJsonArray("saved_searches").forEach(c -> u.savedSearches.put(c.getAsJsonObject().get("id").getAsString(), c.getAsJsonObject().deepCopy()));
			}
			usersByEmail.put(u.email.toLowerCase(), u);
		}
	}

	static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	public synchronized User byEmail(String email) {
		return email == null ? null : usersByEmail.get(email.trim().toLowerCase());
	}

	public synchronized User byChatId(String chatId) {
		for (User u : usersByEmail.values()) {
			if (chatId != null && chatId.equals(u.chatId)) {
				return u;
			}
		}
		return null;
	}

	public synchronized List<User> all() {
		return new ArrayList<>(usersByEmail.values());
	}

	/** The user whose email and password match, else null. */
	public synchronized User login(String email, String password) {
		User u = byEmail(email);
		return u != null && password != null && u.password.equals(password) ? u : null;
	}

	public synchronized User register(String email, String password, String first, String last, String phone) {
		User u = new User();
		u.userId = "u-" + UUID.randomUUID().toString().substring(0, 8);
		u.email = email.trim();
		u.password = password;
		u.firstName = first == null ? "" : first;
		u.lastName = last == null ? "" : last;
		u.phone = phone;
		u.role = "consumer";
		u.chatId = u.userId;
		u.subscription = new JsonObject();
		u.subscription.addProperty("status", "none");
		u.trial = new JsonObject();
		usersByEmail.put(u.email.toLowerCase(), u);
		return u;
	}

	public synchronized String newSession(User u) {
		String token = UUID.randomUUID().toString();
		sessions.put(token, u);
		return token;
	}

	public synchronized User session(String token) {
		return token == null ? null : sessions.get(token);
	}

	public synchronized void endSession(String token) {
		sessions.remove(token);
	}

	/**
	 * The user a request speaks for: form or JSON fields email_address/password (or username),
	 * HTTP Basic credentials, or a session token (Bearer, X-Session-Token, X-Php-Session-Id, X-Session
	 * (the chat client's), cookie PHPSESSID, token param).
	 */
	public User authenticate(StubServer.Req req) {
		String email = req.param("email_address");
		if (email == null) {
			email = req.param("username");
		}
		if (email == null) {
			email = req.param("email");
		}
		User u = login(email, req.param("password"));
		if (u != null) {
			return u;
		}
		for (String header : new String[] {"Authorization", "X-MLS-Authorization"}) {
			String auth = req.header(header);
			if (auth != null && auth.startsWith("Basic ")) {
				try {
					String raw = new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
					int colon = raw.indexOf(':');
					if (colon > 0) {
						u = login(raw.substring(0, colon), raw.substring(colon + 1));
						if (u != null) {
							return u;
						}
					}
				} catch (IllegalArgumentException e) {
					// not base64: not a credential
				}
			}
			if (auth != null && auth.startsWith("Bearer ")) {
				u = session(auth.substring(7).trim());
				if (u != null) {
					return u;
				}
			}
		}
		u = session(req.header("X-Session-Token"));
		if (u == null) {
			u = session(req.header("X-Php-Session-Id"));
		}
		if (u == null) {
			u = session(req.header("X-Session"));
		}
		String cookies = req.header("Cookie");
		if (u == null && cookies != null) {
			for (String c : cookies.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && (kv[0].equalsIgnoreCase("PHPSESSID") || kv[0].equalsIgnoreCase("session"))) {
					u = session(kv[1].trim());
				}
			}
		}
		return u != null ? u : session(req.param("token"));
	}
}
