/*
 * Shows one listing on a map with three tabs (normal map, hybrid map, street view) and overlays
 * amenity markers picked with five toggle buttons. onCreate reads a HomeAnnotation from the intent
 * extras, then either restores its fields and finds the map fragment again from the saved bundle
 * or adds new map and street view fragments, and finally selects a starting tab whose listener
 * applies the map type and street view mode. An AmenityTask started in onResume fetches amenities
 * while none are held, and onPause cancels it. The loaded lists are keyed by category index 0–4,
 * filtered by selectedAmenities in updateAmenityMarkers and handed to the map fragment. The street
 * view fragment reports a missing or distant panorama through callbacks that set flags, and those
 * flags pick the warning shown in street view mode.
 */
package com.aldevex.activities;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.aldevex.ColorResources;
import com.aldevex.LayoutRes;
import com.aldevex.ViewIds;
import com.aldevex.fragments.ListingDetailsMapFragment;
import com.aldevex.fragments.ListingDetailsStreetViewFragment;
import com.aldevex.listingdetails.models.AmenityData;
import com.aldevex.listingdetails.tasks.AmenityTask;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.tasks.TaskUtils;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.List;
import timber.log.Timber;

public class ListingDetailsMapActivity extends BaseActivity implements ListingDetailsStreetViewFragment.StreetViewListener {

	/**
	 * Category indices currently toggled on, using the same 0–4 numbering as the amenity buttons
	 * and the saved-state keys.
	 */
	private ArrayList<Integer> selectedAmenities;
	private ListingDetailsMapFragment mapFragment;
	/**
	 * Amenity lists by category index; null means nothing is loaded, which makes loadAmenities
	 * start a fetch and updateAmenityMarkers return early.
	 */
	private SparseArray<ArrayList<AmenityData>> amenities;
	private boolean showStreetView;
	/**
	 * Tab position last handled by the tab listener; it starts at -1 so that no real tab matches
	 * it before the first selection.
	 */
	private int currentTab = -1;
	/**
	 * Set by onTooFarFromListing and carried across recreation; it decides whether entering street
	 * view shows the inaccurate-position warning.
	 */
	private boolean streetViewInaccurate;
	/**
	 * Set by onPanoramaUnavailable and carried across recreation; entering street view shows the
	 * no-street-view notice when this is set and the inaccurate flag is not.
	 */
	private boolean noStreetViewAvailable;
	private String amenitiesUrl;
	private AmenityTask amenitiesTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setMAllowRotation(true);
		super.onCreate(savedInstanceState);

		setContentView(LayoutRes.activity_listing_details_map);

		Intent in = getIntent();
		Bundle bundle = in.getExtras();
		HomeAnnotation annotation = null;
		if(bundle != null) {
			annotation = bundle.getParcelable("com.aldevex.ANNOTATION");
		}

		// Without an annotation nothing else is set up; only the error dialog is shown.
		if(bundle == null || annotation == null) {
			// Posted, because the dialog is only shown once the activity has started.
			findViewById(android.R.id.content).post(new Runnable() {
				@Override
				public void run() {
					showErrorDialog("There was a problem with loading the property data. Please try again.", true);
				}
			});
		} else {

			amenitiesUrl = bundle.getString("amenitiesUrl");
			int mapType = bundle.getInt("mapType");

			boolean noStreetVisible;
			// On recreation the fields come from the saved bundle rather than the intent, so
			// toggles and loaded amenities survive rotation.
			if(savedInstanceState != null) {
				selectedAmenities = savedInstanceState.getIntegerArrayList("stateSelectedAmenities");
				showStreetView = savedInstanceState.getBoolean("showStreetView");
				amenities = new SparseArray<>();
				restoreAmenityState(savedInstanceState, "stateAmenityCoffee", 0);
				restoreAmenityState(savedInstanceState, "stateAmenityFood", 1);
				restoreAmenityState(savedInstanceState, "stateAmenityFun", 2);
				restoreAmenityState(savedInstanceState, "stateAmenitySchools", 3);
				restoreAmenityState(savedInstanceState, "stateAmenityShopping", 4);
				// When no category list was saved, amenities goes back to null so that onResume
				// fetches them again.
				if(amenities.size() == 0) {
					amenities = null;
				}

				// The fragment manager re-adds its fragments itself, so the map fragment is looked
				// up by tag, and its current map type replaces the one from the intent.
				mapFragment = (ListingDetailsMapFragment) getSupportFragmentManager().findFragmentByTag(ListingDetailsMapFragment.TAG);
				if(mapFragment != null) {
					mapType = mapFragment.getMapType();
				}

				// Restore the state of the views
				noStreetVisible = savedInstanceState.getBoolean("stateNoStreetViewVisible", false);
				streetViewInaccurate = savedInstanceState.getBoolean("stateStreetViewInaccurate", false);
				noStreetViewAvailable = savedInstanceState.getBoolean("stateNoStreetViewAvailable", false);
			} else {
				showStreetView = bundle.getBoolean("showStreetView");
				selectedAmenities = new ArrayList<>();
				// With default amenities requested, category 0 starts selected.
				if(bundle.getBoolean("showDefaultAmenities")) {
					selectedAmenities.add(0);
				}
				noStreetVisible = false;

				mapFragment = ListingDetailsMapFragment.newInstance(annotation);
				ListingDetailsStreetViewFragment streetViewFragment = ListingDetailsStreetViewFragment.newInstance(annotation);
				androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(ViewIds.map_container, mapFragment, ListingDetailsMapFragment.TAG);
				transaction.add(ViewIds.street_view_container, streetViewFragment, ListingDetailsStreetViewFragment.TAG);
				// The map fragment is shown when added, under the street view; picking a tab below
				// sets the mode it is shown in.
				transaction.show(mapFragment);
				transaction.commit();
			}

			ArrayList boundaries = bundle.getParcelableArrayList("propertyBoundaries");
			if(boundaries != null) {
				mapFragment.setPolygons(boundaries);
			}

			final Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
			setSupportActionBar(toolbar);
			if(getSupportActionBar() != null) {
				//noinspection ConstantConditions
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
			setTitle("");

			findViewById(ViewIds.inaccurate_street_view).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					setInaccurateWarningVisible(false);
				}
			});

			setupAmenityButtons();

			// The listener moves the toolbar below the status bar and removes itself after the
			// first call, because the margin is added with += and would grow on each further
			// dispatch.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), new OnApplyWindowInsetsListener() {
					@Override
					public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
						int inset = windowInsets.getSystemWindowInsetTop();
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
						params.topMargin += inset;
						toolbar.setLayoutParams(params);

						// In landscape the amenity buttons also get the top inset as extra
						// padding.
						if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							View amenityContainer = findViewById(ViewIds.amenity_type_container);
							amenityContainer.setPadding(amenityContainer.getPaddingLeft(), amenityContainer.getPaddingTop() + inset, amenityContainer.getPaddingRight(), amenityContainer.getPaddingBottom());
						}

						ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (OnApplyWindowInsetsListener) null);
						return windowInsets;
					}
				});
			}

			final TabLayout tabLayout = (TabLayout) findViewById(ViewIds.tab_layout);
			// Tab 0 shows the normal map, tab 1 the hybrid map, and tab 2 street view; the
			// currentTab checks stop a mode from being applied again for the tab that is already
			// active.
			tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					switch(tab.getPosition()) {
						case 0:
							if(currentTab != 0) {
								setMapType(GoogleMap.MAP_TYPE_NORMAL);
								setStreetViewMode(false);
								// setStreetViewMode(false) has just set showStreetView to false,
								// so markers are refreshed here without animation.
								if(!showStreetView) {
									refreshAmenities(false);
								}
							}
							break;
						case 1:
							if(currentTab != 1) {
								setMapType(GoogleMap.MAP_TYPE_HYBRID);
								setStreetViewMode(false);
								if(!showStreetView) {
									refreshAmenities(false);
								}
							}
							break;
						case 2:
							if(currentTab != 2) {
								setStreetViewMode(true);
							}
							break;
					}
					currentTab = tab.getPosition();
				}

				@Override
				public void onTabUnselected(TabLayout.Tab g) {

				}

				@Override
				public void onTabReselected(TabLayout.Tab g) {

				}
			});

			// Picks the starting tab: street view when flagged, otherwise hybrid only for
			// MAP_TYPE_HYBRID, so a normal map type gives tab 0 and MAP_TYPE_HYBRID gives tab 1.
			TabLayout.Tab tab;
			if(showStreetView) {
				tab = tabLayout.getTabAt(2);
			} else if(mapType != GoogleMap.MAP_TYPE_HYBRID) {
				tab = tabLayout.getTabAt(0);
			} else {
				tab = tabLayout.getTabAt(1);
			}

			if(tab != null) {
				tab.select();
			}

			// Applied after the tab selection, which can hide the notice, so that the visibility
			// saved in the bundle wins.
			setNoStreetViewVisible(noStreetVisible);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if(item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {

		super.onPause();

		// Stops the fetch while paused; amenities stays null when it had not finished, so onResume
		// starts it again.
		TaskUtils.cancelIfRunning(amenitiesTask, true);
	}

	@Override
	protected void onResume() {

		super.onResume();

		loadAmenities();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		outState.putBoolean("showStreetView", showStreetView);
		// The notice's actual visibility is saved, not the availability flag, because the notice
		// is hidden while a map tab is showing.
		outState.putBoolean("stateNoStreetViewVisible", findViewById(ViewIds.no_street_view).getVisibility() == View.VISIBLE);
		outState.putBoolean("stateNoStreetViewAvailable", noStreetViewAvailable);
		outState.putBoolean("stateStreetViewInaccurate", streetViewInaccurate);
		outState.putIntegerArrayList("stateSelectedAmenities", selectedAmenities);

		// Category lists are only saved once loaded, under one key per index.
		if(amenities != null) {
			saveAmenityState(outState, "stateAmenityCoffee", 0);
			saveAmenityState(outState, "stateAmenityFood", 1);
			saveAmenityState(outState, "stateAmenityFun", 2);
			saveAmenityState(outState, "stateAmenitySchools", 3);
			saveAmenityState(outState, "stateAmenityShopping", 4);
		}
	}

	private void setMapType(int type) {

		mapFragment.setMapType(type);
		// While showStreetView is still set (switching from street view to a map tab), markers are
		// pushed straight to the held map fragment.
		if(showStreetView) {
			updateAmenityMarkers(mapFragment, false);
		}
	}

	private void setStreetViewMode(boolean streetView) {

		// The street view container is made INVISIBLE rather than GONE, so it stays in the layout
		// while a map tab is showing.
		findViewById(ViewIds.amenity_type_container).setVisibility(streetView ? View.GONE : View.VISIBLE);
		findViewById(ViewIds.street_view_container).setVisibility(streetView ? View.VISIBLE : View.INVISIBLE);

		// Leaving street view hides both warnings; entering it shows the inaccurate warning if
		// flagged, otherwise the no-panorama notice, and never both.
		if(!streetView) {
			if(findViewById(ViewIds.inaccurate_street_view).getVisibility() == View.VISIBLE) {
				setInaccurateWarningVisible(false);
			}
			setNoStreetViewVisible(false);
		} else if(streetViewInaccurate) {
			setInaccurateWarningVisible(true);
		} else if(noStreetViewAvailable) {
			setNoStreetViewVisible(true);
		}

		showStreetView = streetView;
	}

	private void setInaccurateWarningVisible(boolean inaccurate) {

		final View toolbarContainer = findViewById(ViewIds.toolbar_container);
		View agentWarning = findViewById(ViewIds.inaccurate_street_view);
		if(agentWarning != null && toolbarContainer != null) {

			int currentVisibility = agentWarning.getVisibility();
			agentWarning.setVisibility(inaccurate ? View.VISIBLE : View.GONE);

			// The toolbar colour animates only when the visibility really changes; for example,
			// hiding while the warning is already GONE does nothing.
			if((inaccurate && currentVisibility == View.GONE) || (!inaccurate && currentVisibility == View.VISIBLE)) {

				int startColor;
				int endColor;

				// The colour fades between transparent and the warning colour, in the direction
				// given by the flag, over 450 ms.
				startColor = androidx.core.content.ContextCompat.getColor(this, inaccurate ? android.R.color.transparent : ColorResources.details_street_view_warning_color);
				endColor = androidx.core.content.ContextCompat.getColor(this, inaccurate ? ColorResources.details_street_view_warning_color : android.R.color.transparent);

				ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
				animator.setDuration(450);
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						toolbarContainer.setBackgroundColor((Integer)animation.getAnimatedValue());
					}
				});
				animator.start();
			}
		}
	}

	private void saveAmenityState(Bundle state, String key, int value) {
		// Copies the category list into a new ArrayList for putParcelableArrayList.
		state.putParcelableArrayList(key, new ArrayList<>(amenities.get(value)));
	}

	private void restoreAmenityState(Bundle state, String key, int value) {
		ArrayList<AmenityData> amenityData = state.getParcelableArrayList(key);
		// A key missing from the bundle leaves that category index absent from the array.
		if(amenityData != null) {
			amenities.put(value, amenityData);
		}
	}

	private void setNoStreetViewVisible(boolean visible) {
		View noStreetView = findViewById(ViewIds.no_street_view);
		if(noStreetView != null) {
			noStreetView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	private void loadAmenities() {

		// A fetch starts only while nothing is held. On success the result replaces amenities and
		// markers are refreshed; on failure the error is logged and a retry snackbar is offered.
		if(amenities == null) {
			amenitiesTask = new AmenityTask(amenitiesUrl, new AmenityTask.AmenityCallback() {
				@Override
				public void onAmenitiesLoaded(SparseArray<ArrayList<AmenityData>> result) {
					ListingDetailsMapActivity.this.amenities = result;
					refreshAmenities(false);
				}

				@Override
				public void onError(Exception e) {
					Timber.e(e, "Unable to load amenities");
					showAmenitiesRetrySnackbar();
				}
			});
			amenitiesTask.execute();
		}
	}

	private void showAmenitiesRetrySnackbar() {

		Snackbar snackbar = Snackbar.make(findViewById(ViewIds.coordinator_layout), "Amenities Failed to Load", Snackbar.LENGTH_INDEFINITE);
		snackbar.setAction("Retry", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing amenities first makes sure loadAmenities passes its null check and
				// fetches again.
				amenities = null;
				loadAmenities();
			}
		});
		snackbar.show();
	}

	@Override
	public void onPanoramaUnavailable() {
		// The flag is kept even outside street view, so the notice appears when street view is
		// entered later.
		noStreetViewAvailable = true;
		if(showStreetView) {
			setNoStreetViewVisible(true);
		}
	}

	@Override
	public void onTooFarFromListing() {
		streetViewInaccurate = true;
		if(showStreetView) {
			setInaccurateWarningVisible(true);
		}
	}

	private void refreshAmenities(boolean animate) {
		// Passing null makes updateAmenityMarkers look the map fragment up by tag.
		updateAmenityMarkers((Fragment) null, animate);
	}

	private void setupAmenityButtons() {

		setupAmenityButton(ViewIds.btn_details_coffee, 0);
		setupAmenityButton(ViewIds.btn_details_food, 1);
		setupAmenityButton(ViewIds.btn_details_fun, 2);
		setupAmenityButton(ViewIds.btn_details_schools, 3);
		setupAmenityButton(ViewIds.btn_details_shopping, 4);
	}

	private void setupAmenityButton(int viewId, int id) {

		final View button = findViewById(viewId);
		// The button's selected state starts from selectedAmenities, and its tag holds the
		// category index as an Integer.
		button.setSelected(selectedAmenities.contains(id));
		button.setTag(id);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean selected = !button.isSelected();
				button.setSelected(selected);
				if(selected) {
					selectedAmenities.add((int) button.getTag());
				} else {
					// getTag() returns Object, so this calls remove(Object) and removes the index
					// by value, not the element at that position.
					selectedAmenities.remove(button.getTag());
				}
				refreshAmenities(true);
			}
		});
	}

	private void updateAmenityMarkers(Fragment fragment, boolean animate) {

		if(amenities == null) {
			return;
		}

		// Joins the lists of all selected categories; for example, selection [0, 3] gives the
		// coffee and schools lists together.
		List<AmenityData> filteredAmenities = new ArrayList<>();
		for(int i : selectedAmenities) {
			filteredAmenities.addAll(amenities.get(i));
			// Animation is forced on whenever any category is selected, so the caller's false only
			// takes effect when the selection is empty.
			animate = true;
		}

		if(fragment == null) {
			fragment = getSupportFragmentManager().findFragmentByTag(ListingDetailsMapFragment.TAG);
		}

		// The instanceof check also covers a lookup that found no fragment.
		if(fragment instanceof ListingDetailsMapFragment) {
			ListingDetailsMapFragment mapFragment = (ListingDetailsMapFragment) fragment;
			mapFragment.updateAmenities(filteredAmenities, animate);
		}
	}
}
