package com.aldevex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;

import com.aldevex.stubserver.StubServer.Req;
import com.aldevex.stubserver.StubServer.Resp;

/**
 * Stand-ins for the outside services the app names by address (used when those addresses are
 * pointed here): geocoding in the Google Geocoding JSON shape (addresses, cities, zip codes and
 * neighbourhoods of the market), Walk Score travel time and travel-time polygons, and INRIX
 * security token, route and drive-time polygons. Times come from the straight-line distance, a
 * detour factor of 1.3 and a speed per mode (walk 5, bike 15, transit 20, drive 40 km/h).
 */
class ServiceRoutes {
	private final StubServer s;
	private final MarketData data;

	ServiceRoutes(StubServer s) {
		this.s = s;
		this.data = s.data;
	}

	void register() {
		s.route("GET", "/maps/api/geocode/json", this::geocode);
		s.route("GET", "/walkscore/api/v1/traveltime/json", this::travelTime);
		s.route("GET", "/walkscore/api/v1/traveltime_polygon/json", this::travelPolygon);
		s.route("GET", "/inrix/Traffic/Inrix.ashx", this::inrix);
	}

	static double kmh(String mode) {
		switch (mode == null ? "" : mode.toLowerCase(Locale.US)) {
			case "walk": return 5;
			case "bike": return 15;
			case "transit": return 20;
			default: return 40;
		}
	}

	static double[] point(String latLng) {
		if (latLng == null) {
			return null;
		}
		String[] parts = latLng.split("[,|]");
		if (parts.length != 2) {
			return null;
		}
		return new double[] {ListingSearch.num(parts[0], 0), ListingSearch.num(parts[1], 0)};
	}

	static int minutes(double[] a, double[] b, String mode, boolean congestion) {
		double km = Geo.km(a[0], a[1], b[0], b[1]) * 1.3;
		double min = km / kmh(mode) * 60 * (congestion ? 1.25 : 1);
		return (int) Math.max(1, Math.round(min));
	}

	// ---- geocoding -----------------------------------------------------------------------------

	private Resp geocode(Req req, Matcher m) {
		// No key parameter is read, so a request without one still gets results here, unlike
		// Google Geocoding, which answers REQUEST_DENIED.
		String address = req.param("address", "").trim().toLowerCase(Locale.US);
		JsonArray results = new JsonArray();
		if (!address.isEmpty()) {
			for (MarketData.Listing l : data.listings) {
				if (ListingSearch.fullAddress(l).toLowerCase(Locale.US).startsWith(address) || l.address.toLowerCase(Locale.US).equals(address)) {
					results.add(place(l.address + ", " + l.city + ", " + l.state + " " + l.zip + ", USA", "street_address", l.lat, l.lng));
				}
			}
			double[] acc = new double[3];
			String found = null;
			for (MarketData.Listing l : data.listings) {
				String city = l.city.toLowerCase(Locale.US);
				if (address.equals(city) || address.startsWith(city + ",") || address.equals(l.zip)) {
					found = address.equals(l.zip) ? l.city + ", " + l.state + " " + l.zip : l.city + ", " + l.state;
					acc[0] += l.lat;
					acc[1] += l.lng;
					acc[2]++;
				}
			}
			if (found != null) {
				results.add(place(found + ", USA", found.matches(".*\\d{5}") ? "postal_code" : "locality", acc[0] / acc[2], acc[1] / acc[2]));
			}
			for (JsonElement e : data.boundaries) {
				JsonObject b = e.getAsJsonObject();
				if (b.get("name").getAsString().toLowerCase(Locale.US).startsWith(address)) {
					JsonArray c = b.getAsJsonArray("center");
					results.add(place(b.get("name").getAsString() + ", Columbus, OH, USA", "neighborhood", c.get(0).getAsDouble(), c.get(1).getAsDouble()));
				}
			}
		}
		JsonObject out = new JsonObject();
		// An empty or missing address ends here as ZERO_RESULTS, where Google gives
		// INVALID_REQUEST for a request that names no address.
		out.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
		out.add("results", results);
		return Resp.json(out);
	}

	static JsonObject place(String formatted, String type, double lat, double lng) {
		JsonObject o = new JsonObject();
		o.addProperty("formatted_address", formatted);
		JsonArray types = new JsonArray();
		types.add(type);
		// Every result gets the political type, street addresses too, and only the Ohio and United
		// States components, with no place_id; Google gives a street_address result no political
		// type, lists its street, city and zip parts and always includes a place_id.
		types.add("political");
		o.add("types", types);
		JsonArray comps = new JsonArray();
		comps.add(component("Ohio", "OH", "administrative_area_level_1"));
		comps.add(component("United States", "US", "country"));
		o.add("address_components", comps);
		JsonObject loc = new JsonObject();
		loc.addProperty("lat", lat);
		loc.addProperty("lng", lng);
		JsonObject geometry = new JsonObject();
		geometry.add("location", loc);
		o.add("geometry", geometry);
		return o;
	}

	static JsonObject component(String longName, String shortName, String type) {
		JsonObject c = new JsonObject();
		c.addProperty("long_name", longName);
		c.addProperty("short_name", shortName);
		JsonArray t = new JsonArray();
		t.add(type);
		t.add("political");
		c.add("types", t);
		return c;
	}

	// ---- Walk Score ----------------------------------------------------------------------------

	static boolean validKey(String key) {
		return key != null && !key.isEmpty() && !"null".equals(key);
	}

	private Resp travelTime(Req req, Matcher m) {
		double[] origin = point(req.param("origin"));
		double[] dest = point(req.param("destination"));
		JsonObject out = new JsonObject();
		if (!validKey(req.param("wsapikey")) || origin == null || dest == null) {
			out.addProperty("status", validKey(req.param("wsapikey")) ? 30 : 40);
			out.addProperty("error", validKey(req.param("wsapikey")) ? "Invalid origin or destination" : "Invalid API key");
			return Resp.json(out);
		}
		int min = minutes(origin, dest, req.param("mode"), "YES".equalsIgnoreCase(req.param("congestion")));
		JsonObject time = new JsonObject();
		time.addProperty("seconds", String.valueOf(min * 60));
		JsonArray times = new JsonArray();
		times.add(time);
		JsonObject route = new JsonObject();
		route.add("travel_times", times);
		JsonArray results = new JsonArray();
		results.add(route);
		JsonObject response = new JsonObject();
		response.add("results", results);
		out.addProperty("status", 1);
		out.add("response", response);
		return Resp.json(out);
	}

	private Resp travelPolygon(Req req, Matcher m) {
		double[] origin = point(req.param("origin"));
		JsonObject out = new JsonObject();
		if (!validKey(req.param("wsapikey")) || origin == null) {
			out.addProperty("status", "INVALID");
			return Resp.json(out);
		}
		int time = (int) ListingSearch.num(req.param("time"), 15);
		String mode = req.param("mode", "drive");
		double km = kmh(mode) * time / 60.0 / 1.3 * ("YES".equalsIgnoreCase(req.param("congestion")) ? 0.8 : 1);
		JsonObject geometry = new JsonObject();
		geometry.addProperty("type", "Polygon");
		JsonArray rings = new JsonArray();
		rings.add(circle(origin, km, false));
		geometry.add("coordinates", rings);
		JsonObject response = new JsonObject();
		response.addProperty("origin", origin[0] + "," + origin[1]);
		response.addProperty("mode", mode);
		response.addProperty("precision", (int) ListingSearch.num(req.param("precision"), 3));
		response.addProperty("time", time);
		response.add("geometry", geometry);
		out.addProperty("status", "OK");
		out.add("response", response);
		return Resp.json(out);
	}

	/** 24 points around the centre, [lng, lat] (or lat lng text when latFirst), closed. */
	static JsonArray circle(double[] c, double km, boolean latFirst) {
		JsonArray ring = new JsonArray();
		for (int i = 0; i <= 24; i++) {
			double a = 2 * Math.PI * (i % 24) / 24;
			double lat = c[0] + km / 111.0 * Math.sin(a);
			double lng = c[1] + km / (111.0 * Math.cos(Math.toRadians(c[0]))) * Math.cos(a);
			JsonArray p = new JsonArray();
			p.add(Math.round((latFirst ? lat : lng) * 1e6) / 1e6);
			p.add(Math.round((latFirst ? lng : lat) * 1e6) / 1e6);
			ring.add(p);
		}
		return ring;
	}

	// ---- INRIX ---------------------------------------------------------------------------------

	private final java.util.Set<String> tokens = java.util.Collections.synchronizedSet(new java.util.HashSet<>());

	private Resp inrix(Req req, Matcher m) {
		String action = req.param("action", "");
		String xml;
		if ("GetSecurityToken".equalsIgnoreCase(action)) {
			if (!validKey(req.param("VendorID")) || !validKey(req.param("ConsumerID"))) {
				return xml(403, "<Inrix statusId=\"12\"><Error>Invalid vendor or consumer</Error></Inrix>");
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.add(token);
			String expiry = Instant.now().plus(8, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString();
			xml = "<Inrix statusId=\"0\"><AuthResponse><AuthToken expiry=\"" + expiry + "\">" + token + "</AuthToken></AuthResponse></Inrix>";
			return xml(200, xml);
		}
		if (!tokens.contains(req.param("Token", ""))) {
			return xml(401, "<Inrix statusId=\"42\"><Error>Invalid token</Error></Inrix>");
		}
		if ("FindRoute".equalsIgnoreCase(action)) {
			double[] a = point(req.param("WP_1"));
			double[] b = point(req.param("WP_2"));
			if (a == null || b == null) {
				return xml(400, "<Inrix statusId=\"20\"><Error>Invalid waypoints</Error></Inrix>");
			}
			int min = minutes(a, b, "drive", true);
			xml = "<Inrix statusId=\"0\"><Trip><Routes><Route id=\"1\" travelTimeMinutes=\"" + min + "\" totalDistance=\""
					+ String.format(Locale.US, "%.1f", Geo.km(a[0], a[1], b[0], b[1]) * 1.3 / 1.609) + "\"/></Routes></Trip></Inrix>";
			return xml(200, xml);
		}
		if ("GetDriveTimePolygons".equalsIgnoreCase(action)) {
			double[] c = point(req.param("Center"));
			int duration = (int) ListingSearch.num(req.param("duration"), 15);
			if (c == null) {
				return xml(400, "<Inrix statusId=\"20\"><Error>Invalid center</Error></Inrix>");
			}
			StringBuilder pos = new StringBuilder();
			for (JsonElement p : circle(c, 40 * duration / 60.0 / 1.3 / 1.25, true)) {
				JsonArray pa = p.getAsJsonArray();
				pos.append(pos.length() > 0 ? " " : "").append(pa.get(0).getAsDouble()).append(' ').append(pa.get(1).getAsDouble());
			}
			xml = "<Inrix statusId=\"0\"><DriveTimePolygons><DriveTime duration=\"" + duration + "\"><Polygon><exterior><LinearRing><posList>"
					+ pos + "</posList></LinearRing></exterior></Polygon></DriveTime></DriveTimePolygons></Inrix>";
			return xml(200, xml);
		}
		return xml(400, "<Inrix statusId=\"10\"><Error>Unknown action</Error></Inrix>");
	}

	static Resp xml(int status, String xml) {
		return Resp.text(status, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml);
	}
}
