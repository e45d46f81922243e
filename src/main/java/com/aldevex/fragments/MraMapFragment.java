/*
 * Abstract base for map implementations: subclasses supply the drawing and camera methods, while
 * this class supplies clearing, the link back to MapActivity, and the two callbacks to it. A
 * subclass calls notifyMapReady once its map can report a region, and notifyRegionChanged each
 * time the camera settles. Both callbacks do nothing when the fragment is not hosted by a
 * MapActivity, and the region callback also does nothing while no region is known.
 * MapFragmentEvent carries the button taps, and Companion exposes the tag to callers that expect a
 * companion object.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.view.View;

import com.aldevex.ViewIds;
import com.aldevex.activities.MapActivity;
import com.aldevex.search.CoordinateRegion;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeAnnotation;

import java.util.List;

/**
 * The map of the map screen, whatever map library draws it. It shows the search results as
 * markers, tells its MapActivity when it is ready and when the visible region changes, and posts
 * a MapFragmentEvent for each of its buttons.
 */
public abstract class MraMapFragment extends BaseFragment {

	/**
	 * getSimpleName gives "MraMapFragment"; outside code reaches it only through
	 * Companion.getTAG().
	 */
	private static final String TAG = MraMapFragment.class.getSimpleName();

	/**
	 * Holder of the tag, reached as MraMapFragment.Companion.getTAG().
	 */
	public static final Companion Companion = new Companion();

	public static final class Companion {
		/**
		 * The private constructor makes the static Companion field the only instance.
		 */
		private Companion() {
		}

		public String getTAG() {
			return TAG;
		}
	}

	/**
	 * The map's buttons.
	 */
	public enum EventType {
		CommuteTime, DrawTool, Info, MyLocation, Satellite
	}

	/**
	 * Posted when one of the map's buttons is tapped; longPress is true for a long tap.
	 */
	public static class MapFragmentEvent {
		private final View view;
		private final EventType eventType;
		private final boolean longPress;

		public MapFragmentEvent(View view, EventType eventType) {
			// Builds a short tap: longPress defaults to false.
			this(view, eventType, false);
		}

		public MapFragmentEvent(View view, EventType eventType, boolean longPress) {
			this.view = view;
			this.eventType = eventType;
			this.longPress = longPress;
		}

		public View getView() {
			return view;
		}

		public EventType getEventType() {
			return eventType;
		}

		public boolean isLongPress() {
			return longPress;
		}
	}

	@Override
	public int getAlertThemeId() {
		// Returns the map container's view id; getDefaultThemeId returns the same value.
		return ViewIds.map_fragment_container;
	}

	@Override
	public int getDefaultThemeId() {
		return ViewIds.map_fragment_container;
	}

	/**
	 * The region now shown, or null while the map is not laid out.
	 */
	public abstract CoordinateRegion getVisibleRegion();

	public abstract float getZoomLevel();

	/**
	 * Replaces the markers by one for each listing (a cluster gets one marker with its count).
	 */
	public abstract void setAnnotations(List<HomeAnnotation> annotations);

	/**
	 * Draws the marker of this listing again (favourite or hidden state changed).
	 */
	public abstract void updateAnnotation(HomeAnnotation annotation);

	public abstract void clearMarkers();

	/**
	 * Removes the shapes drawn on the map (drawn search areas, commute areas).
	 */
	public abstract void clearOverlays();

	/**
	 * Marks this listing as selected and shows its balloon; null clears the selection.
	 */
	public abstract void setSelectedListing(HomeAnnotation annotation);

	public abstract HomeAnnotation getSelectedListing();

	/**
	 * Moves the map to show this region.
	 */
	public abstract void showRegion(CoordinateRegion region);

	public abstract void showLocation(double latitude, double longitude, float zoomLevel);

	public abstract boolean isSatellite();

	public abstract void setSatellite(boolean satellite);

	/**
	 * In draw mode a finger drags out search areas instead of moving the map.
	 */
	public abstract void setDrawMode(boolean drawing);

	public abstract boolean isDrawMode();

	/**
	 * The areas drawn since draw mode was turned on.
	 */
	public abstract List<CoordinateRegionPolygon> getDrawnPolygons();

	/**
	 * Outlines these areas on the map (drawn search areas, boundaries, commute areas).
	 */
	public abstract void showPolygons(List<CoordinateRegionPolygon> polygons, int strokeColor, int fillColor);

	/**
	 * Clears the selection, then the markers, then the overlays, each through the subclass's own
	 * implementation.
	 */
	public void clearMap() {
		setSelectedListing(null);
		clearMarkers();
		clearOverlays();
	}

	protected MapActivity getMapActivity() {
		// getActivity() is null before attach and after detach, and the instanceof check turns
		// that, or any other host, into null, so callers need only a null check.
		Activity activity = getActivity();
		return activity instanceof MapActivity ? (MapActivity) activity : null;
	}

	/**
	 * Called by the map once it can tell its region.
	 */
	protected void notifyMapReady() {
		MapActivity host = getMapActivity();
		if (host != null) {
			// Tells the host which fragment's map is ready; nothing happens without a MapActivity
			// host.
			host.onMapFragmentAttached(this);
		}
	}

	/**
	 * Called by the map after the camera stops; trusted is false while the map is still placing
	 * itself (before the first region was shown).
	 */
	protected void notifyRegionChanged(boolean trusted) {
		MapActivity host = getMapActivity();
		// getVisibleRegion may be null before layout; in that case no callback is sent.
		CoordinateRegion region = getVisibleRegion();
		if (host != null && region != null) {
			// Forwards the region, the current zoom and the trusted flag in one call.
			host.onMapRegionChanged(region, getZoomLevel(), trusted);
		}
	}
}
