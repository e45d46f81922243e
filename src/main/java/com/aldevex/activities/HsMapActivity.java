/*
 * Adds to the map screen a banner ad whose display depends on the "role" saved in the APP_PREFS
 * shared preferences, and a reaction to search changes. loadBannerAd runs on create, when the map
 * fragment attaches and after each search change, so the ad is reconsidered whenever the map or
 * the role may have changed. The ad's local extras carry the device location and the map center;
 * onMapRegionChanged compares the new center with the stored one and refreshes the ad when it has
 * moved past a threshold. A changed search resets the search bar, menu, criteria screen, map and
 * list, stores the role and starts a new search.
 */
package com.aldevex.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.account.AccountState;
import com.aldevex.agent.AgentBranding;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.events.MapRefreshEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.fragments.FragmentNavigator;
import com.aldevex.fragments.MraMapFragment;
import com.aldevex.fragments.SearchCriteriaFragment;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegion;
import com.aldevex.util.ViewUtils;
import com.aldevex.views.NavigationMenuView;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class HsMapActivity extends MapActivity {
	
	/**
	 * Builds the ad's targeting extras: "currentLocation" only when a last location is known and
	 * permitted, and "currentMapCoordinates" from the visible map center, which
	 * findCurrentCoordinate later reads back.
	 */
	private Map<String, Object> buildLocalExtras() {
		Map<String, Object> localExtras = new HashMap<String, Object>();
		
		if(getLocationFinder() != null) {
			try {
				Location current = getLocationFinder().findLastKnownLocation();
				if(current != null) {
					localExtras.put("currentLocation", new Coordinate(current.getLatitude(), current.getLongitude()));
				}
			} catch (PermissionDeniedException e) {
			}
		}
		
		if(getMapFragment() != null) {
			CoordinateRegion mapRegion = getMapFragment().getVisibleRegion();
			// loadBannerAd calls this only after checking that the visible region is non-null.
			localExtras.put("currentMapCoordinates", new Coordinate(mapRegion.getCenterLatitude(), mapRegion.getCenterLongitude()));
		}
		
		return localExtras;
	}
	
	private void loadBannerAd() {
		SharedPreferences prefs = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
		String role = prefs.getString("role", "");
		String adUnitId = getString(StringResources.mo_pub_key);
		// When the ad unit string is empty the ad view is left as it is and no ad is requested.
		if(!TextUtils.isEmpty(adUnitId)) {
			MoPubView bannerAd = (MoPubView) findViewById(ViewIds.adview);
			MoPubLog.setSdkHandlerLevel(Level.OFF);
			if(bannerAd != null) {
				// The ad is hidden and its listener cleared unless the role is "listHubMember" and
				// the map already has a visible region, which buildLocalExtras needs; a later
				// call, such as after the fragment attaches, can turn it on.
				if(!"listHubMember".equals(role) || getMapFragment() == null || getMapFragment().getVisibleRegion() == null) {
					bannerAd.setVisibility(View.GONE);
					bannerAd.setBannerAdListener(null);
				} else {
					bannerAd.setAdUnitId(adUnitId);
					bannerAd.setLocalExtras(buildLocalExtras());
					bannerAd.setBannerAdListener(new MoPubView.BannerAdListener() {
						@Override
						public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
							// A failure collapses a shown banner and a load expands a hidden one,
							// so the space is only taken while an ad is loaded.
							if(banner.getVisibility() == View.VISIBLE) {
								ViewUtils.collapseView(banner, true);
							}
						}
						
						@Override
						public void onBannerLoaded(MoPubView banner) {
							if(banner.getVisibility() == View.GONE) {
								ViewUtils.expandView(banner);
							}
						}
						
						@Override
						public void onBannerCollapsed(MoPubView banner) {
						}
						
						@Override
						public void onBannerClicked(MoPubView banner) {
						}
						
						@Override
						public void onBannerExpanded(MoPubView banner) {
						}
					});
					
					bannerAd.loadAd();
				}
			}
		}
	}
	
	@Override
	public void onMapFragmentAttached(MraMapFragment fragment) {
		super.onMapFragmentAttached(fragment);
		loadBannerAd();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadBannerAd();
		
		if(!AccountState.isLoggedIn()) {
			showLoginAlertDialog();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		MoPubView bannerAd = (MoPubView) findViewById(ViewIds.adview);
		if(bannerAd != null) {
			// Destroying the ad view releases it together with the activity.
			bannerAd.destroy();
		}
	}
	
	public void onEventMainThread(MapRefreshEvent event) {
		// Only a changed search resets state; the sticky event is removed in either case once it
		// has been handled.
		if(event.hasSearchChanged()) {
			if(getSearchBar() != null) {
				getSearchBar().clear();
			}
			
			NavigationMenuView navigationMenu = (NavigationMenuView) findViewById(ViewIds.navigation_menu);
			if(navigationMenu != null) {
				navigationMenu.updateButtons();
			}
			
			SearchCriteriaFragment fragment = (SearchCriteriaFragment) FragmentNavigator.findFragment(getSupportFragmentManager(), SearchCriteriaFragment.TAG);
			if(fragment != null) {
				fragment.onSearchContextChange();
			}
			
			if(!AgentBranding.isAgentRole()) {
				// For users without an agent role the role follows the search id: "search0" gives
				// "listHubMember", any other id "idxMember". It is stored before loadBannerAd
				// below reads it, and analytics profile and identity are updated to match.
				String role = "search0".equals(event.getSearchId()) ? "listHubMember" : "idxMember";
				SharedPreferences.Editor editor = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE).edit();
				editor.putString("role", role);
				editor.apply();
				HsAnalytics.updateProfileType();
				HsAnalytics.updateSegmentIdentity();
			}
			
			if(getMapFragment() != null) {
				clearMap();
				getMapFragment().clearMarkers();
				getMapFragment().clearOverlays();
				getMapFragment().setSelectedListing(null);
			}
			
			if(getListFragment() != null) {
				// Clearing the list and resetting the result counts to -1 before performSearch
				// keeps stale results from the previous search off screen.
				getListFragment().setAnnotations(null, false);
			}
			
			updateResultCount(-1, -1);
			
			loadBannerAd();
			performSearch();
		}
		PushEventBus.removeStickyEvent(event);
	}
	
	/**
	 * Returns null when there is no ad view, no extras, or the stored center is missing or not a
	 * Coordinate; onMapRegionChanged then skips the refresh.
	 */
	private Coordinate findCurrentCoordinate(MoPubView bannerAd) {
		if(bannerAd != null) {
			Map<String, Object> localExtras = bannerAd.getLocalExtras();
			if(localExtras != null && localExtras.containsKey("currentMapCoordinates")) {
				Object coordinateObject = localExtras.get("currentMapCoordinates");
				if(coordinateObject instanceof Coordinate) {
					return (Coordinate) coordinateObject;
				}
			}
		}
		
		return null; 
	}
	
	@Override
	public void onMapRegionChanged(CoordinateRegion region, float zoomLevel, boolean trusted) {
		MoPubView bannerAd = (MoPubView) findViewById(ViewIds.adview);
		if(bannerAd != null && region != null) {
			Coordinate currentCoordinate = findCurrentCoordinate(bannerAd);
			if(currentCoordinate != null) {
				Coordinate newCoordinate = new Coordinate(region.getCenterLatitude(), region.getCenterLongitude());
				// refresh the ad only once the map center has moved far enough
				if(currentCoordinate.distanceTo(newCoordinate) > 2.0) {
					// The extras map is updated and set again before forceRefresh so the next
					// request carries the new center; for example a distance of 2.5 refreshes,
					// while exactly 2.0 does not.
					Map<String, Object> localExtras = bannerAd.getLocalExtras();
					localExtras.put("currentMapCoordinates", newCoordinate);
					bannerAd.setLocalExtras(localExtras);
					bannerAd.forceRefresh();
				}
			}
		}
		
		// The base class gets every region change, including null regions and ones that did not
		// refresh the ad, after the ad check.
		super.onMapRegionChanged(region, zoomLevel, trusted);
	}
}
