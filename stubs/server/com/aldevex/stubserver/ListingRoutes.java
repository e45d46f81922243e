package com.aldevex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import com.aldevex.stubserver.StubServer.Req;
import com.aldevex.stubserver.StubServer.Resp;

/**
 * The listing page: the listing details JSON (the "ldp" URL of each listing: header, tabs of
 * widgets), its boundaries, amenities and walk score, the request-info / request-a-showing and
 * mortgage lead forms (kept in memory, per listing), and photo editing for the listing's agent.
 *
 * Widget "type" values written here: remarks, open_house, agent, mortgage_calc, map_directions,
 * walkscore, commute_time, request, details, history, paragraph, school_info, disclosure, actions; each tab is {"title", "widgets"}.
 * Sold prices are locked (locked=true, value hidden) unless the request carries the credentials
 * of a user with VOW access.
 */
class ListingRoutes {
	private final StubServer s;
	private final MarketData data;
	final List<JsonObject> leads = new ArrayList<>();

	ListingRoutes(StubServer s) {
		this.s = s;
		this.data = s.data;
	}

	void register() {
		s.route("GET", "/mra/listing-details/(\\d+)", this::details);
		s.route("GET", "/mra/listing-details/(\\d+)/boundaries", this::boundaries);
		s.route("GET", "/mra/listing-details/(\\d+)/amenities", this::amenities);
		s.route("GET", "/mra/listing-details/(\\d+)/documents/disclosure.pdf", (req, m) -> new Resp(200, "application/pdf", disclosurePdf(listing(m))));
		s.route("GET", "/mra/listing-details/(\\d+)/walkscore", (req, m) -> Resp.json(withoutNulls(walkScore(listing(m), req.base))));
		s.route("POST", "/mra/request-(showing|info)/(\\d+)/([^/]+)", this::request);
		s.route("POST", "/mra/mortgage-request(?:/(\\d+)/([^/]+))?", this::mortgageRequest);
		s.route("GET", "/mls-update/images/(\\d+)", this::photoOptions);
		s.route("POST", "/mls-update/images/(\\d+)/(add|edit|delete)", this::photoEdit);
		s.route("GET", "/mra/leads", (req, m) -> {
			JsonObject out = StubServer.success();
			synchronized (leads) {
				out.add("results", StubServer.array(leads));
			}
			return Resp.json(out);
		});
	}

	private MarketData.Listing listing(Matcher m) {
		MarketData.Listing l = data.listingsById.get(Integer.parseInt(m.group(1)));
		if (l == null || !data.listings.contains(l)) {
			throw new java.util.NoSuchElementException("Unknown listing " + m.group(1));
		}
		return l;
	}

	private Resp details(Req req, Matcher m) {
		MarketData.Listing l = data.listingsById.get(Integer.parseInt(m.group(1)));
		if (l == null || !data.listings.contains(l)) {
			return Resp.json(404, StubServer.error("This listing is no longer available."));
		}
		UserState.User user = s.users.authenticate(req);
		boolean soldLocked = "Sold".equals(l.status) && (user == null || !user.vow);
		String base = req.base;
		JsonObject out = new JsonObject();

		JsonObject header = widget("header", ListingSearch.fullAddress(l));
		if (l.previousPrice > l.price) {
			header.addProperty("price_drop", money(l.previousPrice - l.price) + " price drop");
		}
		JsonArray labels = new JsonArray();
		if (l.type != 4) {
			labels.add(label(String.valueOf(l.beds), "Beds"));
			labels.add(label(baths(l.baths), "Baths"));
			labels.add(label(String.format(Locale.US, "%,d", l.sqft), "Sq Ft"));
		} else {
			labels.add(label(String.valueOf(l.acres), "Acres"));
		}
		labels.add(label(l.status, "Status"));
		header.add("labels", labels);
		out.add("header", header);

		JsonArray tabs = new JsonArray();
		JsonArray overview = new JsonArray();
		JsonObject remarks = widget("remarks", "Description");
		remarks.addProperty("public_remarks_title", "About this " + (l.type == 4 ? "lot" : "home"));
		remarks.addProperty("public_remarks", l.description);
		remarks.addProperty("agent_remarks", l.agentRemarks);
		overview.add(remarks);
		JsonObject openHouse = openHouseWidget(l);
		if (openHouse != null) {
			overview.add(openHouse);
		}
		JsonObject agent = agentWidget(l, base);
		if (agent != null) {
			overview.add(agent);
		}
		if (data.isForSale(l.status)) {
			JsonObject mortgage = widget("mortgage_calc", "Monthly Payment");
			mortgage.addProperty("preapproved_enabled", true);
			mortgage.addProperty("powered_by_logo", base + "/photos/files/navy.png");
			overview.add(mortgage);
		}
		JsonObject map = widget("map_directions", "Location");
		map.addProperty("boundaries_url", base + "/mra/listing-details/" + l.id + "/boundaries");
		map.addProperty("amenities_url", base + "/mra/listing-details/" + l.id + "/amenities");
		map.addProperty("ldp", base + "/mra/listing-details/" + l.id);
		overview.add(map);
		overview.add(widget("commute_time", "Commute Times"));
		JsonObject walk = walkScore(l, base);
		walk.addProperty("type", "walkscore");
		walk.addProperty("title", "Walk Score");
		walk.addProperty("locked", false);
		overview.add(walk);
		if (data.isForSale(l.status)) {
			JsonObject request = widget("request", "Interested?");
			request.addProperty("info_request_enabled", true);
			request.addProperty("showing_request_enabled", !"Coming Soon".equals(l.status));
			request.addProperty("mortgage_checkbox_enabled", true);
			overview.add(request);
		}
		tabs.add(tab("Overview", overview));

		JsonArray facts = new JsonArray();
		facts.add(detailsWidget(l, soldLocked));
		facts.add(historyWidget(l, soldLocked));
		JsonObject area = widget("paragraph", "Neighborhood");
		area.addProperty("value", l.address + " is in " + l.neighborhood + ", " + l.city + ", " + l.state + " " + l.zip + ".");
		facts.add(area);
		JsonObject schools = schoolWidget(l);
		if (schools != null) {
			facts.add(schools);
		}
		JsonObject mls = data.mls(l.mlsId);
		JsonObject disclosure = widget("disclosure", "Disclosure");
		disclosure.addProperty("icon_url", base + "/photos/files/" + mls.get("logo").getAsString() + ".png");
		disclosure.addProperty("value", mls.get("disclaimer").getAsString() + "\nListing courtesy of "
				+ officeName(l) + ". <a href=\"" + mls.get("website").getAsString() + "\">" + mls.get("name").getAsString() + "</a>");
		facts.add(disclosure);
		JsonObject documents = widget("actions", "Documents");
		JsonArray items = new JsonArray();
		JsonObject pdf = new JsonObject();
		pdf.addProperty("label", "Seller's Disclosure");
		pdf.addProperty("sublabel", "PDF");
		// PDFViewerFragment fetches attachments over https only.
		pdf.addProperty("action", s.getTlsBaseUrl() + "/mra/listing-details/" + l.id + "/documents/disclosure.pdf");
		items.add(pdf);
		if (agentHasAccount(l)) {
			// The listing agent's photo tools (photo options and edits check the agent's MLS credentials).
			JsonObject photos = new JsonObject();
			photos.addProperty("label", "Edit Listing Photos");
			photos.addProperty("sublabel", "Listing agent");
			photos.addProperty("action", "photoupload://" + l.id);
			items.add(photos);
		}
		documents.add("values", items);
		facts.add(documents);
		tabs.add(tab("Facts", facts));
		out.add("tabs", tabs);
		return Resp.json(withoutNulls(out));
	}

	/** The seller's disclosure as a PDF: a page with the listing's facts, then a page listing its features. */
	static byte[] disclosurePdf(MarketData.Listing l) {
		List<String> pages = new ArrayList<>();
		pages.add("Seller's Disclosure: " + l.address + ", " + l.city + ", " + l.state + " " + l.zip + " (MLS # " + l.mls + ")");
		pages.add("Features: " + (l.features.isEmpty() ? "none listed" : String.join(", ", l.features)));
		int n = pages.size();
		List<String> objects = new ArrayList<>();
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < n; i++) {
			kids.append(3 + i * 2).append(" 0 R ");
		}
		objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + n + " >>");
		int font = 3 + n * 2;
		for (int i = 0; i < n; i++) {
			// Each page is one unwrapped line of 12-point Helvetica set 72 points in from the
			// left, so a long address or feature list runs past the 612-point page width instead
			// of wrapping.
			String text = "BT /F1 12 Tf 72 720 Td (" + pages.get(i).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
			objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 " + font + " 0 R >> >> /Contents " + (4 + i * 2) + " 0 R >>");
			objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
		}
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
		StringBuilder out = new StringBuilder("%PDF-1.4\n");
		List<Integer> offsets = new ArrayList<>();
		for (int i = 0; i < objects.size(); i++) {
			offsets.add(out.length());
			out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
		}
		int xref = out.length();
		out.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets) {
			out.append(String.format(Locale.US, "%010d 00000 n \n", offset));
		}
		out.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		// Encoding with ISO-8859-1 turns any character outside that set into '?', so such
		// characters in an address or feature show as '?' in the PDF.
		return out.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	/** The widgets read strings with getAsString, which throws on JSON null: keys holding null are left out. */
	static JsonElement withoutNulls(JsonElement e) {
		if (e.isJsonObject()) {
			JsonObject o = new JsonObject();
			for (java.util.Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
				if (!entry.getValue().isJsonNull()) {
					o.add(entry.getKey(), withoutNulls(entry.getValue()));
				}
			}
			return o;
		}
		if (e.isJsonArray()) {
			JsonArray a = new JsonArray();
			for (JsonElement item : e.getAsJsonArray()) {
				if (!item.isJsonNull()) {
					a.add(withoutNulls(item));
				}
			}
			return a;
		}
		return e;
	}

	static JsonObject widget(String type, String title) {
		JsonObject w = new JsonObject();
		w.addProperty("type", type);
		w.addProperty("title", title);
		w.addProperty("locked", false);
		w.addProperty("font_size_body", false);
		return w;
	}

	static JsonObject tab(String title, JsonArray widgets) {
		JsonObject t = new JsonObject();
		t.addProperty("type", "tab");
		t.addProperty("title", title);
		t.add("widgets", widgets);
		return t;
	}

	static JsonObject label(String value, String label) {
		JsonObject o = new JsonObject();
		o.addProperty("value", value);
		o.addProperty("label", label);
		return o;
	}

	static JsonObject row(String label, String value) {
		return label(value, label);
	}

	static String money(int amount) {
		return String.format(Locale.US, "$%,d", amount);
	}

	static String baths(double baths) {
		return baths == Math.floor(baths) ? String.valueOf((int) baths) : String.valueOf(baths);
	}

	private String officeName(MarketData.Listing l) {
		JsonObject office = data.office(l.officeId);
		return office == null ? "" : office.get("name").getAsString();
	}

	private JsonObject openHouseWidget(MarketData.Listing l) {
		JsonArray values = new JsonArray();
		DateTimeFormatter day = DateTimeFormatter.ofPattern("EEE MMM dd", Locale.US);
		for (MarketData.OpenHouse oh : l.openHouses) {
			if (!"public".equals(oh.type) || oh.dayOffset < 0) {
				continue;
			}
			JsonObject v = new JsonObject();
			v.addProperty("date", data.today.plusDays(oh.dayOffset).format(day));
			v.addProperty("time", clock(oh.start) + " - " + clock(oh.end));
			v.addProperty("locked", false);
			values.add(v);
		}
		if (values.size() == 0 && !data.isForSale(l.status)) {
			return null;
		}
		JsonObject w = widget("open_house", "Open Houses");
		if (values.size() > 0) {
			w.addProperty("open_house_title", "Open Houses");
		}
		w.add("open_house_values", values);
		if (data.isForSale(l.status)) {
			w.addProperty("schedule_title", "Schedule a Tour");
		}
		return w;
	}

	static String clock(String hhmm) {
		LocalTime t = LocalTime.parse(hhmm);
		String pattern = t.getMinute() == 0 ? "ha" : "h:mma";
		return t.format(DateTimeFormatter.ofPattern(pattern, Locale.US));
	}

	private JsonObject agentWidget(MarketData.Listing l, String base) {
		JsonObject a = data.agent(l.agentId);
		if (a == null) {
			return null;
		}
		JsonObject w = widget("agent", "Listing Agent");
		String first = a.get("first_name").getAsString();
		String last = a.get("last_name").getAsString();
		w.addProperty("name", first + " " + last);
		w.addProperty("initials", first.substring(0, 1) + last.substring(0, 1));
		w.addProperty("photo", base + "/photos/files/" + a.get("photo").getAsString() + ".png");
		w.addProperty("office", officeName(l));
		w.addProperty("license", a.get("license_number").getAsString());
		String cell = a.get("cell_phone").getAsString();
		String office = a.get("office_phone").getAsString();
		w.addProperty("phone1_label", "Mobile");
		w.addProperty("phone1_display", cell);
		w.addProperty("phone1_action", "tel:" + cell.replaceAll("\\D", ""));
		w.addProperty("phone1_sms", true);
		w.addProperty("phone2_label", "Office");
		w.addProperty("phone2_display", office);
		w.addProperty("phone2_action", "tel:" + office.replaceAll("\\D", ""));
		w.addProperty("phone2_sms", false);
		w.addProperty("email", a.get("email_address").getAsString());
		w.addProperty("chat_recipient_id", a.get("chat_recipient_id").getAsString());
		w.addProperty("analytic_type", "listing agent");
		w.addProperty("analytic_label", a.get("agent_id").getAsString());
		return w;
	}

	private JsonObject detailsWidget(MarketData.Listing l, boolean soldLocked) {
		JsonObject w = widget("details", "Property Details");
		JsonArray sections = new JsonArray();
		JsonArray home = new JsonArray();
		home.add(row("Type", data.typeName(l.type)));
		if (l.type != 4) {
			home.add(row("Bedrooms", String.valueOf(l.beds)));
			home.add(row("Bathrooms", baths(l.baths)));
			home.add(row("Square Feet", String.format(Locale.US, "%,d", l.sqft)));
			home.add(row("Year Built", String.valueOf(l.yearBuilt)));
		}
		if (l.acres > 0) {
			home.add(row("Lot Size", l.acres + " acres"));
		}
		home.add(row("Neighborhood", l.neighborhood));
		sections.add(section("Home", home));
		if (!l.features.isEmpty()) {
			JsonArray features = new JsonArray();
			for (String f : l.features) {
				features.add(row(f, "Yes"));
			}
			sections.add(section("Features", features));
		}
		JsonArray listing = new JsonArray();
		listing.add(row("MLS #", l.mls));
		listing.add(row("Status", l.status));
		listing.add(row("Listed", l.listDate(data.today).toString()));
		listing.add(row("Days on Market", String.valueOf(l.daysOnMarket)));
		if (l.soldDate(data.today) != null) {
			listing.add(row("Sold", l.soldDate(data.today).toString()));
			listing.add(row("Sold Price", soldLocked ? "Sign in to see" : money(l.price)));
		}
		if (l.hoa > 0) {
			listing.add(row("HOA Dues", money(l.hoa) + "/mo"));
		}
		listing.add(row("Taxes", money(l.taxes) + "/yr"));
		listing.add(row("Listing Office", officeName(l)));
		sections.add(section("Listing", listing));
		w.add("sections", sections);
		return w;
	}

	static JsonObject section(String title, JsonArray values) {
		JsonObject o = new JsonObject();
		o.addProperty("title", title);
		o.add("values", values);
		return o;
	}

	private JsonObject historyWidget(MarketData.Listing l, boolean soldLocked) {
		JsonObject w = widget("history", "History");
		w.addProperty("header", "Listing history");
		JsonArray history = new JsonArray();
		int listPrice = l.previousPrice > 0 ? l.previousPrice : l.price;
		history.add(event(l.listDate(data.today), money(listPrice), "Listed", "start"));
		if (l.previousPrice > 0 && l.previousPrice != l.price) {
			if (l.previousPrice > l.price) {
				w.addProperty("price_drop", money(l.previousPrice - l.price));
			}
			history.add(event(data.today, money(l.price), "Price changed", "both"));
		}
		if (l.soldDate(data.today) != null) {
			history.add(event(l.soldDate(data.today), soldLocked ? "" : money(l.price), "Sold", "end"));
			w.addProperty("locked", soldLocked);
		}
		w.add("history", history);
		return w;
	}

	static JsonObject event(LocalDate date, String price, String description, String icon) {
		JsonObject o = new JsonObject();
		o.addProperty("date", date.toString());
		o.addProperty("price", price);
		o.addProperty("description", description);
		o.addProperty("icon", icon);
		return o;
	}

	private JsonObject schoolWidget(MarketData.Listing l) {
		JsonArray schools = new JsonArray();
		for (JsonElement e : data.places.getAsJsonArray("schools")) {
			JsonObject sc = e.getAsJsonObject();
			double km = Geo.km(l.lat, l.lng, sc.get("lat").getAsDouble(), sc.get("lng").getAsDouble());
			if (km <= 4) {
				JsonObject o = new JsonObject();
				o.addProperty("name", sc.get("name").getAsString());
				o.addProperty("grades", sc.get("grades").getAsString());
				o.addProperty("distance", String.format(Locale.US, "%.1f mi", km / 1.609));
				o.addProperty("rating", sc.get("rating").getAsInt());
				schools.add(o);
			}
		}
		if (schools.size() == 0) {
			return null;
		}
		JsonObject w = widget("school_info", "Nearby Schools");
		w.add("schools", schools);
		w.addProperty("disclaimer", "School ratings are for comparison only; check with the district.");
		return w;
	}

	/** Walk score from the amenities within 1.5 km. */
	JsonObject walkScore(MarketData.Listing l, String base) {
		int near = 0;
		for (JsonElement e : data.places.getAsJsonArray("amenities")) {
			JsonObject a = e.getAsJsonObject();
			if (Geo.km(l.lat, l.lng, a.get("lat").getAsDouble(), a.get("lng").getAsDouble()) <= 1.5) {
				near++;
			}
		}
		int score = Math.min(100, 25 + near * 15);
		JsonObject o = new JsonObject();
		o.addProperty("score", String.valueOf(score));
		o.addProperty("score_color", score >= 70 ? "#2E8B57" : score >= 50 ? "#E0A100" : "#C0392B");
		o.addProperty("score_description", score >= 90 ? "Walker's Paradise" : score >= 70 ? "Very Walkable" : score >= 50 ? "Somewhat Walkable" : "Car-Dependent");
		o.addProperty("score_detail", near + " places to eat, shop or play within a mile");
		o.addProperty("url", base + "/mra/listing-details/" + l.id + "/walkscore");
		return o;
	}

	private Resp boundaries(Req req, Matcher m) {
		MarketData.Listing l = listing(m);
		JsonArray out = new JsonArray();
		for (JsonElement e : data.boundaries) {
			JsonObject b = e.getAsJsonObject();
			if (Geo.contains(Geo.boundaryPolygons(b), l.lat, l.lng)) {
				JsonObject o = new JsonObject();
				o.addProperty("name", b.get("name").getAsString());
				o.add("geometry", Geo.geometry(b));
				out.add(o);
			}
		}
		JsonObject res = new JsonObject();
		res.add("boundaries", out);
		return Resp.json(res);
	}

	/** {"coffee":[{name, latitude, longitude, distance}], "food": [...], ...} within 3 km, nearest first. */
	private Resp amenities(Req req, Matcher m) {
		MarketData.Listing l = listing(m);
		JsonObject out = new JsonObject();
		for (String group : new String[] {"coffee", "food", "fun", "schools", "shopping"}) {
			List<JsonObject> found = new ArrayList<>();
			for (JsonElement e : data.places.getAsJsonArray("amenities")) {
				JsonObject a = e.getAsJsonObject();
				double km = Geo.km(l.lat, l.lng, a.get("lat").getAsDouble(), a.get("lng").getAsDouble());
				if (group.equals(a.get("group").getAsString()) && km <= 3) {
					JsonObject o = new JsonObject();
					o.addProperty("name", a.get("name").getAsString());
					o.addProperty("latitude", a.get("lat").getAsDouble());
					o.addProperty("longitude", a.get("lng").getAsDouble());
					o.addProperty("distance", Math.round(km * 100) / 100.0);
					found.add(o);
				}
			}
			found.sort((x, y) -> Double.compare(x.get("distance").getAsDouble(), y.get("distance").getAsDouble()));
			out.add(group, StubServer.array(found));
		}
		return Resp.json(out);
	}

	/** Request info / a showing: needs a name and an e-mail or phone; kept with the listing. */
	private Resp request(Req req, Matcher m) {
		String kind = m.group(1);
		MarketData.Listing l = null;
		for (MarketData.Listing c : data.listings) {
			if (String.valueOf(c.mlsId).equals(m.group(2)) && (c.mls.equals(m.group(3)) || String.valueOf(c.id).equals(m.group(3)))) {
				l = c;
			}
		}
		if (l == null) {
			return Resp.json(StubServer.error("This listing is no longer available."));
		}
		return lead(req, kind, l);
	}

	private Resp mortgageRequest(Req req, Matcher m) {
		MarketData.Listing l = null;
		if (m.group(1) != null) {
			for (MarketData.Listing c : data.listings) {
				if (String.valueOf(c.mlsId).equals(m.group(1)) && c.mls.equals(m.group(2))) {
					l = c;
				}
			}
		}
		return lead(req, "mortgage", l);
	}

	private Resp lead(Req req, String kind, MarketData.Listing l) {
		String email = firstOf(req, "email", "email_address", "emailAddress");
		String phone = firstOf(req, "phone", "phone_number", "requestPhone");
		String name = firstOf(req, "name", "first_name", "firstName");
		// the brand's form lists name the fields (urlParameter): any field named like an e-mail or phone counts
		for (java.util.Map.Entry<String, List<String>> field : req.params.entrySet()) {
			String key = field.getKey().toLowerCase(Locale.US);
			String value = field.getValue().isEmpty() ? null : field.getValue().get(0);
			if (email == null && key.contains("email") && value != null && value.contains("@")) {
				email = value;
			} else if (phone == null && key.contains("phone") && value != null && value.replaceAll("\\D", "").length() >= 7) {
				phone = value;
			} else if (name == null && (key.contains("first") || key.endsWith("name")) && value != null && !value.trim().isEmpty()) {
				name = value;
			}
		}
		if ((email == null || !email.contains("@")) && (phone == null || phone.replaceAll("\\D", "").length() < 7)) {
			JsonObject err = StubServer.error("Please enter a valid e-mail address or phone number.");
			err.addProperty("error", "Please enter a valid e-mail address or phone number.");
			return Resp.json(err);
		}
		JsonObject lead = new JsonObject();
		lead.addProperty("kind", kind);
		lead.addProperty("listing", l == null ? null : l.id);
		lead.addProperty("name", name);
		lead.addProperty("email", email);
		lead.addProperty("phone", phone);
		JsonObject fields = new JsonObject();
		req.params.forEach((k, v) -> fields.addProperty(k, String.join(",", v)));
		lead.add("fields", fields);
		synchronized (leads) {
			leads.add(lead);
		}
		JsonObject agent = l == null ? null : data.agent(l.agentId);
		JsonObject out = StubServer.success();
		out.addProperty("message", "Thanks" + (name != null ? ", " + name : "") + "! "
				+ (agent != null ? agent.get("first_name").getAsString() + " " + agent.get("last_name").getAsString() : "An agent")
				+ " will contact you soon.");
		out.addProperty("lead_id", leads.size());
		return Resp.json(out);
	}

	// ---- photo editing (the listing's agent only) -------------------------------------------------

	final java.util.Map<String, JsonObject> photoTexts = new java.util.LinkedHashMap<>();

	private boolean agentHasAccount(MarketData.Listing l) {
		for (UserState.User u : s.users.all()) {
			if ("agent".equals(u.role) && l.agentId.equals(u.agentId)) {
				return true;
			}
		}
		return false;
	}

	private UserState.User listingAgent(Req req, MarketData.Listing l) {
		UserState.User u = s.users.authenticate(req);
		String cookies = req.header("Cookie");
		// The app's MLS updates carry the session cookie of its Matrix (MLS) login.
		for (String c : u == null && cookies != null ? cookies.split(";") : new String[0]) {
			String[] kv = c.trim().split("=", 2);
			if (kv.length == 2 && kv[0].equals("MatrixSession")) {
				u = s.users.session(kv[1]);
			}
		}
		return u != null && "agent".equals(u.role) && l.agentId.equals(u.agentId) ? u : null;
	}

	static Resp photoError(int status, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("success", false);
		JsonArray errors = new JsonArray();
		errors.add(message);
		o.add("error-messages", errors);
		return Resp.json(status, o);
	}

	/** The listing's photos with their titles, the editable fields and the action paths. */
	private Resp photoOptions(Req req, Matcher m) {
		MarketData.Listing l = listing(m);
		if (listingAgent(req, l) == null) {
			return photoError(401, "Only the listing agent can edit these photos.");
		}
		JsonObject out = new JsonObject();
		JsonArray images = new JsonArray();
		synchronized (l) {
			for (int i = 0; i < l.photos.size(); i++) {
				String id = l.id + "-" + l.photos.get(i);
				JsonObject img = new JsonObject();
				img.addProperty("id", id);
				img.addProperty("url", ListingSearch.photoUrl(req.base, data.market.get("shortCode").getAsString(), l, "l", i + 1));
				JsonObject text = photoTexts.get(id);
				img.addProperty("title", text == null ? "" : text.get("title").getAsString());
				img.addProperty("description", text == null ? "" : text.get("description").getAsString());
				images.add(img);
			}
		}
		out.add("images", images);
		JsonObject fields = new JsonObject();
		JsonObject title = new JsonObject();
		title.addProperty("name", "Title");
		title.addProperty("limit", 40);
		title.addProperty("required", false);
		title.addProperty("allow-freeform", true);
		JsonArray picklist = new JsonArray();
		for (String room : new String[] {"Front", "Kitchen", "Living Room", "Bedroom", "Bathroom", "Yard"}) {
			JsonObject p = new JsonObject();
			p.addProperty(room.toLowerCase(Locale.US).replace(' ', '_'), room);
			picklist.add(p);
		}
		title.add("picklist", picklist);
		fields.add("title", title);
		JsonObject desc = new JsonObject();
		desc.addProperty("name", "Description");
		desc.addProperty("limit", 200);
		desc.addProperty("required", false);
		fields.add("description", desc);
		out.add("fields", fields);
		JsonObject actions = new JsonObject();
		for (String a : new String[] {"add", "edit", "delete"}) {
			actions.addProperty(a, "/mls-update/images/" + l.id + "/" + a);
		}
		out.add("actions", actions);
		return Resp.json(out);
	}

	/** add: multipart "file" (+ title, description); edit: {id, title, description}; delete: {id}. */
	private Resp photoEdit(Req req, Matcher m) {
		MarketData.Listing l = listing(m);
		if (listingAgent(req, l) == null) {
			return photoError(401, "Only the listing agent can edit these photos.");
		}
		String action = m.group(2);
		String id;
		synchronized (l) {
			if ("add".equals(action)) {
				byte[] file = req.parts.get("file");
				if (file == null || file.length == 0) {
					return photoError(422, "No photo was received.");
				}
				String key = java.util.UUID.randomUUID().toString().substring(0, 8);
				s.uploads.put(key, file);
				l.photos.add("upload:" + key);
				id = l.id + "-upload:" + key;
			} else {
				id = req.param("id", "");
				String photo = id.startsWith(l.id + "-") ? id.substring(String.valueOf(l.id).length() + 1) : null;
				if (photo == null || !l.photos.contains(photo)) {
					return photoError(404, "This photo is no longer on the listing.");
				}
				if ("delete".equals(action)) {
					if (l.photos.size() == 1) {
						return photoError(422, "A listing needs at least one photo.");
					}
					l.photos.remove(photo);
					photoTexts.remove(id);
					s.dbStream.changed(java.util.List.of(l.id));
					JsonObject ok = new JsonObject();
					ok.addProperty("success", true);
					ok.add("error-messages", new JsonArray());
					return Resp.json(ok);
				}
			}
			String title = req.param("title");
			if (title != null && title.length() > 40) {
				return photoError(422, "The title can have at most 40 characters.");
			}
			JsonObject text = new JsonObject();
			text.addProperty("title", title == null ? "" : title);
			text.addProperty("description", req.param("description", ""));
			photoTexts.put(id, text);
		}
		s.dbStream.changed(java.util.List.of(l.id));
		JsonObject ok = new JsonObject();
		ok.addProperty("success", true);
		ok.add("error-messages", new JsonArray());
		ok.addProperty("id", id);
		return Resp.json(ok);
	}

	static String firstOf(Req req, String... names) {
		for (String n : names) {
			String v = req.param(n);
			if (v != null && !v.isEmpty()) {
				return v;
			}
		}
		return null;
	}
}
