/*
 * Runs property map searches, either as a local task or as a web service call, and caches the
 * resulting annotations between calls. doSearch is the entry point: it folds status toggles into
 * the criteria and compares them with the last criteria. From that it either starts a task or
 * replays the cached annotations to the listener. Both task paths wrap the listener in a proxy
 * that runs prepareResults (hidden-listing removal and clustering) before the listener's own
 * filter, and that stores annotations and resultCount before forwarding the loaded page.
 * searchTask, pendingCriteria, annotations and resultCount are shared across these calls;
 * annotations is volatile and replaced under the instance lock in setAnnotations.
 */
package com.aldevex.search;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.FilterCriteria;
import com.aldevex.config.BrandConfig;
import com.aldevex.http.PropertySearchWebService;
import com.aldevex.listingstate.HiddenListingsManager;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import timber.log.Timber;

public class PropertyMapSearch {

	/**
	 * Result cap applied when the criteria ask for zero results; static, so every instance shares
	 * the value set once in the static block.
	 */
	private static int maxPlaces;
	
	private static int maxFavoritePlaces;
	
	private static int maxZoomPlaces;
	
	static {
		
		// defaults
		maxPlaces = 150;
		maxFavoritePlaces = 500;
		// Only maxPlaces and maxFavoritePlaces are read from brand settings below; maxZoomPlaces
		// keeps this default.
		maxZoomPlaces = 500;
		
		BrandConfig settings = BrandConfig.getInstance();
		
		// A configured value of zero or below leaves the default in place.
		int max = settings.getIntegerValue("mraPropertyMapMaxPlaces");
		if (max > 0) maxPlaces = max;
		max = settings.getIntegerValue("mraPropertyMapMaxFavoritePlaces");
		if (max > 0) maxFavoritePlaces = max;
	
	}
	
	/**
	 * The task most recently started by either search path; isRunning and cancel look only at this
	 * one.
	 */
	protected AsyncTask searchTask;
	
	protected volatile List<HomeAnnotation> annotations;
	
	protected SearchCallback listener;
	
	protected GeocodeCache searchContext;
	
	protected FilterCriteria lastCriteria;
	
	/**
	 * Criteria of the search in flight; set just before a task executes and cleared when its page
	 * loads, so startSearch can drop a duplicate request.
	 */
	protected FilterCriteria pendingCriteria;
	
	/**
	 * Total shown with cached results; reused unchanged when doSearch replays the cache.
	 */
	protected int resultCount;
	
	protected BrandConfig settings;
	
	private boolean clusterEnabled;
	
	/**
	 * True when hidden-listing support is off in settings, in which case prepareResults skips
	 * removeExcluded.
	 */
	private boolean useDbFilter;
	
	protected PropertyMapSearch(GeocodeCache searchContext) {
		this.annotations = new ArrayList<HomeAnnotation>();
		this.searchContext = searchContext;
		this.lastCriteria = null;
		this.pendingCriteria = null;
		this.settings = BrandConfig.getInstance();
		this.clusterEnabled = settings.getBoolean("mraEnableMarkerClusters");
		this.useDbFilter = !settings.isHideListingEnabled();
	}
	
	/**
	 * Any exception, such as a missing class or no public constructor taking a GeocodeCache, falls
	 * back to the base class; a brand subclass must make that constructor public because
	 * getConstructor finds only public ones.
	 */
	public static PropertyMapSearch create(GeocodeCache searchContext) {
		PropertyMapSearch service = null;
		try {
			// a brand may supply its own SearchService subclass
			Class<?> cls = Class.forName(String.format("%s.search.SearchService", BrandConfig.getInstance().getBrandClass()));
			Constructor<?> ctor = cls.getConstructor(GeocodeCache.class);
			service = (PropertyMapSearch) ctor.newInstance(searchContext);
		}
		catch (Exception ex) {
			// default service
			service = new PropertyMapSearch(searchContext);
		}
		
		return service;
	}

	public static int getMaxFavoritePlaces() {
		return maxFavoritePlaces;
	}

	public static int getMaxZoomPlaces() {
		return maxZoomPlaces;
	}

	public static int getMaxPlaces() {
		return maxPlaces;
	}
	
	/**
	 * forceSearch is false, so unchanged criteria replay the cached annotations instead of
	 * searching.
	 */
	public int search(FilterCriteria criteria) {
		return doSearch(criteria, false);
	}
	
	public boolean isRunning() {
		// Counts a PENDING task as running as well as a RUNNING one; a null task means no search
		// was ever started.
		return (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED);
	}
	
	public FilterCriteria getLastCriteria() {
		return lastCriteria;
	}
	
	// for local-only searching
	protected void startLocalSearch(FilterCriteria f) {
		// Cancels the previous task first so only one task writes annotations at a time.
		cancel();

		PropertySearchTask task = PropertySearchTask.create(this.searchContext);
		searchTask = task;
		// Replaces the cached annotations outright (no append) and records the count before
		// forwarding to the real listener.
		task.setListener(new SearchCallback() { // proxy
			
			@Override
			public void onSearchPageLoaded(FilterCriteria f, List<HomeAnnotation> list, int count) {
				resultCount = count;
				setAnnotations(list, null);
				pendingCriteria = null;
				
				if (listener != null) {
					listener.onSearchPageLoaded(f, list, count);
				}
			}
			
			@Override
			public List<HomeAnnotation> filterResults(FilterCriteria f, List<HomeAnnotation> list, int total) {
				list = prepareResults(f, list);
				
				if (listener != null) {
					list = listener.filterResults(f, list, total);
				}
				
				return list;
			}
			
			@Override
			public void onSearchCancelled(FilterCriteria f) {
				if (listener != null) {
					listener.onSearchCancelled(f);
				}
			}
			
			@Override
			public void onSearchStarted(FilterCriteria f) {
				if (listener != null) {
					listener.onSearchStarted(f);
				}
			}
			
			@Override
			public void onSearchFailed(FilterCriteria f, Exception ex) {
				if (listener != null) {
					listener.onSearchFailed(f, ex);
				}
			}
		});
		
		pendingCriteria = f;
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new FilterCriteria[] { f });
	}
	
	protected void startSearch(FilterCriteria f) {
		if (isRunning()) {
			// A compare result of 0 means the same criteria, so the running task is kept and this
			// request is dropped.
			if (f.compare(pendingCriteria) == 0) {
				// don't search the same criteria while a search is running
				return;
			}
			
			searchTask.cancel(true);
			pendingCriteria = null;
		}
		
		// Always start a new search
		FilterCriteria webCriteria = f.copy();
		
		// limit results if necessary
		if ((f.isMapSearch() && f.isFavoriteSearch())) {
			webCriteria.setMaxResults(maxFavoritePlaces);
		} else if (f.isMapSearch() && f.isZoomSearch()) {
			webCriteria.setMaxResults(maxZoomPlaces);
		} else {
			if (f.getMaxResults() == 0) {
				webCriteria.setMaxResults(maxPlaces);
			}
		}
		
		if (f.getBoolean("mraEnableZoomLevelEnhancements")) {
			webCriteria.clearSortFields();
			// sort by listing date
			webCriteria.addSortField(PropertyField.LISTING_DATE.getName(), SortField.SortOrder.DESCENDING);
		}
		
		// do an append search
		searchTask = startWebSearch(webCriteria, f.getOffset() > 0? annotations : null);
	}
	
	protected AsyncTask startWebSearch(FilterCriteria f, List<HomeAnnotation> existing) {
		PropertySearchWebService service = new PropertySearchWebService();
		service.setListener(new SearchCallback() {
			
			@Override
			public void onSearchStarted(FilterCriteria f) {
				if (listener != null) {
					listener.onSearchStarted(f);
				}
			}
			
			@Override
			public List<HomeAnnotation> filterResults(FilterCriteria f, List<HomeAnnotation> list, int count) {
				list = prepareResults(f, list);
				if (listener != null) {
					list = listener.filterResults(f, list, count);
				}
				
				return list;
			}
			
			@Override
			public void onSearchPageLoaded(FilterCriteria f, List<HomeAnnotation> list, int count) {
				// set the complete list of annotations
				setAnnotations(list, existing);
				
				// then filter the list by coordinate regions, if necessary
				List<CoordinateRegionPolygon> regions = f.getRegions();
				if (regions != null && !regions.isEmpty()) {
					list = filterByRegion(list, regions);
				}
				
				// recount the results, counting each child of a cluster
				resultCount = 0;
				for (HomeAnnotation ann : list) {
					resultCount += (ann.getChildCount() == 0 ? 1 : ann.getChildCount());
				}
				pendingCriteria = null;
				
				if (listener != null) {
					listener.onSearchPageLoaded(f, list, resultCount);
				}
			}
			
			@Override
			public void onSearchFailed(FilterCriteria f, Exception ex) {
				if (listener != null) {
					listener.onSearchFailed(f, ex);
				}
			}
			
			@Override
			public void onSearchCancelled(FilterCriteria f) {
				if (listener != null) {
					listener.onSearchCancelled(f);
				}
			}
		});
		
		pendingCriteria = f;
		
		service.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new FilterCriteria[] { f });
		
		return service;
	}
	
	public void setClusterEnabled(boolean clusterEnabled) {
		this.clusterEnabled = clusterEnabled;
	}

	public void setListener(SearchCallback listener) {
		this.listener = listener;
	}
	
	public boolean cancel() {
		if (isRunning()) {
			Timber.d("Cancelling search service");
			return searchTask.cancel(true);
		}
		return false;
	}
	
	/**
	 * The incoming list is modified in place; a null list resets the cache to an empty list, which
	 * keeps annotations.size() in doSearch from seeing null.
	 */
	protected synchronized void setAnnotations(List<HomeAnnotation> list, List<HomeAnnotation> existing) {
		if (list != null) {
			if (existing != null && !existing.isEmpty()) { // Append these annotations
				list.addAll(0, existing);
			}
			annotations = list;
		}
		else {
			annotations = new ArrayList<HomeAnnotation>();
		}
	}

	public int doSearch(FilterCriteria criteria, boolean forceSearch) {
		
		// Not a copy: setting the zoom flag below changes the caller's criteria object.
		FilterCriteria f = criteria;
		
		// the mobile db bypass turns on zoom level enhancements
		if (settings.getBoolean("mraEnableMobileDbBypass")) {
			f.setBoolean("mraEnableZoomLevelEnhancements", true);
		}
		
		// apply filters
		FilterCriteria checked = applyStatusFilters(f);
		
		// lastCriteria is null on the first call; compare receives it as is.
		int c = checked.compare(lastCriteria);
		// Same criteria but nothing cached is treated as changed, so a search still runs.
		if (c == 0 && annotations.size() == 0) {
			// Initial state
			c = 1;
		}
		
		// A compare result of 2 empties the cache under the lock before the new search starts.
		if (c == 2) {
			synchronized(this) {annotations.clear();}
		}

		if (c != 0 || forceSearch) {
			// Only a map search without favorites, zoom enhancements or search text runs locally;
			// every other search goes to the web service.
			if (checked.isMapSearch() && !checked.hasField(PropertyField.FAVORITE)
					&& !checked.getBoolean("mraEnableZoomLevelEnhancements") && TextUtils.isEmpty(checked.getSearchText())) {
				startLocalSearch(checked);
			} else {
				startSearch(checked);
			}
		}
		else if (this.annotations != null) {
			// Criteria unchanged: reuse the cached annotations,
			// subset by the new coordinate regions if they differ
			List<CoordinateRegionPolygon> regions = checked.getRegions();
			// Differing regions give a filtered subset, but resultCount still comes from the last
			// full search.
			if (regions != null && !regions.equals(lastCriteria.getRegions())) {
				List<HomeAnnotation> regionalList = filterByRegion(this.annotations, regions);
				if (listener != null) {
					listener.onSearchPageLoaded(checked, regionalList, resultCount);
				}
			} else if (listener != null) {
				listener.onSearchPageLoaded(checked, this.annotations, resultCount);
			}
		}
		// Stored as a copy so later edits to checked by the caller do not move the comparison
		// baseline.
		lastCriteria = checked.copy();
		// A forced search on unchanged criteria still returns 0 although a task was started.
		return c;
	}
	
	/**
	 * Removes in place any annotation flagged hidden or whose MLS value the hidden-listings
	 * manager reports as hidden.
	 */
	private void removeExcluded(List<HomeAnnotation> annotations) {
		final HiddenListingsManager hiddenList = HiddenListingsManager.getInstance();
		
		for (Iterator<HomeAnnotation> it = annotations.iterator(); it.hasNext();) {
			HomeAnnotation ann = it.next();
			if (ann.isHiddenListing() || hiddenList.isHidden(ann.getMls())) {
				it.remove();
			}
		}
	}
	
	/**
	 * Converts each true boolean key containing "PropertyStatusToggle" into PROPERTY_STATUS option
	 * items; for example "FooPropertyStatusToggle" looks up items of type "Foo" in the brand
	 * option list and then sets that toggle to false. Toggles are only converted when the criteria
	 * already carry PROPERTY_STATUS items.
	 */
	protected FilterCriteria applyStatusFilters(FilterCriteria filters) {
		// clean up the original filters values
		if (filters.getBooleanKeys().size() > 0) {
			OptionList prefs = BrandConfig.getInstance().getOptionList("mraFilterPropertyStatusList");
			Set<String> statusKeys = new HashSet<String>(filters.getBooleanKeys()); // cache so the set can be modified
			filters = filters.copy();
			List<OptionItem> statusValues = new ArrayList<OptionItem>();
			ArrayList<OptionItem> mainProperties = filters.getOptionItems(PropertyField.PROPERTY_STATUS);

			// check cached set of keys
			if (mainProperties != null && !mainProperties.isEmpty()) {
				for (String k : statusKeys) {
					if (k != null && k.contains("PropertyStatusToggle") && filters.getBoolean(k)) {
						// If the lookup returns null the toggle stays true and adds nothing.
						List<OptionItem> values = prefs.findAllByType(k.replace("PropertyStatusToggle", ""));
						if (values != null) {
							statusValues.addAll(values);
							filters.setBoolean(k, false);
						}
					}
				}
			}

			if (!statusValues.isEmpty()) {
				// Replaces the existing status items rather than merging; with no matched toggles
				// the original items stay.
				filters.setOptionItems(PropertyField.PROPERTY_STATUS, statusValues);
			}
		}
		return filters;
	}

	/**
	 * Allow custom searches to do any pre-filtering on the list before it is sent to the listeners.
	 * 
	 * @param f	the search filter criteria
	 * @param list the unfiltered list of annotations
	 * @return the (possibly) pared down list of annotations
	 */
	protected List<HomeAnnotation> prepareResults(FilterCriteria f, List<HomeAnnotation> list) {
		// Zoom, favorite, MLS and hidden-listing searches keep hidden listings.
		if (!useDbFilter && !f.isZoomSearch() && !f.isFavoriteSearch() && !f.isMlsSearch() && !f.isHiddenOnly()) {
			// drop hidden listings unless the database already filters them
			removeExcluded(list);
		}
		// Clustering builds a new list; without it the same list object is returned.
		if (clusterEnabled) {
			return clusterAnnotations(list);
		}
		return list;
	}
	
	/**
	 * Annotations with no coordinate are dropped; null or empty regions return the input list
	 * itself.
	 */
	protected List<HomeAnnotation> filterByRegion(List<HomeAnnotation> list, List<CoordinateRegionPolygon> regions) {
		if (regions != null && !regions.isEmpty()) {
			List<HomeAnnotation> subList = new ArrayList<HomeAnnotation>(list.size());
			for (HomeAnnotation ha : list) {
				Coordinate c = ha.getCoordinate();
				if (c != null && CoordinateRegionPolygon.containsPoint(regions, c.getLatitude(), c.getLongitude())) {
					subList.add(ha);
				}
			}
			return subList;
		}
		return list;
	}

	/**
	 * Groups annotations that share a location into cluster annotations.
	 * 
	 * @param annotations a collection of annotations to cluster
	 * @return a new list of annotations and cluster annotations
	 */
	public ArrayList<HomeAnnotation> clusterAnnotations(List<HomeAnnotation> annotations) {
		String clusterType = HomeOptions.PropertyType.GENERIC_CLUSTER.getName();
		OptionItem clusterItem = new OptionItem(clusterType, clusterType);
		// Keyed by the exact lat/lng string, so only identical strings group; insertion order
		// keeps the first-seen order of locations.
		LinkedHashMap<String, HomeAnnotation> consolidated = new LinkedHashMap<String, HomeAnnotation>();
		
		for (HomeAnnotation curr : annotations) {
			String latLng = curr.getLatLngString();
			HomeAnnotation a = consolidated.get(latLng);
			if (a == null) {
				consolidated.put(latLng, curr);
			}
			else {
				// add a new cluster annotation, or add the curr annotation to the existing cluster
				if (HomeOptions.PropertyType.GENERIC_CLUSTER.equalsOptionItem(a.getPropertyTypeItem())) {
					// add to existing
					a.addChildAnnotation(curr);
					a.addChildIfAbsent(curr);
				}
				else {
					HomeAnnotation ha = consolidated.get(latLng);
					
					// create a new cluster
					HomeAnnotation ca = new HomeAnnotation(ha);
					ca.setPropertyTypeItem(clusterItem);
					if (ha.getAddress() != null) {
						ca.setAddress(ha.getAddress().replaceFirst("[#][0-9]+", ""));
					}
					
					// use original latitude and longitude
					String[] s = latLng.split(",");
					double lat = Double.parseDouble(s[0]);
					double lng = Double.parseDouble(s[1]);
					ca.setCoordinate(new Coordinate(lat, lng));

					// add child annotations
					ca.addChildAnnotation(ha);
					ca.addChildAnnotation(curr);
					
					ca.addChildIfAbsent(ha);
					ca.addChildIfAbsent(curr);
					
					// update the list
					consolidated.put(latLng, ca);
				}
			}
		}
		
		ArrayList<HomeAnnotation> subList = new ArrayList<HomeAnnotation>(annotations.size());
		for (HomeAnnotation ann : consolidated.values()) {
			// An entry with the cluster type whose isCluster is false is replaced by its single
			// child when it has exactly one, and is left out otherwise; all other entries pass
			// through.
			if (ann.getPropertyTypeItem() != null && ann.getPropertyTypeItem().equals(clusterItem) && !ann.isCluster()) {
				// make cluster look like regular marker
				List<HomeAnnotation> children = ann.getClusterAnnotations();
				if (children != null && children.size() == 1) {
					subList.add(children.get(0));
				}
			}
			else {
				subList.add(ann);
			}
		}
		
		return subList;
	}
}
