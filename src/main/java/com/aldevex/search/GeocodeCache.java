package com.aldevex.search;

import android.content.Context;

import com.aldevex.BaseApplication;
import com.aldevex.IntercomStringResourceIds;
import com.aldevex.StringResources;
import com.aldevex.config.BrandConfig;
import com.aldevex.util.DetailCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import timber.log.Timber;

// An in-memory / on-disk cache for storing the data produced by the geocoding process.
//
// Records are kept sorted by a key that combines a one-degree grid cell with a finer sub-cell, and each record holds
// a list of packed 24-bit serial numbers. The entries for those serial numbers are stored in fixed-size pages, and an
// index table maps listing IDs to serial numbers.
//
// Many parameters only require a few bits of information to store, so they are packed together
// to reduce the overall space requirement of the index.
public class GeocodeCache
{
	// Name of an obsolete database file, which is deleted on open.
	private static String databaseName = "geocodecache.sqlite";

	// True when the data was loaded from the bundled resource.
	private boolean primaryLoaded;

	public static class Range
	{
		int min;
		int max;

		/**
		 * The first argument is not stored.
		 */
		public Range(int i, int min, int max)
		{
			this.min = min;
			this.max = max;
		}
	}

	public static class RangeTable
	{
		Range[] ranges;

		public RangeTable(Range[] r)
		{
			this.ranges = r;
		}

		/**
		 * Ranges are half-open, so the minimum is included and the maximum excluded. The lookup
		 * returns -1 for values outside all ranges, including negatives.
		 */
		public int indexOfRange(int value)
		{
			for (int i = 0; i < ranges.length; i++)
			{
				if (value >= ranges[i].min && value < ranges[i].max)
					return i;
			}
			return -1;
		}
	}

	/*
	 * Ranged search criteria:
	 */

	public final static RangeTable bedroomRanges = new RangeTable(new Range[]
	{ new Range(0, 0, 2), new Range(1, 2, 3), new Range(2, 3, 4), new Range(3, 4, Integer.MAX_VALUE) });

	public final static RangeTable bathroomRanges = new RangeTable(new Range[]
	{ new Range(0, 0, 2), new Range(1, 2, 3), new Range(2, 3, 4), new Range(3, 4, Integer.MAX_VALUE) });

	public final static RangeTable priceRanges = new RangeTable(new Range[]
	{ new Range(0, 0, 100000), new Range(1, 100000, 175000), new Range(2, 175000, 250000), new Range(3, 250000, 375000),
			new Range(4, 375000, 500000), new Range(5, 500000, 750000), new Range(6, 750000, 1000000), new Range(7, 1000000, Integer.MAX_VALUE) });

	public final static RangeTable sqftRanges = new RangeTable(new Range[] { new Range(0, 0, 500), new Range(1, 500, 1000),
			new Range(2, 1000, 1500), new Range(3, 1500, 2000), new Range(4, 2000, 2500), new Range(5, 2500, 3000),
			new Range(6, 3000, 3500), new Range(7, 3500, Integer.MAX_VALUE) });

	public final static RangeTable yearBuiltRanges = new RangeTable(new Range[]
	{ new Range(0, 0, 1940), new Range(1, 1940, 1960), new Range(2, 1960, 1970), new Range(3, 1970, 1980),
			new Range(4, 1980, 1990), new Range(5, 1990, 2000), new Range(6, 2000, 2005), new Range(7, 2005, Integer.MAX_VALUE) });

	/*
	 * Configuration options:
	 */
	private int idBits;
	private boolean openHouseOption;
	private int rangesEncodedBits;
	private int activeOrSoldBits;
	private boolean hasFeatured;

	private int bucketCount;

	private boolean resetRequested = false;

	private byte[] indexTable;
	private int currentSerialNumber;

	private int recordCount;
	private byte[][] records;

	private int overflowSize;
	private byte[] overflowBuffer;

	private byte[][] pages;

	private Context context;
	private boolean dirty;
	private boolean detailsDirty;

	// Cached from the resource file:
	private int version = -1;

	// Annotation details, persisted in the cache directory:
	private DetailCache detailCache;

	public GeocodeCache(final BaseApplication app)
	{
		context = app.getApplicationContext();

		configure(BrandConfig.getInstance());
	}

	/**
	 * Gives each one-degree cell a unique number below 360 * 180 = 64800, which fits in the low 16
	 * bits. For lat 40.7, lng -74.0 the result is 130 * 360 + 106 = 46906.
	 */
	public static int cellKey(double lat, double lng)
	{
		return ((int) Math.floor(lat) + 90) * 360 + ((int) Math.floor(lng) + 180);
	}

	public static double fixedToDouble(int i, int f)
	{
		return ((double) i) + ((double) f / 65536.0);
	}

	/**
	 * Keeps the top 5 of the 16 fraction bits of each coordinate, dividing the cell into a 32 by
	 * 32 grid: longitude goes into bits 16 to 20 and latitude into bits 21 to 25.
	 */
	public static int packKey(int cellKey, int latF, int lngF)
	{
		return cellKey | (((latF & ~0x7FF) >> 11) << 21) | (((lngF & ~0x7FF) >> 11) << 16);
	}

	/*
	 * Clear out all existing data. This may also be used to prepare an empty database
	 * for first use.
	 */
	public synchronized void reset()
	{
		Timber.d("blankSlate() was called");

		currentSerialNumber = 0;

		// Fill the index table with all ones:
		Arrays.fill(indexTable, (byte) -1);

		recordCount = 0;
		records = new byte[1000][];

		overflowSize = 0;
		pages = new byte[0][];

		dirty = false;
	}

	/**
	 * Commit any modified data to disk, then close.
	 */
	public synchronized void close() throws IOException
	{
		if (open)
		{
			// The detail cache is saved separately from the database, so a failure in one does not
			// stop the other.
			if (isDirty())
			{
				saveDatabase();
				setDirty(false);
			}

			if (isDetailsDirty())
			{
				saveDetailCache();
			}

			open = false;
		}
	}

	public final byte[] getPage(final int i)
	{
		return pages[i];
	}

	public final int getCurrentSerialNumber()
	{
		return currentSerialNumber;
	}

	protected int getVersion()
	{
		if (version == -1)
		{
			try
			{
				Timber.d("geocodecache_version: " + Integer.parseInt(context.getString(StringResources.geocodecache_version)));
				version = Integer.parseInt(context.getString(StringResources.geocodecache_version));
			}
			catch (Exception e)
			{
				version = -1;
			}
		}

		return version;
	}

	public final int getIdBits()
	{
		return idBits;
	}

	// Return an array of ints whose content is the number of records that were
	// deemed to be "occupied", and then also the mask which can be used to determine the intended value of the array index that
	// was occupied
	// (such as a serial number in a hashing scheme)
	public int[] getOccupancy()
	{
		// The mask is the XOR of all occupied slot indices, limited to idBits bits.
		int nRecords = 0;
		int nMask = 0;
		int nTableSize = indexTable.length / 3;
		for (int z = 0; z < nTableSize; z++)
		{
			if (BinaryReader.readInt24(indexTable, z * 3) != 0xFFFFFF)
			{
				nRecords++;
				nMask ^= z;
			}
		}
		return new int[] { nRecords, nMask & ((1 << idBits) - 1) };
	}

	public final void setCurrentSerialNumber(int val)
	{
		currentSerialNumber = val;

		Timber.d("setCurrentSerialNumber(): " + currentSerialNumber);
	}

	public boolean isDetailsDirty()
	{
		return detailsDirty;
	}

	public final boolean hasFeatured()
	{
		return hasFeatured;
	}

	public boolean isDirty()
	{
		return dirty;
	}

	public final boolean isOpenHouseOption()
	{
		return openHouseOption;
	}

	private boolean open = false;

	public boolean isOpen()
	{
		return open;
	}

	/**
	 * Load the cached detail data from file
	 * 
	 * @return True if the load was successful
	 */
	protected synchronized boolean loadDetailCache()
	{
		boolean success = true;

		File cacheFile = new File(context.getCacheDir(), "mradbdetail");
		try
		{
			// Stream in the cache:
			ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(cacheFile)));

			try
			{
				detailCache = (DetailCache) is.readObject();
			}
			catch (Exception e)
			{
				success = false;
			}
			finally
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					// Ignored.
				}
			}
		}
		catch (Exception e)
		{
			// DON'T log this.
			success = false;
		}

		// A missing or unreadable file leaves an empty detail cache, so detailCache is never null
		// after loading.
		if (!success)
		{
			detailCache = new DetailCache();
		}
		return success;
	}

	/**
	 * Load the database from the bundled gzipped resource.
	 */
	public synchronized boolean loadFromResource() throws IOException
	{
		InputStream in = context.getResources().openRawResource(IntercomStringResourceIds.geocodecache_db);

		// An empty or missing resource returns false without trying to decompress it.
		if (in != null && in.available() > 0)
		{
			try
			{
				loadFrom(new CacheInputStream(new GZIPInputStream(in)));
				return true;
			}
			catch (Exception e)
			{
				Timber.e(e, "Exception loading primary geocodecache");
			}
		}

		return false;
	}

	// Prepare the database for use, loading it from disk or from the bundled resource.
	public synchronized void openDatabase() throws IOException
	{
		Timber.d("Starting database open(): " + this.open + " " + pages.length);

		if (this.open)
		{
			return;
		}

		// Delete old db file, if present:
		File f = context.getDatabasePath(databaseName);
		// The old database file is removed on every open, before any load is tried.
		if (f != null && f.exists())
			f.delete();

		boolean reset = true;

		// When a reset was requested, the saved and bundled data are both skipped and the cache
		// starts empty.
		if (!resetRequested)
		{
			// Load up the data:
			CacheInputStream in = null;
			try
			{
				in = new CacheInputStream(context.openFileInput("mradb"));
				loadFrom(in);
				// The saved file is replaced by the bundled resource when the resource version is
				// newer than the stored serial number.
				reset = getVersion() > getCurrentSerialNumber();
			}
			catch (FileNotFoundException fnfex)
			{
				// No saved database yet.
			}
			catch (Exception ioe)
			{
				Timber.e("Error loading property data");
			}
			finally
			{
				try
				{
					if (in != null)
						in.closeStream();
				}
				catch (Exception e)
				{
					// Do nothing.
				}
			}
		}
		else
		{
			reset();
			reset = false;
		}

		if (reset)
		{
			// The saved database is missing, unreadable or older than the bundled version.
			// Let's load the pre-gzipped resource instead.
			if (!loadFromResource())
			{
				// Fall back to an empty database.
				reset();
			}
			else
			{
				primaryLoaded = true;
			}
		}
		else
		{
			primaryLoaded = false;
		}
		loadDetailCache();
		this.open = true;
		Timber.d("Finished database open(): " + primaryLoaded + " " + pages.length);
	}

	// Delete the saved property database file.
	public synchronized void deleteDatabase() throws IOException
	{
		Timber.d("Removing property database");
		boolean result;
		result = context.deleteFile("mradb");
		Timber.d("Deleted? " + result);
	}

	/**
	 * Remove the detail cache.
	 */
	public synchronized void removeDetailCache()
	{
		if (detailCache != null)
		{
			detailCache.removeCache();
			Timber.d("Detail cache removed successfully");
		}
	}

	/**
	 * @return True on success, false on failure.
	 */
	public synchronized boolean saveDatabase()
	{
		Timber.d("Starting database save(): " + pages.length);

		boolean success = true;
		CacheWriter out = null;
		try
		{
			out = new CacheFileWriter(context.openFileOutput("mradb", Context.MODE_PRIVATE));
			saveTo(out);
		}
		catch (FileNotFoundException fnfex)
		{
			Timber.e(fnfex, "Could not open property database file");
			success = false;
		}
		catch (IOException ioe)
		{
			Timber.e(ioe, "Error writing property database file");
			success = false;
		}
		finally
		{
			try
			{
				if (out != null)
					out.close();
			}
			catch (IOException e)
			{
				Timber.e(e, "Error closing property database file");
			}
		}

		Timber.d("Finished database save(): " + pages.length + " " + success);

		return success;
	}

	/**
	 * Save the detail cache to file
	 * 
	 * @return True if the cache save was successful
	 */
	protected synchronized boolean saveDetailCache()
	{
		if (!detailsDirty)
		{
			return true;
		}

		boolean success = true;

		File cacheFile = new File(context.getCacheDir(), "mradbdetail");
		try
		{
			// The cache file is recreated before writing. If the write fails, the in-memory cache
			// is cleared and the dirty flag is still reset.
			cacheFile.delete();
			cacheFile.createNewFile();

			// Stream out the cache:
			ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(cacheFile)));
			try
			{
				os.writeObject(detailCache);
			}
			catch (Exception e)
			{
				success = false;
			}
			finally
			{
				try
				{
					os.close();
				}
				catch (IOException e)
				{
					// Ignored.
				}
			}
		}
		catch (Exception e)
		{
			success = false;
		}

		if (!success)
		{
			detailCache = new DetailCache();
		}
		detailsDirty = false;
		return success;
	}

	public boolean isPrimaryLoaded()
	{
		return primaryLoaded;
	}

	public final int getActiveOrSoldBits()
	{
		return activeOrSoldBits;
	}

	/**
	 * Records are kept sorted by the int key in their first 4 bytes; the miss result is
	 * -(insertion point + 1), as in Arrays.binarySearch.
	 */
	protected int findRecordIndex(int key)
	{
		int min = 0, max = recordCount - 1;
		while (min <= max)
		{
			int pos = (min + max) >>> 1;
			int mid = BinaryReader.readInt(records[pos], 0);

			if (mid < key)
				min = pos + 1;
			else if (mid > key)
				max = pos - 1;
			else
				return pos;
		}
		return -(min + 1); // key not found
	}

	public synchronized void removeDetail(final int serial) throws IOException
	{
		detailsDirty |= detailCache.remove(Integer.valueOf(serial)) != null;
	}

	public synchronized void configure(final BrandConfig config)
	{
		idBits = config.getIntegerValue("mraIdBits");
		openHouseOption = config.getBoolean("mraSearchCriteriaOpenHouseOption");

		rangesEncodedBits = config.getIntegerValue("mraRangesEncodedBits");
		activeOrSoldBits = config.getIntegerValue("mraActiveOrSoldBits");
		hasFeatured = config.getBoolean("mraHasFeatured");

		// The index table holds one 3-byte slot per possible listing ID, so it takes 3 << idBits
		// bytes. Calling configure discards all data through reset.
		bucketCount = 1 << idBits;
		indexTable = new byte[3 * bucketCount];

		overflowBuffer = new byte[0];
		reset();
	}

	public final int getRangesEncodedBits()
	{
		return rangesEncodedBits;
	}

	// Remove an entry from the index.
	public synchronized void removeEntry(final int serial)
	{
		int z = serial * 3;
		int index = BinaryReader.readInt24(indexTable, z);
		if (index == 0xFFFFFF)
		{
			return;
		}

		// The index table stores a serial, not a byte offset, so it is scaled by the 14-byte entry
		// size to locate the page and position.
		int offset = index * 14;
		int pageIndex = offset / 14000, pageOffset = offset % 14000;
		// Bytes 3 to 6 of the entry hold the key of the record that lists this serial; getRecord
		// creates an empty record if that key is absent.
		byte[] page = getRecord(BinaryReader.readInt(pages[pageIndex], pageOffset + 3));
		int count = BinaryReader.readShort(page, 4);

		for (int i = 0; i < count; i++)
		{
			z = 6 + i * 3;
			int check = BinaryReader.readInt24(page, z);
			if (check == index)
			{
				// AND ... shift EVERYTHING after it down 3 bytes ...
				System.arraycopy(page, z + 3, page, z, page.length - z - 3);
				BinaryReader.writeShort(--count, page, 4);
			}
		}

		// 0xFFFFFF marks a free table slot, matching the fill in reset and the check in
		// getOccupancy.
		BinaryReader.writeInt24(0xFFFFFF, indexTable, serial * 3);
		// The buffer is grown by 1200 bytes, room for 400 more serials, before it can overflow on
		// the 3-byte write.
		if (overflowBuffer.length - overflowSize <= 3)
		{
			// Expand overflow buffer:
			byte[] newbuf = new byte[overflowBuffer.length + 1200];
			System.arraycopy(overflowBuffer, 0, newbuf, 0, overflowSize);
			overflowBuffer = newbuf;
		}
		BinaryReader.writeInt24(index, overflowBuffer, overflowSize);
		overflowSize += 3;

		dirty = true;
	}

	protected boolean hasRecord(final int key)
	{
		return findRecordIndex(key) >= 0;
	}

	public byte[] getRecord(final int key)
	{
		int index = findRecordIndex(key);
		if (index < 0)
		{
			index = insertRecord(key);
		}

		return records[index];
	}

	public final synchronized HomeAnnotation getAnnotation(final int serial)
	{
		return detailCache.get(serial);
	}

	public void setDirty(boolean dirty)
	{
		this.dirty = dirty;
	}

	public void setResetRequested(boolean flag)
	{
		this.resetRequested = flag;
	}

	/**
	 * Insert an annotation into the detail cache.
	 */
	public synchronized void putAnnotation(final HomeAnnotation annotation)
	{
		detailsDirty = true;
		detailCache.put(annotation.getId18(), annotation);
	}

	// /////////////////////////////////////////////////////////////////////////////
	// SERIALIZATION

	protected synchronized void loadFrom(final CacheReader in) throws IOException
	{
		Timber.d("Starting database load(): " + in.toString());

		// Two file layouts are read. Version 1 starts directly with the serial number and stores a
		// 2-byte record count. Later files begin with -1, then a 2-byte version, then the serial
		// number, and store a 4-byte record count.
		final byte[] i4 = new byte[4];
		final byte[] i2 = new byte[2];

		int version = 0;

		in.read(i4);
		int v = BinaryReader.readInt(i4, 0);
		if (v == -1)
		{
			in.read(i2);
			version = BinaryReader.readShort(i2, 0);
			in.read(i4);
			currentSerialNumber = BinaryReader.readInt(i4, 0);
		}
		else
		{
			version = 1;
			currentSerialNumber = v;
		}

		Timber.d("load() - Current serial number: " + currentSerialNumber);

		// The index table is read at its configured size, so the file must have been written with
		// the same idBits.
		in.read(indexTable);

		if (version == 1)
		{
			in.read(i2);
			recordCount = BinaryReader.readShort(i2, 0);
		}
		else
		{
			in.read(i4);
			recordCount = BinaryReader.readInt(i4, 0);
		}

		// Extra headroom of 100 slots lets records be inserted before the array needs to grow.
		records = new byte[recordCount + 100][];
		for (int i = 0; i < recordCount; i++)
		{
			int recordSize = in.readLength();
			records[i] = new byte[recordSize];
			in.read(records[i]);
		}

		overflowSize = in.readLength();
		overflowBuffer = new byte[overflowSize];
		in.read(overflowBuffer);

		in.read(i2);
		int pageCount = BinaryReader.readShort(i2, 0);
		pages = new byte[pageCount][];
		for (int p = 0; p < pages.length; p++)
		{
			pages[p] = new byte[14000];
			in.read(pages[p]);
		}

		dirty = false;

		Timber.d("Finished database load(): " + pageCount + " " + pages.length);

	}

	protected synchronized void saveTo(final CacheWriter out) throws IOException
	{
		// VERSION 2+
		out.write(BinaryReader.writeInt(-1, null, 0));
		out.write(BinaryReader.writeShort(2, null, 0));

		out.write(BinaryReader.writeInt(currentSerialNumber, null, 0));

		out.write(indexTable);

		out.write(BinaryReader.writeInt(recordCount, null, 0));

		for (int i = 0; i < recordCount; i++)
		{
			// Only the used part of each record is written, which is the 6-byte header plus 3
			// bytes per serial. Trailing capacity is dropped and reloaded at its exact length.
			int numAnnotations = BinaryReader.readShort(records[i], 4);
			out.write(records[i], 0, 6 + numAnnotations * 3);
		}

		out.write(overflowBuffer, 0, overflowSize);

		out.write(BinaryReader.writeShort(pages.length, null, 0));
		for (int p = 0; p < pages.length; p++)
		{
			out.write(pages[p]);
		}

		dirty = false;
	}

	// GEOCODING METHODS:

	public static int fractionBits(double d)
	{
		// Converts the fractional part to 16-bit fixed point, rounded. A value that rounds up to
		// 65536 has bit 16 set, so its sub-cell index becomes 32, which the region search skips.
		return (int) Math.floor((d - Math.floor(d)) * (double) 65536 + .5);
	}

	protected List<Integer> findKeysInRegion(CoordinateRegion region)
	{
		List<Integer> keysOut = new ArrayList<Integer>();

		double latMin = region.getMinLatitude();
		double lngMin = region.getMinLongitude();
		double latMax = region.getMaxLatitude();
		double lngMax = region.getMaxLongitude();

		int latIntMin = (int) Math.floor(latMin);
		int lngIntMin = (int) Math.floor(lngMin);
		int latIntMax = (int) Math.floor(latMax);
		int lngIntMax = (int) Math.floor(lngMax);

		for (int latInt = latIntMin; latInt <= latIntMax; latInt++)
		{
			for (int lngInt = lngIntMin; lngInt <= lngIntMax; lngInt++)
			{
				int keyBase = cellKey(latInt, lngInt);

				int xMin, xMax, yMin, yMax;

				// Only the edge cells of the region are clipped to the region's fractional bounds;
				// inner cells cover the full 0 to 31 range.
				if (latInt == latIntMin)
				{
					yMin = ((fractionBits(latMin) & ~0x000007FF) >> 11);
					if (latInt == latIntMax)
						yMax = ((fractionBits(latMax) & ~0x000007FF) >> 11);
					else
						yMax = 0x0000001F;
				}
				else
				{
					yMin = 0;
					if (latInt == latIntMax)
						yMax = ((fractionBits(latMax) & ~0x000007FF) >> 11);
					else
						yMax = 0x0000001F;
				}

				if (lngInt == lngIntMin)
				{
					xMin = ((fractionBits(lngMin) & ~0x000007FF) >> 11);
					if (lngInt == lngIntMax)
						xMax = ((fractionBits(lngMax) & ~0x000007FF) >> 11);
					else
						xMax = 0x0000001F;
				}
				else
				{
					xMin = 0;
					if (lngInt == lngIntMax)
						xMax = ((fractionBits(lngMax) & ~0x000007FF) >> 11);
					else
						xMax = 0x0000001F;
				}

				for (int y = yMin; y <= yMax; y++)
				{
					// These masks drop sub-cell indices above 31, which can come from fractions
					// that round up to a whole degree.
					if ((y & 0x0000001F) != y)
					{
						continue;
					}

					for (int x = xMin; x <= xMax; x++)
					{
						if ((x & 0x0000001F) != x)
						{
							continue;
						}

						int candidateKey = keyBase | (x << 16) | (y << 21);

						if (hasRecord(candidateKey))
						{
							keysOut.add(Integer.valueOf(candidateKey));
						}
					}
				}
			}
		}

		return keysOut;
	}

	// Add a new, empty record to the index.
	protected int insertRecord(final int key)
	{
		// Already has one there, bub.
		if (findRecordIndex(key) >= 0)
		{
			return -1;
		}

		// Note: IT IS IMPERATIVE that the insertion be kept ordered.
		// So, using the retrieval code, find the right slot for an insert:

		final int index = -findRecordIndex(key) - 1;

		if (recordCount == records.length)
		{
			// Need to engrow the records.
			synchronized (this)
			{
				byte[][] newRecords = new byte[records.length + 100][];
				System.arraycopy(records, 0, newRecords, 0, recordCount);
				records = newRecords;
			}
		}

		synchronized (this)
		{
			// Make a new record at this spot:
			byte[] record = new byte[6 + 4 * 6];
			BinaryReader.writeInt(key, record, 0);
			BinaryReader.writeShort(0, record, 4);

			// Make the space necessary:
			System.arraycopy(records, index, records, index + 1, recordCount - index);
			records[index] = record;

			recordCount++;
		}

		dirty = true;
		return index;
	}

	/**
	 * Freed serials are reused last-in first-out from the overflow buffer; only when it is empty
	 * is a new page made.
	 */
	public int allocateSerial()
	{
		if (overflowSize >= 3)
		{
			overflowSize -= 3;
			return BinaryReader.readInt24(overflowBuffer, overflowSize);
		}
		else
		{
			synchronized (this)
			{
				// Create ANOTHER page:
				byte[] newPage = new byte[14000];
				int pageIndex = pages.length;

				byte[][] newPages = new byte[pageIndex + 1][];
				System.arraycopy(pages, 0, newPages, 0, pageIndex);
				newPages[pageIndex] = newPage;
				pages = newPages;

				// Grow overflow buffer, as necessary:
				if (overflowBuffer.length < 3000)
					overflowBuffer = new byte[3 * 1000];
				// A new page brings 1000 serials, numbered from 1000 times its page index, so page
				// 3 supplies serials 3000 to 3999.
				int startAt = 1000 * pageIndex;
				for (int i = 0; i < 1000; i++)
				{
					BinaryReader.writeInt24(startAt + i, overflowBuffer, overflowSize);
					overflowSize += 3;
				}

				dirty = true;
			}
			// Take one of the serials that were just added.
			return allocateSerial();
		}
	}

	/**
	 * Each entry takes 14 bytes of a page: 3-byte listing ID, 4-byte record key, 2-byte beds,
	 * 2-byte baths and 3-byte sqft, so a 14000-byte page holds exactly 1000 entries. Serial 2500
	 * lands in page 2 at byte 7000.
	 */
	public synchronized int addEntry(final int listingId, final int cellKey, final int bedsBucket, final int bathsBucket,
			final int sqftBucket)
	{
		int index = allocateSerial();

		int pageOffset = index * 14;
		int pageIndex = pageOffset / 14000;
		pageOffset %= 14000;

		byte[] page = pages[pageIndex];
		BinaryReader.writeInt24(listingId, page, pageOffset + 0);
		BinaryReader.writeInt(cellKey, page, pageOffset + 3);
		BinaryReader.writeShort(bedsBucket, page, pageOffset + 7);
		BinaryReader.writeShort(bathsBucket, page, pageOffset + 9);
		BinaryReader.writeInt24(sqftBucket, page, pageOffset + 11);
		// The listing ID is multiplied by 3 to index the table, so it must be below 1 << idBits or
		// this write runs past the end.
		BinaryReader.writeInt24(index, indexTable, 3 * listingId);

		byte[] record = getRecord(cellKey);
		int count = BinaryReader.readShort(record, 4);

		// By my calculations, this is how much storage is available:
		int availableCount = (record.length - 6) / 3;
		// The record grows by doubling until a free 3-byte slot exists; a fresh 30-byte record
		// holds 8 serials, then 24 after one doubling.
		while (count >= availableCount)
		{
			// The record array may have been reallocated or shifted by inserts, so the slot is
			// looked up again before the grown record is stored back.
			int recIndex = findRecordIndex(cellKey);
			if (recIndex < 0)
			{
				recIndex = insertRecord(cellKey);
			}
			// Double the size:
			byte[] twice = new byte[record.length * 2];
			System.arraycopy(record, 0, twice, 0, record.length);
			record = twice;
			records[recIndex] = record;
			dirty = true;
			availableCount = (record.length - 6) / 3;
		}

		pageOffset = 6 + count * 3;
		BinaryReader.writeInt24(index, record, pageOffset);
		BinaryReader.writeShort(count + 1, record, 4);

		dirty = true;
		return index;
	}
}
