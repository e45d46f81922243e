package com.aldevex.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stub server's data, read from the files in stubs/server/data: the market (market.json),
 * its listings (listings.json), the two MLSs (mlses.json), agents and offices (agents.json),
 * users (users.json), neighbourhood boundaries (boundaries.json), amenities and schools
 * (amenities.json), the search-context XML files
 * (appvendor/) and the listing photos (photos/). Dates in the data are relative (days on market,
 * days until an open house) and are turned into calendar dates against the day the server starts.
 */
public class MarketData {
	public static class OpenHouse {
		public int dayOffset;
		public String start;
		public String end;
		public String type;
	}

	public static class Listing {
		public int id;
		public int mlsId;
		public String mls;
		public String uid;
		public String address;
		public String city;
		public String state;
		public String zip;
		public String neighborhood;
		public double lat;
		public double lng;
		public int price;
		public int beds;
		public double baths;
		public int sqft;
		public int yearBuilt;
		public double acres;
		public int type;
		public String status;
		public int daysOnMarket;
		public Integer soldDaysAgo;
		public boolean contingent;
		public boolean foreclosure;
		public boolean featured;
		public String agentId;
		public String officeId;
		public List<String> photos = new ArrayList<>();
		public List<OpenHouse> openHouses = new ArrayList<>();
		public int hoa;
		public int taxes;
		public List<String> features = new ArrayList<>();
		public String description;
		/** Remarks for other agents: the remarks card's first page. */
		public String agentRemarks;
		/** Price before the last change posted to the server, 0 when it never changed. */
		public int previousPrice;

		public LocalDate listDate(LocalDate today) {
			return today.minusDays(daysOnMarket);
		}

		public LocalDate soldDate(LocalDate today) {
			return soldDaysAgo == null ? null : today.minusDays(soldDaysAgo);
		}

		public List<String> openHouseDates(LocalDate today, String kind) {
			List<String> dates = new ArrayList<>();
			for (OpenHouse oh : openHouses) {
				if (kind.equals(oh.type)) {
					dates.add(today.plusDays(oh.dayOffset).toString());
				}
			}
			return dates;
		}

		public boolean hasUpcomingOpenHouse() {
			for (OpenHouse oh : openHouses) {
				if (oh.dayOffset >= 0) {
					return true;
				}
			}
			return false;
		}
	}

	public final Path dir;
	public final LocalDate today = LocalDate.now();
	public final JsonObject market;
	public final List<Listing> listings;
	public final Map<Integer, Listing> listingsById = new LinkedHashMap<>();
	public final JsonArray mlses;
	public final JsonArray offices;
	public final JsonArray agents;
	public final JsonArray users;
	public final JsonArray boundaries;
	public final JsonObject places;

	public MarketData(Path dir) throws IOException {
		this.dir = dir;
		Gson gson = new Gson();
		market = read("market.json");
		Listing[] all = gson.fromJson(read("listings.json").get("listings"), Listing[].class);
		listings = Collections.synchronizedList(new ArrayList<>(List.of(all)));
		for (Listing l : all) {
			listingsById.put(l.id, l);
		}
		mlses = read("mlses.json").getAsJsonArray("mlses");
		JsonObject people = read("agents.json");
		offices = people.getAsJsonArray("offices");
		agents = people.getAsJsonArray("agents");
		users = read("users.json").getAsJsonArray("users");
		boundaries = read("boundaries.json").getAsJsonArray("boundaries");
		places = read("amenities.json");
	}

	/** Finds the data folder: system property stubserver.data, else stubs/server/data above the working folder. */
	public static Path locate() {
		String prop = System.getProperty("stubserver.data");
		if (prop != null) {
			return Path.of(prop);
		}
		Path p = Path.of("").toAbsolutePath();
		while (p != null) {
			Path candidate = p.resolve("stubs/server/data");
			if (Files.isDirectory(candidate)) {
				return candidate;
			}
			p = p.getParent();
		}
		throw new IllegalStateException("stubs/server/data not found; set -Dstubserver.data");
	}

	private JsonObject read(String name) throws IOException {
		return JsonParser.parseString(Files.readString(dir.resolve(name), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	public byte[] readBytes(String relative) throws IOException {
		Path p = dir.resolve(relative).normalize();
		if (!p.startsWith(dir) || !Files.isRegularFile(p)) {
			return null;
		}
		return Files.readAllBytes(p);
	}

	public JsonObject db() {
		return market.getAsJsonObject("db");
	}

	public JsonObject find(JsonArray array, String key, String value) {
		for (JsonElement e : array) {
			JsonObject o = e.getAsJsonObject();
			if (o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsString().equalsIgnoreCase(value)) {
				return o;
			}
		}
		return null;
	}

	public JsonObject agent(String id) {
		if (id == null) {
			return null;
		}
		JsonObject a = find(agents, "agent_id", id);
		return a != null ? a : find(agents, "mls_agent_id", id);
	}

	public JsonObject office(String id) {
		return id == null ? null : find(offices, "office_id", id);
	}

	public JsonObject mls(int mlsId) {
		return find(mlses, "mls_id", String.valueOf(mlsId));
	}

	public JsonObject boundary(String id) {
		return find(boundaries, "id", id);
	}

	/** Status entry of market.json by name (case-insensitive) or code. */
	public JsonObject status(String nameOrCode) {
		JsonArray statuses = market.getAsJsonArray("statuses");
		JsonObject o = find(statuses, "name", nameOrCode.trim());
		return o != null ? o : find(statuses, "code", nameOrCode.trim());
	}

	public int statusCode(String name) {
		JsonObject o = status(name);
		return o == null ? 0 : o.get("code").getAsInt();
	}

	public boolean isForSale(String statusName) {
		JsonObject o = status(statusName);
		return o != null && o.get("forSale").getAsBoolean();
	}

	/** Type code of market.json by name (case-insensitive) or code; -1 when unknown. */
	public int typeCode(String nameOrCode) {
		JsonArray types = market.getAsJsonArray("types");
		JsonObject o = find(types, "name", nameOrCode.trim());
		if (o == null) {
			o = find(types, "code", nameOrCode.trim());
		}
		return o == null ? -1 : o.get("code").getAsInt();
	}

	public String typeName(int code) {
		JsonObject o = find(market.getAsJsonArray("types"), "code", String.valueOf(code));
		return o == null ? "" : o.get("name").getAsString();
	}
}
