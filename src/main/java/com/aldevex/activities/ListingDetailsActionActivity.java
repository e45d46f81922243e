/*
 * Shows one listing-details action, chosen from the "widgetAction" intent extra, as a single
 * fragment: a PDF attachment, an authenticated web page, a mortgage request form, the mortgage
 * calculator or commute time, while photo uploads are redirected to EditListingPhotosActivity. On
 * tablets, calculator, commute and photo-edit requests use a dialog-styled window sized in
 * onCreate; otherwise a listing-details theme is set before super.onCreate. The active fragment is
 * saved into and restored from the instance state, gets Back presses and menu selections first,
 * and may supply a menu resource through getExtraThemeId. Web fragments report their titles
 * through onPageInfo, which updates the title and analytics.
 */
package com.aldevex.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.aldevex.AppStyleIds;
import com.aldevex.BaseApplication;
import com.aldevex.DimenRes;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.events.DisclaimerRequestedEvent;
import com.aldevex.fragments.BaseDialogFragment;
import com.aldevex.fragments.BaseWebFragment;
import com.aldevex.fragments.CommuteTimeFragment;
import com.aldevex.fragments.FragmentNavigator;
import com.aldevex.fragments.MortgageCalculatorFragment;
import com.aldevex.fragments.MortgageRequestFormFragment;
import com.aldevex.fragments.PDFViewerFragment;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;

public class ListingDetailsActionActivity extends BaseActivity implements BaseWebFragment.PageTitleListener {
	private BaseDialogFragment activeFragment;
	private String analyticsSource;
	
	/**
	 * Reads the fragment stored under "fragment" by onSaveInstanceState; a restored web fragment
	 * gets this activity set as its title listener again.
	 */
	private BaseDialogFragment restoreFragment(Bundle state) {
		BaseDialogFragment restoredFragment = (BaseDialogFragment) getSupportFragmentManager().getFragment(state, "fragment");
		if(restoredFragment instanceof BaseWebFragment) {
			((BaseWebFragment) restoredFragment).setPageTitleListener(this);
		}
		
		return restoredFragment;
	}
	
	@Override
	public void onBackPressed() {
		// The fragment can consume Back by returning true; with no fragment, Back behaves as
		// usual.
		if(activeFragment == null || !activeFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		WidgetActionEvent event = getIntent().getParcelableExtra("widgetAction");
		boolean dialogTheme = shouldUseDialogTheme(event, getIntent().getBooleanExtra("useDialogTheme", false));
		
		// The theme has to be set before super.onCreate and setContentView to take effect; in the
		// dialog case the theme is left unchanged.
		if(!dialogTheme) {
			setTheme(AppStyleIds.Theme_Base_ListingDetails_Action);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				setMAllowRotation(true);
			}
		}
		
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutRes.activity_listing_details_action);
		
		if(dialogTheme) {
			// dialog window is at most the configured width, or 95% of the screen
			int maxWidth = getResources().getDimensionPixelSize(DimenRes.details_action_window_width);
			// For example, on a 1200 px wide screen with a 900 px maximum, 95% is 1140, the
			// smaller value 900 is chosen, and the window is widened to it only if its current
			// width is smaller.
			int actualWidth = (int) (getResources().getDisplayMetrics().widthPixels * .95);
			int desiredWidth = Math.min(maxWidth, actualWidth);
			WindowManager.LayoutParams attr = getWindow().getAttributes();
			attr.width = Math.max(attr.width, desiredWidth);
			getWindow().setAttributes(attr);
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setStatusBarColor(getWindow().getStatusBarColor());
		}
		
		Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
		if(toolbar != null) {
			setSupportActionBar(toolbar);
			if(getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}
		
		boolean addFragment = false;
		
		// On recreation the saved title and fragment come back; a fragment is created only when
		// none was restored, and only a new one is added, since a restored one is already in the
		// fragment manager.
		if(savedInstanceState != null) {
			String savedTitle = savedInstanceState.getString("title");
			if(!TextUtils.isEmpty(savedTitle)) {
				setTitle(savedTitle);
			}
			activeFragment = restoreFragment(savedInstanceState);
		}
		
		if(activeFragment == null) {
			addFragment = true;
			// May return null, for a photo upload or an action or widget type not handled there,
			// in which case no fragment is added and no menu is inflated.
			activeFragment = createFragment(event);
		}
		
		if(activeFragment != null) {
			if(activeFragment.getExtraThemeId() != 0) {
				//allow fragment to add overflow menu, if any
				invalidateOptionsMenu();
			}
			
			if(addFragment) {
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(ViewIds.fragment_container, activeFragment, activeFragment.getDialogTag());
				transaction.commit();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(activeFragment != null && activeFragment.getExtraThemeId() != 0) {
			getMenuInflater().inflate(activeFragment.getExtraThemeId(), menu);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		if(id == android.R.id.home) {
			// Up pops the fragment back stack when it has an entry and finishes the activity
			// otherwise.
			if(!getSupportFragmentManager().popBackStackImmediate()) {
				finish();
			}
			return true;
		} else if(activeFragment != null && activeFragment.onMenuItemSelected(item)) {
			return true;
		}

		return false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // Saving the title lets onCreate restore a title set by createFragment or by onPageInfo.
        outState.putString("title", (String) getTitle());
        // activeFragment is null when photo editing started another activity and closed this one.
        if (activeFragment != null) {
            getSupportFragmentManager().putFragment(outState, "fragment", activeFragment);
        }
	}
	
	private boolean shouldUseDialogTheme(WidgetActionEvent event, boolean editPhotos) {
		// The editPhotos flag comes from the "useDialogTheme" extra; phones never use the dialog
		// theme, whatever the widget type.
		return BaseApplication.isTablet() 
				&& (editPhotos 
						|| event.getWidgetType() == WidgetType.MortgageCalc 
						|| event.getWidgetType() == WidgetType.CommuteTime);
	}
	
	private BaseDialogFragment createFragment(WidgetActionEvent event) {
		BaseDialogFragment fragment = null;
		
		// An action takes precedence; the widget type is used only when the event carries no
		// action.
		Action intentAction = event.getAction();
		if(intentAction != null) {
			if(intentAction.getType() == Action.TYPE_PHOTO_UPLOAD) {
				// photo editing is handled by its own activity
				Intent intent = new Intent(this, EditListingPhotosActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("editPhotoUrlConstant", intentAction.getUrl().replace("photoupload://", ""));
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				return null;
			} else if(intentAction.getType() == Action.TYPE_ATTACHMENT) {
				fragment = PDFViewerFragment.newInstance(event.getWidgetId(), intentAction.getTitle(), event.getListing());
				setTitle(intentAction.getTitle());
			} else if(intentAction.getType() == Action.TYPE_WEB_PAGE) {
				BaseWebFragment webFragment = BaseWebFragment.newAuthenticatedWebPage(event.getWidgetId(), intentAction.needsBca());
				webFragment.setUserAgent(intentAction.getUserAgent());
				fragment = webFragment;
				String actionTitle = intentAction.getTitle();
				if(!TextUtils.isEmpty(actionTitle)) {
					setTitle(actionTitle);
				} else {
					setTitle(StringResources.web_page);
				}
				
				webFragment.setPageTitleListener(this);
				this.analyticsSource = intentAction.getTitle();
				if(this.analyticsSource != null && this.analyticsSource.matches("http://.*|https://.*")) {
					this.analyticsSource = "Other";
				}
			} else if(intentAction.getType() == Action.TYPE_MORTGAGE_REQUEST_FORM) {
				// This branch assigns activeFragment directly as well as returning it; onCreate
				// then assigns the same instance again.
				activeFragment = MortgageRequestFormFragment.newInstance(event.getListing());
				setTitle(activeFragment.getTitleResId());
				HsAnalytics.trackWithAnnotation("mortgage calculator", "open lead form", null, null, null, event.getListing());
				fragment = activeFragment;
			}
		} else {
			switch(event.getWidgetType()) {
			case MortgageCalc:
				MortgageCalculatorFragment mortgageCalculator = MortgageCalculatorFragment.newInstance(event.getListing(), true);
				fragment = mortgageCalculator;
				setTitle(mortgageCalculator.getTitleResId());
				break;
			case CommuteTime:
				CommuteTimeFragment commuteFragment = CommuteTimeFragment.create(true, new CommuteTimeFragment.OnApplyListener() {
					@Override
					public void onApply(BaseDialogFragment removeFragment) {
						//forward back button click, since we use activity as fragment container and don't
						//add the fragment to the back stack
						ListingDetailsActionActivity.this.onBackPressed();
					}
				});
				fragment = commuteFragment;
				setTitle(commuteFragment.getTitleResId());
				break;
			}
		}
		
		return fragment;
	}
	
	/**
	 * The mortgage calculator's disclaimer link: its page in a web dialog, the way BaseActivity
	 * shows web links.
	 */
	public void onEvent(DisclaimerRequestedEvent event) {
		FragmentNavigator.showDialogWithTransition(getSupportFragmentManager(),
				BaseWebFragment.newInstance(event.getUrl(), event.getTitleResId(), "web"));
	}
	
	@Override
	public void onPageInfo(String title, String url) {
		setTitle(title);
		// analyticsSource is set only when createFragment builds a web page, so after recreation,
		// or for other fragments, titles still update but nothing is tracked.
		if(analyticsSource != null) {
			HsAnalytics.trackCategoryActionLabel("web integration", analyticsSource, url);
		}
	}
}
