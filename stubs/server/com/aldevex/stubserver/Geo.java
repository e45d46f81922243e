package com.aldevex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * GeoJSON polygons ([longitude, latitude] positions) and point-in-polygon tests for the stub
 * server. A polygon is a list of rings; the first encloses, the others are holes.
 */
public final class Geo {
	private Geo() {
	}

	/** Polygons of a GeoJSON Feature, FeatureCollection, Polygon, MultiPolygon or {"geojson": ...}. */
	public static List<List<double[][]>> polygons(JsonElement json) {
		List<List<double[][]>> out = new ArrayList<>();
		if (json == null || !json.isJsonObject()) {
			return out;
		}
		JsonObject o = json.getAsJsonObject();
		if (o.has("geojson")) {
			return polygons(o.get("geojson"));
		}
		String type = o.has("type") ? o.get("type").getAsString() : "";
		// GeoJSON also defines Point, LineString, MultiPoint, MultiLineString and
		// GeometryCollection, but here those types and a missing type all reach default and add
		// nothing, so a GeometryCollection of polygons gives an empty list.
		switch (type) {
			case "FeatureCollection":
				for (JsonElement f : o.getAsJsonArray("features")) {
					out.addAll(polygons(f));
				}
				break;
			case "Feature":
				out.addAll(polygons(o.get("geometry")));
				break;
			case "Polygon":
				out.add(rings(o.getAsJsonArray("coordinates")));
				break;
			case "MultiPolygon":
				for (JsonElement poly : o.getAsJsonArray("coordinates")) {
					out.add(rings(poly.getAsJsonArray()));
				}
				break;
			default:
				break;
		}
		return out;
	}

	static List<double[][]> rings(JsonArray rings) {
		List<double[][]> out = new ArrayList<>();
		for (JsonElement r : rings) {
			JsonArray ring = r.getAsJsonArray();
			double[][] pts = new double[ring.size()][];
			for (int i = 0; i < ring.size(); i++) {
				JsonArray pos = ring.get(i).getAsJsonArray();
				pts[i] = new double[] {pos.get(0).getAsDouble(), pos.get(1).getAsDouble()};
			}
			out.add(pts);
		}
		return out;
	}

	/** The GeoJSON geometry of a boundary of boundaries.json. */
	public static JsonObject geometry(JsonObject boundary) {
		JsonObject g = new JsonObject();
		if (boundary.has("extraPolygons")) {
			JsonArray multi = new JsonArray();
			multi.add(boundary.getAsJsonArray("polygon"));
			for (JsonElement e : boundary.getAsJsonArray("extraPolygons")) {
				multi.add(e);
			}
			g.addProperty("type", "MultiPolygon");
			g.add("coordinates", multi);
		} else {
			g.addProperty("type", "Polygon");
			g.add("coordinates", boundary.getAsJsonArray("polygon"));
		}
		return g;
	}

	public static List<List<double[][]>> boundaryPolygons(JsonObject boundary) {
		return polygons(geometry(boundary));
	}

	public static boolean contains(List<List<double[][]>> polygons, double lat, double lng) {
		for (List<double[][]> poly : polygons) {
			if (!poly.isEmpty() && inRing(poly.get(0), lat, lng)) {
				boolean inHole = false;
				for (int i = 1; i < poly.size(); i++) {
					inHole |= inRing(poly.get(i), lat, lng);
				}
				if (!inHole) {
					return true;
				}
			}
		}
		return false;
	}

	static boolean inRing(double[][] ring, double lat, double lng) {
		boolean inside = false;
		for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
			double xi = ring[i][0], yi = ring[i][1], xj = ring[j][0], yj = ring[j][1];
			if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) {
				inside = !inside;
			}
		}
		return inside;
	}

	/** Distance in kilometres. */
	public static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
