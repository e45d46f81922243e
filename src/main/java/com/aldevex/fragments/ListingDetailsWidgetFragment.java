/*
 * Shows one listing-details tab as a vertical stack of widget views, each followed by a gray
 * spacer. The tab comes from the arguments on first creation and from saved state afterwards,
 * along with the last scroll offset. Once the view is laid out, the scroll offset is restored
 * unless setScrollToTop asked for the top. refreshWidget refills the commute-time rows in the
 * existing view without rebuilding the tab.
 */
package com.aldevex.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import com.aldevex.BaseApplication;
import com.aldevex.DimenRes;
import com.aldevex.LayoutRes;
import com.aldevex.ViewIds;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.ListingDetailsTab;
import com.aldevex.listingdetails.widgets.CommuteTimeWidget;
import com.aldevex.listingdetails.widgets.ListingDetailsWidget;

public class ListingDetailsWidgetFragment extends BaseDialogFragment
{
	public static final String TAG = ListingDetailsWidgetFragment.class.getSimpleName();

	ListingDetailsTab tab;
	/**
	 * Last vertical offset, updated by the scroll listener and saved with the instance state.
	 */
	int scrollPosition;
	/**
	 * One-shot request, cleared by the posted scroll runnable once it has been used.
	 */
	boolean scrollToTop;

	private View createSpacer()
	{
		View spacer = new View(getActivity());
		spacer.setBackgroundColor(Color.parseColor("#FFF7F7F7"));
		// Height is the normal_padding dimension truncated to whole pixels.
		int spacerHeight = (int)BaseApplication.getAppResources().getDimension(DimenRes.normal_padding);
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(0, spacerHeight);

		spacer.setLayoutParams(parms);
		return spacer;
	}

	public static ListingDetailsWidgetFragment newInstance(ListingDetailsTab tab)
	{
		ListingDetailsWidgetFragment instance = new ListingDetailsWidgetFragment();
		Bundle args = new Bundle();
		args.putParcelable("tab_widget", tab);
		instance.setArguments(args);
		return instance;
	}

	@Override
	public int getTitleResId() {
		return 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Saved state takes precedence, so a recreated fragment keeps its tab and scroll offset; a
		// fresh one starts at the top.
		if (savedInstanceState != null)
		{
			tab = savedInstanceState.getParcelable("tab_widget");
			scrollPosition = savedInstanceState.getInt("scroll_position");
		}
		else
		{
			Bundle arguments = getArguments();
			if (arguments != null)
			{
				tab = arguments.getParcelable("tab_widget");
			}
			scrollPosition = 0;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putParcelable("tab_widget", tab);
		outState.putInt("scroll_position", scrollPosition);
	}

	@Override
	public String getDialogTag()
	{
		return TAG;
	}

	@Override
	protected View createDialogView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View root = inflater.inflate(LayoutRes.fragment_listing_detail_tab, container, false);
		if (root != null)
		{
			ViewGroup widgetContainer = (ViewGroup)root.findViewById(ViewIds.widget_container);
			if (widgetContainer != null )
			{
				if (tab != null)
				{
					for (ListingDetailsWidget widget : tab.getWidgets())
					{
						// Widgets that return no view are skipped, with no spacer added.
						View widgetView = widget.createView(inflater);
						if (widgetView != null)
						{
							widgetContainer.addView(widgetView);
							widgetContainer.addView(createSpacer());
						}
					}
				}
			}

			//Only apply scrolling to NestedScrollView
			if (root instanceof NestedScrollView)
			{
				// Posted so the scroll runs after layout, when the content height is known.
				root.post(new Runnable()
				{
					@Override
					public void run()
					{
						root.scrollTo(0, scrollToTop ? 0 : scrollPosition);
						// Cleared so only the next view creation scrolls to the top.
						scrollToTop = false;
					}
				});
				((NestedScrollView) root).setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener()
				{
					@Override
					public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
					{
						scrollPosition = scrollY;
					}
				});
			}
		}

		return root;
	}

	/**
	 * Takes effect the next time the view is created.
	 */
	public void setScrollToTop(boolean scrollToTop)
	{
		this.scrollToTop = scrollToTop;
	}

	/**
	 * Returns the first non-null widget of the given type, or null if there is no tab or no match.
	 */
	private ListingDetailsWidget findWidget(WidgetType widgetType)
	{
		if (tab != null)
		{
			for (ListingDetailsWidget widget : tab.getWidgets())
			{
				if (widget != null && widget.getWidgetType() == widgetType)
				{
					return widget;
				}
			}
		}

		return null;
	}

	/**
	 * Only commute-time widgets are refreshed, and only while the view exists; their rows are
	 * refilled in place.
	 */
	public void refreshWidget(WidgetType widgetType)
	{
		if (getView() != null)
		{
			ListingDetailsWidget widget = findWidget(widgetType);
			if (widget != null & widget instanceof CommuteTimeWidget)
			{
				View commuteTimeView = getView().findViewById(ViewIds.widget_commute_time);
				if (commuteTimeView != null)
				{
					((CommuteTimeWidget)widget).populateRows(commuteTimeView);
				}
			}
		}
	}
}
