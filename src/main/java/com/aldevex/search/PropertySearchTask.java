/*
 * Runs a property search on a background thread and reports the outcome to a SearchCallback.
 * doInBackground locks the shared GeocodeCache, has prepareFilters turn the FilterCriteria into
 * filter fields, and has collectCandidateIds scan binary cache records for ids whose packed bits
 * pass coarse checks. It then loads cached annotations, fetches the missing ones from the web
 * service, and passes the whole list through filterAnnotations for exact checks. The fields set by
 * prepareFilters are shared by both passes, so it must run first. Brand subclasses loaded by
 * create can steer results through resolveCriteria and the accept and reject hooks.
 */
package com.aldevex.search;

import android.os.AsyncTask;

import com.aldevex.FilterCriteria;
import com.aldevex.config.BrandConfig;
import com.aldevex.http.BaseWebService;
import com.aldevex.http.GeocodeDetailWebService;
import com.aldevex.listingstate.FavoritesManager;
import com.aldevex.listingstate.SessionManager;
import com.aldevex.util.CancelHandle;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONTokener;
import timber.log.Timber;

/**
 * Implements CancelHandle so that fetchAnnotations can hand this task to the web service, tying
 * the network call to this task's cancellation.
 */
public class PropertySearchTask extends AsyncTask<FilterCriteria, Void, List<HomeAnnotation>> implements CancelHandle {
	private SearchCallback listener;
	/**
	 * Parses open house dates as whole calendar days, so each parsed time is local midnight of
	 * that day.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	/**
	 * Set only by the catch in doInBackground; onPostExecute checks it before anything else, so a
	 * failure is never reported as a page.
	 */
	private Exception error;
	/**
	 * Caps the candidate keys collected by collectCandidateIds; going past it abandons the search
	 * rather than truncating it.
	 */
	private int pageLimit = 400;
	/**
	 * Caps how many matches filterAnnotations keeps; create lowers it to pageLimit when the zoom
	 * level setting is on.
	 */
	private int maxResults = PropertyMapSearch.getMaxPlaces(); // note: may be replaced in create()
	protected GeocodeCache db;

	/**
	 * Null means no id filter. Entries that failed to parse hold -1.
	 */
	protected int[] mlsIds;
	protected double west,south,east,north;
	protected CoordinateRegion region;
	protected ArrayList<Integer> statusCodes;
	protected ArrayList<Integer> typeCodes;
	protected Set<String> requiredFeatures;
	protected Set<String> dateFields;
	protected Set<String> rangeFilters;
	protected Map<String,Map<String,List<String>>> optionFilters;
	/**
	 * Bucket indexes into the GeocodeCache range tables, compared against the packed bits of each
	 * cache record; -1 means that side is unbounded.
	 */
	protected int priceMinIndex = -1;
	protected int priceMaxIndex = -1;
	protected int sqftMinIndex = -1;
	protected int sqftMaxIndex = -1;
	protected int yearMinIndex = -1;
	protected int yearMaxIndex = -1;
	protected int bedroomsIndex = -1;
	protected int bathroomsIndex = -1;
	/**
	 * Exact bounds used by filterAnnotations; the Integer MIN and MAX values act as unbounded
	 * sentinels and are compared for equality before use.
	 */
	protected int minPrice = Integer.MIN_VALUE;
	protected int maxPrice = Integer.MAX_VALUE;
	protected int minSqft = Integer.MIN_VALUE;
	protected int maxSqft = Integer.MAX_VALUE;
	protected int minYear = Integer.MIN_VALUE;
	protected int maxYear = Integer.MAX_VALUE;
	protected int minBedrooms = Integer.MIN_VALUE;
	protected int minBathrooms = Integer.MIN_VALUE;
	/**
	 * Stored as doubles but seeded with the Integer limits, because filterAnnotations tests for
	 * those same sentinel values.
	 */
	protected double minAcres = Integer.MIN_VALUE;
	protected double maxAcres = Integer.MAX_VALUE;
	protected boolean includeContingent = false;
	/**
	 * Each of these three flags is either -1, meaning ignore, or the exact bit value a record must
	 * carry to pass.
	 */
	protected int statusCode = -1;
	protected int subtypeFlag = -1;
	protected int primaryFlag = -1;
	/**
	 * Epoch milliseconds; a listing must be newer than this, and any negative value disables the
	 * check.
	 */
	protected long listedAfter = -1;
	protected long openHouseStart = -1;
	protected long openHouseEnd = -1;
	protected HomeOptions.OpenHouseType openHouseType = HomeOptions.OpenHouseType.BOTH;
	
	/**
	 * Set when either pageLimit or maxResults is hit; onPostExecute then reports the search as
	 * cancelled.
	 */
	private boolean limitReached;
	protected FilterCriteria criteria;
	
	protected PropertySearchTask() {
		// no-op
	}
	
	/**
	 * Builds a task bound to the given cache; the caller must still set a listener and execute the
	 * task with one FilterCriteria.
	 */
	public static PropertySearchTask create(GeocodeCache db) {
		BrandConfig config = BrandConfig.getInstance();
		PropertySearchTask rc = null;
		// if brand specific subclass exists, create instance of that. else default base class
		try {
			// The brand subclass is looked up by name under the configured brand package and needs
			// a public no-argument constructor.
			String className = String.format("%s.search.PropertyDatabaseSearchTask", config.getBrandClass());
			Class<?> searchclass = Class.forName(className);
			Constructor<?> constructor = searchclass.getConstructor();
			rc = (PropertySearchTask)constructor.newInstance();		
		} catch (Exception e) {
			// Any failure in the reflective lookup or construction falls back silently to this
			// base class.
			rc = new PropertySearchTask();
		}
		
		// set app specific data
		rc.db = db;
		
		// limit results to the page size when zoom level enhancements are enabled
		if (config.getBoolean("mraEnableZoomLevelEnhancements")) {
			rc.maxResults = rc.pageLimit;
		}
		return rc;
	}
	
	// hook for subclasses; the default returns the criteria unchanged
	protected FilterCriteria resolveCriteria(FilterCriteria criteria){
		return criteria;
	}
	
	/**
	 * Fetches home annotation data for a list of keys from the web service and stores it in the cache
	 * @param keys List of integers (IDs)
	 * @return A list of HomeAnnotations
	 * @throws Exception
	 */
	private List<HomeAnnotation> fetchAnnotations(List<Integer> keys)
	throws Exception {
		// The cache's current serial number goes to the web service; each returned annotation is
		// then written into the cache so later searches find it locally.
		BaseWebService<List<Integer>, JSONTokener, Void, List<HomeAnnotation>> ws = new GeocodeDetailWebService(db.getCurrentSerialNumber());
		ws.setCancelHandle(this);
		List<HomeAnnotation> annotations = ws.executeSync(keys);
		// A null reply is passed through to the caller unchanged, and nothing is cached for it.
		if (annotations != null) {
			for (HomeAnnotation ha:annotations) {				
				db.putAnnotation(ha);
			}
		}
		return annotations;
	}		
	
	/**
	 * Returns ids to load, or null when more than pageLimit keys were taken, with limitReached
	 * set. A rejectsKey of true takes a record with no bit checks.
	 */
	private List<Integer> collectCandidateIds(FilterCriteria criteria) throws IOException {
		// A set, so an id reached through more than one region block is loaded only once.
		Set<Integer> keys = new HashSet<Integer>();
		// collect keys to pull from cache.  also do initial filtering based on geography
		int wd = (int)Math.floor(this.west);
		int sd = (int)Math.floor(this.south);
		int ed = (int)Math.floor(this.east);
		int nd = (int)Math.floor(this.north);
		
		List<CoordinateRegionPolygon> polygons = criteria.getPolygons();
		byte[] rb = null;
		
		List<Integer> regionKeys = db.findKeysInRegion(this.region);
		int count = 0;
		for (int i=0; i < regionKeys.size() && isCancelled() == false; i++) {
			int key = regionKeys.get(i);
			rb = db.getRecord(key);
			// Blocks with an empty record hold no listings and are skipped.
			if (rb.length < 1)
				continue;
			
			// The low 16 bits of a key encode a one-degree block. For example, 45000 gives lng
			// 45000 % 360 - 180 = -180 and lat 45000 / 360 - 90 = 35.
			int lat = key & 0xffff;
			int lng = (lat % 360) - 180;
			lat = (lat / 360) - 90;
			
			// Record layout: a count of 3-byte page pointers at byte 4, followed by the pointers
			// themselves from byte 6.
			int num = BinaryReader.readShort(rb, 4); // # of page pointers			
			
			// Fractional edge bounds apply only to blocks whose decoded lat equals the floored
			// west or east, or whose lng equals the floored south or north. Interior blocks keep
			// every record.
			int wside = lat == wd? GeocodeCache.fractionBits(this.west) : -1;
			int eside = lat == ed? GeocodeCache.fractionBits(this.east) : -1;
			int sside = lng == sd? GeocodeCache.fractionBits(this.south) : -1;
			int nside = lng == nd? GeocodeCache.fractionBits(this.north) : -1;
			
			for (int k=0; k < num && isCancelled() == false; k++) {
				// Records are 14 bytes and a page holds 1000 of them. A pointer value of 1500
				// gives byte 21000, which is page 1 at offset 7000.
				int pointer = BinaryReader.readInt24(rb, 6+(k*3)) * 14;
				int page = pointer / 14000;
				pointer = pointer % 14000;
							
				// get page data and pull out record
				byte[] pb = db.getPage(page);
				// Each record holds the id in bytes 0 to 2, the fixed-point offsets px and py at
				// bytes 7 and 9, and packed filter bits at bytes 11 to 13.
				int mls = BinaryReader.readInt24(pb, pointer + 0);
				int px = BinaryReader.readShort(pb, pointer + 7); // latitude fixed value
				int py = BinaryReader.readShort(pb, pointer + 9); // longitude fixed value
				int bits = BinaryReader.readInt24(pb, pointer + 11); // price,size,type,etc								
				
				// check if record is in search criteria
				if ((wside!=-1 && px < wside) || 
					(eside!=-1 && eside < px) ||
					(sside!=-1 && py < sside) || 
					(nside!=-1 && nside < py)) {
					continue;
				}
				
				// a true result keeps the key without applying the bit filters below
				if (rejectsKey(criteria, mls, bits) == false) {
					// unpack bits
					int typebits = bits;
					// Optional leading bits are consumed in a fixed order: the open house bit if
					// the cache has that option, then the status bit, then the status field, then
					// the featured bit if present.
					int openbit = typebits >> 0 & 0x01;
					if (db.isOpenHouseOption()) {
						if ((this.primaryFlag != -1) && (this.primaryFlag!=openbit))
							continue;
						typebits = typebits >> 1;
					}
					int statusbit = typebits >> 0 & 0x01;
					if ((this.statusCode != -1) && (this.statusCode!=statusbit))
						continue;					
					
					typebits = typebits >> 1;		
					
					// The status field width comes from the cache. With 2 bits the mask is (1 <<
					// 2) - 1 = 3, so status codes 0 to 3 are read before the field is shifted
					// away.
					int statusField = (1 << db.getActiveOrSoldBits());
					int statuscode = (statusField-1) & typebits;
					if ((this.statusCodes != null) && (this.statusCodes.contains(statuscode) == false)) {
						continue;
					}
					typebits = typebits >> db.getActiveOrSoldBits();				
					
					if (db.hasFeatured()) {
						int subtypebit = typebits >> 0  & 0x01;
						if ((this.subtypeFlag != -1) && (this.subtypeFlag != subtypebit))
							continue;
						typebits = typebits >> 1;
					}
			
					// After the optional bits, the field holds year bucket in bits 0 to 2, sqft in
					// 3 to 5, type in 6 to 8, baths in 9 to 10, beds in 11 to 12 and price in 13
					// to 15.
					int typecode = typebits >> 6 & 0x07;
					if ((this.typeCodes != null) && (this.typeCodes.contains(typecode) == false)) {
						continue;
					}

					// check price range
					int pr = typebits >> 13 & 0x07;
					if ((priceMinIndex!=-1) && (pr < priceMinIndex))
						continue;
					if ((priceMaxIndex!=-1) && (priceMaxIndex < pr))
						continue;				
					// check bedroom range
					int bd = typebits >> 11 & 0x03;
					if ((bedroomsIndex!=-1) && (bd < bedroomsIndex))
						continue;
					// check bathroom range
					int ba = typebits >> 9 & 0x03;
					if ((bathroomsIndex!=-1) && (ba < bathroomsIndex))
						continue;

					// check sqft range
					int sr = typebits >> 3 & 0x07;
					if ((sqftMinIndex!=-1) && (sr < sqftMinIndex))
						continue;
					if ((sqftMaxIndex!=-1) && (sqftMaxIndex < sr))
						continue;				
					// check yearbuilt range
					int yr = typebits >> 0 & 0x07;
					if ((yearMinIndex!=-1) && (yr < yearMinIndex))
						continue;
					if ((yearMaxIndex!=-1) && (yearMaxIndex < yr))
						continue;				
					
					// convert the fixed point offsets back to coordinates for the polygon test
					if ((polygons != null) && (polygons.isEmpty() == false)) {
						// The polygon test runs only on records that already passed the cheaper
						// bit checks.
						if (!CoordinateRegionPolygon.containsPoint(polygons, GeocodeCache.fixedToDouble(lat, px), GeocodeCache.fixedToDouble(lng, py)))
							continue;
					}
					if (acceptsKey(criteria, statuscode, typecode) == false)
						continue;
				}

				// The count grows with every record taken, including an id already in the set, so
				// duplicates also count toward pageLimit.
				keys.add(mls);
				
				count++;
				// The 401st record taken with the default limit of 400 ends the scan, and no
				// partial list is returned.
				if (count > this.pageLimit) {
					this.limitReached = true;
					return null;
				}
			} // handle 0..num page pointers
		} // handle 0..num matching lat&block
		
		return new ArrayList<Integer>(keys);
	}
	
	public void setListener(SearchCallback callback) {
		this.listener = callback;
	}
	
	protected boolean acceptsKey(FilterCriteria criteria, int statusCode, int typeCode) {
		// default behavior
		return true;
	}

	protected boolean acceptsAnnotation(FilterCriteria criteria, HomeAnnotation ha) {
		// default behavior is we are a match
		return true;
	}
	
	protected boolean rejectsKey(FilterCriteria criteria, int pid, int typebits) {
		// default behavior: the key goes through the regular filters
		return false;
	}

	protected boolean rejectsAnnotation(FilterCriteria criteria, HomeAnnotation ha) {
		// default behavior: the annotation goes through the regular filters
		return false;
	}
	
	/**
	 * A field missing from the annotation fails the match, but a field with no range in the
	 * criteria passes. An empty field set always matches.
	 */
	protected boolean matchesRangeFilters(Set<String> fields, FilterCriteria criteria, HomeAnnotation anno) {
		for (String field:fields) {
			if (anno.hasDoubleExtra(field) == false)
				return false;
			
			RangeValue rv = criteria.getRangeValue(field);
			if ((rv == null) || (rv.contains(anno.getDoubleExtra(field)) == true)) {
				// no criteria for range value, or the value exists in criteria range				
				continue;
			}
			
			return false;
		}
		return true;
	}
	
	// compare boolean fields of the criteria with the annotation
	protected boolean matchesBooleanFilters(Set<String> fields, FilterCriteria criteria, HomeAnnotation anno) {
		// A missing field fails at once, as does a present mismatch.
		boolean rc = true;
		for (String field:fields) {
			if (anno.hasBooleanExtra(field) == false){
				return false;
			}

			if(criteria.isBooleanFilter(field) == anno.getBooleanExtra(field)){
				rc = true;
				continue;
			}

			//anno field exists but not expected value
			return false;
		}
		// With no fields at all the loop never runs and the method returns true.
		return rc;
	}
	
	// require the annotation's date to be after the criteria date for each field
	protected boolean matchesDateFilters(Set<String> fields, FilterCriteria criteria, HomeAnnotation anno) {
		// Each field must exist on the annotation, the criteria date must be non-null and after
		// the epoch, and the annotation's date must be strictly later. Any miss stops the loop.
		boolean rc = true;
		
		for (String field:fields) {
			Date target=null;
			Date listed=null;
					
			if (anno.hasDateExtra(field) == true) {
				target = criteria.getDateFilter(field);			
				if ((target!=null) && (target.getTime() > 0)) {
					listed = anno.getDateExtra(field);					
					if ((listed!=null) && (listed.after(target)))
						rc = true;
					else
						rc = false;
				} else {
					// no usable date in criteria for this field
					rc = false;
				}
			} else {
				// anno does not have value
				return false;
			}

			if (rc == false)
				break;
		}
		return rc;
	} 

	// generate optionFilters for later use
	protected Map<String,Map<String,List<String>>> buildOptionFilters(FilterCriteria criteria) {
		// Returns null when the criteria name no option fields or every named field has an empty
		// list; matchesOptionFilters treats null as a match.
		Map<String,Map<String,List<String>>> filters = null;
		Set<String> fieldNames = criteria.getOptionFieldNames();
		
		if (fieldNames.isEmpty() == false) {
			filters = new HashMap<String,Map<String,List<String>>>();
			
			for (String field:fieldNames) {
				ArrayList<OptionItem> items = criteria.getOptionsFor(field);
				if (items.isEmpty())
					continue;
				
				Map<String,List<String>> fd = new HashMap<String,List<String>>();
				filters.put(field, fd);
				for (OptionItem oi:items) {
					// prefix match type to key, so we can tell later on which is needed
					String key = oi.getName();
					if (oi.getMatchType()==OptionItem.MatchType.ALL) {
						// For example, two ALL items named "pool" with values a and b produce the
						// entry "&pool" mapped to [a, b] under that field.
						key = "&"+key;
					} else {
						key = "|"+key; // use 'or' logic for filter
					}
					List<String> values = fd.get(key);
					if (values==null) {
						values = new ArrayList<String>();
						fd.put(key, values);
					}
					values.add(oi.getValue());
				}
			}
		}
		return filters;
	}
	
	/**
	 * Every field in the map must have a non-empty list on the annotation, and every prefixed key
	 * group under it must match through matchesOptionValues.
	 */
	protected boolean matchesOptionFilters(Map<String,Map<String,List<String>>> fieldFilters, HomeAnnotation ha) {
		if (fieldFilters != null) {
			for (String field:fieldFilters.keySet()){
				// match values for each field
				Map<String,List<String>> values = fieldFilters.get(field);
				// create error case, fail and return false if we run into this
				List<String> items = ha.getListExtra(field);
				if ((items == null) || (items.isEmpty())){
					return false;
				}
				int tested = values.keySet().size();
				for (String key:values.keySet()) {
					boolean all = (key.charAt(0)=='&');
					// key is prefixed with match type
					List<String> opts = values.get(key);
					boolean contained = matchesOptionValues(opts, items, all);
					if (contained == false) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * In all mode the loop stops at the first missing value and returns false; in any mode it
	 * stops at the first hit. An empty expects list returns false.
	 */
	protected boolean matchesOptionValues(List<String> expects, List<String> items, boolean matchAll) {
		boolean rc = false;
		for (String value:expects) {
			rc = items.contains(value);
			// if match is all needed, don't fail early
			if (((matchAll==true) && (rc == false)) ||
				((matchAll==false) && (rc==true)))
				break;
		}
		return rc;
	}

	/**
	 * Linear scan; the id lists built by prepareFilters are short, one entry per selected option.
	 */
	protected boolean containsId(int[] list, int expect) {
		for (int i:list) {
			if (i == expect)
				return true;
		}
		return false;
	}
	
	protected void prepareFilters(FilterCriteria criteria) {
		// Must run before collectCandidateIds and filterAnnotations, which read every field set
		// here.
		this.region = criteria.getRegion();
		west = region.getWest();
		south = region.getSouth();
		east = region.getEast();
		north = region.getNorth();
		
		List<CoordinateRegionPolygon> polygons = criteria.getPolygons();
		// The box covering all polygons is intersected with the region. For example, a region from
		// west 10 to east 20 and polygons from 15 to 25 leave west 15 and east 20.
		if ((polygons != null) && (polygons.isEmpty() == false)) {
			// calculate total poly bounding box and modify west,south,east,north
			boolean first = true;
			double poly_west=0,poly_south=0,poly_east=0,poly_north=0;
			for (CoordinateRegionPolygon poly:polygons) {
				if (first == true || poly.getWest() < poly_west)
					poly_west = poly.getWest();
				if (first == true || poly.getEast() > poly_east)
					poly_east = poly.getEast();
				if (first == true || poly.getSouth() < poly_south)
					poly_south = poly.getSouth();
				if (first == true || poly.getNorth() > poly_north)
					poly_north = poly.getNorth();
				first = false;
			}
			
			// set west, east, south, & north based on overlap between these values
			this.west = Math.max(west, poly_west);
			this.east = Math.min(east, poly_east);
			this.south = Math.max(south, poly_south);
			this.north = Math.min(north, poly_north);
			
			// recalculate new bounding region here
			region = new CoordinateRegionMinMax(west,south,east,north);
		}
		
		// A null code list means no restriction on that field.
		statusCodes = getStatusCodes(criteria);
		typeCodes = getPropertyTypeCodes(criteria);
		statusCode = getForeclosureStatusCode(criteria);
		if (criteria.isSubtypeOnly())
			subtypeFlag = 1;
		includeContingent = criteria.isFlagSet(PropertyField.CONTINGENCY);

		// The price bounds fall back to the rent range when no price range is set, so one pair of
		// fields serves both.
		int code = -1;
		RangeValue range = criteria.getRange(PropertyField.PRICE);
		if (range == null)
			range = criteria.getRange(PropertyField.RENT);
		if (range != null) {
			minPrice = range.getMin();
			if (minPrice != Integer.MIN_VALUE) {
				// Each bound maps to the bucket that holds it, so the coarse bit pass keeps whole
				// buckets and the exact pass in filterAnnotations trims within them.
				code = GeocodeCache.priceRanges.indexOfRange(minPrice);
				priceMinIndex = code;
			}
			maxPrice = range.getMax();
			if (maxPrice != Integer.MAX_VALUE) {
				code = GeocodeCache.priceRanges.indexOfRange(maxPrice);
				priceMaxIndex = code;					
			}
		}

		range = criteria.getRange(PropertyField.SQR_FOOTAGE);
		if (range != null) {
			minSqft = range.getMin();
			if (minSqft != Integer.MIN_VALUE) {
				code = GeocodeCache.sqftRanges.indexOfRange(minSqft);	
				sqftMinIndex = code;						
			}
				
			maxSqft = range.getMax();
			if (maxSqft != Integer.MAX_VALUE) {
				code = GeocodeCache.sqftRanges.indexOfRange(maxSqft);
				sqftMaxIndex = code;
			}		
		}

		range = criteria.getRange(PropertyField.YEAR_BUILT);
		if (range != null) {
			minYear = range.getMin();
			if (minYear != Integer.MIN_VALUE) {
				code = GeocodeCache.yearBuiltRanges.indexOfRange(minYear);	
				yearMinIndex = code;
			}
			maxYear = range.getMax();
			if (maxYear != Integer.MAX_VALUE) {
				code = GeocodeCache.yearBuiltRanges.indexOfRange(maxYear);
				yearMaxIndex = code;					
			}

		}
		range = criteria.getRange(PropertyField.BEDROOMS);
		if (range != null) {
			minBedrooms = range.getMin();
			if (minBedrooms != Integer.MIN_VALUE) {
				code = GeocodeCache.bedroomRanges.indexOfRange(minBedrooms);					
				bedroomsIndex = code;
			}
		}
		range = criteria.getRange(PropertyField.BATHROOMS);
		if (range != null) {					
			minBathrooms = range.getMin();
			if (minBathrooms != Integer.MIN_VALUE) {
				code = GeocodeCache.bathroomRanges.indexOfRange(minBathrooms);
				bathroomsIndex = code;
			}
		}
		
		// The acre bounds fall back to lot size when no acre range is set.
		range = criteria.getRange(PropertyField.ACRES);
		if (range == null)
			range = criteria.getRange(PropertyField.LOT_SIZE);
		if (range != null) {
			minAcres = range.getMinDouble();
			maxAcres = range.getMaxDouble();
		}
		
		// Open house filtering needs both the cache option and a criteria filter; primaryFlag then
		// requires the packed open house bit to be 1.
		if ((db.isOpenHouseOption()) && (criteria.hasOpenHouseFilter())) {
			primaryFlag = 1; // open house flag stored in first bit
			openHouseType = criteria.getOpenHouseType();
			// open houses from the start of today on
			Calendar today = Calendar.getInstance();
			today.set(Calendar.HOUR_OF_DAY, 0);
			today.set(Calendar.MINUTE, 0);
			today.set(Calendar.SECOND, 0);
			today.set(Calendar.MILLISECOND, 0);
			openHouseStart = today.getTimeInMillis();
			openHouseEnd = Long.MAX_VALUE;
		}
		
		OptionItem selected = criteria.getItem(PropertyField.LISTING_DATE);
		if (selected != null) {
			// The 24L keeps the product in long arithmetic. For example, 7 days gives 604,800,000
			// ms, while 25 days already exceeds the int range.
			listedAfter = System.currentTimeMillis() - (selected.getDaysAgo() * 24L*60*60*1000);
		} else {	
			listedAfter = criteria.getTimestamp(PropertyField.LISTING_DATE);
		}
		List<OptionItem> mls_ids = criteria.getOptions(PropertyField.MLS_ID);
		if ((mls_ids != null) && (mls_ids.isEmpty() == false)) {
			mlsIds = new int[mls_ids.size()];
			for (int i=0; i < mls_ids.size(); i++) {
				try {
					// An id that fails to parse becomes -1.
					mlsIds[i] = Integer.parseInt(mls_ids.get(i).getValue());
				} catch (NumberFormatException e) {
					mlsIds[i] = -1;
				}
			}
		}

		requiredFeatures = criteria.getRequiredFeatures();
		dateFields = criteria.getDateFields();
		rangeFilters = criteria.getRangeFields();
		optionFilters = buildOptionFilters(criteria);
		
	}
	
	@Override
	protected void onPostExecute(List<HomeAnnotation> result) {
		if (listener != null) {
			if (error != null) {
				listener.onSearchFailed(criteria,error);
			} else {
				if (limitReached == true) {
					listener.onSearchCancelled(criteria);
				} else {
					listener.onSearchPageLoaded(criteria, result, result.size());
				}
			}
		}
		
	}

	@Override
	protected void onCancelled() {
		if (listener != null)
			listener.onSearchCancelled(criteria);
	}

	
	/**
	 * Maps the selected status options to config codes through their values, dropping unknown
	 * values and negative codes.
	 */
	protected ArrayList<Integer> getStatusCodes(FilterCriteria criteria) {
		BrandConfig config = BrandConfig.getInstance();		
		OptionList statusList = config.getOptionList("mraFilterPropertyStatusList");
		
		if (statusList == null) 
			return null;
		
		int size = 0;
		ArrayList<OptionItem> selected = criteria.getOptions(PropertyField.PROPERTY_STATUS);				
		
		if (selected != null) 
			size = selected.size();
		
		if (size > 0) {
			ArrayList<Integer> statusCodes = new ArrayList<Integer>(size);
			if (selected != null) {
				for (OptionItem ot:selected) {
					OptionItem oi = statusList.findByValue(ot.getValue());
					if (oi == null) continue;
					int code = oi.getCode();
					if (code < 0) continue;
					statusCodes.add(code);
				}
			}
			// An empty result becomes null so that collectCandidateIds applies no status
			// restriction at all.
			return (statusCodes.size()==0)? null : statusCodes;
		}
		return null;
	}
	
	/**
	 * Same mapping as getStatusCodes, but over the property type list; null again means no
	 * restriction.
	 */
	protected ArrayList<Integer> getPropertyTypeCodes(FilterCriteria criteria) {
		BrandConfig config = BrandConfig.getInstance();		
		OptionList typeList = config.getOptionList("mraPropertyTypeList");
		
		if (typeList == null) 
			return null;
		
		int size = 0;
		ArrayList<OptionItem> selected = criteria.getOptions(PropertyField.PROPERTY_TYPE);				
		
		if (selected != null) 
			size = selected.size();
		
		if (size > 0) {
			ArrayList<Integer> typeCodes = new ArrayList<Integer>(size);
			if (selected != null) {
				for (OptionItem ot:selected) {
					OptionItem oi = typeList.findByValue(ot.getValue());
					if (oi == null) continue;
					int code = oi.getCode();
					if (code < 0) continue;
					typeCodes.add(code);
				}
			}
			return (typeCodes.size()==0)? null : typeCodes;
		}
		return null;
	}

	/**
	 * An explicit foreclosure filter decides alone; otherwise the result is 1 when any selected
	 * status maps to a FORECLOSURE type in the config list.
	 */
	protected int getForeclosureStatusCode(FilterCriteria criteria) {
		boolean foreclosure = criteria.hasFilter(PropertyField.FORECLOSED);
		if (foreclosure == true) {
			if (criteria.isFlagSet(PropertyField.FORECLOSED) == true) {
				return 1;
			}
			return -1;
		}
			
		BrandConfig config = BrandConfig.getInstance();		
		OptionList statusList = config.getOptionList("mraFilterPropertyStatusList");
		
		// restrict on specified status list from the filter option
		ArrayList<OptionItem> selected = criteria.getOptions(PropertyField.PROPERTY_STATUS);				
		if ((statusList == null) || (selected == null)) 
			return -1;

		for (OptionItem item:selected) {
			OptionItem oi = statusList.findByValue(item.getValue());
			if (oi == null) continue;
			HomeOptions.PropertyStatus status = HomeOptions.PropertyStatus.fromString(oi.getType());
			if (status == HomeOptions.PropertyStatus.FORECLOSURE)
				return 1;
		}
		
		return -1;
	}
	
	@Override
	protected List<HomeAnnotation> doInBackground(FilterCriteria... args) {
		this.criteria = args[0];
		List<HomeAnnotation> result = null;
		
		try {
				
			// Locking the shared cache keeps tasks that use the same instance from running at
			// once, and the database is reopened inside the lock if it was closed.
			synchronized (db) {
				if (db.isOpen() == false)
					db.openDatabase(); // reopen if neeeded
				
				FilterCriteria criteria = this.criteria;
				resolveCriteria(criteria);
				prepareFilters(criteria);
				
				List<Integer> keys = collectCandidateIds(criteria);
	
				// A cancelled or over-limit scan returns before any annotation is loaded or
				// fetched.
				if (isCancelled() == true)
					return null;
				if( limitReached )
					return null;
				
				// No candidates yields an empty list, not null, so onPostExecute reports an empty
				// page.
				if ((keys == null) || (keys.size() < 1))
					return new ArrayList<HomeAnnotation>(0);
				
				// first get annotations out of database
				List<HomeAnnotation> annotations = new ArrayList<HomeAnnotation>(keys.size());			
				List<Integer> missing = new ArrayList<Integer>(keys.size());
				// Cached annotations are taken first, and only the ids missing from the cache go
				// to the network.
				for (int i=0; (i < keys.size()) && (isCancelled() == false); i++) {
					int mls = keys.get(i);
					HomeAnnotation ha = db.getAnnotation(mls);
					if (ha != null) {
						annotations.add(ha);
					} else {
						missing.add(mls);
					}
				}
				
				// fetch missing annotations from api and merge list with previous
				if ((missing.size()>0) && (isCancelled() == false)) {
					List<HomeAnnotation> fetched = fetchAnnotations(missing);
					if (fetched != null) {
						annotations.addAll(fetched);
					}
				}
				
				
				// apply filters as final step
				if (isCancelled() == false)
					annotations = filterAnnotations(criteria, annotations);
	
				// The listener's filterResults may replace the list, but it is skipped once
				// maxResults has been hit.
				if ((isCancelled() == false) && (limitReached == false) && (this.listener != null)) {
					annotations = this.listener.filterResults(this.criteria, annotations, annotations.size());
				}
				
				result = annotations;
				return result;
			} // synchronized db	
		} catch (Exception e) {
			Timber.e(e, "Error in searching for properties");
			this.error = e;
		}
		// Reached only after an exception; onPostExecute then reports error.
		return null;
	}
	
	/**
	 * Exact checks on full annotations, kept in input order; stops once maxResults matches are
	 * collected.
	 */
	private List<HomeAnnotation> filterAnnotations(FilterCriteria criteria, List<HomeAnnotation> annotations) {
		List<HomeAnnotation> rc = new ArrayList<HomeAnnotation>(annotations.size());
		int count = 0;

		BrandConfig config = BrandConfig.getInstance();
		FavoritesManager fm = FavoritesManager.getInstance();
		List<CoordinateRegionPolygon> polygons = criteria.getPolygons();
		
		for (HomeAnnotation anno:annotations) {
			if (isCancelled() == true)
				break;
			// The favorite flag is set on every annotation, including ones later filtered out, and
			// is false whenever no one is logged in.
			boolean fav = ((SessionManager.isLoggedIn()==true) && (fm.isFavorite(anno.getMls()) == true));
			anno.setFavorite(fav);
			
			// market specific override - a true result keeps the annotation without the filters below
			if (rejectsAnnotation(criteria, anno) == false) {
				// (for Favorited Homes) only return favorited properties
				if( criteria.isFavoritesOnly() && !anno.isFavorite() ) continue;
				if( criteria.isHiddenOnly() && !anno.isHiddenListing() ) continue;
				
				// Latitude is checked against west and east and longitude against south and north,
				// the same pairing collectCandidateIds uses for px and py.
				if (west > anno.getCoordinate().getLatitude() || east < anno.getCoordinate().getLatitude() ||
					 south > anno.getCoordinate().getLongitude() || north < anno.getCoordinate().getLongitude())
					continue;
							
				if ((polygons != null) && (polygons.isEmpty() == false)) {
					double lat = anno.getCoordinate().getLatitude();
					double lng = anno.getCoordinate().getLongitude();
					if (!CoordinateRegionPolygon.containsPoint(polygons, lat, lng))
						continue;
				}
				
				if ((minPrice != Integer.MIN_VALUE) && (minPrice > anno.getPrice()))
					continue;
				
				if ((maxPrice != Integer.MAX_VALUE) && (maxPrice < anno.getPrice()))
					continue;
				
				if ((minSqft != Integer.MIN_VALUE) && (minSqft > anno.getSqrFootage()))
					continue;
				
				if ((maxSqft != Integer.MAX_VALUE) && (maxSqft < anno.getSqrFootage()))
					continue;
				
				if ((minYear != Integer.MIN_VALUE) && (minYear > anno.getYearBuilt()))
					continue;
				
				if ((maxYear != Integer.MAX_VALUE) && (maxYear < anno.getYearBuilt()))
					continue;
				
				if ((minBedrooms != Integer.MIN_VALUE) && (minBedrooms > anno.getBedrooms()))
					continue;
				
				// The bathroom count is truncated before comparing, so 2.5 baths counts as 2 and
				// fails a minimum of 3.
				if ((minBathrooms != Integer.MIN_VALUE) && (minBathrooms > (int) anno.getBathrooms()))
					continue;
				
				if ((minAcres != Integer.MIN_VALUE) && (minAcres > anno.getAcres()))
					continue;

				if ((maxAcres != Integer.MAX_VALUE) && (maxAcres < anno.getAcres()))
					continue;
		
				// A listing with no date fails whenever a listing date filter is active.
				if (listedAfter >= 0) {
					Date listed = anno.getListingDate();						
					if ((listed==null) || (listed.getTime() <= listedAfter)) {
						continue;
					}
				}
				
				if ((primaryFlag==1) && (hasOpenHouseBetween(openHouseType, openHouseStart, openHouseEnd, anno) == false))
					continue;
				
				if ((includeContingent == false) && (anno.isContingency()==true))
					continue;
				
				if ((mlsIds != null) && (containsId(mlsIds,anno.getMlsId())==false))
					continue;
							
				if (matchesBooleanFilters(requiredFeatures, criteria, anno) == false)
					continue;
				
				if (matchesDateFilters(dateFields, criteria, anno) == false)
					continue;
				
				if (matchesRangeFilters(rangeFilters, criteria, anno) == false)
					continue;
				
				if (matchesOptionFilters(optionFilters, anno) == false)
					continue;
				
				// market specific acceptance as the last filter
				if (acceptsAnnotation(criteria,anno) == false)
					continue;
			}
			
			// Annotations that rejectsAnnotation took skip every check above but still count
			// toward maxResults.
			rc.add(anno);
			count++; // number of actual matches that may be returned			
			// stop once maxResults matches are collected
			if (count >= maxResults) {
				limitReached = true;
				break;
			}						
		}
		return rc;
	}
	
	/**
	 * Public and broker dates are each checked only when the type asks for them, and BOTH checks
	 * both. A date matches when start is at or before it and it is before end.
	 */
	protected boolean hasOpenHouseBetween(HomeOptions.OpenHouseType type, long start, long end, HomeAnnotation anno) {
		if (type == HomeOptions.OpenHouseType.PUBLIC || type == HomeOptions.OpenHouseType.BOTH){
			ArrayList<String> openHouseDates = anno.getOpenHouseDates();
			if (openHouseDates != null) {
				// look for open house after start time
				for (String dateString:openHouseDates) {
					try {
						// Strings that fail to parse are skipped, and the search moves on to the
						// next date.
						long after = this.dateFormat.parse(dateString).getTime();
						if ((start <= after) && (after < end)) {
							return true;
						}
					} catch (ParseException e) {
						// no action
					}
				}
			}
		}
		
		if (type == HomeOptions.OpenHouseType.BROKER || type == HomeOptions.OpenHouseType.BOTH){
			ArrayList<String> openHouseDates = anno.getBrokerOpenHouseDates();
			if (openHouseDates != null) {
				// look for open house after start time
				for (String dateString:openHouseDates) {
					try {
						long after = this.dateFormat.parse(dateString).getTime();
						if ((start <= after) && (after < end)) {
							return true;
						}
					} catch (ParseException e) {
						// no action
					}
				}
			}			
		}
		
		//if both didn't find open house
		return false;
	}

}
