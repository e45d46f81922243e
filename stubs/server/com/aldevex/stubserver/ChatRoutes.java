package com.aldevex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;

import com.aldevex.stubserver.StubServer.Req;
import com.aldevex.stubserver.StubServer.Resp;

/**
 * The chat API under base_chat_url + /chat: login and profile, recent contacts and the
 * conversation list, one conversation (by id or by its other participants) with paging
 * (size, before, after in epoch ms), sending a message, marking it read, deleting conversations,
 * push tokens and address verification; plus the agent chat-recipient lookup. Participants are
 * the users of users.json (and those registered) and the agents of agents.json, by their
 * chat_recipient_id; a recipient known only by e-mail or phone becomes an invitee. Conversations
 * and messages are kept in memory. The onboarding scripts: sign in, sign up (the new user's phone
 * confirmed with a texted code) and the agent's MLS choice and MLS sign-in.
 */
class ChatRoutes {
	private final StubServer s;
	private final MarketData data;
	private final UserState users;
	private final Map<String, Conversation> conversations = new LinkedHashMap<>();
	private final Map<String, JsonObject> invitees = new LinkedHashMap<>();
	/** The MLS that each agent chose in the onboarding (chat id to MLS id), and the agents whose MLS credentials passed. */
	private final Map<String, Integer> chosenMls = new LinkedHashMap<>();
	private final Set<String> mlsLinked = new LinkedHashSet<>();
	/** Phone numbers waiting for their code (chat id to {number, code}), and the texts sent (stand-in for the SMS gateway). */
	private final Map<String, String[]> pendingPhones = new LinkedHashMap<>();
	private final List<JsonObject> texts = new ArrayList<>();

	static final class Conversation {
		final String id = "c-" + UUID.randomUUID().toString().substring(0, 8);
		final Set<String> participants = new TreeSet<>();
		final List<JsonObject> messages = new ArrayList<>();
		final Map<String, Long> readAt = new LinkedHashMap<>();
		final Set<String> deletedFor = new LinkedHashSet<>();

		long updated() {
			return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).get("sent").getAsLong();
		}
	}

	ChatRoutes(StubServer s) {
		this.s = s;
		this.data = s.data;
		this.users = s.users;
	}

	void register() {
		s.route("POST", "/chat/login", this::login);
		s.route(null, "/chat/profile(?:/me)?", this::profile);
		s.route("POST", "/chat/profile/mls", this::chooseMls);
		s.route("POST", "/chat/profile/mls/credentials", this::mlsCredentials);
		s.route("POST", "/chat/profile/phone", this::confirmPhone);
		s.route("POST", "/chat/profile/phone/verify", this::verifyPhone);
		s.route("GET", "/sms/messages", this::textsTo);
		s.route("GET", "/chat/contacts/recent", (req, m) -> list(req, true));
		s.route("GET", "/chat/conversation/list", (req, m) -> list(req, false));
		s.route("GET", "/chat/conversation(?:/([A-Za-z0-9-]+))?", this::conversation);
		s.route("POST", "/chat/message", this::send);
		s.route("POST", "/chat/message/([A-Za-z0-9-]+)/read", this::markRead);
		s.route("POST", "/chat/conversation-delete", this::delete);
		s.route("POST", "/chat/profile/me/address/push(/delete)?", this::push);
		s.route("POST", "/chat/profile/me/address/verify", this::verify);
		s.route("POST", "/chat/contacts/verify", this::verifyContacts);
		s.route("GET", "/agent/chat_recipient_id/([^/]+)", this::recipientId);
	}

	// ---- participants ------------------------------------------------------------------------

	/** Participant JSON of a chat id: a user, an agent or an invitee; null when unknown. */
	JsonObject participant(String chatId, String base) {
		UserState.User u = users.byChatId(chatId);
		if (u != null) {
			JsonObject p = new JsonObject();
			p.addProperty("id", u.chatId);
			p.addProperty("name", u.name());
			p.addProperty("first_name", u.firstName);
			p.addProperty("last_name", u.lastName);
			p.addProperty("email", u.email);
			p.addProperty("phone", u.phone);
			p.addProperty("image_url", (String) null);
			p.addProperty("agent_id", "agent".equals(u.role) ? u.agentId : null);
			p.addProperty("verified", true);
			JsonObject a = "agent".equals(u.role) ? data.agent(u.agentId) : null;
			if (a != null) {
				p.addProperty("image_url", base + "/photos/files/" + a.get("photo").getAsString() + ".png");
				p.addProperty("agent_mls_id", a.get("mls_agent_id").getAsString());
				p.addProperty("mls_id", a.get("mls_id").getAsInt());
			}
			return p;
		}
		for (JsonElement e : data.agents) {
			JsonObject a = e.getAsJsonObject();
			if (a.get("chat_recipient_id").getAsString().equals(chatId)) {
				JsonObject p = new JsonObject();
				p.addProperty("id", chatId);
				p.addProperty("name", a.get("first_name").getAsString() + " " + a.get("last_name").getAsString());
				p.addProperty("first_name", a.get("first_name").getAsString());
				p.addProperty("last_name", a.get("last_name").getAsString());
				p.addProperty("email", a.get("email_address").getAsString());
				p.addProperty("phone", a.get("cell_phone").getAsString());
				p.addProperty("image_url", base + "/photos/files/" + a.get("photo").getAsString() + ".png");
				p.addProperty("agent_id", a.get("agent_id").getAsString());
				p.addProperty("agent_mls_id", a.get("mls_agent_id").getAsString());
				p.addProperty("mls_id", a.get("mls_id").getAsInt());
				p.addProperty("verified", true);
				return p;
			}
		}
		JsonObject inv = invitees.get(chatId);
		return inv == null ? null : inv.deepCopy();
	}

	/** Chat id of a recipient {"profile"|"email"|"sms": address, "displayname"?}. */
	String resolve(JsonObject r) {
		if (r.has("profile")) {
			String id = r.get("profile").getAsString();
			return participant(id, "") != null ? id : null;
		}
		String email = r.has("email") ? r.get("email").getAsString().trim().toLowerCase(Locale.US) : null;
		String sms = r.has("sms") ? r.get("sms").getAsString().replaceAll("\\D", "") : null;
		for (UserState.User u : users.all()) {
			if ((email != null && u.email.equalsIgnoreCase(email)) || (sms != null && u.phone != null && sms.endsWith(u.phone.replaceAll("\\D", "")))) {
				return u.chatId;
			}
		}
		for (JsonElement e : data.agents) {
			JsonObject a = e.getAsJsonObject();
			if ((email != null && a.get("email_address").getAsString().equalsIgnoreCase(email))
					|| (sms != null && sms.endsWith(a.get("cell_phone").getAsString().replaceAll("\\D", "")))) {
				return a.get("chat_recipient_id").getAsString();
			}
		}
		if (email == null && (sms == null || sms.isEmpty())) {
			return null;
		}
		String id = "inv-" + (email != null ? email : sms);
		synchronized (invitees) {
			if (!invitees.containsKey(id)) {
				JsonObject p = new JsonObject();
				p.addProperty("id", id);
				p.addProperty("name", r.has("displayname") ? r.get("displayname").getAsString() : (email != null ? email : sms));
				p.addProperty("email", email);
				p.addProperty("phone", sms);
				p.addProperty("invitee", true);
				p.addProperty("token", UUID.randomUUID().toString().substring(0, 6));
				p.addProperty("verified", false);
				invitees.put(id, p);
			}
		}
		return id;
	}

	private UserState.User me(Req req) {
		return users.authenticate(req);
	}

	/**
	 * The sign-in script of a caller without a session: a greeting, the login sheet, then the
	 * request that posts the sheet's {"email","password"} to /login (the app runs the step after
	 * the sheet once the sheet reports its value).
	 */
	static JsonObject signInScript() {
		JsonObject o = new JsonObject();
		o.addProperty("success", false);
		o.add("value", new JsonObject());
		o.add("script", com.google.gson.JsonParser.parseString(
				"[\"actions\",[\"message\",\"Hi! Sign in to chat with your agent.\"],[\"action-sheet\",\"login\"],[\"http\",\"/login\",\"POST\"]]"));
		return o;
	}

	static Resp unauthorized() {
		JsonObject o = new JsonObject();
		o.addProperty("success", false);
		JsonArray errors = new JsonArray();
		errors.add("Please sign in to chat.");
		o.add("errors", errors);
		return Resp.json(401, o);
	}

	// ---- login and profile ---------------------------------------------------------------------

	JsonObject profileJson(UserState.User u, String session, String base) {
		JsonObject v = participant(u.chatId, base);
		v.addProperty("participantId", u.chatId);
		v.addProperty("php-session-id", session);
		v.addProperty("phpSessionId", session);
		v.addProperty("imageUrl", v.has("image_url") && !v.get("image_url").isJsonNull() ? v.get("image_url").getAsString() : null);
		v.addProperty("agentId", u.agentId);
		v.addProperty("deviceToken", u.pushTokens.isEmpty() ? null : u.pushTokens.get(u.pushTokens.size() - 1));
		return v;
	}

	/** A script node: the tag and its arguments (strings, numbers or nodes). */
	static JsonArray node(Object... parts) {
		JsonArray a = new JsonArray();
		for (Object p : parts) {
			if (p instanceof JsonElement) {
				a.add((JsonElement) p);
			} else if (p instanceof Number) {
				a.add((Number) p);
			} else {
				a.add(String.valueOf(p));
			}
		}
		return a;
	}

	static JsonObject errors(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("success", false);
		JsonArray errors = new JsonArray();
		errors.add(message);
		o.add("errors", errors);
		return o;
	}

	/**
	 * {"email","password"}: {"success":true,"value":profile} and a PHPSESSID cookie; a wrong password
	 * 403 with errors; no e-mail: the sign-in script. An e-mail with no account: the script that
	 * creates one (the create-account sheet, prefilled with the e-mail, posting back here); with the
	 * sheet's "first-name" and "last-name" the account is created and signed in (an e-mail that has an
	 * account is refused). An agent whose MLS
	 * credentials have not been checked yet is asked to choose the MLS and sign in to it.
	 */
	private Resp login(Req req, Matcher m) {
		String email = ListingRoutes.firstOf(req, "email", "username", "email_address");
		if (email == null) {
			return Resp.json(signInScript());
		}
		if (users.byEmail(email) == null || ListingRoutes.firstOf(req, "first-name", "last-name") != null) {
			return createAccount(req, email.trim());
		}
		UserState.User u = users.login(email, req.param("password"));
		if (u == null) {
			return Resp.json(403, errors("The e-mail address or password is incorrect."));
		}
		String session = users.newSession(u);
		JsonObject o = new JsonObject();
		o.addProperty("success", true);
		o.add("value", profileJson(u, session, req.base));
		synchronized (chosenMls) {
			if ("agent".equals(u.role) && !mlsLinked.contains(u.chatId)) {
				o.add("script", node("actions",
						node("message", "Welcome back, " + u.firstName + "! Which MLS are you a member of?"),
						node("action-sheet", "choose-mls"),
						node("dictionary", node("mls", node("identity"))),
						node("http", "/profile/mls", "POST"),
						node("action-sheet", "mls-credentials"),
						node("http", "/profile/mls/credentials", "POST")));
			}
		}
		return Resp.json(o).header("Set-Cookie", "PHPSESSID=" + session + "; Path=/");
	}

	/**
	 * An e-mail with no account. Without a name: the create-account script, its value the e-mail.
	 * With "first-name", "last-name" and a password of six characters or more: the new user,
	 * stored and signed in; else 400 with what is wrong.
	 */
	private Resp createAccount(Req req, String email) {
		String first = ListingRoutes.firstOf(req, "first-name", "first_name");
		String last = ListingRoutes.firstOf(req, "last-name", "last_name");
		if (first == null && last == null) {
			JsonObject o = new JsonObject();
			o.addProperty("success", false);
			JsonObject v = new JsonObject();
			v.addProperty("email", email);
			o.add("value", v);
			o.add("script", node("actions",
					node("message", "There is no account for " + email + " yet. Tell me your name and choose a password to create one."),
					node("action-sheet", "create-account"),
					node("http", "/login", "POST")));
			return Resp.json(o);
		}
		String password = req.param("password");
		String problem = null;
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			problem = "Please enter a valid e-mail address.";
		} else if (first == null || last == null || first.trim().isEmpty() || last.trim().isEmpty()) {
			problem = "Please enter your first and last name.";
		} else if (password == null || password.length() < 6) {
			problem = "Your password must be at least 6 characters.";
		}
		if (problem != null) {
			return Resp.json(400, errors(problem));
		}
		UserState.User u;
		synchronized (users) {
			if (users.byEmail(email) != null) {
				return Resp.json(400, errors("An account with this e-mail address already exists."));
			}
			u = users.register(email, password, first.trim(), last.trim(), null);
		}
		String session = users.newSession(u);
		JsonObject o = new JsonObject();
		o.addProperty("success", true);
		o.add("value", profileJson(u, session, req.base));
		o.add("script", node("actions",
				node("message", "Welcome, " + u.firstName + "! What is your mobile number? I'll text you a code to confirm it."),
				node("action-sheet", "phone-number"),
				verifyPhoneSteps()));
		return Resp.json(o).header("Set-Cookie", "PHPSESSID=" + session + "; Path=/");
	}

	/** GET: the profile; POST: changes name, first_name, last_name or phone. Signed out: 200 with an empty value and the sign-in script. */
	private Resp profile(Req req, Matcher m) {
		UserState.User u = me(req);
		if (u == null) {
			return Resp.json(signInScript());
		}
		if ("POST".equals(req.method)) {
			synchronized (u) {
				String name = req.param("name");
				if (name != null && name.contains(" ")) {
					u.firstName = name.substring(0, name.indexOf(' '));
					u.lastName = name.substring(name.indexOf(' ') + 1);
				}
				if (req.param("first_name") != null) u.firstName = req.param("first_name");
				if (req.param("last_name") != null) u.lastName = req.param("last_name");
				if (req.param("phone") != null) u.phone = req.param("phone");
			}
		}
		String session = users.newSession(u);
		JsonObject o = new JsonObject();
		o.addProperty("success", true);
		o.add("value", profileJson(u, session, req.base));
		return Resp.json(o);
	}

	// ---- the agent's MLS in the onboarding ------------------------------------------------------

	/** The labels of the MLS credentials sheet for an MLS, with the user name filled in and an error when given. */
	private JsonObject mlsSheet(JsonObject mls, String username, String error) {
		JsonObject v = new JsonObject();
		v.addProperty("title", "Sign in to " + mls.get("name").getAsString());
		v.addProperty("username-label", mls.get("code").getAsString() + " user name");
		v.addProperty("password-label", mls.get("code").getAsString() + " password");
		v.addProperty("log-in-label", "Sign in");
		v.addProperty("username", username);
		if (error != null) {
			v.addProperty("error-message", error);
		}
		return v;
	}

	/** {"mls": id}: the signed-in user's choice of MLS is kept; the value is the labels of that MLS's credentials sheet. */
	private Resp chooseMls(Req req, Matcher m) {
		UserState.User u = me(req);
		if (u == null) {
			return unauthorized();
		}
		String id = req.param("mls") == null ? "" : req.param("mls").replaceAll("\\D", "");
		JsonObject mls = id.isEmpty() ? null : data.mls(Integer.parseInt(id));
		if (mls == null) {
			JsonObject o = errors("Please choose your MLS.");
			o.add("value", new JsonObject());
			return Resp.json(400, o);
		}
		synchronized (chosenMls) {
			chosenMls.put(u.chatId, mls.get("mls_id").getAsInt());
		}
		JsonObject o = new JsonObject();
		o.addProperty("success", true);
		o.add("value", mlsSheet(mls, u.email, null));
		return Resp.json(o);
	}

	/**
	 * {"agent","auth"}: the MLS sign-in of the chosen MLS. Right when they are the credentials of an
	 * agent of that MLS who is this user: the MLS is linked and the value is the profile with its
	 * mls_id. Wrong: 403 with the script that asks again, the sheet showing the error.
	 */
	private Resp mlsCredentials(Req req, Matcher m) {
		UserState.User u = me(req);
		if (u == null) {
			return unauthorized();
		}
		Integer mlsId;
		synchronized (chosenMls) {
			mlsId = chosenMls.get(u.chatId);
		}
		if (mlsId == null) {
			JsonObject o = errors("Please choose your MLS first.");
			o.add("value", new JsonObject());
			return Resp.json(400, o);
		}
		String agent = ListingRoutes.firstOf(req, "agent");
		UserState.User member = users.login(agent, req.param("auth"));
		if (member == null || !"agent".equals(member.role) || !mlsId.equals(member.mlsId)
				|| member.agentId == null || !member.agentId.equals(u.agentId)) {
			String error = "The " + data.mls(mlsId).get("code").getAsString() + " user name or password is incorrect.";
			JsonObject o = errors(error);
			o.add("value", mlsSheet(data.mls(mlsId), agent, error));
			o.add("script", node("actions",
					node("message", error),
					node("action-sheet", "mls-credentials"),
					node("http", "/profile/mls/credentials", "POST")));
			return Resp.json(403, o);
		}
		synchronized (chosenMls) {
			mlsLinked.add(u.chatId);
		}
		JsonObject v = profileJson(u, users.newSession(u), req.base);
		v.addProperty("mls_id", mlsId);
		JsonObject o = new JsonObject();
		o.addProperty("success", true);
		o.add("value", v);
		return Resp.json(o);
	}

	// ---- the new user's phone in the onboarding --------------------------------------------------

	/** The steps after the phone-number sheet: post the number, then the code from the text. */
	static JsonArray verifyPhoneSteps() {
		return node("actions",
				node("dictionary", node("sms", node("identity"))),
				node("http", "/profile/phone", "POST"),
				enterCodeSteps());
	}

	static JsonArray enterCodeSteps() {
		return node("actions",
				node("action-sheet", "enter-verification"),
				node("dictionary", node("code", node("identity"))),
				node("http", "/profile/phone/verify", "POST"));
	}

	/** {"sms"}: a US number (10 digits, or 11 with a leading 1) is sent a 4-digit code; value {"sms": the number}. */
	private Resp confirmPhone(Req req, Matcher m) {
		UserState.User u = me(req);
		if (u == null) {
			return unauthorized();
		}
		String sms = req.param("sms") == null ? "" : req.param("sms");
		String digits = sms.replaceAll("\\D", "");
		if (digits.length() == 11 && digits.startsWith("1")) {
			digits = digits.substring(1);
		}
		if (digits.length() != 10) {
			JsonObject o = errors("Please enter a 10-digit mobile number.");
			o.add("value", new JsonObject());
			return Resp.json(400, o);
		}
		String code = String.format(Locale.US, "%04d", new java.security.SecureRandom().nextInt(10000));
		synchronized (pendingPhones) {
			pendingPhones.put(u.chatId, new String[] {digits, code});
			JsonObject text = new JsonObject();
			text.addProperty("to", digits);
			text.addProperty("text", "Your confirmation code is " + code + ".");
			text.addProperty("sent", System.currentTimeMillis());
			texts.add(text);
		}
		JsonObject v = new JsonObject();
		v.addProperty("sms", sms);
		JsonObject o = new JsonObject();
		o.addProperty("success", true);
		o.add("value", v);
		return Resp.json(o);
	}

	/** {"code"}: the code texted to the pending number confirms it as the user's phone (value: the profile); a wrong one 403 with the script that asks again. */
	private Resp verifyPhone(Req req, Matcher m) {
		UserState.User u = me(req);
		if (u == null) {
			return unauthorized();
		}
		String[] pending;
		synchronized (pendingPhones) {
			pending = pendingPhones.get(u.chatId);
		}
		if (pending == null) {
			JsonObject o = errors("Please enter your mobile number first.");
			o.add("value", new JsonObject());
			return Resp.json(400, o);
		}
		if (!pending[1].equals(req.param("code"))) {
			String error = "That code is not right. Please check the text and enter it again.";
			JsonObject o = errors(error);
			o.add("value", new JsonObject());
			o.add("script", node("actions", node("message", error), enterCodeSteps()));
			return Resp.json(403, o);
		}
		synchronized (pendingPhones) {
			pendingPhones.remove(u.chatId);
		}
		synchronized (u) {
			u.phone = "(" + pending[0].substring(0, 3) + ") " + pending[0].substring(3, 6) + "-" + pending[0].substring(6);
		}
		JsonObject o = new JsonObject();
		o.addProperty("success", true);
		o.add("value", profileJson(u, users.newSession(u), req.base));
		return Resp.json(o);
	}

	/** ?to=digits: the texts sent to that number, oldest first (what the phone's owner reads). */
	private Resp textsTo(Req req, Matcher m) {
		String to = req.param("to", "").replaceAll("\\D", "");
		JsonArray out = new JsonArray();
		synchronized (pendingPhones) {
			for (JsonObject t : texts) {
				if (to.endsWith(t.get("to").getAsString())) {
					out.add(t);
				}
			}
		}
		JsonObject o = new JsonObject();
		o.add("messages", out);
		return Resp.json(o);
	}

	// ---- conversations -------------------------------------------------------------------------

	JsonObject messageJson(JsonObject msg, String base) {
		JsonObject o = msg.deepCopy();
		JsonObject sender = participant(msg.get("sender_id").getAsString(), base);
		o.add("sender", sender);
		return o;
	}

	JsonObject conversationJson(Conversation c, String me, String base, int size, long before, long after) {
		JsonObject o = new JsonObject();
		o.addProperty("id", c.id);
		JsonArray ps = new JsonArray();
		for (String p : c.participants) {
			JsonObject pj = participant(p, base);
			if (pj != null) {
				ps.add(pj);
			}
		}
		o.add("participants", ps);
		long readAt = c.readAt.getOrDefault(me, 0L);
		int unread = 0;
		List<JsonObject> window = new ArrayList<>();
		for (JsonObject msg : c.messages) {
			long sent = msg.get("sent").getAsLong();
			if (sent > readAt && !me.equals(msg.get("sender_id").getAsString())) {
				unread++;
			}
			if ((before <= 0 || sent < before) && (after <= 0 || sent > after)) {
				window.add(msg);
			}
		}
		if (size > 0 && window.size() > size) {
			window = window.subList(window.size() - size, window.size());
		}
		JsonArray msgs = new JsonArray();
		for (JsonObject msg : window) {
			JsonObject mj = messageJson(msg, base);
			mj.addProperty("read", me.equals(msg.get("sender_id").getAsString()) || msg.get("sent").getAsLong() <= readAt);
			msgs.add(mj);
		}
		o.add("messages", msgs);
		if (!c.messages.isEmpty()) {
			o.add("last_message", messageJson(c.messages.get(c.messages.size() - 1), base));
		}
		o.addProperty("total_messages", c.messages.size());
		o.addProperty("unread_count", unread);
		o.addProperty("last_read_at", readAt);
		o.addProperty("updated", c.updated());
		return o;
	}

	private List<Conversation> conversationsOf(String chatId) {
		List<Conversation> out = new ArrayList<>();
		synchronized (conversations) {
			for (Conversation c : conversations.values()) {
				if (c.participants.contains(chatId) && !c.deletedFor.contains(chatId)) {
					out.add(c);
				}
			}
		}
		out.sort((a, b) -> Long.compare(b.updated(), a.updated()));
		return out;
	}

	/** Conversations of the user, newest first; recent = the last 10, each with its last message only. */
	private Resp list(Req req, boolean recent) {
		UserState.User u = me(req);
		if (u == null) {
			return unauthorized();
		}
		JsonArray results = new JsonArray();
		for (Conversation c : conversationsOf(u.chatId)) {
			if (recent && results.size() >= 10) {
				break;
			}
			results.add(conversationJson(c, u.chatId, req.base, 1, 0, 0));
		}
		JsonObject o = new JsonObject();
		o.addProperty("success", true);
		o.add("results", results);
		return Resp.json(o);
	}

	/** By id, or by the other participants (sms, email, profile params); an unknown set gives an empty conversation. */
	private Resp conversation(Req req, Matcher m) {
		UserState.User u = me(req);
		if (u == null) {
			return unauthorized();
		}
		int size = (int) ListingSearch.num(req.param("size"), 25);
		long before = (long) ListingSearch.num(req.param("before"), 0);
		long after = (long) ListingSearch.num(req.param("after"), 0);
		Conversation c;
		if (m.group(1) != null) {
			synchronized (conversations) {
				c = conversations.get(m.group(1));
			}
			if (c == null || !c.participants.contains(u.chatId)) {
				return Resp.json(404, StubServer.error("No conversation " + m.group(1)));
			}
		} else {
			Set<String> wanted = new TreeSet<>();
			wanted.add(u.chatId);
			for (String kind : new String[] {"sms", "email", "profile"}) {
				for (String v : ListingSearch.values(req.params, kind)) {
					JsonObject r = new JsonObject();
					r.addProperty(kind, v);
					String id = resolve(r);
					if (id != null) {
						wanted.add(id);
					}
				}
			}
			c = find(wanted);
			if (c == null) {
				JsonObject o = new JsonObject();
				o.add("id", com.google.gson.JsonNull.INSTANCE);
				JsonArray ps = new JsonArray();
				for (String p : wanted) {
					ps.add(participant(p, req.base));
				}
				o.add("participants", ps);
				o.add("messages", new JsonArray());
				o.addProperty("total_messages", 0);
				o.addProperty("unread_count", 0);
				return Resp.json(o);
			}
		}
		return Resp.json(conversationJson(c, u.chatId, req.base, size, before, after));
	}

	private Conversation find(Set<String> participants) {
		synchronized (conversations) {
			for (Conversation c : conversations.values()) {
				if (c.participants.equals(participants)) {
					return c;
				}
			}
		}
		return null;
	}

	/** {"content":[{type,text|image}], "recipients":[...], "tags"?}: the stored message. */
	private Resp send(Req req, Matcher m) {
		UserState.User u = me(req);
		if (u == null) {
			return unauthorized();
		}
		JsonObject body = req.jsonObject();
		Set<String> wanted = new TreeSet<>();
		wanted.add(u.chatId);
		if (body.has("recipients")) {
			for (JsonElement e : body.getAsJsonArray("recipients")) {
				String id = resolve(e.getAsJsonObject());
				if (id != null) {
					wanted.add(id);
				}
			}
		}
		if (body.has("conversation")) {
			Conversation existing = conversations.get(body.get("conversation").getAsString());
			if (existing != null && existing.participants.contains(u.chatId)) {
				wanted.addAll(existing.participants);
			}
		}
		if (wanted.size() < 2) {
			JsonObject err = new JsonObject();
			err.addProperty("success", false);
			JsonArray errors = new JsonArray();
			errors.add("Please choose who to send this message to.");
			err.add("errors", errors);
			return Resp.json(422, err);
		}
		StringBuilder text = new StringBuilder();
		JsonArray content = body.has("content") ? body.getAsJsonArray("content") : new JsonArray();
		for (JsonElement e : content) {
			JsonObject part = e.getAsJsonObject();
			if (part.has("text")) {
				text.append(text.length() > 0 ? "\n" : "").append(part.get("text").getAsString());
			}
		}
		if (text.length() == 0 && req.param("text") != null) {
			text.append(req.param("text"));
			JsonObject part = new JsonObject();
			part.addProperty("type", "text/plain");
			part.addProperty("text", req.param("text"));
			content.add(part);
		}
		if (content.size() == 0) {
			return Resp.json(422, StubServer.error("The message is empty."));
		}
		Conversation c;
		synchronized (conversations) {
			c = find(wanted);
			if (c == null) {
				c = new Conversation();
				c.participants.addAll(wanted);
				conversations.put(c.id, c);
			}
			c.deletedFor.clear();
			JsonObject msg = new JsonObject();
			msg.addProperty("id", "m-" + UUID.randomUUID().toString().substring(0, 8));
			msg.addProperty("conversation_id", c.id);
			msg.addProperty("sender_id", u.chatId);
			msg.add("content", content);
			msg.addProperty("text", text.toString());
			long sent = Math.max(System.currentTimeMillis(), c.updated() + 1);
			msg.addProperty("sent", sent);
			msg.addProperty("sent_at", java.time.Instant.ofEpochMilli(sent).toString());
			if (body.has("tags")) {
				msg.add("tags", body.get("tags"));
			}
			c.messages.add(msg);
			c.readAt.put(u.chatId, sent);
			JsonObject out = messageJson(msg, req.base);
			out.addProperty("success", true);
			out.addProperty("read", true);
			return Resp.json(out);
		}
	}

	private Resp markRead(Req req, Matcher m) {
		UserState.User u = me(req);
		if (u == null) {
			return unauthorized();
		}
		synchronized (conversations) {
			for (Conversation c : conversations.values()) {
				for (JsonObject msg : c.messages) {
					if (msg.get("id").getAsString().equals(m.group(1)) && c.participants.contains(u.chatId)) {
						c.readAt.merge(u.chatId, msg.get("sent").getAsLong(), Math::max);
						JsonObject o = new JsonObject();
						o.addProperty("success", true);
						return Resp.json(o);
					}
				}
			}
		}
		return Resp.json(404, StubServer.error("No message " + m.group(1)));
	}

	private Resp delete(Req req, Matcher m) {
		UserState.User u = me(req);
		if (u == null) {
			return unauthorized();
		}
		int n = 0;
		synchronized (conversations) {
			for (String id : ListingSearch.values(req.params, "conversations")) {
				Conversation c = conversations.get(id);
				if (c != null && c.participants.contains(u.chatId)) {
					c.deletedFor.add(u.chatId);
					n++;
				}
			}
		}
		JsonObject o = new JsonObject();
		o.addProperty("success", true);
		o.addProperty("deleted", n);
		return Resp.json(o);
	}

	/** {"push":{"app","platform","token"}}: kept with the user (or removed). */
	private Resp push(Req req, Matcher m) {
		UserState.User u = me(req);
		if (u == null) {
			return unauthorized();
		}
		JsonObject push = req.jsonObject().has("push") ? req.jsonObject().getAsJsonObject("push") : new JsonObject();
		String token = push.has("token") ? push.get("token").getAsString() : req.param("token");
		if (token == null || token.isEmpty()) {
			return Resp.json(422, StubServer.error("No push token."));
		}
		synchronized (u) {
			u.pushTokens.remove(token);
			if (m.group(1) == null) {
				u.pushTokens.add(token);
			}
		}
		JsonObject o = new JsonObject();
		o.addProperty("success", true);
		o.addProperty("tokens", u.pushTokens.size());
		return Resp.json(o);
	}

	/** {"token"}: a token issued for an invitee address marks it verified. */
	private Resp verify(Req req, Matcher m) {
		UserState.User u = me(req);
		if (u == null) {
			return unauthorized();
		}
		String token = ListingRoutes.firstOf(req, "token");
		synchronized (invitees) {
			for (JsonObject p : invitees.values()) {
				if (token != null && token.equals(p.has("token") ? p.get("token").getAsString() : null)) {
					p.addProperty("verified", true);
				}
			}
		}
		JsonObject o = new JsonObject();
		o.addProperty("success", token != null);
		return Resp.json(o);
	}

	/**
	 * {"contacts":[{"sms","name"}]}: for each, in order, {"status","first_name","last_name"} with the
	 * name as sent (the app matches it by that name): "ok" when the number's owner (a user or an
	 * agent) has that name, or the number is unknown and a name is given; "verify" when the owner
	 * has another name; "reject" when the number is unknown and no name is given.
	 */
	private Resp verifyContacts(Req req, Matcher m) {
		UserState.User u = me(req);
		if (u == null) {
			return unauthorized();
		}
		JsonObject body = req.jsonObject();
		JsonArray results = new JsonArray();
		if (body.has("contacts") && body.get("contacts").isJsonArray()) {
			for (JsonElement e : body.getAsJsonArray("contacts")) {
				JsonObject c = e.getAsJsonObject();
				String sms = c.has("sms") && !c.get("sms").isJsonNull() ? c.get("sms").getAsString().replaceAll("\\D", "") : "";
				String name = c.has("name") && !c.get("name").isJsonNull() ? c.get("name").getAsString().trim() : "";
				String owner = sms.length() < 7 ? null : ownerName(sms);
				String status = owner != null ? (owner.equalsIgnoreCase(name) ? "ok" : "verify") : (name.isEmpty() ? "reject" : "ok");
				int space = name.indexOf(' ');
				JsonObject r = new JsonObject();
				r.addProperty("status", status);
				r.addProperty("first_name", space < 0 ? name : name.substring(0, space));
				r.addProperty("last_name", space < 0 ? "" : name.substring(space + 1));
				results.add(r);
			}
		}
		JsonObject o = new JsonObject();
		o.addProperty("success", true);
		o.add("results", results);
		return Resp.json(o);
	}

	/** Full name of the user or agent whose phone number ends with these digits, else null. */
	private String ownerName(String digits) {
		for (UserState.User u : users.all()) {
			String phone = u.phone == null ? "" : u.phone.replaceAll("\\D", "");
			if (phone.length() >= 7 && (digits.endsWith(phone) || phone.endsWith(digits))) {
				return u.name();
			}
		}
		for (JsonElement e : data.agents) {
			JsonObject a = e.getAsJsonObject();
			String phone = a.get("cell_phone").getAsString().replaceAll("\\D", "");
			if (digits.endsWith(phone) || phone.endsWith(digits)) {
				return a.get("first_name").getAsString() + " " + a.get("last_name").getAsString();
			}
		}
		return null;
	}

	/** hs_agent_id or mls_agent_id: the agent's chat recipient id, or null. */
	private Resp recipientId(Req req, Matcher m) {
		JsonObject a = data.agent(req.param("hs_agent_id"));
		if (a == null) {
			a = data.agent(req.param("mls_agent_id"));
		}
		JsonObject o = new JsonObject();
		o.addProperty("chat_recipient_id", a == null ? null : a.get("chat_recipient_id").getAsString());
		return Resp.json(o);
	}
}
