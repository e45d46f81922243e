/*
 * Builds a listing's request forms from the brand configuration's "more info" and "showing" bundle
 * lists, and submits them. When both forms are enabled and configured, addFormViews adds a tabbed
 * header over two form containers and hides the second. Otherwise it adds a plain title header
 * over the one available form, or nothing if neither form is available. With scrollable set, each
 * form container is wrapped in its own ScrollView. The tab choice (firstTabSelected) survives
 * saved instance state, and the chosen date option (selectedDateIndex) prefills optional date
 * fields.
 */
package com.aldevex.listingdetails.views;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.aldevex.ColorResources;
import com.aldevex.DimenRes;
import com.aldevex.DrawableRes;
import com.aldevex.LayoutRes;
import com.aldevex.ViewIds;
import com.aldevex.agent.AgentBranding;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.BrandConfig;
import com.aldevex.listingdetails.tasks.RequestSubmitTask;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.widgets.ProgressTextView;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import java.util.ArrayList;
import java.util.Map;

public class RequestInfoView extends BaseRequestView
{
	static final int scrollContainerOne = ViewIds.request_scroll_container_one;
	static final int scrollContainerTwo = ViewIds.request_scroll_container_two;
	static final int moreInfoContainer = ViewIds.request_more_info_container;
	static final int showingContainer = ViewIds.request_a_showing_container;
	static final int headerContainer = ViewIds.header_view_container;

	/**
	 * Index of the chosen day option, -1 for none; it is taken from the menu item id in the date
	 * popup.
	 */
	int selectedDateIndex = -1;
	/**
	 * True while the "more info" tab shows. It is read when the tabbed header is built and saved
	 * with the instance state.
	 */
	boolean firstTabSelected = true;

	public RequestInfoView(Context c, HomeAnnotation annotation, boolean scrollable, boolean showMoreInfo, boolean showShowing, int selectedDateIdx, boolean mortgageFormActive)
	{
		super(c, null, 0);

		addFormViews(annotation, scrollable, showMoreInfo, showShowing, selectedDateIdx, mortgageFormActive);
	}

	void addFormViews(HomeAnnotation annotation, boolean scrollable, boolean showMoreInfo, boolean showShowing, int selectedDateIdx, boolean includeMortgage)
	{
		BrandConfig config = BrandConfig.getInstance();
		// Either list may be null, which disables that form regardless of the show flags.
		ArrayList<Bundle> moreInfoList = config.getParcelableList("mraRequestMoreInfoFormList");
		ArrayList<Bundle> showingList = config.getParcelableList("mraRequestShowingFormList");

		// The list is copied before the mortgage entry is removed, so the configuration's own list
		// keeps it.
		if (!includeMortgage && moreInfoList != null)
		{
			moreInfoList = new ArrayList(moreInfoList);
			removeBundleByUrlParam(moreInfoList, "mortgage_request");
		}

		setId(scrollable ? ViewIds.request_widget_view_container_scrollable : ViewIds.request_widget_view_container);

		// only the change-appearing transition stays enabled
		LayoutTransition lt = new LayoutTransition();
		lt.disableTransitionType(LayoutTransition.CHANGING);
		lt.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
		lt.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
		lt.disableTransitionType(LayoutTransition.APPEARING);
		lt.disableTransitionType(LayoutTransition.DISAPPEARING);
		setLayoutTransition(lt);

		setBackgroundResource(DrawableRes.bg_detail_widget_default);

		selectedDateIndex = selectedDateIdx;

		// Each form needs its flag and a non-null list to get the tabbed layout. The showing form
		// starts hidden, matching the initial true value of firstTabSelected.
		if (showMoreInfo && moreInfoList != null && showShowing && showingList != null)
		{
			View headerView = createHeader(true, null);
			addView(headerView);

			ViewGroup moreInfoContainer = createFormContainer(RequestInfoView.moreInfoContainer);
			addBundleViews(moreInfoContainer, moreInfoList, annotation);

			ViewGroup showingContainer = createFormContainer(RequestInfoView.showingContainer);
			addBundleViews(showingContainer, showingList, annotation);

			if (scrollable)
			{
				// In scrollable mode the tabs toggle these scroll containers, not the inner form
				// containers, which is why setTabVisibility looks for the scroll ids first.
				ViewGroup scrollContainerOne = createScrollContainer(RequestInfoView.scrollContainerOne);
				scrollContainerOne.addView(moreInfoContainer);

				ViewGroup scrollContainerTwo = createScrollContainer(RequestInfoView.scrollContainerTwo);
				scrollContainerTwo.setVisibility(View.GONE);
				scrollContainerTwo.addView(showingContainer);

				addView(scrollContainerOne);
				addView(scrollContainerTwo);
			}
			else
			{
				addView(moreInfoContainer);

				showingContainer.setVisibility(View.GONE);
				addView(showingContainer);
			}
		}
		else
		{
			// Single-form case: "more info" is used when its flag and list are present, otherwise
			// "showing". If neither applies, no header or form is added.
			String title = null;
			ArrayList<Bundle> bundles = null;

			if (showMoreInfo && moreInfoList != null)
			{
				title = "Request More Info";
				bundles = moreInfoList;
			}
			else if (showShowing && showingList != null)
			{
				title = "Request a Showing";
				bundles = showingList;
			}

			if (bundles != null)
			{
				View headerView = createHeader(false, title);
				addView(headerView);

				// The single form uses the more-info container id even when it holds the showing
				// form, and showSubmitSuccess finds the form by that id.
				ViewGroup formContainer = createFormContainer(RequestInfoView.moreInfoContainer);
				addBundleViews(formContainer, bundles, annotation);

				if (scrollable)
				{
					ViewGroup scrollContainer = createScrollContainer(RequestInfoView.scrollContainerOne);
					scrollContainer.addView(formContainer);

					addView(scrollContainer);
				}
				else
				{
					addView(formContainer);
				}
			}
		}
	}

	ViewGroup createFormContainer(int id)
	{
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int padding = getResources().getDimensionPixelSize(DimenRes.small_padding);

		LinearLayout formContainer = new LinearLayout(getContext());
		formContainer.setId(id);
		formContainer.setLayoutParams(layoutParams);
		formContainer.setPadding( padding, padding, padding, padding );
		formContainer.setOrientation(LinearLayout.VERTICAL);

		return formContainer;
	}

	ViewGroup createScrollContainer(int id)
	{
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		ScrollView scrollContainer = new ScrollView(getContext());
		scrollContainer.setId(id);
		scrollContainer.setLayoutParams(layoutParams);

		return scrollContainer;
	}

	/**
	 * Replaces the submitted form's contents with the success layout. An id that is missing or not
	 * a ViewGroup leaves the view unchanged.
	 */
	void showSubmitSuccess(int submitContainerId)
	{
		View containerView = findViewById(submitContainerId);

		if (containerView instanceof ViewGroup)
		{
			ViewGroup container = (ViewGroup)containerView;
			container.removeAllViews();

			LayoutInflater.from(getContext()).inflate(LayoutRes.view_detail_widget_request_success, container);
		}
	}

	public int getSelectedDateIndex()
	{
		return selectedDateIndex;
	}

	/**
	 * The state is expected to be the Bundle written by onSaveInstanceState; any other Parcelable
	 * goes straight to the superclass.
	 */
	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		if (state instanceof Bundle)
		{
			Bundle bundle = (Bundle)state;
			Parcelable superState = bundle.getParcelable("superState");

			firstTabSelected = bundle.getBoolean("firstTabSelected");

			// The second tab is reselected through a simulated click, so the same listener updates
			// the button states, container visibility and firstTabSelected. This only has an
			// effect when the tabbed header exists.
			if (!firstTabSelected)
			{
				View headerContainer = findViewById(RequestInfoView.headerContainer);

				if (headerContainer != null)
				{
					View showingButton = headerContainer.findViewById(ViewIds.btn_request_showing);

					if (showingButton != null)
					{
						showingButton.performClick();
					}
				}
			}

			state = superState;
		}

		super.onRestoreInstanceState(state);
	}

	@Override
	public Parcelable onSaveInstanceState()
	{
		// Wraps the superclass state so firstTabSelected can be stored beside it under the keys
		// read back in onRestoreInstanceState.
		Bundle bundle = new Bundle();

		bundle.putParcelable("superState", super.onSaveInstanceState());
		bundle.putBoolean("firstTabSelected", firstTabSelected);

		return bundle;
	}

	@Override
	View createTitleView(Context context, String title, String key, boolean required)
	{
		View titleView = super.createTitleView(context, title, key, required);

		// In a branded app, the title of the field keyed "agent" is hidden.
		if (AgentBranding.isAppBranded() && "agent".equalsIgnoreCase(key))
		{
			titleView.setVisibility( GONE );
		}

		return titleView;
	}

	View createHeader(boolean tabbedHeader, String title)
	{
		if (tabbedHeader)
		{
			LayoutInflater inflater = LayoutInflater.from(getContext());
			// Passing this as parent with attachToRoot false produces layout params for this view
			// without adding the header; the caller adds it.
			ViewGroup container = (ViewGroup)inflater.inflate(LayoutRes.view_detail_widget_request_header_tabbed, this, false);
			container.setId(RequestInfoView.headerContainer);

			final View moreInfoButton = container.findViewById(ViewIds.btn_more_info);
			final View showingButton = container.findViewById(ViewIds.btn_request_showing);

			moreInfoButton.setSelected(firstTabSelected);
			moreInfoButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// A click on the tab already selected does nothing. Otherwise both buttons
					// flip, the matching container shows and the flag is recorded.
					if (!v.isSelected())
					{
						showingButton.setSelected(false);
						moreInfoButton.setSelected(true);

						setTabVisibility(true);

						firstTabSelected = true;
					}
				}
			});

			showingButton.setSelected(!moreInfoButton.isSelected());
			showingButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (!v.isSelected())
					{
						showingButton.setSelected(true);
						moreInfoButton.setSelected(false);

						setTabVisibility(false);

						firstTabSelected = false;
					}
				}
			});

			return container;
		}
		else
		{
			// Plain header: padded, all-caps light text sized from a pixel dimension, with the
			// default typeface applied through Calligraphy.
			int padding = getResources().getDimensionPixelSize(DimenRes.small_padding);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			TextView headerView = new TextView(getContext());

			headerView.setId(RequestInfoView.headerContainer);
			headerView.setLayoutParams(layoutParams);
			headerView.setPadding( padding, padding, padding, padding );
			headerView.setText(title);
			headerView.setTextColor( ContextCompat.getColor(getContext(), ColorResources.default_text_light_color ) );
			headerView.setTextSize( TypedValue.COMPLEX_UNIT_PX, (float)getResources().getDimensionPixelSize(DimenRes.small_text_size));
			headerView.setAllCaps(true);
			CalligraphyUtils.applyFontToTextView(headerView, Typeface.DEFAULT);

			return headerView;
		}
	}

	@Override
	FormDateField createDateField(Context context, String title, String key, boolean required)
	{
		final FormDateField dateField = super.createDateField(context, title, key, required);

		// Only optional date fields are prefilled, and only for indexes 0 through 9. For example,
		// index 2 fills the text from formatDayOffset(2) and marks an option as chosen.
		if (!required && selectedDateIndex > -1 && selectedDateIndex < 10)
		{
			dateField.setText(formatDayOffset(selectedDateIndex));
			dateField.setOptionHasBeenSelected(true);
		}

		return dateField;
	}

	@Override
	void onDateOptionSelected(PopupMenu menu, FormDateField dateField, MenuItem item)
	{
		super.onDateOptionSelected(menu, dateField, item);

		// Keeps the menu item id as the index so createDateField can prefill date fields built
		// later.
		selectedDateIndex = item.getItemId();
	}

	@Override
	void submitForm(ViewGroup formContainer, ProgressTextView submitButton, String formType, HomeAnnotation annotation)
	{
		Map<String,String> formValues = collectFormValues(formContainer);

		// A null map from collectFormValues or a null annotation ends submission with no request
		// and no UI change.
		if (formValues != null && annotation != null)
		{
			final int containerId = formContainer.getId();
			final int listingId = annotation.getMlsId();
			final String listingProvider = annotation.getMls();
			// A formType of "request_showing", in any letter case, marks a showing request for
			// both the task and the analytics event names.
			final boolean isRequestShowing = "request_showing".equalsIgnoreCase(formType);

			submitButton.showLoading(true, "Submitting Form...");
			// The button is disabled while the request runs. It is re-enabled on failure so the
			// form can be submitted again.
			submitButton.setClickable(false);
			KeyboardUtils.hideKeyboard(submitButton);

			RequestSubmitTask submitTask = new RequestSubmitTask(listingId, listingProvider, isRequestShowing, formValues, new RequestSubmitTask.RequestCallback()
			{
				@Override
				public void onSuccess()
				{
					// Form values are saved as preferences only after success, and then the form
					// is replaced by the success layout.
					saveFormPreferences(formValues);
					showSubmitSuccess(containerId);

					HsAnalytics.trackWithAnnotation("ldp",
							isRequestShowing ? "request showing" : "request information", null,
							isRequestShowing ? "RequestAShowingSuccessfullySubmitted" : "RequestInfoSuccessfullySubmitted", null, annotation);

					// A second analytics event is sent for a more-info request whose
					// "mortgage_request" value is exactly "true".
					if (!isRequestShowing && "true".equals(formValues.get("mortgage_request")))
					{
						HsAnalytics.trackWithAnnotation("mortgage calculator", "submit lead form", null, null, null, annotation);
					}
				}

				@Override
				public void onFailure(Exception e)
				{
					// The dialog shows the exception's message as it is.
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
					alertBuilder.setTitle("Error");
					alertBuilder.setMessage(e.getMessage());
					alertBuilder.setPositiveButton("Ok", null);
					alertBuilder.show();

					submitButton.setIsLoading(false);
					submitButton.setClickable(true);
				}
			});

			submitTask.execute();
		}
	}

	/**
	 * Shows one tab and hides the other. Each side prefers its scroll container and falls back to
	 * the form container when the layout was built without scrolling.
	 */
	void setTabVisibility(boolean firstTabVisible)
	{
		View container = findViewById(RequestInfoView.scrollContainerOne);

		if (container != null)
		{
			container.setVisibility(firstTabVisible ? VISIBLE : GONE);
		}
		else if ( (container = findViewById(RequestInfoView.moreInfoContainer)) != null )
		{
			container.setVisibility(firstTabVisible ? VISIBLE : GONE);
		}

		container = findViewById(RequestInfoView.scrollContainerTwo);

		if (container != null)
		{
			container.setVisibility(firstTabVisible ? GONE : VISIBLE);
		}
		else if ( (container = findViewById(RequestInfoView.showingContainer)) != null )
		{
			container.setVisibility(firstTabVisible ? GONE : VISIBLE);
		}
	}

	/**
	 * Delegates to BaseRequestView's static method of the same name.
	 */
	public static void clearFormPreferences()
	{
		BaseRequestView.clearFormPreferences();
	}
}
