package com.aldevex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.aldevex.stubserver.StubServer.Req;
import com.aldevex.stubserver.StubServer.Resp;

/**
 * The calls of the app's start and its map search: search-context XML, MLS info, branded-agent
 * check, server messages, mortgage rate, ask-for-review, listing search, local listing database
 * stream and details, search suggestions, boundaries, photos, partner ads and web pages; plus
 * /admin/listings to change a listing while the server runs (a new database serial follows).
 */
class StartRoutes {
	private final StubServer s;
	private final MarketData data;

	StartRoutes(StubServer s) {
		this.s = s;
		this.data = s.data;
	}

	void register() {
		s.route("GET", "/customers/app_resource/appvendor/([A-Za-z0-9_.-]+)\\.xml", this::searchContext);
		s.route("GET", "/customers/mlses/([^/]*)", this::mlsInfo);
		s.route("GET", "/brandedagentcheck", this::brandedAgentCheck);
		s.route("GET", "/mra/messages", this::messages);
		s.route("POST", "/mra/messages", this::addMessage);
		s.route("GET", "/mortgage/current_rate/([^/]*)", this::mortgageRate);
		s.route("GET", "/info/askforreview", this::askForReview);
		s.route(null, "/mra/listings", this::listings);
		s.route(null, "/mra/geocodes/detail/?(\\d*)", this::geocodeDetail);
		s.route("GET", "/mra/geocodes/update/?(\\d*)", this::dbUpdate);
		s.route("GET", "/mra/suggest", (req, m) -> Resp.json(s.search.suggestions(req.params, req.base)));
		s.route("GET", "/mra/boundaries/([A-Za-z0-9_-]+)", this::boundary);
		s.route("GET", "/photos/files/([a-z]+)\\.png", (req, m) -> png(m.group(1)));
		s.route("GET", ".*/([0-9A-Za-z]+)-(\\d+)\\.jpg", this::listingPhoto);
		s.route("GET", "/ad/getad/([^/]+)/(\\d+)x(\\d+)/android/([^/]+)/([^/]+)/([^/]+)/([^/]+)", this::partnerAd);
		s.route("GET", "/pages/([a-z0-9/-]+)", this::page);
		s.route("GET", "/mra/request-(showing)", this::page);
		s.route("GET", "/listing/view/([^/]+)(?:/.*)?", this::listingView);
		s.route("POST", "/admin/listings/(\\d+)", this::changeListing);
		s.route("GET", "/info/environments", this::environments);
	}

	// ---- search context -----------------------------------------------------------------------

	/**
	 * search0 = every MLS, search<mlsId> = one MLS: a brand.xml overlay (same format) with the
	 * region of that MLS's listings and its pages; a file data/appvendor/<ctx>.xml wins when present.
	 */
	private Resp searchContext(Req req, java.util.regex.Matcher m) throws Exception {
		byte[] xml = data.readBytes("appvendor/" + m.group(1) + ".xml");
		if (xml == null) {
			String ctx = searchContextXml(m.group(1), req.base);
			if (ctx == null) {
				return Resp.json(404, StubServer.error("Unknown search context " + m.group(1)));
			}
			xml = ctx.getBytes(StandardCharsets.UTF_8);
		}
		String etag = "\"" + PropertyDbStream.md5Hex(xml) + "\"";
		String ifNone = req.header("If-None-Match");
		if (ifNone != null && (ifNone.equals(etag) || ifNone.equals(etag.replace("\"", "")))) {
			return Resp.notModified().header("ETag", etag);
		}
		return new Resp(200, "text/xml; charset=utf-8", xml).header("ETag", etag);
	}

	String searchContextXml(String ctx, String base) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("search(\\d+)").matcher(ctx);
		if (!m.matches()) {
			return null;
		}
		int mlsId = Integer.parseInt(m.group(1));
		JsonObject mls = mlsId == 0 ? null : data.mls(mlsId);
		if (mlsId != 0 && mls == null) {
			return null;
		}
		double minLat = 90, minLng = 180, maxLat = -90, maxLng = -180;
		int count = 0;
		synchronized (data.listings) {
			for (MarketData.Listing l : data.listings) {
				if (mlsId == 0 || l.mlsId == mlsId) {
					minLat = Math.min(minLat, l.lat);
					maxLat = Math.max(maxLat, l.lat);
					minLng = Math.min(minLng, l.lng);
					maxLng = Math.max(maxLng, l.lng);
					count++;
				}
			}
		}
		JsonObject region = data.market.getAsJsonObject("region");
		if (count == 0) {
			minLat = region.get("minLat").getAsDouble();
			minLng = region.get("minLng").getAsDouble();
			maxLat = region.get("maxLat").getAsDouble();
			maxLng = region.get("maxLng").getAsDouble();
		}
		String name = mls == null ? "All MLSs" : mls.get("name").getAsString();
		StringBuilder x = new StringBuilder();
		x.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		x.append("<!-- Search context ").append(ctx).append(": ").append(html(name)).append(", ").append(count).append(" listings. -->\n");
		x.append("<brand>\n");
		x.append("    <string name=\"mraSearchContextName\" value=\"").append(html(name)).append("\" />\n");
		x.append("    <list name=\"mraSearchContextMlsIds\">\n");
		for (JsonElement e : data.mlses) {
			int id = e.getAsJsonObject().get("mls_id").getAsInt();
			if (mlsId == 0 || id == mlsId) {
				x.append("        <string value=\"").append(id).append("\" />\n");
			}
		}
		x.append("    </list>\n");
		x.append("    <dict name=\"mraMarketDefaultRegion\">\n");
		x.append(String.format(Locale.US, "        <string name=\"minLatitude\" value=\"%.4f\" />\n", minLat - 0.01));
		x.append(String.format(Locale.US, "        <string name=\"minLongitude\" value=\"%.4f\" />\n", minLng - 0.01));
		x.append(String.format(Locale.US, "        <string name=\"maxLatitude\" value=\"%.4f\" />\n", maxLat + 0.01));
		x.append(String.format(Locale.US, "        <string name=\"maxLongitude\" value=\"%.4f\" />\n", maxLng + 0.01));
		x.append("    </dict>\n");
		x.append("    <string name=\"mraBasicInfoUrl\" value=\"").append(base).append("/pages/basic-info?market=")
				.append(data.market.get("marketNumber").getAsInt()).append("&amp;mls=").append(mlsId).append("\" />\n");
		if (mls != null) {
			x.append("    <string name=\"mraDisclosureUrl\" value=\"").append(s.getTlsBaseUrl()).append("/pages/mls/").append(mlsId).append("\" />\n");
		}
		x.append("</brand>\n");
		return x.toString();
	}

	// ---- MLS info -----------------------------------------------------------------------------

	private Resp mlsInfo(Req req, java.util.regex.Matcher m) {
		boolean details = "1".equals(req.param("include_mls_details"));
		JsonArray results = new JsonArray();
		for (JsonElement e : data.mlses) {
			results.add(mlsJson(e.getAsJsonObject(), details, req.base));
		}
		JsonObject out = StubServer.success();
		out.addProperty("customer", m.group(1));
		out.add("results", results);
		return Resp.json(out);
	}

	JsonObject mlsJson(JsonObject mls, boolean details, String base) {
		int id = mls.get("mls_id").getAsInt();
		JsonObject o = new JsonObject();
		o.addProperty("mls_id", id);
		o.addProperty("name", mls.get("name").getAsString());
		o.addProperty("description", mls.get("description").getAsString());
		o.addProperty("code", mls.get("code").getAsString());
		if (details) {
			int count = 0;
			synchronized (data.listings) {
				for (MarketData.Listing l : data.listings) {
					count += l.mlsId == id ? 1 : 0;
				}
			}
			o.addProperty("listing_count", count);
			o.addProperty("disclaimer", mls.get("disclaimer").getAsString());
			o.addProperty("logo_url", base + "/photos/files/" + mls.get("logo").getAsString() + ".png");
			o.addProperty("website", mls.get("website").getAsString());
			o.addProperty("search_context", mls.get("searchContext").getAsString());
			o.addProperty("lt", mls.get("lat").getAsDouble());
			o.addProperty("ln", mls.get("lng").getAsDouble());
			JsonArray offices = new JsonArray();
			for (JsonElement e : data.offices) {
				if (e.getAsJsonObject().get("mls_id").getAsInt() == id) {
					offices.add(e);
				}
			}
			o.add("offices", offices);
		}
		return o;
	}

	// ---- branded agent check ------------------------------------------------------------------

	/** h = the phone's line number (or an MD5/SHA-1 hex of its digits); the agent with that mobile number. */
	private Resp brandedAgentCheck(Req req, java.util.regex.Matcher m) {
		String h = req.param("h");
		JsonObject out = new JsonObject();
		if (h == null || h.isEmpty()) {
			return Resp.json(out);
		}
		String digits = h.replaceAll("\\D", "");
		for (JsonElement e : data.agents) {
			JsonObject a = e.getAsJsonObject();
			String cell = a.get("cell_phone").getAsString().replaceAll("\\D", "");
			boolean match = (digits.length() >= 10 && digits.endsWith(cell))
					|| h.equalsIgnoreCase(PropertyDbStream.md5Hex(cell.getBytes(StandardCharsets.UTF_8)))
					|| h.equalsIgnoreCase(sha1Hex(cell));
			if (match) {
				JsonObject agent = new JsonObject();
				agent.addProperty("agent_id", a.get("agent_id").getAsString());
				agent.addProperty("first_name", a.get("first_name").getAsString());
				agent.addProperty("last_name", a.get("last_name").getAsString());
				out.add("agent", agent);
				out.addProperty("message_id", String.valueOf(Math.abs(a.get("agent_id").getAsString().hashCode() % 1000)));
				break;
			}
		}
		return Resp.json(out);
	}

	static String sha1Hex(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- server messages ----------------------------------------------------------------------

	/**
	 * Messages in force today for the platform (param platform, default android) and, when the
	 * message names belowVersionCode, for apps whose version code (param version_code) is lower.
	 */
	private Resp messages(Req req, java.util.regex.Matcher m) {
		String platform = req.param("platform", "android").toLowerCase(Locale.US);
		long version = (long) ListingSearch.num(req.param("version_code"), Long.MAX_VALUE);
		LocalDate today = data.today;
		JsonArray out = new JsonArray();
		synchronized (s.messages) {
			for (JsonObject msg : s.messages) {
				if (msg.has("from") && today.isBefore(LocalDate.parse(msg.get("from").getAsString()))) continue;
				if (msg.has("until") && today.isAfter(LocalDate.parse(msg.get("until").getAsString()))) continue;
				if (msg.has("platforms") && !msg.getAsJsonArray("platforms").toString().toLowerCase(Locale.US).contains("\"" + platform + "\"")) continue;
				if (msg.has("belowVersionCode") && version >= msg.get("belowVersionCode").getAsLong()) continue;
				JsonObject o = new JsonObject();
				for (String k : new String[] {"title", "message", "okurl", "okbutton", "cancelbutton"}) {
					o.add(k, msg.has(k) ? msg.get(k) : com.google.gson.JsonNull.INSTANCE);
				}
				out.add(o);
			}
		}
		JsonObject res = new JsonObject();
		res.add("messages", out);
		return Resp.json(res);
	}

	/** Adds a message (fields as in market.json; from/until default to today). */
	private Resp addMessage(Req req, java.util.regex.Matcher m) {
		JsonObject msg = new JsonObject();
		for (String k : new String[] {"title", "message", "okurl", "okbutton", "cancelbutton"}) {
			msg.addProperty(k, req.param(k));
		}
		msg.addProperty("id", "m" + (s.messages.size() + 1));
		msg.addProperty("from", req.param("from", data.today.toString()));
		msg.addProperty("until", req.param("until", data.today.toString()));
		synchronized (s.messages) {
			s.messages.add(msg);
		}
		return Resp.json(StubServer.success());
	}

	// ---- mortgage rate, ask for review ---------------------------------------------------------

	private Resp mortgageRate(Req req, java.util.regex.Matcher m) {
		JsonObject best = null;
		for (JsonElement e : data.market.getAsJsonObject("mortgage").getAsJsonArray("rates")) {
			JsonObject r = e.getAsJsonObject();
			LocalDate from = LocalDate.parse(r.get("from").getAsString());
			if (!from.isAfter(data.today) && (best == null || from.isAfter(LocalDate.parse(best.get("from").getAsString())))) {
				best = r;
			}
		}
		JsonObject out = new JsonObject();
		if (best != null) {
			out.addProperty("interest_rate", best.get("interest_rate").getAsDouble());
			out.addProperty("as_of", best.get("from").getAsString());
		}
		return Resp.json(out);
	}

	/** Prompt for a review only when the user said they like the app and the market asks then. */
	private Resp askForReview(Req req, java.util.regex.Matcher m) {
		String likes = req.param("user_likes_app", "");
		boolean positive = likes.equalsIgnoreCase("true") || likes.equals("1") || likes.equalsIgnoreCase("yes")
				|| likes.equalsIgnoreCase("likes");
		JsonObject cfg = data.market.getAsJsonObject("askForReview");
		JsonObject out = new JsonObject();
		out.addProperty("askForReview", positive && cfg.get("askWhenUserLikesApp").getAsBoolean());
		return Resp.json(out);
	}

	// ---- listing search and the local database --------------------------------------------------

	private Resp listings(Req req, java.util.regex.Matcher m) {
		UserState.User user = s.users.authenticate(req);
		return Resp.json(s.search.search(req.params, user, req.base));
	}

	/** ids=1,2,3 (database ids) -> {"results":[listing...]} in the order asked; unknown ids are left out. */
	private Resp geocodeDetail(Req req, java.util.regex.Matcher m) {
		UserState.User user = s.users.authenticate(req);
		JsonArray results = new JsonArray();
		Set<String> ids = new LinkedHashSet<>();
		for (String v : ListingSearch.values(req.params, "ids")) {
			for (String id : v.split(",")) {
				if (!id.trim().isEmpty()) {
					ids.add(id.trim());
				}
			}
		}
		for (String id : ids) {
			try {
				MarketData.Listing l = data.listingsById.get(Integer.parseInt(id));
				if (l != null && data.listings.contains(l)) {
					results.add(s.search.wire(l, req.base, user));
				}
			} catch (NumberFormatException e) {
				// not a database id
			}
		}
		JsonObject out = new JsonObject();
		out.addProperty("current", s.dbStream.getSerial());
		out.add("results", results);
		return Resp.json(out);
	}

	/** current = the client's serial (or the path suffix), dbv = its database version; 304 when current. */
	private Resp dbUpdate(Req req, java.util.regex.Matcher m) {
		String current = !m.group(1).isEmpty() ? m.group(1) : req.param("current", "0");
		int clientSerial = (int) ListingSearch.num(current, 0);
		String dbv = req.param("dbv");
		boolean sameVersion = dbv == null || dbv.equals(data.market.get("databaseVersion").getAsString());
		PropertyDbStream.Update u = s.dbStream.buildUpdate(clientSerial, sameVersion);
		if (u == null) {
			return Resp.notModified();
		}
		Resp r = new Resp(200, "application/octet-stream", u.body).header("X-Md5", u.md5).header("X-Serial", String.valueOf(u.serial));
		if (u.full) {
			r.header("X-Clear-Detail-Cache", "1");
		}
		return r;
	}

	// ---- boundaries, photos, ads, pages -------------------------------------------------------

	private Resp boundary(Req req, java.util.regex.Matcher m) {
		JsonObject b = data.boundary(m.group(1));
		if (b == null) {
			return Resp.json(404, StubServer.error("Unknown boundary " + m.group(1)));
		}
		JsonObject feature = new JsonObject();
		feature.addProperty("type", "Feature");
		JsonObject props = new JsonObject();
		props.addProperty("id", b.get("id").getAsString());
		props.addProperty("name", b.get("name").getAsString());
		props.addProperty("kind", b.get("kind").getAsString());
		feature.add("properties", props);
		feature.add("geometry", Geo.geometry(b));
		JsonObject out = new JsonObject();
		out.add("geojson", feature);
		return Resp.json(out);
	}

	/** A palette photo of data/photos, or upload:<key> for an image posted to the server. */
	Resp png(String name) throws Exception {
		byte[] bytes = name.startsWith("upload:") ? s.uploads.get(name.substring(7)) : data.readBytes("photos/" + name + ".png");
		if (bytes == null) {
			return Resp.json(404, StubServer.error("No photo " + name));
		}
		return new Resp(200, "image/png", bytes).header("Cache-Control", "max-age=86400");
	}

	/** .../<uid>-<n>.jpg: photo n (from 1) of the listing with that property uid (or id, or MLS number). */
	private Resp listingPhoto(Req req, java.util.regex.Matcher m) throws Exception {
		String key = m.group(1);
		int n = Integer.parseInt(m.group(2));
		synchronized (data.listings) {
			for (MarketData.Listing l : data.listings) {
				if (key.equals(l.uid) || key.equals(l.mls) || key.equals(String.valueOf(l.id))) {
					if (n >= 1 && n <= l.photos.size()) {
						return png(l.photos.get(n - 1));
					}
				}
			}
		}
		return Resp.json(404, StubServer.error("No photo " + key + "-" + n));
	}

	/** The ad nearest the map centre; higher pri wins among ads within 5 km. */
	private Resp partnerAd(Req req, java.util.regex.Matcher m) {
		double lat = ListingSearch.num(m.group(4), 0);
		double lng = ListingSearch.num(m.group(5), 0);
		JsonObject best = null;
		double bestScore = Double.MAX_VALUE;
		for (JsonElement e : data.market.getAsJsonArray("ads")) {
			JsonObject ad = e.getAsJsonObject();
			double km = Geo.km(lat, lng, ad.get("lat").getAsDouble(), ad.get("lng").getAsDouble());
			double score = km < 5 ? km - 100 * ad.get("pri").getAsInt() : km;
			if (score < bestScore) {
				bestScore = score;
				best = ad;
			}
		}
		JsonObject out = new JsonObject();
		if (best != null) {
			out.addProperty("id", best.get("id").getAsString());
			out.addProperty("link", best.get("link").getAsString());
			out.addProperty("banner", req.base + "/photos/files/" + best.get("banner").getAsString() + ".png");
			out.addProperty("pri", best.get("pri").getAsInt());
		}
		return Resp.json(out);
	}

	/** The listing's web address ("u"): /listing/view/{MLS number or id}/{address}, the key that ChatProperty cuts out of it. */
	private Resp listingView(Req req, java.util.regex.Matcher m) {
		for (MarketData.Listing l : data.listings) {
			if (l.mls.equals(m.group(1)) || String.valueOf(l.id).equals(m.group(1))) {
				java.util.regex.Matcher page = java.util.regex.Pattern.compile("(.*)").matcher("listing/" + l.id);
				page.matches();
				return page(req, page);
			}
		}
		return Resp.text(404, "text/html; charset=utf-8", "<html><body><h1>Listing not found</h1></body></html>");
	}

	/** Web pages the brand links to (terms, privacy, disclosure, ...) and one page per listing. */
	private Resp page(Req req, java.util.regex.Matcher m) {
		String name = m.group(1);
		String market = data.market.get("name").getAsString();
		String title;
		StringBuilder body = new StringBuilder();
		if (name.startsWith("listing/")) {
			String[] parts = name.split("/");
			MarketData.Listing l = data.listingsById.get((int) ListingSearch.num(parts[1], -1));
			if (l == null) {
				return Resp.text(404, "text/html; charset=utf-8", "<html><body><h1>Listing not found</h1></body></html>");
			}
			title = ListingSearch.fullAddress(l);
			body.append("<p>").append(String.format(Locale.US, "$%,d", l.price)).append(" &middot; ").append(l.beds).append(" bd &middot; ")
					.append(l.baths).append(" ba &middot; ").append(l.sqft).append(" sq ft &middot; ").append(l.status).append("</p>");
			body.append("<p>").append(html(l.description)).append("</p>");
			body.append("<img src=\"").append(ListingSearch.photoUrl(req.base, data.market.get("shortCode").getAsString(), l, "l", 1)).append("\" width=\"320\">");
		} else {
			switch (name) {
				case "terms": title = "Terms of Use"; body.append("<p>Listing search for ").append(market).append(" is offered as is, for personal use.</p>"); break;
				case "privacy": title = "Privacy Policy"; body.append("<p>Saved homes, searches and messages are kept only while this server runs.</p>"); break;
				case "disclosure": title = "Disclosure"; break;
				case "vow-terms": title = "VOW Terms of Use"; body.append("<p>Sold data is shown to registered users who accept these terms.</p>"); break;
				case "eula": title = "End User Licence Agreement"; body.append("<p>Use of this app is subject to these terms.</p>"); break;
				case "feedback": title = "Feedback"; body.append("<p>Tell us what you think.</p>"); break;
				case "mortgage": title = "Mortgage rates"; body.append("<p>Rates for ").append(market).append(".</p>"); break;
				case "basic-info": title = "Map legend"; body.append("<p>Marker colours show the listing status.</p>"); break;
				case "showing": title = "Book a Showing"; body.append("<p>Choose a home on the map and ask for a showing on its page; its agent confirms the time.</p>"); break;
				case "app": title = "Get the app"; body.append("<p>Home search for ").append(market).append(".</p>"); break;
				default:
					if (name.startsWith("mls/")) {
						JsonObject mls = data.mls((int) ListingSearch.num(name.substring(4), -1));
						if (mls != null) {
							title = mls.get("name").getAsString();
							body.append("<p>").append(html(mls.get("disclaimer").getAsString())).append("</p>");
							break;
						}
					}
					return Resp.text(404, "text/html; charset=utf-8", "<html><body><h1>Not found</h1></body></html>");
			}
			if (name.equals("disclosure") || name.equals("basic-info")) {
				for (JsonElement e : data.mlses) {
					body.append("<p>").append(html(e.getAsJsonObject().get("disclaimer").getAsString())).append("</p>");
				}
			}
		}
		return Resp.text(200, "text/html; charset=utf-8",
				"<html><head><title>" + html(title) + "</title></head><body><h1>" + html(title) + "</h1>" + body + "</body></html>");
	}

	static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The development tool's server list: this server. */
	private Resp environments(Req req, java.util.regex.Matcher m) {
		JsonArray results = new JsonArray();
		JsonObject env = new JsonObject();
		env.addProperty("title", req.base);
		env.addProperty("subtitle", "Stub server (" + data.market.get("name").getAsString() + ")");
		results.add(env);
		JsonObject out = StubServer.success();
		out.add("results", results);
		return Resp.json(out);
	}

	// ---- changing listings while the server runs ----------------------------------------------

	/**
	 * Changes fields of a listing (price, status, beds, baths, sqft, featured, contingent) or
	 * removes it (delete=1); the database serial moves on, so the next update stream carries it.
	 */
	private Resp changeListing(Req req, java.util.regex.Matcher m) {
		MarketData.Listing l = data.listingsById.get(Integer.parseInt(m.group(1)));
		if (l == null) {
			return Resp.json(404, StubServer.error("Unknown listing " + m.group(1)));
		}
		if (req.param("status") != null && data.status(req.param("status")) == null) {
			return Resp.json(400, StubServer.error("Unknown status " + req.param("status")));
		}
		synchronized (data.listings) {
			if ("1".equals(req.param("delete"))) {
				data.listings.remove(l);
			} else {
				if (req.param("price") != null) {
					l.previousPrice = l.price;
					l.price = (int) ListingSearch.num(req.param("price"), l.price);
				}
				if (req.param("status") != null) {
					l.status = data.status(req.param("status")).get("name").getAsString();
				}
				if (req.param("beds") != null) l.beds = (int) ListingSearch.num(req.param("beds"), l.beds);
				if (req.param("baths") != null) l.baths = ListingSearch.num(req.param("baths"), l.baths);
				if (req.param("sqft") != null) l.sqft = (int) ListingSearch.num(req.param("sqft"), l.sqft);
				if (req.param("featured") != null) l.featured = ListingSearch.flag(req.params, "featured");
				if (req.param("contingent") != null) l.contingent = ListingSearch.flag(req.params, "contingent");
				if (req.param("lat") != null) l.lat = ListingSearch.num(req.param("lat"), l.lat);
				if (req.param("lng") != null) l.lng = ListingSearch.num(req.param("lng"), l.lng);
			}
		}
		int serial = s.dbStream.changed(List.of(l.id));
		JsonObject out = StubServer.success();
		out.addProperty("serial", serial);
		return Resp.json(out);
	}
}
