package com.aldevex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Listing search of the stub server: reads the criteria that the app's SearchParams writes (form
 * or JSON), filters the market's listings with them, sorts, pages, and writes each listing with
 * the short keys that the app's HomeAnnotation(JSONObject) reads.
 *
 * Search field parameters (brand mraSearchFieldList listingUrlParam names the server knows):
 * ranges min_/max_ of price, beds, baths, sqft, year_built, acres, hoa, dom; options status
 * (status names or codes), type (type codes or names), neighborhood, features (bare name: all of
 * them; group_ prefix: any of them), listed_since (yyyy-MM-dd); checkboxes open_house,
 * new_listing, featured, foreclosure, contingent (0 drops contingent listings), favorites,
 * hidden. Plus the fixed ones: sort_by, mx, offset/page, mls, mls[] (text that is no number: a
 * free-text query, as search_item q), mls_id, uid[], agent,
 * address, city, zip_code, ltmn/lnmn/ltmx/lnmx, geo_bounds, savedsearchid, st (1 for sale,
 * 2 sold), search_item (JSON), email_address/password.
 */
public class ListingSearch {
	private final MarketData data;
	private final UserState users;

	public ListingSearch(MarketData data, UserState users) {
		this.data = data;
		this.users = users;
	}

	/** Answer of the listing search: {"results":[...], "tot":n}. */
	public JsonObject search(Map<String, List<String>> params, UserState.User user, String base) {
		params = withSavedSearch(params, user);
		List<MarketData.Listing> matches = filter(params, user);
		sort(matches, first(params, "sort_by"));
		int total = matches.size();
		int limit = (int) num(first(params, "mx"), 150);
		int offset = (int) num(first(params, "offset"), 0);
		if (first(params, "page") != null && offset == 0) {
			offset = Math.max(0, (int) num(first(params, "page"), 1) - 1) * limit;
		}
		JsonArray results = new JsonArray();
		for (int i = offset; i < total && results.size() < limit; i++) {
			results.add(wire(matches.get(i), base, user));
		}
		JsonObject out = new JsonObject();
		out.addProperty("status", "success");
		out.add("results", results);
		out.addProperty("tot", total);
		return out;
	}

	/** A saved search named by savedsearchid adds its stored criteria under those sent. */
	private Map<String, List<String>> withSavedSearch(Map<String, List<String>> params, UserState.User user) {
		String id = first(params, "savedsearchid");
		if (id == null || user == null || !user.savedSearches.containsKey(id)) {
			return params;
		}
		Map<String, List<String>> merged = new LinkedHashMap<>();
		JsonObject criteria = user.savedSearches.get(id).getAsJsonObject("criteria");
		if (criteria != null) {
			StubServer.flatten(criteria, merged);
		}
		merged.putAll(params);
		return merged;
	}

	public List<MarketData.Listing> filter(Map<String, List<String>> p, UserState.User user) {
		LocalDate today = data.today;
		Set<String> mlsNumbers = new LinkedHashSet<>(values(p, "mls"));
		Set<String> uids = new LinkedHashSet<>(values(p, "uid"));
		Set<Integer> statusCodes = new LinkedHashSet<>();
		for (String s : values(p, "status")) {
			statusCodes.add(data.statusCode(s));
		}
		for (String s : values(p, "property_status")) {
			statusCodes.add(data.statusCode(s));
		}
		Set<Integer> types = new LinkedHashSet<>();
		for (String t : values(p, "type")) {
			types.add(data.typeCode(t));
		}
		for (String t : values(p, "property_type")) {
			types.add(data.typeCode(t));
		}
		Set<String> hoods = lower(values(p, "neighborhood"));
		List<String> allFeatures = p.getOrDefault("features", List.of());
		List<String> anyFeatures = new ArrayList<>(values(p, "features"));
		anyFeatures.removeAll(allFeatures);
		int st = (int) num(first(p, "st"), 0);
		String mlsId = first(p, "mls_id");
		String agent = first(p, "agent");
		String address = first(p, "address");
		String city = first(p, "city");
		String zip = first(p, "zip_code");
		String listedSince = first(p, "listed_since");
		double[] box = null;
		if (first(p, "ltmn") != null && first(p, "ltmx") != null) {
			box = new double[] {num(first(p, "ltmn"), -90), num(first(p, "lnmn"), -180), num(first(p, "ltmx"), 90), num(first(p, "lnmx"), 180)};
		}
		List<List<double[][]>> polygons = new ArrayList<>();
		String geo = first(p, "geo_bounds");
		if (geo != null && geo.trim().startsWith("{")) {
			polygons.addAll(Geo.polygons(parse(geo)));
		}
		String text = null;
		// an "mls" that is no listing number is a free-text query (the app's search links: SearchParams)
		for (String m : values(p, "mls")) {
			if (!m.matches("\\d+")) {
				mlsNumbers.remove(m);
				text = m;
			}
		}
		String item = first(p, "search_item");
		if (item != null && parse(item).isJsonObject()) {
			JsonObject si = parse(item).getAsJsonObject();
			if (si.has("mls") && !si.get("mls").getAsString().isEmpty()) {
				mlsNumbers.add(si.get("mls").getAsString());
			} else if (si.has("url")) {
				JsonObject b = data.boundary(lastSegment(si.get("url").getAsString()));
				if (b != null) {
					polygons.addAll(Geo.boundaryPolygons(b));
				}
			} else if (si.has("q")) {
				text = si.get("q").getAsString();
			}
		}
		boolean favoritesOnly = flag(p, "favorites") || flag(p, "fv");
		boolean hiddenOnly = flag(p, "hidden") || flag(p, "hid");

		List<MarketData.Listing> out = new ArrayList<>();
		List<MarketData.Listing> all;
		synchronized (data.listings) {
			all = new ArrayList<>(data.listings);
		}
		for (MarketData.Listing l : all) {
			if (!mlsNumbers.isEmpty() && !mlsNumbers.contains(l.mls) && !mlsNumbers.contains(String.valueOf(l.id))) continue;
			if (!uids.isEmpty() && !uids.contains(l.uid) && !uids.contains(String.valueOf(l.id)) && !uids.contains(l.mls)) continue;
			if (mlsId != null && !mlsId.equals("0") && !mlsId.equals(String.valueOf(l.mlsId))) continue;
			if (agent != null && !agent.isEmpty() && !isAgent(agent, l)) continue;
			if (!statusCodes.isEmpty()) {
				if (!statusCodes.contains(data.statusCode(l.status))) continue;
			} else if (mlsNumbers.isEmpty() && uids.isEmpty() && !favoritesOnly && !hiddenOnly && st == 0 && !data.isForSale(l.status)) {
				continue;
			}
			if (st == 1 && !data.isForSale(l.status)) continue;
			if (st == 2 && data.isForSale(l.status)) continue;
			if (!types.isEmpty() && !types.contains(l.type)) continue;
			if (!inRange(p, "price", l.price)) continue;
			if (!inRange(p, "beds", l.beds)) continue;
			if (!inRange(p, "baths", l.baths)) continue;
			if (!inRange(p, "sqft", l.sqft)) continue;
			if (!inRange(p, "year_built", l.yearBuilt)) continue;
			if (!inRange(p, "acres", l.acres)) continue;
			if (!inRange(p, "hoa", l.hoa)) continue;
			if (!inRange(p, "dom", l.daysOnMarket)) continue;
			if (listedSince != null && l.listDate(today).isBefore(parseDate(listedSince, LocalDate.MIN))) continue;
			if (flag(p, "open_house") && !l.hasUpcomingOpenHouse()) continue;
			if (flag(p, "new_listing") && l.daysOnMarket > 7) continue;
			if (flag(p, "featured") && !l.featured) continue;
			if (flag(p, "foreclosure") && !l.foreclosure) continue;
			if ("0".equals(first(p, "contingent")) && l.contingent) continue;
			if (!hoods.isEmpty() && !hoods.contains(l.neighborhood.toLowerCase(Locale.US))) continue;
			if (!allFeatures.isEmpty() && !l.features.containsAll(allFeatures)) continue;
			if (!anyFeatures.isEmpty() && anyFeatures.stream().noneMatch(l.features::contains)) continue;
			if (address != null && !fullAddress(l).toLowerCase(Locale.US).contains(address.toLowerCase(Locale.US))) continue;
			if (city != null && !l.city.equalsIgnoreCase(city.trim()) && !l.neighborhood.equalsIgnoreCase(city.trim())) continue;
			if (zip != null && !l.zip.equals(zip.trim())) continue;
			if (text != null && !matchesText(l, text)) continue;
			if (box != null && (l.lat < box[0] || l.lat > box[2] || l.lng < box[1] || l.lng > box[3])) continue;
			if (!polygons.isEmpty() && !Geo.contains(polygons, l.lat, l.lng)) continue;
			if (favoritesOnly && (user == null || !user.favorites.contains(l.id))) continue;
			if (hiddenOnly && (user == null || !user.hidden.contains(l.id))) continue;
			if (flag(p, "exclude_hidden") && user != null && user.hidden.contains(l.id)) continue;
			out.add(l);
		}
		return out;
	}

	private boolean isAgent(String agent, MarketData.Listing l) {
		if (agent.equalsIgnoreCase(l.agentId)) {
			return true;
		}
		JsonObject a = data.agent(l.agentId);
		return a != null && agent.equalsIgnoreCase(a.get("mls_agent_id").getAsString());
	}

	static JsonElement parse(String json) {
		try {
			return JsonParser.parseString(json);
		} catch (RuntimeException e) {
			return com.google.gson.JsonNull.INSTANCE;
		}
	}

	static boolean matchesText(MarketData.Listing l, String text) {
		String t = text.trim().toLowerCase(Locale.US);
		return fullAddress(l).toLowerCase(Locale.US).contains(t) || l.mls.equals(t) || l.neighborhood.toLowerCase(Locale.US).contains(t);
	}

	static String fullAddress(MarketData.Listing l) {
		return l.address + ", " + l.city + ", " + l.state + " " + l.zip;
	}

	public void sort(List<MarketData.Listing> list, String sortBy) {
		if (sortBy == null || sortBy.isEmpty()) {
			sortBy = "price_desc";
		}
		Comparator<MarketData.Listing> c;
		if (sortBy.startsWith("sqft")) {
			c = Comparator.comparingInt(l -> l.sqft);
		} else if (sortBy.startsWith("date")) {
			c = Comparator.comparingInt(l -> -l.daysOnMarket);
		} else {
			c = Comparator.comparingInt(l -> l.price);
		}
		if (sortBy.endsWith("desc")) {
			c = c.reversed();
		}
		list.sort(c.thenComparingInt(l -> l.id));
	}

	/** One listing in the short keys of the app's HomeAnnotation. */
	public JsonObject wire(MarketData.Listing l, String base, UserState.User user) {
		LocalDate today = data.today;
		JsonObject o = new JsonObject();
		o.addProperty("id", l.id);
		o.addProperty("lt", l.lat);
		o.addProperty("ln", l.lng);
		o.addProperty("mlsId", l.mlsId);
		o.addProperty("mls", l.mls);
		o.addProperty("a", l.address);
		o.addProperty("ah", false);
		o.addProperty("c", l.city);
		o.addProperty("s", l.state);
		o.addProperty("z", l.zip);
		JsonObject office = data.office(l.officeId);
		if (office != null) {
			o.addProperty("b", office.get("name").getAsString());
		}
		o.addProperty("aid", l.agentId);
		o.addProperty("f", l.featured);
		if (l.foreclosure) {
			o.addProperty("fc", "Foreclosure");
		}
		o.addProperty("fo", l.foreclosure);
		if (l.soldDate(today) != null) {
			o.addProperty("so", l.soldDate(today).toString());
		}
		o.addProperty("n", l.daysOnMarket <= 7);
		o.addProperty("d", l.listDate(today).toString());
		o.addProperty("ld", l.listDate(today).toString());
		o.addProperty("i", photoUrl(base, data.market.get("shortCode").getAsString(), l, "m", 1));
		o.addProperty("iu", l.uid);
		o.addProperty("ic", l.photos.size());
		o.addProperty("iw", 16);
		o.addProperty("ih", 12);
		o.addProperty("u", base + "/listing/view/" + l.mls + "/" + l.address.replaceAll("[^A-Za-z0-9]+", "-"));
		o.addProperty("su", base + "/pages/listing/" + l.id + "/showing");
		o.addProperty("eu", base + "/pages/listing/" + l.id + "/share");
		o.addProperty("ldp", base + "/mra/listing-details/" + l.id);
		o.addProperty("fv", user != null && user.favorites.contains(l.id));
		o.addProperty("hid", user != null && user.hidden.contains(l.id));
		JsonArray oh = new JsonArray();
		l.openHouseDates(today, "public").forEach(oh::add);
		o.add("oh", oh);
		JsonArray boh = new JsonArray();
		l.openHouseDates(today, "broker").forEach(boh::add);
		o.add("boh", boh);
		o.addProperty("co", l.contingent);
		o.addProperty("promco", false);
		o.addProperty("ptyr", l.taxes);
		o.addProperty("mthdue", l.hoa);
		o.addProperty("avalpur", data.isForSale(l.status));
		o.addProperty("br", l.beds);
		o.addProperty("ba", l.baths);
		o.addProperty("fsf", l.sqft);
		o.addProperty("lp", l.price);
		o.addProperty("pt", l.type);
		o.addProperty("st", l.status);
		o.addProperty("yb", l.yearBuilt);
		o.addProperty("ac", l.acres);
		return o;
	}

	/**
	 * Photo URL in the layout that the app's HomeAnnotation.buildPhotoUrl builds:
	 * /listing/image/<short code>/<mlsId>/<size>/<uid less its last 3 characters>/<uid>-<n>.jpg.
	 */
	public static String photoUrl(String base, String shortCode, MarketData.Listing l, String size, int n) {
		String dir = l.uid.length() > 3 ? l.uid.substring(0, l.uid.length() - 3) : l.uid;
		return base + "/listing/image/" + shortCode + "/" + l.mlsId + "/" + size + "/" + dir + "/" + l.uid + "-" + n + ".jpg";
	}

	/** Search suggestions for the typed text: listings, boundaries, cities and zip codes. */
	public JsonObject suggestions(Map<String, List<String>> params, String base) {
		String q = first(params, "q");
		JsonArray results = new JsonArray();
		if (q != null && !q.trim().isEmpty()) {
			String t = q.trim().toLowerCase(Locale.US);
			Set<Integer> statusCodes = new LinkedHashSet<>();
			for (String s : values(params, "status")) {
				// the app sends its default statuses comma-joined: status=Active,Pending&
				for (String part : s.split(",")) {
					statusCodes.add(data.statusCode(part.trim()));
				}
			}
			for (JsonElement e : data.boundaries) {
				JsonObject b = e.getAsJsonObject();
				if (b.get("name").getAsString().toLowerCase(Locale.US).contains(t)) {
					JsonObject s = new JsonObject();
					s.addProperty("type", "bounded_search");
					s.addProperty("display", b.get("name").getAsString());
					s.addProperty("q", b.get("name").getAsString());
					s.addProperty("url", base + "/mra/boundaries/" + b.get("id").getAsString());
					s.addProperty("icon", b.get("kind").getAsString());
					s.addProperty("lt", b.getAsJsonArray("center").get(0).getAsDouble());
					s.addProperty("ln", b.getAsJsonArray("center").get(1).getAsDouble());
					results.add(s);
				}
			}
			// places (cities, zip codes) are named only: the app geocodes the name it picks
			Set<String> places = new LinkedHashSet<>();
			List<MarketData.Listing> all;
			synchronized (data.listings) {
				all = new ArrayList<>(data.listings);
			}
			int listingCount = 0;
			boolean anyAddress = false;
			for (MarketData.Listing l : all) {
				String place = null;
				if (l.city.toLowerCase(Locale.US).startsWith(t)) {
					place = l.city + ", " + l.state;
				} else if (l.zip.startsWith(t)) {
					place = l.zip;
				}
				if (place != null) {
					places.add(place);
				}
				boolean byNumber = l.mls.startsWith(t);
				boolean byAddress = l.address.toLowerCase(Locale.US).contains(t);
				anyAddress |= byAddress;
				if ((byNumber || byAddress) && listingCount < 6
						&& (statusCodes.isEmpty() || statusCodes.contains(data.statusCode(l.status)))) {
					JsonObject s = new JsonObject();
					s.addProperty("type", "listing");
					s.addProperty("mlsId", l.mlsId);
					s.addProperty("mls", l.mls);
					s.addProperty("display", l.address + ", " + l.city + " (" + l.mls + ")");
					s.addProperty("status", l.status);
					s.addProperty("q", l.mls);
					s.addProperty("listingUrl", base + "/mra/listing-details/" + l.id);
					s.addProperty("lt", l.lat);
					s.addProperty("ln", l.lng);
					results.add(s);
					listingCount++;
				}
			}
			for (String place : places) {
				JsonObject s = new JsonObject();
				s.addProperty("type", "center_at");
				s.addProperty("display", place);
				s.addProperty("q", place);
				results.add(s);
			}
			if (anyAddress) {
				JsonObject s = new JsonObject();
				s.addProperty("type", "filter");
				s.addProperty("display", "Addresses with \"" + q.trim() + "\"");
				s.addProperty("q", q.trim());
				results.add(s);
			}
		}
		JsonObject out = new JsonObject();
		out.add("results", results);
		return out;
	}

	// ---- parameter helpers --------------------------------------------------------------------

	static String first(Map<String, List<String>> p, String key) {
		List<String> v = p.get(key);
		if (v == null || v.isEmpty()) {
			v = p.get(key + "[]");
		}
		return v == null || v.isEmpty() ? null : v.get(0);
	}

	/** Values of key, key[], group_key, group_key[], group_<g>_key and group_<g>_key[]. */
	static List<String> values(Map<String, List<String>> p, String key) {
		List<String> out = new ArrayList<>();
		for (Map.Entry<String, List<String>> e : p.entrySet()) {
			String k = e.getKey();
			if (k.endsWith("[]")) {
				k = k.substring(0, k.length() - 2);
			}
			if (k.equals(key) || k.equals("group_" + key) || (k.startsWith("group_") && k.endsWith("_" + key))) {
				for (String v : e.getValue()) {
					if (v != null && !v.isEmpty()) {
						out.add(v);
					}
				}
			}
		}
		return out;
	}

	static Set<String> lower(List<String> in) {
		Set<String> out = new LinkedHashSet<>();
		for (String s : in) {
			out.add(s.toLowerCase(Locale.US));
		}
		return out;
	}

	static boolean flag(Map<String, List<String>> p, String key) {
		String v = first(p, key);
		return v != null && (v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on"));
	}

	static boolean inRange(Map<String, List<String>> p, String key, double value) {
		String min = first(p, "min_" + key);
		String max = first(p, "max_" + key);
		if (min != null && value < num(min, Double.NEGATIVE_INFINITY)) {
			return false;
		}
		return max == null || value <= num(max, Double.POSITIVE_INFINITY);
	}

	/** Reads "250000", "$250,000", "250K", "1.2M" or "3+"; def when there is no number. */
	static double num(String s, double def) {
		if (s == null) {
			return def;
		}
		String t = s.trim().replace("$", "").replace(",", "").replace("+", "").toLowerCase(Locale.US);
		double factor = 1;
		if (t.endsWith("k")) {
			factor = 1000;
			t = t.substring(0, t.length() - 1);
		} else if (t.endsWith("m")) {
			factor = 1000000;
			t = t.substring(0, t.length() - 1);
		}
		try {
			return Double.parseDouble(t.trim()) * factor;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static LocalDate parseDate(String s, LocalDate def) {
		try {
			return LocalDate.parse(s.trim().length() >= 10 ? s.trim().substring(0, 10) : s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	static String lastSegment(String url) {
		String u = url;
		int q = u.indexOf('?');
		if (q >= 0) {
			u = u.substring(0, q);
		}
		while (u.endsWith("/")) {
			u = u.substring(0, u.length() - 1);
		}
		return u.substring(u.lastIndexOf('/') + 1);
	}
}
