/*
 * Shows an account dialog with a welcome line, buttons for logout, favorites, hidden homes and
 * saved searches, and a grid of either favorite or hidden listings. createDialogView wires the
 * buttons and defers list loading until the content view has a width: a global layout listener
 * calls tryLayoutColumns, which sets the span count from that width and then either restores saved
 * listings or starts a web search through loadProperties. The search callback updates the loading,
 * error and empty views, hands the returned listings to the favorites or hidden-listings manager,
 * and fills the adapter. The listType field, taken from arguments or saved state in onCreate,
 * picks both the search criteria and the empty text. The favorites, hidden homes and saved search
 * buttons post events on PushEventBus instead of reloading the list themselves.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.DimenRes;
import com.aldevex.FilterCriteria;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.adapters.FavoritesAdapter;
import com.aldevex.adapters.HsGridLayoutManager;
import com.aldevex.agent.AgentBranding;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.PushEventBus;
import com.aldevex.events.UserAccountEvent;
import com.aldevex.http.PropertySearchWebService;
import com.aldevex.listingstate.FavoritesManager;
import com.aldevex.listingstate.HiddenListingsManager;
import com.aldevex.listingstate.SessionManager;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SearchCallback;
import com.aldevex.search.SearchCriteriaPresets;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.SavedSearchUtil;

import java.util.ArrayList;
import java.util.List;

public class MyAccountDialogFragment extends BaseDialogFragment {

	public static final String TAG = MyAccountDialogFragment.class.getSimpleName();
	/**
	 * If true, the properties are reloaded when the fragment is resumed.
	 */
	boolean loadPending = false;
	/**
	 * Currently displayed list type.
	 */
	PropertyListType listType = PropertyListType.FAVORITES;
	View contentView;
	HsGridLayoutManager layoutManager;
	FavoritesAdapter adapter;
	/**
	 * Follows the error container's visibility as last set by showErrorView, and only changes when
	 * that view exists; it is saved so the error view comes back after recreation.
	 */
	boolean hasError;
	/**
	 * Search task that retrieves the current list of properties.
	 */
	private PropertySearchWebService searchTask;

	/**
	 * Creates a new instance of the dialog, which shows a welcome message for the current user
	 * and buttons for several account-related features, including saved searches, favorites,
	 * hidden homes, and logout.
	 *
	 * @param listType the list type to show when the dialog opens
	 * @return the new instance
	 */
	public static MyAccountDialogFragment newInstance(PropertyListType listType) {
		MyAccountDialogFragment newFragment = new MyAccountDialogFragment();
		Bundle args = new Bundle();
		// The enum name is stored so onCreate can rebuild the type with valueOf; listType must be
		// non-null because name() is called on it.
		args.putString("propertyListType", listType.name());
		newFragment.setArguments(args);
		return newFragment;
	}

	@Override
	public int getDefaultThemeId() {
		return ViewIds.user_account_fragment_container;
	}

	@Override
	public int getTitleResId() {
		return StringResources.my_account_title;
	}

	void logout() {
		SessionManager.logout();
		onErrorDismissed();
		PushEventBus.post(UserAccountEvent.UserAccountAction.LOGOUT);
	}

	public void clearAdapter() {
		adapter.showFilteredAnnotations();
	}

	@Override
	public View createDialogView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		contentView = inflater.inflate(LayoutRes.fragment_my_account, container, false);
		if (contentView != null) {
			BrandConfig config = BrandConfig.getInstance();
			// Holds the user's name under the "firstName" or "fullName" keys read below.
			final SharedPreferences prefs = getActivity().getSharedPreferences("APP_PREFS", android.content.Context.MODE_PRIVATE);
			if (isAlertDialog()) {
				View titleBar = contentView.findViewById(ViewIds.view_header);
				if (titleBar != null) {
					titleBar.setVisibility(View.GONE);
				}
			}

			TextView welcomeMessage = (TextView) contentView.findViewById(ViewIds.welcome_message);
			String welcome = getString(StringResources.welcome);
			if (welcomeMessage != null && !TextUtils.isEmpty(welcome)) {
				String prefsUserKey = null;

				// The first-name flag wins when both flags are set; with neither set, a welcome
				// string equal to exactly "Welcome" is blanked and its view hidden.
				if (config.getBoolean("mraShowFirstNameOnAccountScreen")) {
					prefsUserKey = "firstName";//display first name
				} else if (config.getBoolean("mraShowFullNameOnAccountScreen")) {
					prefsUserKey = "fullName";//display full name
				}
				if (prefsUserKey != null) {
					String user = prefs.getString(prefsUserKey, "");
					// Empty names and the literal value "null null" count as no name; otherwise a
					// stored name "A B" turns "Welcome" into "Welcome, A B".
					if (!TextUtils.isEmpty(user) && !user.equals("null null")) {
						welcome += ", " + user;
					}
				} else if (welcome.equals("Welcome")) {//no name is shown, so the plain default welcome is hidden
					welcome = "";
				}
				welcomeMessage.setText(welcome);
				welcomeMessage.setVisibility(TextUtils.isEmpty(welcome) ? View.GONE : View.VISIBLE);
			}

			Button logoutButton = (Button) contentView.findViewById(ViewIds.btn_logout);
			if (logoutButton != null) {
				//customers whose short code starts with "hs_" get no logout button
				String customerId = config.getString("mraCustomerShortCode");
				// matches must fit the whole string, so the code has to begin with "hs_"; a null
				// short code keeps the button and its listener.
				if (customerId != null && customerId.matches("hs_.*")) {
					logoutButton.setVisibility(View.GONE);
				} else {
					logoutButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onLogoutClicked(v);
						}
					});
				}
			}

			Button favorites = (Button) contentView.findViewById(ViewIds.btn_my_favorites);
			if (favorites != null) {
				favorites.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onFavoritesClicked(v);
					}
				});
			}

			Button hidden = (Button) contentView.findViewById(ViewIds.btn_hidden_homes);
			//only show the hidden homes button if hiding listings is enabled
			if (hidden != null && config.isHideListingEnabled() && !AgentBranding.isAgentRole()) {
				// Reached only when hiding listings is enabled and the user is not in the agent
				// role; otherwise the button keeps the layout's visibility and gets no listener.
				hidden.setVisibility(View.VISIBLE);
				hidden.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onHiddenHomesClicked(v);
					}
				});
			}

			Button savedSearches = (Button) contentView.findViewById(ViewIds.btn_saved_searches);
			if (savedSearches != null) {
				if (SavedSearchUtil.isSavedSearchEnabled()) {
					savedSearches.setVisibility(View.VISIBLE);
					savedSearches.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onSavedSearchClicked(v);
						}
					});
				}
			}

			//create list
			RecyclerView propertyRecyclerView = (RecyclerView) contentView.findViewById(ViewIds.property_recycler_view);
			if (propertyRecyclerView != null) {
				// One column is only a placeholder until tryLayoutColumns knows the measured
				// width.
				int columnCount = 1;
				//create layout
				layoutManager = new HsGridLayoutManager(getActivity(), columnCount);
				//create adapter
				adapter = new FavoritesAdapter(getActivity());
				adapter.setSmallRows(true);
				//setup list
				propertyRecyclerView.setHasFixedSize(true);
				propertyRecyclerView.setAdapter(adapter);
				propertyRecyclerView.setLayoutManager(layoutManager);

				//determine number of columns to fill list
				contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The listener stays registered until a layout produces a positive column
						// count, so loading waits for a real width; removing it stops later
						// layouts from loading again.
						if (tryLayoutColumns(contentView, savedInstanceState)) {
							contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					}
				});
			}

			View retryButton = contentView.findViewById(ViewIds.btn_retry);
			if (retryButton != null) {
				retryButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reloads whichever list type the field holds at click time.
						loadProperties(listType);
					}
				});
			}

			if (savedInstanceState != null) {
				// Only the error flag is restored here; saved listings come back once
				// tryLayoutColumns runs.
				showErrorView(savedInstanceState.getBoolean("hasError"));
			}
		}
		return contentView;
	}

	int computeColumnCount(int fullWidth) {
		// A detached fragment cannot read resources, so one column is returned.
		if (getActivity() == null || !isAdded()) {
			return 1;
		}
		int minimumColumnWidth = getResources().getDimensionPixelSize(DimenRes.favorites_grid_column_width);
		// Integer division already truncates, so floor changes nothing; a width of 1000 with a 300
		// pixel column gives 3, and 200 gives 0, raised to 1 below.
		int columns = (int) Math.floor(fullWidth / minimumColumnWidth);
		// A zero width stays at 0 columns, which makes tryLayoutColumns return false and wait for
		// the next layout.
		if (fullWidth > 0) {
			if (columns == 0) {
				columns = 1;
			}
		}
		return columns;
	}

	protected void restoreProperties(Bundle savedInstanceState) {
		if (adapter != null && savedInstanceState != null) {
			// The list is null when nothing was saved; the adapter receives it either way.
			ArrayList<HomeAnnotation> properties = savedInstanceState.getParcelableArrayList("properties");
			adapter.setAnnotations(properties);
			if (properties != null) {
				// The empty text is only updated when a list was actually restored.
				showEmptyText(properties.size() == 0);
			}
		}
	}

	void showEmptyText(boolean visible) {
		if (contentView != null) {
			TextView emptyText = (TextView) contentView.findViewById(ViewIds.empty_text);
			if (emptyText != null) {
				// The message follows the field's list type at call time, so it changes after a
				// list type switch.
				int resId = listType == PropertyListType.HIDDEN_HOMES ? StringResources.no_hidden_homes : StringResources.no_saved_homes;
				emptyText.setText(resId);
				emptyText.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}
	}

	void showErrorView(boolean show) {
		if (contentView != null) {
			View errorView = contentView.findViewById(ViewIds.error_container);
			if (errorView != null) {
				errorView.setVisibility(show ? View.VISIBLE : View.GONE);
				hasError = show;
			}
		}
	}

	void showLoading(boolean loading) {
		if (contentView != null) {
			View loadingView = contentView.findViewById(ViewIds.loading_listings_view);
			if (loadingView != null) {
				loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On first creation the arguments from newInstance supply the list type; after recreation
		// the saved state wins.
		if (savedInstanceState == null) {
			savedInstanceState = getArguments();
		}

		if (savedInstanceState != null) {
			String typeName = savedInstanceState.getString("propertyListType");
			if (typeName != null) {
				// valueOf throws if the stored name matches no constant.
				listType = PropertyListType.valueOf(typeName);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// loadPending is set once the first layout has loaded data, so every later resume reloads,
		// including after onStop cancelled a search.
		if (loadPending) {
			loadProperties(listType);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (adapter != null) {
			// The adapter's list is copied into an ArrayList because putParcelableArrayList
			// accepts only that type.
			outState.putParcelableArrayList("properties", new ArrayList<HomeAnnotation>(adapter.getAnnotations()));
		}
		outState.putString("propertyListType", listType.name());
		outState.putBoolean("hasError", hasError);
	}

	/**
	 * Cancels all pending requests.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Pairs with onResume, which starts a fresh search when loadPending is set.
		TaskUtils.cancelIfRunning(searchTask, true);
	}

	@Override
	public String getDialogTag() {
		return TAG;
	}

	void onLogoutClicked(View v) {
		// With the brand flag on, logout happens only from the dialog's positive button; cancel
		// just closes it.
		if (BrandConfig.getInstance().getBoolean("mraConfirmUserLogout")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(StringResources.confirm_logout_title);
			builder.setMessage(StringResources.confirm_logout_message);
			builder.setNegativeButton(StringResources.cancel, null);
			builder.setPositiveButton(StringResources.logout, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					logout();
				}
			});
			builder.show();
		} else {
			logout();
		}
	}

	void onHiddenHomesClicked(View v) {
		// Changes which list later loads and empty texts use, but does not reload; the event lets
		// other code react.
		listType = PropertyListType.HIDDEN_HOMES;
		onErrorDismissed();
		PushEventBus.post(MyAccountEvent.HIDDEN_HOMES);
	}

	void onSavedSearchClicked(View v) {
		onErrorDismissed();
		PushEventBus.post(MyAccountEvent.SAVED_SEARCH);
		HsAnalytics.trackCategoryAction("account", "access saved searches");
	}

	protected boolean tryLayoutColumns(View v, Bundle savedInstanceState) {
		int columnCount = computeColumnCount(v.getWidth());
		if (columnCount > 0) {
			// The span count must be set before data arrives so the first bind already uses the
			// measured columns.
			layoutManager.setSpanCount(columnCount);
			if (savedInstanceState != null) {
				restoreProperties(savedInstanceState);
			} else {
				loadProperties(listType);
			}
			// Set after either branch, so a restored dialog also reloads on its next resume.
			loadPending = true;
			return true;
		}
		return false;
	}

	/**
	 * Loads the properties for the list type.
	 *
	 * @param listType the list type to load
	 */
	void loadProperties(final PropertyListType listType) {
		// Any running search is cancelled before the field is replaced by a new one.
		TaskUtils.cancelIfRunning(searchTask, true);
		searchTask = new PropertySearchWebService();
		searchTask.setListener(new SearchCallback() {
			@Override
			public void onSearchStarted(FilterCriteria criteria) {
			}

			@Override
			public List<HomeAnnotation> filterResults(FilterCriteria criteria, List<HomeAnnotation> annotations, int pageNumber) {
				return annotations;
			}

			@Override
			public void onSearchPageLoaded(FilterCriteria criteria, List<HomeAnnotation> annotations, int pageNumber) {
				showErrorView(false);
				showLoading(false);
				// Results arrive per page; each page replaces the adapter's list and the empty
				// text is recomputed from that page alone.
				showEmptyText(annotations.size() == 0);
				// This listType is the parameter, so the callback files results under the type the
				// load started with even if the field changes meanwhile.
				if (listType == PropertyListType.FAVORITES) {
					FavoritesManager.getInstance().setFavoriteIds(annotations);
				} else if (listType == PropertyListType.HIDDEN_HOMES) {
					HiddenListingsManager.getInstance().setHiddenIds(annotations);
				}
				adapter.setAnnotations(annotations);
			}

			@Override
			public void onSearchCancelled(FilterCriteria filters) {
			}

			@Override
			public void onSearchFailed(FilterCriteria criteria, Exception error) {
				showLoading(false);
				showErrorView(true);
			}
		});

		// Hidden homes use the hidden-listings preset; every other type uses the saved-listings
		// preset.
		FilterCriteria criteria = listType == PropertyListType.HIDDEN_HOMES ? SearchCriteriaPresets.hiddenListings() : SearchCriteriaPresets.savedListings();
		searchTask.execute(criteria);

		//reset main views
		showErrorView(false);
		// The loading view is shown right after the search starts and is hidden again by the
		// page-loaded or failed callback.
		showLoading(true);

		if (listType == PropertyListType.FAVORITES) {
			// Only favorites loads are tracked, each time one starts, including retries and
			// resumes.
			HsAnalytics.trackCategoryActionLabel("search", "saved favorites", "from menu");
		}
	}

	void onFavoritesClicked(View v) {
		listType = PropertyListType.FAVORITES;
		onErrorDismissed();
		PushEventBus.post(MyAccountEvent.FAVORITES);
	}

	/**
	 * List type to show in the account dialog.
	 */
	public enum PropertyListType {
		FAVORITES, HIDDEN_HOMES
	}

	/**
	 * Events indicating what type of property list is shown.
	 */
	public enum MyAccountEvent {
		FAVORITES, SAVED_SEARCH, HIDDEN_HOMES
	}
}
