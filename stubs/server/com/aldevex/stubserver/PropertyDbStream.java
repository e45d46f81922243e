package com.aldevex.stubserver;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

/**
 * Writes the local listing database update stream that the app's PropertyDbUpdateWebService
 * reads (protocol 2): a bit stream, least significant bit first, that starts with the 32-bit
 * serial number of the data and goes on with 8-bit commands:
 * 1 ADD {16-bit one-degree cell key, 16-bit count, per listing: idBits id, 16-bit latitude
 * fraction, 16-bit longitude fraction, rangesEncodedBits packed details}, then padding to a byte;
 * 2 REMOVE {16-bit count, idBits ids}, then padding; 3 CHECKSUM {24-bit number of listings held,
 * 32-bit XOR of their ids masked to idBits}; 4 REMOVE_ALL; 5 REMOVE_ALL_DETAILS.
 * The packed details are, from bit 0: open house (if the brand has that option), foreclosure,
 * activeOrSoldBits status code, featured (if the brand has it), then year built (3 bits),
 * square feet (3), type (3), baths (2), beds (2), price (3), each a bucket index of the ranges
 * in the app's GeocodeCache.
 *
 * The server keeps a history of serial numbers: a client whose serial is in the history gets the
 * changes since then (REMOVE then ADD of the changed listings); any other client gets the whole
 * database (REMOVE_ALL, ADD per cell); both end with CHECKSUM. A client at the current serial
 * gets 304.
 *
 * {@link #writeDatabase} writes the same listings as the app's saved database (GeocodeCache.saveTo,
 * version 2), which the app bundles gzipped as res/raw/geocodecache_db:
 * {@code java -cp <server classes>:<gson> com.aldevex.stubserver.PropertyDbStream src/main/res/raw/geocodecache_db}
 * (run from the project folder; the file changes only when the data does).
 */
public class PropertyDbStream {
	static final int[] BED_RANGES = {0, 2, 3, 4};
	static final int[] BATH_RANGES = {0, 2, 3, 4};
	static final int[] PRICE_RANGES = {0, 100000, 175000, 250000, 375000, 500000, 750000, 1000000};
	static final int[] SQFT_RANGES = {0, 500, 1000, 1500, 2000, 2500, 3000, 3500};
	static final int[] YEAR_RANGES = {0, 1940, 1960, 1970, 1980, 1990, 2000, 2005};

	private final MarketData data;
	private final int idBits;
	private final int rangesEncodedBits;
	private final int activeOrSoldBits;
	private final boolean openHouseOption;
	private final boolean hasFeatured;
	private int serial;
	/** serial -> ids changed when the data moved past that serial. */
	private final TreeMap<Integer, Set<Integer>> history = new TreeMap<>();

	public static class Update {
		public final int serial;
		public final byte[] body;
		public final boolean full;
		public final String md5;

		Update(int serial, byte[] body, boolean full) {
			this.serial = serial;
			this.body = body;
			this.full = full;
			this.md5 = md5Hex(body);
		}
	}

	public PropertyDbStream(MarketData data) {
		this.data = data;
		JsonObject db = data.db();
		idBits = db.get("idBits").getAsInt();
		rangesEncodedBits = db.get("rangesEncodedBits").getAsInt();
		activeOrSoldBits = db.get("activeOrSoldBits").getAsInt();
		openHouseOption = db.get("openHouseOption").getAsBoolean();
		hasFeatured = db.get("hasFeatured").getAsBoolean();
		serial = data.market.get("serial").getAsInt();
	}

	public synchronized int getSerial() {
		return serial;
	}

	/** Records that listings changed: a new serial number follows. */
	public synchronized int changed(Collection<Integer> ids) {
		history.put(serial, new LinkedHashSet<>(ids));
		serial++;
		return serial;
	}

	/** The update for a client at clientSerial, or null when it is current. */
	public synchronized Update buildUpdate(int clientSerial, boolean sameVersion) {
		if (sameVersion && clientSerial == serial) {
			return null;
		}
		BitWriter w = new BitWriter();
		w.write(serial, 32);
		boolean full = !sameVersion || !history.containsKey(clientSerial);
		List<MarketData.Listing> add = new ArrayList<>();
		if (full) {
			w.write(4, 8);
			add.addAll(data.listings);
		} else {
			Set<Integer> ids = new LinkedHashSet<>();
			for (Set<Integer> s : history.tailMap(clientSerial, true).values()) {
				ids.addAll(s);
			}
			w.write(2, 8);
			w.write(ids.size(), 16);
			for (int id : ids) {
				w.write(id, idBits);
			}
			w.align();
			for (int id : ids) {
				MarketData.Listing l = data.listingsById.get(id);
				if (l != null && data.listings.contains(l)) {
					add.add(l);
				}
			}
		}
		writeAdds(w, add);
		int count = 0;
		int mask = 0;
		synchronized (data.listings) {
			for (MarketData.Listing l : data.listings) {
				count++;
				mask ^= l.id;
			}
		}
		w.write(3, 8);
		w.write(count, 24);
		w.write(mask & ((1 << idBits) - 1), 32);
		return new Update(serial, w.toByteArray(), full);
	}

	private void writeAdds(BitWriter w, List<MarketData.Listing> add) {
		Map<Integer, List<MarketData.Listing>> cells = new LinkedHashMap<>();
		for (MarketData.Listing l : add) {
			cells.computeIfAbsent(cellKey(l.lat, l.lng), k -> new ArrayList<>()).add(l);
		}
		LocalDate today = data.today;
		for (Map.Entry<Integer, List<MarketData.Listing>> cell : cells.entrySet()) {
			w.write(1, 8);
			w.write(cell.getKey(), 16);
			w.write(cell.getValue().size(), 16);
			for (MarketData.Listing l : cell.getValue()) {
				w.write(l.id, idBits);
				w.write(fractionBits(l.lat), 16);
				w.write(fractionBits(l.lng), 16);
				w.write(packDetails(l), rangesEncodedBits);
			}
			w.align();
		}
	}

	/**
	 * The database that the app holds after it applied the whole update at the current serial
	 * (REMOVE_ALL, ADD per cell) to an empty one, in the layout of GeocodeCache.saveTo: -1, version
	 * 2, serial, index table (3 bytes a listing id: its entry serial, FFFFFF free), record count,
	 * records sorted by key (4-byte length, then key, 2-byte count, 3-byte entry serials), free
	 * serials (4-byte length, then 3 bytes each), page count, pages of 1000 entries of 14 bytes
	 * (id, key, latitude fraction, longitude fraction, packed details); numbers big-endian.
	 */
	public synchronized void writeDatabase(OutputStream os) throws IOException {
		int[] index = new int[1 << idBits];
		java.util.Arrays.fill(index, 0xFFFFFF);
		TreeMap<Integer, List<Integer>> records = new TreeMap<>();
		List<byte[]> pages = new ArrayList<>();
		java.util.ArrayDeque<Integer> free = new java.util.ArrayDeque<>();
		Map<Integer, List<MarketData.Listing>> cells = new LinkedHashMap<>();
		synchronized (data.listings) {
			for (MarketData.Listing l : data.listings) {
				cells.computeIfAbsent(cellKey(l.lat, l.lng), k -> new ArrayList<>()).add(l);
			}
		}
		for (Map.Entry<Integer, List<MarketData.Listing>> cell : cells.entrySet()) {
			for (MarketData.Listing l : cell.getValue()) {
				if (free.isEmpty()) {
					// the app adds a page of 1000 serials and takes them from the top down
					for (int i = 0; i < 1000; i++) {
						free.push(1000 * pages.size() + i);
					}
					pages.add(new byte[14000]);
				}
				int serial = free.pop();
				int latF = fractionBits(l.lat);
				int lngF = fractionBits(l.lng);
				int key = cell.getKey() | (((latF & ~0x7FF) >> 11) << 21) | (((lngF & ~0x7FF) >> 11) << 16);
				byte[] page = pages.get(serial / 1000);
				int at = (serial % 1000) * 14;
				put(page, at, l.id, 3);
				put(page, at + 3, key, 4);
				put(page, at + 7, latF, 2);
				put(page, at + 9, lngF, 2);
				put(page, at + 11, packDetails(l), 3);
				index[l.id] = serial;
				records.computeIfAbsent(key, k -> new ArrayList<>()).add(serial);
			}
		}
		DataOutputStream out = new DataOutputStream(os);
		out.writeInt(-1);
		out.writeShort(2);
		out.writeInt(serial);
		for (int v : index) {
			out.write(new byte[] {(byte) (v >> 16), (byte) (v >> 8), (byte) v});
		}
		out.writeInt(records.size());
		for (Map.Entry<Integer, List<Integer>> r : records.entrySet()) {
			out.writeInt(6 + 3 * r.getValue().size());
			out.writeInt(r.getKey());
			out.writeShort(r.getValue().size());
			for (int v : r.getValue()) {
				out.write(new byte[] {(byte) (v >> 16), (byte) (v >> 8), (byte) v});
			}
		}
		// the free serials in the order the app keeps them: the next one taken is the last
		List<Integer> remaining = new ArrayList<>(free);
		java.util.Collections.reverse(remaining);
		out.writeInt(3 * remaining.size());
		for (int v : remaining) {
			out.write(new byte[] {(byte) (v >> 16), (byte) (v >> 8), (byte) v});
		}
		out.writeShort(pages.size());
		for (byte[] page : pages) {
			out.write(page);
		}
		out.flush();
	}

	private static void put(byte[] b, int at, int value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			b[at + i] = (byte) (value >> (8 * (bytes - 1 - i)));
		}
	}

	/** Writes the gzipped database file of the server's data (stubs/server/data) to args[0]. */
	public static void main(String[] args) throws IOException {
		PropertyDbStream stream = new PropertyDbStream(new MarketData(MarketData.locate()));
		try (OutputStream os = new GZIPOutputStream(Files.newOutputStream(Path.of(args[0])))) {
			stream.writeDatabase(os);
		}
	}

	int packDetails(MarketData.Listing l) {
		int block = bucket(YEAR_RANGES, l.yearBuilt)
				| bucket(SQFT_RANGES, l.sqft) << 3
				| (l.type & 7) << 6
				| bucket(BATH_RANGES, (int) l.baths) << 9
				| bucket(BED_RANGES, l.beds) << 11
				| bucket(PRICE_RANGES, l.price) << 13;
		int bits = 0;
		int shift = 0;
		if (openHouseOption) {
			bits |= (l.hasUpcomingOpenHouse() ? 1 : 0);
			shift++;
		}
		bits |= (l.foreclosure ? 1 : 0) << shift;
		shift++;
		bits |= (data.statusCode(l.status) & ((1 << activeOrSoldBits) - 1)) << shift;
		shift += activeOrSoldBits;
		if (hasFeatured) {
			bits |= (l.featured ? 1 : 0) << shift;
			shift++;
		}
		return bits | block << shift;
	}

	/** Index of the half-open range holding value (the app's GeocodeCache.RangeTable), 0 below all. */
	static int bucket(int[] mins, int value) {
		int index = 0;
		for (int i = 0; i < mins.length; i++) {
			if (value >= mins[i]) {
				index = i;
			}
		}
		return index;
	}

	static int cellKey(double lat, double lng) {
		return ((int) Math.floor(lat) + 90) * 360 + ((int) Math.floor(lng) + 180);
	}

	static int fractionBits(double d) {
		return Math.min(0xFFFF, (int) Math.floor((d - Math.floor(d)) * 65536.0 + .5));
	}

	static String md5Hex(byte[] body) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Bit writer matching the app's util.BitReader: least significant bit first. */
	static class BitWriter {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private int current;
		private int used;

		void write(int value, int bits) {
			for (int i = 0; i < bits; i++) {
				current |= ((value >>> i) & 1) << used;
				if (++used == 8) {
					out.write(current);
					current = 0;
					used = 0;
				}
			}
		}

		void align() {
			if (used > 0) {
				out.write(current);
				current = 0;
				used = 0;
			}
		}

		byte[] toByteArray() {
			align();
			return out.toByteArray();
		}
	}
}
