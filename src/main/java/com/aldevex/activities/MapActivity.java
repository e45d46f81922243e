/*
 * Runs the main map screen. On create it finds or attaches the map and list fragments, reads the
 * criteria (saved state, intent, the application's saved search, stored defaults) and starts the
 * startup service. The search service reports through searchCallback, and each page goes to
 * showResults(), which fills the results field, the map markers, the list's sorted copy and the
 * count. New criteria pass through applyCriteria() or searchListings(); these set the search type
 * and map-search flag, then either move the map, with the search following in
 * onMapRegionChanged(), or call performSearch() directly. The onEventMainThread handlers turn bus
 * events from the views, fragments and services into screens, account panel screens, activities or
 * new searches, sharing the criteria, results, listMode and locateOnFix fields.
 */
package com.aldevex.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.R;
import com.aldevex.StartupService;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.account.AccountState;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.commutetime.CommuteTimeManager;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.AccountEvent;
import com.aldevex.events.AgentEvent;
import com.aldevex.events.AlertInfo;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.ChangeEvent;
import com.aldevex.events.CommuteTimeEvent;
import com.aldevex.events.DisclaimerRequestedEvent;
import com.aldevex.events.MapRefreshEvent;
import com.aldevex.events.MenuButtonEvent;
import com.aldevex.events.MessageQueue;
import com.aldevex.events.PushEventBus;
import com.aldevex.events.StatusEvent;
import com.aldevex.events.UserAccountEvent;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.fragments.AgentProfileFragment;
import com.aldevex.fragments.AgentSearchFragment;
import com.aldevex.fragments.BaseDialogFragment;
import com.aldevex.fragments.BaseWebFragment;
import com.aldevex.fragments.ChatShareAppDescFragment;
import com.aldevex.fragments.CommuteTimeFragment;
import com.aldevex.fragments.EditProfileFragment;
import com.aldevex.fragments.FragmentNavigator;
import com.aldevex.fragments.GroupedAnnotationListFragment;
import com.aldevex.fragments.MapLegendFragment;
import com.aldevex.fragments.MlsCartsDialogFragment;
import com.aldevex.fragments.MlsChangeInfoFragment;
import com.aldevex.fragments.MortgageCalculatorFragment;
import com.aldevex.fragments.MraListFragment;
import com.aldevex.fragments.MraMapFragment;
import com.aldevex.fragments.AccountDialogFragment;
import com.aldevex.fragments.MyAccountDialogFragment;
import com.aldevex.fragments.MyContactsFragment;
import com.aldevex.fragments.OnBoardingTutorialOverlayFragment;
import com.aldevex.fragments.RegisterDialogFragment;
import com.aldevex.fragments.SavedSearchListFragment;
import com.aldevex.fragments.SearchCriteriaFragment;
import com.aldevex.fragments.SignInDialogFragment;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingstate.FavoritesManager;
import com.aldevex.listingstate.HiddenListingsManager;
import com.aldevex.listingstate.SessionManager;
import com.aldevex.maps.MapProvider;
import com.aldevex.models.DeepLink;
import com.aldevex.network.NetworkService;
import com.aldevex.search.CoordinateRegion;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.PropertyMapSearch;
import com.aldevex.search.SearchCallback;
import com.aldevex.search.SearchCriteriaPresets;
import com.aldevex.util.BrokerLogoProvider;
import com.aldevex.util.DeepLinkHandler;
import com.aldevex.util.LocationFinder;
import com.aldevex.util.MlsSwitchHelper;
import com.aldevex.util.PermissionHelper;
import com.aldevex.util.SortUtil;
import com.aldevex.views.ContactMenuOption;
import com.aldevex.views.MapFooterView;
import com.aldevex.views.MlsChangedView;
import com.aldevex.views.NavigationMenuView;
import com.aldevex.views.UserAccountView;

import java.util.ArrayList;
import java.util.List;

import io.intercom.android.sdk.Intercom;
import timber.log.Timber;

/**
 * The main screen: the map and the results list of the current search, the search drawer on the
 * right, the navigation rail on the left, the footer bar and the account panel. It runs the search
 * on start and whenever the map moves, and opens the screens that the events of its views ask for.
 */
public class MapActivity extends BaseActivity {

	/**
	 * Serves both as the intent extra read by onNewIntent() and readCriteria() and as the key
	 * written in onSaveInstanceState().
	 */
	static final String EXTRA_FILTER_CRITERIA = "com.aldevex.FILTER_CRITERIA";
	/**
	 * onActivityResult() does not check the request code, so results from listing details and from
	 * HomeSpotter are handled alike.
	 */
	static final int REQUEST_LISTING_DETAILS = 7;
	static final int REQUEST_HOME_SPOTTER = 8;
	/**
	 * Only this code, with its first permission granted, makes onRequestPermissionsResult() call
	 * locateUser() again.
	 */
	static final int REQUEST_LOCATION_PERMISSION = 0;
	/**
	 * These are ARGB colour ints; each fill has a lower alpha byte than its stroke, so commute
	 * shapes and drawn shapes stay see-through over the map.
	 */
	private static final int COMMUTE_STROKE_COLOR = 0xcc2e7d32;
	private static final int COMMUTE_FILL_COLOR = 0x332e7d32;
	private static final int DRAW_STROKE_COLOR = 0x800000ff;
	private static final int DRAW_FILL_COLOR = 0x200000ff;

	NetworkService networkService;

	/**
	 * The current search: replaced by applyCriteria() and searchListings(), and changed in place
	 * by performSearch() (region) and by the draw handlers (shape).
	 */
	protected FilterCriteria criteria;
	private PropertyMapSearch searchService;
	private MraMapFragment mapFragment;
	private MraListFragment listFragment;
	private LocationFinder locationFinder;
	private SearchBar searchBar;
	private MapFooterView footerView;
	private NavigationMenuView navigationMenu;
	private UserAccountView userAccountView;
	private TextView resultCountView;
	private View searchProgress;
	private MlsChangedView mlsChangedView;
	/**
	 * The last page shown, kept in search order; setMapSelection() positions index into it, and it
	 * is always replaced rather than changed.
	 */
	private List<HomeAnnotation> results = new ArrayList<HomeAnnotation>();
	/**
	 * Saved in onSaveInstanceState() and restored in onCreate(), so the list stays open across
	 * recreation.
	 */
	private boolean listMode;
	/**
	 * Set by locateUser() and cleared by showUserLocation(), so a LocationEvent moves the map only
	 * while a location was asked for.
	 */
	private boolean locateOnFix;

	/**
	 * The search bar above the map: shows what is searched and opens the search drawer.
	 */
	public class SearchBar {
		private final TextView textView;

		SearchBar(TextView textView) {
			this.textView = textView;
			// A tap anywhere on the bar opens the right-hand search drawer.
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openSearchDrawer();
				}
			});
		}

		public void clear() {
			textView.setText(null);
		}

		/**
		 * Shows the search (text, search item or criteria); submit runs it at once.
		 */
		public void setSearch(Object search, boolean submit) {
			// FilterCriteria show their search text, any other object shows its toString(), and
			// null clears the bar.
			String text = null;
			if (search instanceof FilterCriteria) {
				text = ((FilterCriteria) search).getSearchText();
			} else if (search != null) {
				text = search.toString();
			}
			textView.setText(text);
			// The search that runs uses the activity's current criteria; the object passed is only
			// shown.
			if (submit) {
				performSearch();
			}
		}
	}

	/**
	 * The results list seen as the results of the search.
	 */
	public class ResultsList {
		public void clearResults() {
			// Only the activity's results and the list's selection are cleared; the map markers
			// stay.
			results = new ArrayList<HomeAnnotation>();
			listFragment.clearSelection();
		}

		public void resetScrollPosition() {
			// Scrolls only while the list has a view, to the first of the activity's results;
			// these keep the search order, not the list's sort order.
			List<HomeAnnotation> shown = listFragment.getView() != null ? results : null;
			if (shown != null && !shown.isEmpty()) {
				listFragment.scrollToAnnotation(shown.get(0), false, false);
			}
		}

		public void setSearchResults(List<HomeAnnotation> listings) {
			// Only the list is updated; results keeps what showResults() last stored, so
			// setMapSelection() positions still refer to that.
			listFragment.setAnnotations(listings, false);
		}
	}

	private final ResultsList resultsList = new ResultsList();

	/**
	 * Registered with the search service in onCreate() and removed in onDestroy(); every outcome
	 * of a search hides the progress view.
	 */
	private final SearchCallback searchCallback = new SearchCallback() {
		@Override
		public List<HomeAnnotation> filterResults(FilterCriteria filterCriteria, List<HomeAnnotation> listings, int page) {
			// Listings pass through unchanged, so the service's results are shown as they are.
			return listings;
		}

		@Override
		public void onSearchStarted(FilterCriteria filterCriteria) {
			setSearchProgress(true);
		}

		@Override
		public void onSearchPageLoaded(FilterCriteria filterCriteria, List<HomeAnnotation> listings, int page) {
			setSearchProgress(false);
			showResults(listings, page);
		}

		@Override
		public void onSearchFailed(FilterCriteria filterCriteria, Exception exception) {
			setSearchProgress(false);
			Timber.e(exception, "Search failed");
			// Unless isActive() is true, a failure is only logged.
			if (isActive()) {
				Toast.makeText(MapActivity.this, getString(StringResources.error) + ": " + exception.getMessage(), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onSearchCancelled(FilterCriteria filterCriteria) {
			setSearchProgress(false);
		}
	};

	// -------[lifecycle]-------------------------//

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Injection runs right after the layout is set, before any view is looked up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		BaseApplication.getApp().getAppComponent().injectMapActivity(this);

		navigationMenu = (NavigationMenuView) findViewById(ViewIds.navigation_menu);
		footerView = (MapFooterView) findViewById(R.id.map_footer);
		userAccountView = (UserAccountView) findViewById(R.id.user_account_view);
		resultCountView = (TextView) findViewById(R.id.result_count);
		searchProgress = findViewById(R.id.search_progress);
		mlsChangedView = (MlsChangedView) findViewById(R.id.mls_changed_view);
		searchBar = new SearchBar((TextView) findViewById(R.id.map_search_bar));
		View menuButton = findViewById(R.id.btn_map_menu);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu button opens the left drawer, which is the navigation rail; the search
				// drawer is the right one.
				DrawerLayout drawer = (DrawerLayout) findViewById(ViewIds.drawer_layout);
				drawer.openDrawer(Gravity.LEFT);
			}
		});
		// The filters fragment postpones the search field's focus until its drawer is open.
		((DrawerLayout) findViewById(ViewIds.drawer_layout)).addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				// The listener hears both drawers; setSearchDrawerOpen() passes on only the right
				// drawer's state.
				setSearchDrawerOpen(drawerView, true);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				setSearchDrawerOpen(drawerView, false);
			}
		});

		locationFinder = new LocationFinder(this);
		// The search service is held by the application, so its listener and any running search
		// are released in onDestroy().
		searchService = BaseApplication.Companion.getSearchService();
		searchService.setListener(searchCallback);

		// Criteria are read before the fragments are found or made, because
		// onMapFragmentAttached() and performSearch() use them.
		criteria = readCriteria(getIntent(), savedInstanceState);
		if (savedInstanceState != null) {
			listMode = savedInstanceState.getBoolean("listMode", false);
		}

		FragmentManager fm = getSupportFragmentManager();
		// After recreation the fragment manager has restored the fragments under their tags, and
		// they are reused; if either one is missing, both are made afresh.
		mapFragment = FragmentNavigator.findFragment(fm, MraMapFragment.Companion.getTAG());
		listFragment = FragmentNavigator.findFragment(fm, MraListFragment.TAG);
		if (mapFragment == null || listFragment == null) {
			MapProvider.MapProviderType providerType = MapProvider.resolveMapProvider(this, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			mapFragment = MapProvider.createMapFragment(providerType);
			listFragment = MraListFragment.newInstance(BaseApplication.isGridModeEnabled());
			FragmentNavigator.attachMapAndList(fm, mapFragment, listFragment);
		}
		// Added only once, because after recreation the manager restores it under its tag.
		if (FragmentNavigator.findFragment(fm, SearchCriteriaFragment.TAG) == null) {
			fm.beginTransaction().add(ViewIds.right_drawer_container, new SearchCriteriaFragment(), SearchCriteriaFragment.TAG).commit();
		}
		// Applies the restored or default listMode to the list container and the footer.
		showListMode(listMode);

		// savedInstanceState is null only on a fresh create, so recreation does not start the work
		// again; showNextMessage() starts it with true once the server messages have been seen.
		if (savedInstanceState == null) {
			// The startup work (server messages, property database, agent, push) runs once per
			// start of the map; the map shows what it reports.
			StartupService.start(this, false);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the intent makes later getIntent() calls see the new extras.
		setIntent(intent);
		// An intent without criteria changes nothing; an intent with criteria applies them and
		// forces the search.
		FilterCriteria newCriteria = intent.getParcelableExtra(EXTRA_FILTER_CRITERIA);
		if (newCriteria != null) {
			applyCriteria(newCriteria, true);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// readCriteria() looks here first on recreation, before it checks the intent.
		outState.putParcelable(EXTRA_FILTER_CRITERIA, criteria);
		outState.putBoolean("listMode", listMode);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (searchService != null) {
			searchService.setListener(null);
			searchService.cancel();
		}
		if (locationFinder != null) {
			locationFinder.stopUpdates();
		}
	}

	/**
	 * Back undoes one thing at a time, in this order: open drawers, the fragment back stack, the
	 * account panel, draw mode, list mode. The activity closes only when none of these applies.
	 */
	@Override
	public void onBackPressed() {
		DrawerLayout drawer = (DrawerLayout) findViewById(ViewIds.drawer_layout);
		if (drawer != null && (drawer.isDrawerOpen(Gravity.LEFT) || drawer.isDrawerOpen(Gravity.RIGHT))) {
			closeAllDrawers();
			return;
		}
		if (FragmentNavigator.onBackPressed(getSupportFragmentManager())) {
			return;
		}
		if (userAccountView != null && userAccountView.getVisibility() == View.VISIBLE) {
			showMap();
			return;
		}
		if (mapFragment != null && mapFragment.isDrawMode()) {
			mapFragment.setDrawMode(false);
			footerView.setDrawToolActive(false);
			return;
		}
		if (listMode) {
			showListMode(false);
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results and results without data are ignored, including any changed annotation
		// they might carry.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		// Listing details and HomeSpotter hand back the navigation button chosen there; its event
		// is posted once this screen is resumed (registered on the bus) again.
		final Object button = data.getSerializableExtra("navigationMenuButton");
		if (button instanceof NavigationMenuView.MenuButton && navigationMenu != null) {
			navigationMenu.post(new Runnable() {
				@Override
				public void run() {
					navigationMenu.navigateTo((NavigationMenuView.MenuButton) button);
				}
			});
		}
		// A listing changed on the details screen replaces its marker, and the list redraws from
		// its adapter.
		HomeAnnotation changed = data.getParcelableExtra("com.aldevex.ANNOTATION");
		if (changed != null) {
			if (mapFragment != null) {
				mapFragment.updateAnnotation(changed);
			}
			if (listFragment != null) {
				listFragment.refreshAdapter();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A denial, or an empty result from an interrupted request, leaves the map where it is.
		if (requestCode == REQUEST_LOCATION_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			locateUser();
		}
	}

	/**
	 * The criteria passed in (ACTION_SEARCH or the map intent), else the ones kept from the last
	 * run, else the defaults.
	 */
	protected FilterCriteria readCriteria(Intent intent, Bundle savedInstanceState) {
		FilterCriteria found = null;
		if (savedInstanceState != null) {
			found = savedInstanceState.getParcelable(EXTRA_FILTER_CRITERIA);
		}
		// Each later source is tried only while found is still null, so the first non-null source
		// wins.
		if (found == null && intent != null) {
			found = intent.getParcelableExtra(EXTRA_FILTER_CRITERIA);
		}
		if (found == null && BaseApplication.getApp().getSavedSearchCriteria() != null) {
			// the map's own copy: the filters drawer clears the statuses of the application's (loadDefaultCriteria)
			found = BaseApplication.getApp().getSavedSearchCriteria().copy();
		}
		if (found == null) {
			found = BaseApplication.Companion.getStoredFilterCriteria();
		}
		// Criteria that were never set up get their defaults, whatever source they came from.
		if (!found.isInitialized()) {
			found.setDefaults();
		}
		// Every type except the two list types becomes a map search; list types keep the flag they
		// arrived with.
		if (found.getSearchType() != HomeOptions.SearchType.LIST && found.getSearchType() != HomeOptions.SearchType.REGION_LIST) {
			found.setMapSearch(true);
		}
		return found;
	}

	// -------[accessors used by the brand maps and the fragments]-------------------------//

	public LocationFinder getLocationFinder() {
		return locationFinder;
	}

	public MraMapFragment getMapFragment() {
		return mapFragment;
	}

	public MraMapFragment getMapController() {
		return mapFragment;
	}

	public MraListFragment getListFragment() {
		return listFragment;
	}

	/**
	 * The results list as the brand maps use it; null while there is no list.
	 */
	public ResultsList getResultsFragment() {
		return listFragment != null ? resultsList : null;
	}

	public SearchBar getSearchBar() {
		return searchBar;
	}

	public FilterCriteria getCriteria() {
		return criteria;
	}

	public void clearMap() {
		// Emptying results also makes setMapSelection() treat every position as out of range until
		// the next page arrives.
		results = new ArrayList<HomeAnnotation>();
		if (mapFragment != null) {
			mapFragment.clearMap();
		}
	}

	public void clearSelectedListing() {
		if (mapFragment != null) {
			mapFragment.setSelectedListing(null);
		}
		if (listFragment != null) {
			listFragment.clearSelection();
		}
	}

	/**
	 * Selects the listing at this position of the results (-1 clears the selection); the second
	 * value is the position within a cluster, -1 for none.
	 */
	public void setMapSelection(int position, int childPosition) {
		// A negative or out-of-range position clears the selection; for example, position 5 with
		// three results.
		if (position < 0 || position >= results.size()) {
			clearSelectedListing();
			return;
		}
		HomeAnnotation annotation = results.get(position);
		// A child index inside the cluster selects that member: in a cluster of three, child 2
		// selects the third member, while child 3 selects the cluster itself.
		if (childPosition >= 0 && annotation.getChildCount() > childPosition) {
			annotation = annotation.getClusterAnnotations().get(childPosition);
		}
		selectListing(annotation);
	}

	/**
	 * Shows "shown of total"; -1 clears the count until the next search returns.
	 */
	public void updateResultCount(int shown, int total) {
		if (resultCountView == null) {
			return;
		}
		// For example, (20, 150) shows "20 of 150", (20, 20) shows "20", and (-1, -1) empties the
		// view.
		if (shown < 0) {
			resultCountView.setText(null);
		} else if (total > shown) {
			resultCountView.setText(shown + " of " + total);
		} else {
			resultCountView.setText(String.valueOf(shown));
		}
	}

	public void showLoginAlertDialog() {
		new AlertDialog.Builder(this)
				.setTitle(StringResources.force_login_title)
				.setMessage(StringResources.force_login_message)
				.setPositiveButton(StringResources.login, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startAgentLoginActivity();
					}
				})
				.setNegativeButton(StringResources.cancel, null)
				.show();
	}

	// -------[map callbacks]-------------------------//

	public void onMapFragmentAttached(MraMapFragment fragment) {
		// Called once the map fragment is ready. Drawn shapes and commute overlays are redrawn, a
		// GPS search locates the user, and the search that performSearch() skipped for lack of a
		// region runs now.
		mapFragment = fragment;
		if (criteria != null && criteria.hasDrawnBounds()) {
			mapFragment.showPolygons(criteria.getPolygons(), DRAW_STROKE_COLOR, DRAW_FILL_COLOR);
		}
		showCommuteTimes(false);
		if (criteria != null && criteria.getSearchType() == HomeOptions.SearchType.GPS) {
			locateUser();
		}
		performSearch();
	}

	public void onMapRegionChanged(CoordinateRegion region, float zoomLevel, boolean trusted) {
		// The region is saved on every move; untrusted moves and moves made in draw mode never
		// search.
		BaseApplication.getApp().saveLastMapRegion(region);
		// Moving the map searches the new region, unless the search is a list search or drawn
		// shapes bound it.
		if (trusted && criteria != null && criteria.isMapSearch() && !criteria.hasDrawnBounds()
				&& (mapFragment == null || !mapFragment.isDrawMode())) {
			performSearch();
		}
	}

	// -------[search]-------------------------//

	public void performSearch() {
		performSearch(false);
	}

	/**
	 * force goes straight to the search service's doSearch().
	 */
	protected void performSearch(boolean force) {
		if (criteria == null || searchService == null) {
			return;
		}
		// Searches bounded by drawn shapes keep their shapes, and list searches keep their
		// criteria; only a plain map search takes the visible region.
		if (criteria.isMapSearch() && !criteria.hasDrawnBounds()) {
			CoordinateRegion region = mapFragment != null ? mapFragment.getVisibleRegion() : null;
			if (region == null) {
				// The map searches once it shows a region (onMapFragmentAttached).
				return;
			}
			CoordinateRegionMinMax mapRegion = new CoordinateRegionMinMax(region.getMinLatitude(), region.getMinLongitude(),
					region.getMaxLatitude(), region.getMaxLongitude());
			// The visible region becomes both the search region and the zoom region.
			criteria.setRegion(mapRegion);
			criteria.setZoomRegion(mapRegion);
		}
		searchService.doSearch(criteria, force);
	}

	protected void showResults(List<HomeAnnotation> listings, int total) {
		// A copy, so the caller's list can change later without changing what setMapSelection()
		// indexes.
		results = listings != null ? new ArrayList<HomeAnnotation>(listings) : new ArrayList<HomeAnnotation>();
		if (BrandConfig.getInstance().getBoolean("mraMlsSwitchingEnabled")) {
			// The MLS counts follow the results; when the current MLS has none of them, the MLS
			// with the most is announced (ChangeEvent) and becomes the current one.
			MlsSwitchHelper.getInstance().setAnnotations(results);
		}
		if (mapFragment != null) {
			mapFragment.setAnnotations(results);
		}
		if (listFragment != null) {
			// The list sorts its own copy, so results keeps the search order.
			listFragment.sortAnnotations(new ArrayList<HomeAnnotation>(results), false, null);
		}
		// The total never shows below the count: 40 results with a total of 25 show "40".
		updateResultCount(results.size(), Math.max(total, results.size()));
	}

	private void setSearchProgress(boolean running) {
		if (searchProgress != null) {
			searchProgress.setVisibility(running ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Makes these criteria the current search and runs it; map searches stay on the map, list
	 * searches show the list.
	 */
	protected void applyCriteria(FilterCriteria newCriteria, boolean force) {
		criteria = newCriteria;
		BaseApplication.getApp().saveSearchCriteria(criteria);
		// The drawers, the selection and all overlays (drawn shapes and commute shapes too) are
		// cleared before the new search; the bar shows the criteria without submitting them.
		closeAllDrawers();
		clearSelectedListing();
		if (mapFragment != null) {
			mapFragment.clearOverlays();
		}
		if (searchBar != null) {
			searchBar.setSearch(criteria, false);
		}
		HomeOptions.SearchType searchType = criteria.getSearchType();
		// A missing search type is treated as LAST_MAP, a map search of the current view.
		if (searchType == null) {
			searchType = HomeOptions.SearchType.LAST_MAP;
		}
		if ((searchType == HomeOptions.SearchType.REGION_MAP || searchType == HomeOptions.SearchType.LAST_MAP) && mapFragment != null
				&& (criteria.hasBoundary() || criteria.getCenter() != null)) {
			// A boundary picked in the search bar is drawn and the map moves over it; a place picked
			// (or geocoded) there centres the map. The search follows once the map has moved
			// (onMapRegionChanged).
			criteria.setMapSearch(true);
			if (criteria.hasBoundary()) {
				mapFragment.showPolygons(criteria.getPolygons(), DRAW_STROKE_COLOR, DRAW_FILL_COLOR);
				mapFragment.showRegion(boundsOf(criteria.getPolygons()));
			} else {
				mapFragment.showLocation(criteria.getCenter().getLatitude(), criteria.getCenter().getLongitude(), 14f);
			}
			// No search runs here; it follows the map's move.
			return;
		}
		// REGION_MAP without a region or a map, and LAST_MAP, search the current view at once; the
		// list types open the list first.
		switch (searchType) {
			case REGION_MAP:
				criteria.setMapSearch(true);
				if (criteria.getRegion() != null && mapFragment != null) {
					// The search follows once the map has moved (onMapRegionChanged).
					mapFragment.showRegion(criteria.getRegion());
					return;
				}
				break;
			case REGION_LIST:
			case LIST:
				criteria.setMapSearch(false);
				showListMode(true);
				break;
			case LAST_MAP:
				criteria.setMapSearch(true);
				break;
			case GPS:
				criteria.setMapSearch(true);
				// GPS only locates the user; the search follows when the map moves to the fix.
				locateUser();
				return;
		}
		// clearOverlays() above removed the drawn shapes, so they are drawn again before the
		// search.
		if (criteria.hasDrawnBounds() && mapFragment != null) {
			mapFragment.showPolygons(criteria.getPolygons(), DRAW_STROKE_COLOR, DRAW_FILL_COLOR);
		}
		performSearch(force);
	}

	private static CoordinateRegionMinMax boundsOf(List<CoordinateRegionPolygon> polygons) {
		// Called only when criteria.hasBoundary() is true; the start values are the extremes, so
		// the first polygon sets all four bounds. Two polygons spanning latitudes 10 to 12 and 11
		// to 15 give 10 to 15.
		double minLat = Double.MAX_VALUE, minLng = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
		for (CoordinateRegionPolygon polygon : polygons) {
			minLat = Math.min(minLat, polygon.getMinLatitude());
			minLng = Math.min(minLng, polygon.getMinLongitude());
			maxLat = Math.max(maxLat, polygon.getMaxLatitude());
			maxLng = Math.max(maxLng, polygon.getMaxLongitude());
		}
		return new CoordinateRegionMinMax(minLat, minLng, maxLat, maxLng);
	}

	/**
	 * Runs criteria that name their listings (ids, favourites, saved searches, carts) as a list.
	 */
	protected void searchListings(FilterCriteria listCriteria) {
		if (listCriteria == null) {
			return;
		}
		// Listing criteria never follow the map, and a missing type becomes LIST. Unlike
		// applyCriteria(), this does not save the criteria with the application, and the search is
		// always forced.
		listCriteria.setMapSearch(false);
		if (listCriteria.getSearchType() == null) {
			listCriteria.setSearchType(HomeOptions.SearchType.LIST);
		}
		criteria = listCriteria;
		closeAllDrawers();
		hideAccountPanel();
		if (searchBar != null) {
			searchBar.setSearch(criteria, false);
		}
		showListMode(true);
		performSearch(true);
	}

	protected void locateUser() {
		// Set before both paths, so a fix from requestSingleLocation() is shown when its
		// LocationEvent arrives.
		locateOnFix = true;
		try {
			Location last = locationFinder.findLastKnownLocation();
			// A recent last-known location moves the map at once, and no new fix is asked for.
			if (last != null && LocationFinder.isLocationRecent(last)) {
				showUserLocation(last);
				return;
			}
			locationFinder.requestSingleLocation();
		} catch (PermissionDeniedException e) {
			// Without permission the user is asked for it; a grant leads back here through
			// onRequestPermissionsResult().
			PermissionHelper.requestPermissions(this, getString(StringResources.current_location), REQUEST_LOCATION_PERMISSION,
					Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		}
	}

	private void showUserLocation(Location location) {
		locateOnFix = false;
		if (location != null && mapFragment != null) {
			// Uses the same zoom level as a place picked in the search bar in applyCriteria().
			mapFragment.showLocation(location.getLatitude(), location.getLongitude(), 14f);
		}
	}

	// -------[views]-------------------------//

	protected void showListMode(boolean list) {
		listMode = list;
		// List mode only shows or hides the list container over the map; neither fragment is
		// replaced.
		View listContainer = findViewById(ViewIds.property_list_fragment_container);
		if (listContainer != null) {
			listContainer.setVisibility(list ? View.VISIBLE : View.GONE);
		}
		if (footerView != null) {
			footerView.setListMode(list);
		}
	}

	protected void showMap() {
		closeAllDrawers();
		hideAccountPanel();
		// Every fragment screen is popped, leaving the plain map.
		FragmentNavigator.popAll(getSupportFragmentManager());
		showListMode(false);
	}

	protected void openSearchDrawer() {
		DrawerLayout drawer = (DrawerLayout) findViewById(ViewIds.drawer_layout);
		// Only layouts with a right drawer container have a search drawer.
		if (drawer != null && findViewById(ViewIds.right_drawer_container) != null) {
			drawer.openDrawer(Gravity.RIGHT);
		}
	}

	private void setSearchDrawerOpen(View drawerView, boolean open) {
		SearchCriteriaFragment fragment = FragmentNavigator.findFragment(getSupportFragmentManager(), SearchCriteriaFragment.TAG);
		if (fragment != null && drawerView.getId() == ViewIds.right_drawer_container) {
			fragment.setDrawerOpen(open);
		}
	}

	protected void showAccountPanel() {
		closeAllDrawers();
		// Made visible, the panel opens its menu's first screen; once open it keeps the screen shown.
		if (userAccountView != null && userAccountView.getVisibility() != View.VISIBLE) {
			userAccountView.setVisibility(View.VISIBLE);
		}
	}

	protected void hideAccountPanel() {
		if (userAccountView != null && userAccountView.getVisibility() == View.VISIBLE) {
			userAccountView.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows a screen of the account panel (its fragment goes in the panel's container).
	 */
	protected void showAccountScreen(final ContactMenuOption option, final BaseDialogFragment fragment) {
		if (userAccountView != null && userAccountView.getVisibility() != View.VISIBLE) {
			// Made visible, the panel first opens its menu's first screen (that option's event,
			// delivered after the one being handled): this screen follows it.
			showAccountPanel();
			// On the posted second pass the panel is already visible, so the screen opens
			// directly.
			userAccountView.post(new Runnable() {
				@Override
				public void run() {
					showAccountScreen(option, fragment);
				}
			});
			return;
		}
		showAccountPanel();
		if (userAccountView != null) {
			userAccountView.showMenuOption(option);
		}
		showScreen(fragment);
	}

	protected void showScreen(BaseDialogFragment fragment) {
		FragmentNavigator.showDialogWithTransition(getSupportFragmentManager(), fragment);
	}

	protected void showWebPage(String url, int titleResId) {
		// An empty or null URL opens nothing, and the drawers stay as they are.
		if (TextUtils.isEmpty(url)) {
			return;
		}
		showScreen(BaseWebFragment.newInstance(url, titleResId, "web"));
		closeAllDrawers();
	}

	protected void selectListing(HomeAnnotation annotation) {
		if (mapFragment != null) {
			mapFragment.setSelectedListing(annotation);
		}
		// The list scrolls only while it has a view; a null annotation just clears the map
		// selection.
		if (listFragment != null && annotation != null && listFragment.getView() != null) {
			listFragment.scrollToAnnotation(annotation, true, true);
		}
	}

	protected void openListingDetails(HomeAnnotation annotation) {
		Intent intent = new Intent(this, ListingDetailsActivity.class);
		// The annotation goes along to the details screen and may come back changed through
		// onActivityResult().
		intent.putExtra("com.aldevex.URL", annotation.getPropertyUrl());
		intent.putExtra("com.aldevex.ANNOTATION", annotation);
		startActivityForResult(intent, REQUEST_LISTING_DETAILS);
	}

	protected void openChat() {
		openChat(null);
	}

	/**
	 * Opens the chat screen, at this conversation when one is given.
	 */
	protected void openChat(String conversationId) {
		Class<?> chatClass = BaseApplication.isTablet() ? ChatContainerTabletActivity.class : ChatContainerActivity.class;
		Intent intent = new Intent(this, chatClass);
		if (conversationId != null) {
			intent.putExtra("openMessageFragment", true);
			intent.putExtra("selectedConversation", conversationId);
		}
		startActivity(intent);
	}

	protected void openHomeSpotter() {
		startActivityForResult(new Intent(this, HomeSpotterActivity.class), REQUEST_HOME_SPOTTER);
	}

	protected void shareApp() {
		showAccountScreen(ContactMenuOption.ShareApp, ChatShareAppDescFragment.newInstance());
	}

	protected void showCommuteTimes(boolean zoomTo) {
		if (mapFragment == null) {
			return;
		}
		// All overlays are cleared, so the drawn shapes are redrawn first, followed by the enabled
		// commute polygons.
		mapFragment.clearOverlays();
		if (criteria != null && criteria.hasDrawnBounds()) {
			mapFragment.showPolygons(criteria.getPolygons(), DRAW_STROKE_COLOR, DRAW_FILL_COLOR);
		}
		CommuteTimeManager manager = CommuteTimeManager.getInstance();
		for (CommuteTime commuteTime : manager.getCommuteTimes()) {
			if (commuteTime != null && commuteTime.isEnabled() && commuteTime.hasPolygons()) {
				mapFragment.showPolygons(commuteTime.getPolygons(), COMMUTE_STROKE_COLOR, COMMUTE_FILL_COLOR);
			}
		}
		// zoomTo moves the map over all commute areas, but only when the manager has a bounding
		// region.
		if (zoomTo && manager.getBoundingRegion() != null) {
			mapFragment.showRegion(manager.getBoundingRegion());
		}
	}

	protected void logout() {
		// The session ends first, then the pending credentials are dropped, then the screen
		// follows the new state.
		SessionManager.logout();
		AccountState.getInstance().reset();
		onAccountChanged();
	}

	/**
	 * Login state changed: the menus, the markers (favourites, hidden homes) and the search
	 * follow it.
	 */
	protected void onAccountChanged() {
		if (navigationMenu != null) {
			navigationMenu.updateButtons();
			navigationMenu.updateAgentInfo();
		}
		hideAccountPanel();
		performSearch(true);
	}

	// -------[events]-------------------------//

	/**
	 * The search context (market) changed: everything shown belongs to the old one.
	 */
	public void onEventMainThread(MapRefreshEvent event) {
		if (event.hasSearchChanged()) {
			if (navigationMenu != null) {
				navigationMenu.updateButtons();
			}
			SearchCriteriaFragment fragment = FragmentNavigator.findFragment(getSupportFragmentManager(), SearchCriteriaFragment.TAG);
			if (fragment != null) {
				fragment.onSearchContextChange();
			}
			clearMap();
			if (listFragment != null) {
				listFragment.setAnnotations(null, false);
			}
			// -1 empties the count until the next page arrives.
			updateResultCount(-1, -1);
			performSearch();
		}
		// Removed in every case, so the sticky event is not delivered again when the screen next
		// registers.
		PushEventBus.removeStickyEvent(event);
	}

	public void onEventMainThread(SearchCriteriaFragment.SearchRequestEvent event) {
		FilterCriteria requested = event.getCriteria();
		if (requested == null) {
			// Only the drawer state: the search drawer closes.
			closeAllDrawers();
			return;
		}
		if (event.isResetRequested()) {
			// A reset request swaps in the reset preset before the item type is applied.
			requested = SearchCriteriaPresets.resetCriteria(requested);
		}
		// The picked item decides the search type; other items keep the type the criteria already
		// have.
		HomeOptions.SearchItem item = event.getItemType();
		if (item != null) {
			switch (item) {
				case CURRENT_LOCATION:
					requested.setSearchType(HomeOptions.SearchType.GPS);
					break;
				case FILTER:
					// Addresses matching the typed text: a list of results.
					requested.setSearchType(HomeOptions.SearchType.LIST);
					break;
				case LISTING:
					// One listing by its number: shown in the list, its page opens from there.
					requested.setSearchType(HomeOptions.SearchType.LIST);
					break;
				case SERVER_AREA:
					// A named area (boundary): the map shows it and searches inside it.
					requested.setSearchType(HomeOptions.SearchType.REGION_MAP);
					break;
				default:
					break;
			}
		}
		applyCriteria(requested, event.isForceRefresh());
	}

	public void onEventMainThread(MapFooterView.ButtonClickEvent event) {
		// The event carries either a footer button or a draw-tool action; if both are set, the
		// button wins.
		if (event.getButtonType() != null) {
			switch (event.getButtonType()) {
				case Chat:
					openChat();
					break;
				case Draw:
					if (mapFragment != null) {
						showListMode(false);
						// Draw mode follows the footer's tool state, and the list is hidden so the
						// map can be drawn on.
						mapFragment.setDrawMode(footerView != null && footerView.isDrawToolActive());
					}
					break;
				case HomeSpotter:
					openHomeSpotter();
					break;
				case List:
					showListMode(true);
					break;
				case Map:
					showListMode(false);
					break;
			}
		} else if (event.getDrawType() != null) {
			switch (event.getDrawType()) {
				case Apply:
					applyDrawnShapes();
					break;
				case Cancel:
					if (mapFragment != null) {
						mapFragment.setDrawMode(false);
					}
					break;
				case Clear:
					if (mapFragment != null) {
						mapFragment.setDrawMode(false);
					}
					// Clear drops the drawn shape, redraws only the commute overlays and forces a
					// new search.
					criteria.setGeoShape(null);
					showCommuteTimes(false);
					performSearch(true);
					break;
				case List:
					// This draw action toggles the list on or off.
					showListMode(!listMode);
					break;
			}
		}
	}

	private void applyDrawnShapes() {
		if (mapFragment == null) {
			return;
		}
		List<CoordinateRegionPolygon> polygons = mapFragment.getDrawnPolygons();
		mapFragment.setDrawMode(false);
		// An empty drawing ends draw mode and turns the tool off, leaving the criteria as they
		// were.
		if (polygons.isEmpty()) {
			footerView.setDrawToolActive(false);
			return;
		}
		// The drawn shapes go into the criteria, the overlays are redrawn with them, and the
		// search is forced.
		criteria.setGeoShape(polygons);
		criteria.setMapSearch(true);
		showCommuteTimes(false);
		performSearch(true);
	}

	public void onEventMainThread(MraMapFragment.MapFragmentEvent event) {
		switch (event.getEventType()) {
			case CommuteTime:
				showScreen(CommuteTimeFragment.newInstance());
				break;
			case DrawTool:
				// Drawing starts only when the map is not already in draw mode; the list is hidden
				// and the footer tool is shown as active.
				if (mapFragment != null && footerView != null && !mapFragment.isDrawMode()) {
					showListMode(false);
					footerView.setDrawToolActive(true);
					mapFragment.setDrawMode(true);
				}
				break;
			case Info:
				showScreen(MapLegendFragment.newInstance(event.isLongPress()));
				break;
			case MyLocation:
				locateUser();
				break;
			case Satellite:
				if (mapFragment != null) {
					mapFragment.setSatellite(!mapFragment.isSatellite());
				}
				break;
		}
	}

	public void onEventMainThread(LocationFinder.LocationEvent event) {
		if (locateOnFix) {
			showUserLocation(event.getLocation());
		}
	}

	public void onEventMainThread(SortUtil.SortChangedEvent event) {
		if (listFragment != null) {
			listFragment.sortListings(event.getSortField());
		}
	}

	public void onEventMainThread(DisclaimerRequestedEvent event) {
		showWebPage(event.getUrl(), event.getTitleResId());
	}

	public void onEventMainThread(StatusEvent event) {
		switch (event.getCode()) {
			case 0:
				// The startup checks passed: the local property data can be searched.
				performSearch(true);
				break;
			case 4:
				// The property database was updated.
				performSearch(true);
				break;
			default:
				break;
		}
	}

	public void onEventMainThread(AlertInfo alert) {
		// No dialog is built for a finishing activity.
		if (!isFinishing()) {
			AlertInfo.createDialog(this, alert).setPositiveButton(StringResources.ok, null).show();
		}
	}

	/**
	 * Server messages are shown one after the other; the startup goes on once all were seen.
	 */
	public void onEventMainThread(MessageQueue queue) {
		showNextMessage(queue);
	}

	private void showNextMessage(final MessageQueue queue) {
		// Each dequeue() takes one message off the queue; null means the queue is empty, and the
		// startup goes on with true.
		final MessageQueue.QueuedMessage message = queue.dequeue();
		if (message == null) {
			StartupService.start(this, true);
			return;
		}
		// The queue holds title, message, OK url, OK button and cancel button, in this order.
		final String okUrl = message.getAction();
		// An empty label falls back to the OK string.
		String okButton = TextUtils.isEmpty(message.getLabel()) ? getString(StringResources.ok) : message.getLabel();
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(message.getKey())
				.setMessage(message.getCategory())
				.setCancelable(false)
				.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The OK URL, when there is one, opens in a viewing app before the next
						// message is shown.
						if (!TextUtils.isEmpty(okUrl)) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(okUrl)));
						}
						showNextMessage(queue);
					}
				});
		// The cancel button appears only when it has a label; since the dialog cannot be
		// cancelled, a button is the only way on to the next message.
		if (!TextUtils.isEmpty(message.getValue())) {
			builder.setNegativeButton(message.getValue(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showNextMessage(queue);
				}
			});
		}
		builder.show();
	}

	public void onEventMainThread(ChangeEvent event) {
		// -1 carries no MLS; such an event only opens the MLS info screen, and only when it is
		// enabled.
		if (event.getValue() != -1) {
			// The MLS shown was switched: the results are filtered for it again and the banner
			// names it.
			MlsSwitchHelper switchHelper = MlsSwitchHelper.getInstance();
			// The switch is made only for a different MLS; the banner names the MLS either way.
			if (event.getValue() != switchHelper.getCurrentMlsId()) {
				switchHelper.setCurrentMls(event.getValue());
				if (listFragment != null) {
					listFragment.sortAnnotations(new ArrayList<HomeAnnotation>(results), false, null);
				}
				// The search context follows the MLS ("search<id>"): the new market loads and the map refreshes.
				BaseApplication.getApp().processSecurityContextChange();
			}
			String mlsName = BrokerLogoProvider.getInstance().getMlsName(event.getValue());
			if (mlsChangedView != null && !TextUtils.isEmpty(mlsName)) {
				mlsChangedView.show(mlsName);
			}
		} else if (event.isEnabled()) {
			// The MLS info of the banner or of a listing row was tapped.
			showScreen(new MlsChangeInfoFragment());
		}
	}

	/**
	 * The contact menu's document and web buttons: the page opens as the listing details' actions do.
	 */
	public void onEventMainThread(WidgetActionEvent event) {
		Intent intent = new Intent(this, ListingDetailsActionActivity.class);
		intent.putExtra("widgetAction", event);
		startActivity(intent);
	}

	public void onEventMainThread(DeepLink link) {
		if (link.getPathType() == null) {
			// A listing link: the listing is loaded and arrives as an AnnotationEvent (DeepLink).
			DeepLinkHandler.handle(link);
		} else {
			openDeepLink(link);
		}
		// Posted sticky (DeepLinkHandlerActivity, DeepLinkHandler): handled once.
		PushEventBus.removeStickyEvent(link);
	}

	private void openDeepLink(DeepLink link) {
		switch (link.getPathType()) {
			case ChatConversation:
				openChat(link.getPathValue());
				break;
			case Menu:
				showAccountPanel();
				break;
			case ListingSearch:
				// A search link without a value opens the drawer; a link with a value becomes a
				// forced text search shown as a list.
				if (TextUtils.isEmpty(link.getPathValue())) {
					openSearchDrawer();
				} else {
					FilterCriteria linked = new FilterCriteria();
					linked.setDefaults();
					linked.setSearchText(link.getPathValue());
					// sent as the search bar sends text: the listing query, with the filters (all_with_search)
					linked.setListingQuery(link.getPathValue());
					linked.setBoolean("all_with_search", true);
					linked.setSearchType(HomeOptions.SearchType.LIST);
					applyCriteria(linked, true);
				}
				break;
			case ShareApp:
				shareApp();
				break;
			case Tutorial:
				showScreen(OnBoardingTutorialOverlayFragment.newInstance());
				break;
		}
	}

	public void onEventMainThread(MenuButtonEvent event) {
		NavigationMenuView.MenuButton button = event.getButton();
		if (button == null) {
			return;
		}
		switch (button) {
			case AgentPicture:
				closeAllDrawers();
				showScreen(AgentProfileFragment.newInstance());
				break;
			case Chat:
				openChat();
				break;
			case HomeSpotter:
				openHomeSpotter();
				break;
			case Map:
				showMap();
				break;
			case More:
				showAccountPanel();
				break;
			case SavedConsumer:
				// A signed-out user gets the LOGIN action, which the UserAccountAction handler
				// turns into the sign-in dialog.
				if (!SessionManager.isLoggedIn()) {
					PushEventBus.post(UserAccountEvent.UserAccountAction.LOGIN);
					break;
				}
				showAccountScreen(ContactMenuOption.Favorites, MyAccountDialogFragment.newInstance(MyAccountDialogFragment.PropertyListType.FAVORITES));
				break;
			case SavedMls:
				showAccountScreen(ContactMenuOption.MlsCarts, MlsCartsDialogFragment.newInstance());
				break;
			default:
				break;
		}
	}

	public void onEventMainThread(ContactMenuOption option) {
		// Read here only for the agent id used by MyListings.
		SharedPreferences prefs = BaseApplication.getPreferences();
		switch (option) {
			case AgentRoster:
				showAccountScreen(option, AgentSearchFragment.newInstance());
				break;
			case FindAnAgent:
				showAccountScreen(option, AgentSearchFragment.newInstance());
				break;
			// The panel opens and is marked with this option before the showing page opens over
			// it.
			case BookAShowing:
				showAccountPanel();
				userAccountView.showMenuOption(option);
				showWebPage(BrandConfig.getInstance().getString("mraRequestAShowingUrl"), StringResources.web_page);
				break;
			case Chat:
			case Messages:
				openChat();
				break;
			case ContactUs:
				showAccountPanel();
				userAccountView.showMenuOption(option);
				break;
			case EditProfile:
				showScreen(EditProfileFragment.newInstance());
				break;
			case Favorites:
				showAccountScreen(option, MyAccountDialogFragment.newInstance(MyAccountDialogFragment.PropertyListType.FAVORITES));
				break;
			case HiddenListings:
				showAccountScreen(option, MyAccountDialogFragment.newInstance(MyAccountDialogFragment.PropertyListType.HIDDEN_HOMES));
				break;
			case HomeSpotter:
				openHomeSpotter();
				break;
			case Intercom:
				Intercom.client().displayMessenger();
				break;
			case Logout:
				logout();
				break;
			case MlsCarts:
				showAccountScreen(option, MlsCartsDialogFragment.newInstance());
				break;
			case MyContacts:
				showAccountScreen(option, MyContactsFragment.newInstance(false));
				break;
			case MyListings:
			case MyListingsIdx:
				// The agent id comes from the preferences, and is null when none is stored.
				searchListings(SearchCriteriaPresets.myListings(prefs.getString("agentId", null)));
				break;
			case MortgageCalculator:
				showAccountScreen(option, MortgageCalculatorFragment.newInstance(null));
				break;
			case SavedSearches:
			case EditableSavedSearches:
				showAccountScreen(option, SavedSearchListFragment.newInstance());
				break;
			case SearchNearby:
				hideAccountPanel();
				// A copy keeps the current filters; the GPS type makes applyCriteria() locate the
				// user.
				FilterCriteria nearby = criteria.copy();
				nearby.setSearchType(HomeOptions.SearchType.GPS);
				applyCriteria(nearby, true);
				break;
			case ShareApp:
				shareApp();
				break;
			case ShowAgentProfile:
				showScreen(AgentProfileFragment.newInstance());
				break;
			case ShowEula:
			case ShowDisclosure:
			case ShowPrivacyPolicy:
			case ShowTermsOfUse:
				showLegalDocument(option);
				break;
			default:
				break;
		}
	}

	private void showLegalDocument(ContactMenuOption option) {
		String configKey;
		switch (option) {
			case ShowEula:
				configKey = "EULA";
				break;
			case ShowDisclosure:
				configKey = "mraDisclosureUrl";
				break;
			case ShowPrivacyPolicy:
				configKey = "mraPrivacyPolicyUrl";
				break;
			case ShowTermsOfUse:
				configKey = "mraTermsOfUseUrl";
				break;
			default:
				return;
		}
		// The page title is the option's default button text; an empty URL from the config opens
		// nothing.
		showWebPage(BrandConfig.getInstance().getString(configKey), option.getDefaultButtonText());
	}

	public void onEventMainThread(AnnotationEvent event) {
		HomeAnnotation annotation = event.getAnnotation();
		// Listing ids and saved searches run as list searches; the other types act on the event's
		// annotation.
		switch (event.getType()) {
			case ListingIds:
			case SavedSearch:
				searchListings(event.getCriteria());
				break;
			case DeepLink:
				if (annotation != null) {
					openListingDetails(annotation);
				}
				break;
			case Selected:
				if (annotation == null) {
					break;
				}
				if (BrandConfig.getInstance().getBoolean("mraMlsSwitchingEnabled") && !annotation.isCluster()
						&& annotation.getMlsId() != MlsSwitchHelper.getInstance().getCurrentMlsId()) {
					// A listing of another MLS (its row offers that MLS's listings) switches to
					// that MLS, as HomeSpotter does.
					PushEventBus.post(new ChangeEvent(annotation.getMlsId()));
					break;
				}
				selectListing(annotation);
				// A cluster of more than one listing shows the group's list; a single listing
				// opens its details.
				if (annotation.getChildCount() > 1) {
					showScreen(GroupedAnnotationListFragment.newInstance(annotation));
				} else {
					openListingDetails(annotation);
				}
				break;
			case SelectedFavorite:
				if (annotation != null) {
					openListingDetails(annotation);
				}
				break;
			case MortgageCalculator:
				showAccountScreen(ContactMenuOption.MortgageCalculator, MortgageCalculatorFragment.newInstance(annotation));
				break;
			case UpdateMarker:
				if (mapFragment != null && annotation != null) {
					mapFragment.updateAnnotation(annotation);
				}
				break;
		}
	}

	public void onEventMainThread(CommuteTimeEvent event) {
		// An event without a state is ignored.
		if (event.getState() == null) {
			return;
		}
		switch (event.getState()) {
			case Apply:
				// The map zooms over the commute areas only once the event reports them complete.
				showCommuteTimes(event.isComplete());
				break;
			case Clear:
				showCommuteTimes(false);
				break;
		}
	}

	public void onEventMainThread(UserAccountEvent.UserAccountAction action) {
		switch (action) {
			case LOGIN:
				FragmentNavigator.showDialog(getSupportFragmentManager(), SignInDialogFragment.newInstance());
				break;
			case LOGOUT:
				onAccountChanged();
				break;
			case REGISTER:
				FragmentNavigator.showDialog(getSupportFragmentManager(), RegisterDialogFragment.newInstance());
				break;
		}
	}

	public void onEventMainThread(UserAccountEvent event) {
		// Failed results change nothing; only a successful login or registration refreshes the
		// screen.
		if (event.getResult() != UserAccountEvent.UserAccountResult.SUCCESSFUL) {
			return;
		}
		switch (event.getAction()) {
			case LOGIN:
			case REGISTER:
				onAccountChanged();
				break;
			default:
				break;
		}
	}

	/**
	 * The list's save (1) and hide (4) buttons ask a signed-out user for an account (result 0);
	 * once signed in (result 1) the listing is saved or hidden.
	 */
	public void onEventMainThread(AccountEvent event) {
		if (event.getEventType() != 1 && event.getEventType() != 4) {
			return;
		}
		PushEventBus.removeStickyEvent(event);
		HomeAnnotation annotation = event.getHomeAnnotation();
		// Result 0 asks for an account; result 1 acts only with an annotation and a signed-in
		// user; any other result does nothing.
		if (event.getResult() == 0) {
			FragmentNavigator.showDialog(getSupportFragmentManager(), AccountDialogFragment.newInstance(event));
		} else if (event.getResult() == 1 && annotation != null && SessionManager.isLoggedIn()) {
			if (event.getEventType() == 1) {
				FavoritesManager.getInstance().addFavorite(annotation.getMlsId(), annotation.getMls());
			} else {
				HiddenListingsManager.getInstance().addHidden(annotation.getMlsId(), annotation.getMls());
			}
		}
	}

	public void onEventMainThread(MyAccountDialogFragment.MyAccountEvent event) {
		// Favourites and hidden homes run as list searches; saved searches open their list in the
		// account panel.
		switch (event) {
			case FAVORITES:
				searchListings(SearchCriteriaPresets.savedListings());
				break;
			case SAVED_SEARCH:
				showAccountScreen(ContactMenuOption.SavedSearches, SavedSearchListFragment.newInstance());
				break;
			case HIDDEN_HOMES:
				searchListings(SearchCriteriaPresets.hiddenListings());
				break;
		}
	}

	public void onEventMainThread(AgentEvent event) {
		// A branded agent refreshes the rail's agent info and buttons; a selected agent refreshes
		// the info and opens the profile.
		switch (event.getType()) {
			case BRANDED:
				if (navigationMenu != null) {
					navigationMenu.updateAgentInfo();
					navigationMenu.updateButtons();
				}
				break;
			case SELECTED:
				if (navigationMenu != null) {
					navigationMenu.updateAgentInfo();
				}
				showScreen(AgentProfileFragment.newInstance());
				break;
		}
	}
}
