package com.aldevex.fragments;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.BaseApplication;
import com.aldevex.DrawableRes;
import com.aldevex.LayoutRes;
import com.aldevex.ViewIds;
import com.aldevex.adapters.ListItemAnimator;
import com.aldevex.adapters.HsGridLayoutManager;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.events.PushEventBus;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SortField;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.HomeAnnotationSorter;
import com.aldevex.util.MlsSwitchHelper;
import com.aldevex.util.SortUtil;
import com.aldevex.config.BrandConfig;

import java.util.List;

/**
 * {@link androidx.fragment.app.Fragment} that displays a {@link androidx.recyclerview.widget.RecyclerView} of properties.
 *
 */
public class MraListFragment extends BaseFragment {

	/**
	 * Static fields are shared by every instance. onCreateView rewrites maxColumnCount from the
	 * current orientation, so the last view created decides it for all instances.
	 */
	public static final String TAG = MraListFragment.class.getSimpleName();
	protected HomeAnnotationSorter sorter;
	protected HsGridLayoutManager layoutManager;
	protected PropertyRecyclerAdapter adapter;
	protected SortTask sortTask;
	protected static int SMALL_GRID_COLUMNS = 2;
	protected static int maxColumnCount = 4;
	private RecyclerView recyclerView;
	private ImageView gridSizeButton;
	private Button sortButton;

	/**
	 * Creates a new instance of the list fragment.
	 *
	 * @param grid whether the list can show in grid mode
	 * @return the new fragment
	 */
	public static MraListFragment newInstance(boolean grid) {
		MraListFragment fragment = new MraListFragment();
		Bundle args = new Bundle();
		// With no "columnCount" argument, onCreateView falls back to maxColumnCount, so a
		// grid-capable fragment starts at the full grid width.
		if (!grid) {
			//explicitly tell the fragment to never show in grid mode
			args.putInt("columnCount", 1);
		}
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Grid mode means the full orientation-based width (3 in portrait, 4 in landscape). Non-grid
	 * means one column.
	 */
	public void setGridMode(boolean grid) {
		setColumnCount(grid ? maxColumnCount : 1);
	}

	public void setColumnCount(int columns) {
		// Does nothing when the count is unchanged, so a repeated call keeps the scroll position
		// and the button state.
		final int currentColumns = layoutManager.getSpanCount();
		if (columns != currentColumns) {
			//stop any scrolling that is occurring before the layout changes
			if (recyclerView != null) {
				recyclerView.stopScroll();
			}
			setGridButtonVisible(columns > 1);
			applyColumnCount(columns);
		}
	}

	public boolean hasAnnotationAt(int index) {
		return adapter != null && adapter.hasItemAt(index);
	}

	/**
	 * Sets up the list to show in the specified number of columns.
	 *
	 * @param columns the number of columns to apply
	 */
	protected void applyColumnCount(int columns) {
		// Clamps the request to the current maximum, e.g. a saved 4 restored in portrait (max 3)
		// becomes 3. No lower bound is applied here.
		if (columns > maxColumnCount) columns = maxColumnCount;
		// Animations are only ever switched on here; nothing in this class switches them off
		// again.
		if (columns == 2 || columns == maxColumnCount) {
			//item animations are enabled when switching to two columns or to the maximum column count
			setItemAnimationsEnabled(true);
		}
		// The layout manager, the adapter and the grid icon must all get the same count. The
		// adapter also receives the maximum so it can size its cells for it.
		layoutManager.setSpanCount(columns);
		adapter.setColumnCount(columns, maxColumnCount);
		//must specifically notify the adapter that data has changed so that it refreshes its views.
		adapter.notifyDataSetChanged();
		updateGridButtonIcon(columns);
		// The selected annotation is captured before the delay, so the scroll targets that item
		// even if positions change during the 250 ms.
		HomeAnnotation key = adapter.getSelectedAnnotation();
		if (key != null) {
			//delay the scroll so that the new layout can be drawn first
			final HomeAnnotation annotation = key;
			recyclerView.postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollToAnnotation(annotation, true, false);
				}
			}, 250);
		}
	}

	/**
	 * Updates the icon on the grid button based on the current grid column count.
	 *
	 * @param columns grid column count
	 */
	protected void updateGridButtonIcon(int columns) {
		if (gridSizeButton != null) {
			// At the small grid size (2 or fewer columns) the button shows the 9-cell icon,
			// offering the larger grid. Above that it shows the 4-cell icon.
			if (columns <= SMALL_GRID_COLUMNS) {
				gridSizeButton.setImageResource(DrawableRes.btn_grid_9);
			} else {
				gridSizeButton.setImageResource(DrawableRes.btn_grid_4);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sorter = HomeAnnotationSorter.getInstance();
		// Retaining the instance keeps the adapter, sorter and any running SortTask across
		// configuration changes. The views are still rebuilt in onCreateView.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(LayoutRes.fragment_mra_list, container, false);
		if (rootView != null) {
			// Assigns the shared static maximum before any column count is read, so the argument
			// default and the restore clamp both use this orientation's value.
			maxColumnCount = getColumnCountForOrientation();
			int columnCount = maxColumnCount;
			if (getArguments() != null) columnCount = getArguments().getInt("columnCount", maxColumnCount);
			layoutManager = new HsGridLayoutManager(getActivity(), columnCount);
			if (adapter == null) {
				adapter = new PropertyRecyclerAdapter(getActivity());
				adapter.setHasStableIds(true);
			}
			adapter.setSmallRows(columnCount> 1);
			recyclerView = (RecyclerView) rootView.findViewById(ViewIds.property_recycler_view);
			recyclerView.setHasFixedSize(true);
			recyclerView.setItemViewCacheSize(20);
			recyclerView.setDrawingCacheEnabled(true);
			recyclerView.setAdapter(adapter);
			recyclerView.setLayoutManager(layoutManager);
			recyclerView.setItemAnimator(new ListItemAnimator());

			RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
			if (itemAnimator instanceof ListItemAnimator) {
				((ListItemAnimator) itemAnimator).setChangeAnimationsEnabled(false);
			}

			gridSizeButton = (ImageView) rootView.findViewById(ViewIds.btn_grid_size);
			if (gridSizeButton != null) {
				gridSizeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping toggles between exactly two sizes. At the maximum it drops to
						// SMALL_GRID_COLUMNS; from any other count it jumps to the maximum.
						final boolean isMaxColumns = layoutManager.getSpanCount() == maxColumnCount;
						applyColumnCount(isMaxColumns ? SMALL_GRID_COLUMNS : maxColumnCount);
					}
				});
			}

			sortButton = (Button) rootView.findViewById(ViewIds.btn_property_sort);
			if (sortButton != null) {
				sortButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (getActivity() != null) {
							SortUtil.showSortMenu(getActivity(), v);
						}
					}
				});
			}

			// When grid mode is disabled app-wide, the restore forces a single column whatever was
			// saved. A saved "maximum" flag maps to the new orientation's maximum, e.g. 3 in
			// portrait becomes 4 in landscape.
			if (savedInstanceState != null) {
				int restoredColumnCount = 1;
				if (BaseApplication.isGridModeEnabled()) {
					restoredColumnCount = savedInstanceState.getInt("columnCount");
					boolean isUsingMaximumColumnCount = savedInstanceState.getBoolean("isUsingMaximumColumnCount");
					if (isUsingMaximumColumnCount) restoredColumnCount = maxColumnCount;
				}
			    applyColumnCount(restoredColumnCount);
				setGridButtonVisible(restoredColumnCount != 1);
			}

			//shorten the layout transition of the sort header
			ViewGroup header = (ViewGroup) rootView.findViewById(ViewIds.property_list_sort_header);
			// getLayoutTransition() returns null when the layout declares no animateLayoutChanges.
			// The null check covers only the view itself, not its transition.
			if (header != null) header.getLayoutTransition().setDuration(1, 50);
			View infoButton = rootView.findViewById(ViewIds.btn_info);
			if (infoButton != null) {
				infoButton.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// A long press posts the same Info event with the extra true flag. A short
						// press posts it without the flag and also records analytics.
						PushEventBus.post(new MraMapFragment.MapFragmentEvent(v, MraMapFragment.EventType.Info, true));
						return true;
					}
				});
				infoButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PushEventBus.post(new MraMapFragment.MapFragmentEvent(v, MraMapFragment.EventType.Info));
						HsAnalytics.trackCategoryAction("list", "open map legend");
					}
				});
			}
		}
		return rootView;
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("columnCount", layoutManager.getSpanCount());
		// The flag lets a restore in another orientation keep "maximum" meaning rather than the
		// raw count.
		outState.putBoolean("isUsingMaximumColumnCount", maxColumnCount == layoutManager.getSpanCount());
	}

	@Override
	public int getAlertThemeId() {
		return ViewIds.map_fragment_container;
	}

	@Override
	public int getDefaultThemeId() {
		return ViewIds.property_list_fragment_container;
	}

	/**
	 * Clears the list of selected item keys.
	 */
	public void clearSelection() {
		if (adapter != null) {
			adapter.setSelectedPosition(-1);
		}
	}

	/**
	 * Returns the column count that should be used in grid mode based on the screen orientation.
	 */
	protected int getColumnCountForOrientation() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return 4;
		} else {
			return 3;
		}
	}

	public void refreshAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Scrolls the list to show the specified item.
	 *
	 * @param annotation the home annotation to show
	 * @param smooth     if true, the view is animated to the new position
	 * @param select     if true, the item is placed into a selected/tapped state
	 */
	public void scrollToAnnotation(HomeAnnotation annotation, boolean smooth, boolean select) {
		// This assumes the adapter and recyclerView already exist. The later adapter null check is
		// too late to guard this call.
		int position = adapter.indexOf(annotation);
		if (position != AdapterView.INVALID_POSITION) {
			// Guards against the index going stale between the lookup and the scroll.
			if (position < adapter.getItemCount()) {
				if (smooth) {
					recyclerView.smoothScrollToPosition(position);
				} else {
					recyclerView.scrollToPosition(position);
				}
				if (select && adapter != null) {
					adapter.setSelectedPosition(position);
				}
			}
		}
	}

	/**
	 * Sets the visibility of the button that changes the number of grid columns.
	 *
	 * @param visible true to show the button
	 */
	protected void setGridButtonVisible(boolean visible) {
		if (gridSizeButton != null) {
			gridSizeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Sets the new list of annotations, supplied by an external source.
	 *
	 * @param annotations            list of annotations
	 * @param preserveScrollPosition if true, the previous scroll position is retained
	 */
	public void setAnnotations(List<HomeAnnotation> annotations, boolean preserveScrollPosition) {
		if (adapter != null && layoutManager != null) {
			// The first-visible position and the selection are read before the data is replaced,
			// because replacing it resets both.
			int previousPosition = layoutManager.findFirstVisibleItemPosition();
			HomeAnnotation selectedKey = adapter.getSelectedAnnotation();
			// A null list clears the adapter instead of being passed on.
			if (annotations == null) {
				adapter.clear();
			} else {
				adapter.setAnnotations(annotations);
			}
			if (selectedKey != null) {
				int index = adapter.indexOf(selectedKey);
				// If the old selection is no longer in the new list, it is left unchanged rather
				// than cleared.
				if (index >= 0) {
					//try to preserve the current selection in the adapter
					adapter.setSelectedPosition(index);
				}
			}

			//try to preserve the saved position because the adapter was refreshed
			if (preserveScrollPosition) {
				layoutManager.scrollToPosition(previousPosition);
			}
		}
	}

	/**
	 * Sorts the listings currently shown in the adapter by the given field.
	 *
	 * @param newField                the field by which to sort
	 */
	public void sortListings(SortField newField) {
		// With MLS switching enabled, the sort starts from all annotations filtered through
		// MlsSwitchHelper, not only the ones currently shown.
		List<HomeAnnotation> annotations = BrandConfig.getInstance().getBoolean("mraMlsSwitchingEnabled")
				? MlsSwitchHelper.getInstance().assignAnnotations(adapter.getFilteredAnnotations())
				: adapter.getAnnotations();
		sortAnnotationsBy(annotations, newField, false, null);
	}

	/**
	 * Sorts the list of home annotations by the current sort field.
	 *
	 * @param annotations list to sort
	 * @param preserveScroll         if true, the current scroll position is retained relative to the top of the list
	 * @param callback               callback to invoke once the sort completes
	 */
	public void sortAnnotations(List<HomeAnnotation> annotations, boolean preserveScroll, SortCallback callback) {
		SortField currentField = SortUtil.getCurrentSortField();
		startSort(annotations, currentField, preserveScroll, callback);
	}

	/**
	 * Sorts the list of home annotations into a new order.
	 * The given field is stored as the current sort field.
	 *
	 * @param annotations            list to sort
	 * @param field                  the field to sort on
	 * @param preserveScrollPosition if true, the current scroll position is retained relative to the top of the list
	 * @param callback               callback to invoke once the sort completes
	 */
	public void sortAnnotationsBy(List<HomeAnnotation> annotations, SortField field, boolean preserveScrollPosition, SortCallback callback) {
		startSort(annotations, field, preserveScrollPosition, callback);
	}

	public void addAnnotation(HomeAnnotation annotation) {
		adapter.addAnnotation(annotation);
	}

	public void removeAnnotation(HomeAnnotation annotation) {
		adapter.removeAnnotation(annotation);
	}

	protected void setItemAnimationsEnabled(boolean enabled) {
		RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
		if (itemAnimator != null && itemAnimator instanceof ListItemAnimator) {
			((ListItemAnimator) itemAnimator).setAnimationsEnabled(enabled);
		}
	}

	/**
	 * Updates the sort order title depending on the current sort order.
	 */
	protected void updateSortLabel(SortField currentField) {
		if (sortButton != null) {
			String sortOrderText = SortUtil.getSortLabel(getActivity(), currentField, true);
			sortButton.setText(sortOrderText);
		} else {
			adapter.refreshHeader();
		}
	}

	/**
	 * Sorts the list off the main thread.
	 *
	 * @param annotations            list to sort
	 * @param field                  the field to sort on
	 * @param preserveScrollPosition if true, the current scroll position is retained relative to the top of the list
	 * @param callback               callback to invoke once the sort completes
	 */
	protected void startSort(List<HomeAnnotation> annotations, SortField field, boolean preserveScrollPosition, SortCallback callback) {
		// A null field is ignored entirely: no task runs and the stored sort field is kept.
		if (field != null) {
			// Only the newest sort may finish. The previous task is cancelled so its result cannot
			// overwrite a later order.
			TaskUtils.cancelIfRunning(sortTask, true);
			sortTask = new SortTask(annotations, preserveScrollPosition, callback);
			sortTask.execute(field);
			// The field is stored right after the task starts, so onPostExecute reads this field
			// for the label.
			SortUtil.setCurrentSortField(field);
		}
	}

	/**
	 * Callback that is invoked when a sort operation is complete.
	 */
	public interface SortCallback {

		public void onSortComplete();
	}

	/**
	 * Asynchronous task used to sort the current list so that the sort operation doesn't lock up the UI.
	 */
	class SortTask extends AsyncTask<SortField, Void, List<HomeAnnotation>> {

		private List<HomeAnnotation> annotations;
		private boolean preserveScrollPosition;
		private SortCallback callback;

		public SortTask(List<HomeAnnotation> annotations, boolean preserveScrollPosition, SortCallback callback) {
			this.annotations = annotations;
			this.preserveScrollPosition = preserveScrollPosition;
			this.callback = callback;
		}

		@Override
		protected List<HomeAnnotation> doInBackground(SortField... params) {
			return sorter.sort(annotations, params[0]);
		}

		@Override
		protected void onPostExecute(List<HomeAnnotation> sortedAnnotations) {
			// Results that arrive after the fragment is detached are dropped, and the callback is
			// not invoked.
			if (getActivity() != null && isAdded()) {
				setAnnotations(sortedAnnotations, preserveScrollPosition);
				updateSortLabel(SortUtil.getCurrentSortField());
				if (callback != null) {
					callback.onSortComplete();
				}
			}
		}
	}
}
