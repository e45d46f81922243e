/*
 * Hosts the augmented-reality camera search in a HomeSpotterFragment when the device has a back
 * camera, and otherwise shows an error dialog from onStart. The fragment is added on first launch
 * and found again by tag after recreation, so homeSpotterFragment stays null whenever AR is
 * unsupported and each use of it checks for null. Navigation requests, from menu button events or
 * from a child activity's result, are handed back to the caller as a "navigationMenuButton" extra
 * with RESULT_OK before finishing. Permission results and account events are forwarded to the
 * fragment, and orientation changes update its display rotation.
 */
package com.aldevex.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.aldevex.FilterCriteria;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.events.MenuButtonEvent;
import com.aldevex.events.VowAccountEvent;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.fragments.FragmentNavigator;
import com.aldevex.fragments.HomeSpotterFragment;
import com.aldevex.homespotter.HomeSpotterPreview;
import com.aldevex.util.LocationFinder;
import com.aldevex.views.NavigationMenuView;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class HomeSpotterActivity extends BaseActivity implements HomeSpotterFragment.SearchCloseListener {
	
	private HomeSpotterFragment homeSpotterFragment;
	private boolean arSupported;
	
	@Override
	public void onSearchClosed() {
		finish();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 7 with RESULT_OK and an intent holding a menu button is relayed; the
		// same extra key is reused so this activity's caller reads it the same way.
		if(resultCode == RESULT_OK && requestCode == 7 && data != null) {
			NavigationMenuView.MenuButton button = (NavigationMenuView.MenuButton) data.getSerializableExtra("navigationMenuButton");
			if(button != null) {
				Intent menuIntent = new Intent();
				menuIntent.putExtra("navigationMenuButton", button);
				setResult(RESULT_OK, menuIntent);
				finish();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored until the fragment reports its overlay is ready. homeSpotterFragment is
		// unset when AR is unsupported, so Back is allowed in that case.
		if(homeSpotterFragment == null || homeSpotterFragment.isOverlayReady()) {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Portrait maps to 90 and landscape to 0; any other orientation returns before the
		// fragment is touched.
		int displayRotation = 0;
		switch(newConfig.orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			displayRotation = 90;
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			displayRotation = 0;
			break;
		default:
			return;
		}
		
		if(homeSpotterFragment != null) {
			homeSpotterFragment.closeNavigationMenu();
			homeSpotterFragment.setDisplayRotation(displayRotation);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		arSupported = HomeSpotterPreview.hasBackCamera();
		if(arSupported) {
			// After recreation the fragment manager has already restored the fragment, so adding a
			// new one would duplicate it; it is looked up by TAG instead.
			if(savedInstanceState == null) {
				homeSpotterFragment = new HomeSpotterFragment();
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(android.R.id.content, homeSpotterFragment, HomeSpotterFragment.TAG);
				transaction.commit();
			} else {
				homeSpotterFragment = (HomeSpotterFragment) FragmentNavigator.findFragment(getSupportFragmentManager(), HomeSpotterFragment.TAG);
			}
			
			HsAnalytics.trackScreen(this, "augmented reality");
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			View rootView = findViewById(android.R.id.content);
			ViewCompat.setOnApplyWindowInsetsListener(rootView, new OnApplyWindowInsetsListener() {
            	@Override
            	public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
            		int top = insets.getSystemWindowInsetTop();
            		// Looked up when the insets arrive; if the menu is not there at that moment no
            		// offset is applied, and because the listener removes itself it is not applied
            		// later either.
            		NavigationMenuView menuView = (NavigationMenuView) findViewById(ViewIds.navigation_menu);
            		if (menuView != null) {
            			menuView.setAgentTopOffset(top);
            		}
            		//inset listener only applies once
            		ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (OnApplyWindowInsetsListener) null);
            		return insets;
            	}
            });
		}
	}

	public void onEvent(VowAccountEvent event) {
		FilterCriteria criteria = event.getCriteria();
		int result = event.getType();
		// Type 0 applies the event's criteria to the fragment, type 1 shows the
		// cancelled-agreement dialog, and any other type is ignored.
		switch(result) {
		case 0:
			if(criteria != null && homeSpotterFragment != null) {
				homeSpotterFragment.applyCriteria(criteria);
			}
			break;
		case 1:
			showErrorDialog(getString(StringResources.vow_agreement_cancelled_title), getString(StringResources.vow_agreement_cancelled_message), false);
			break;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// A value of 0 is PackageManager.PERMISSION_GRANTED; the first granted entry handles the
		// request and returns, so one grant among several requested permissions counts as success.
		for(int grantResult : grantResults) {
			if(grantResult == 0) {
				if(requestCode == 0) {
					try {
						if(homeSpotterFragment != null) {
							// Once location is granted, the last known position is pushed to the
							// fragment at once; a PermissionDeniedException from the finder is
							// ignored.
							LocationFinder finder = new LocationFinder(this);
							Location location = finder.findLastKnownLocation();
							if(location != null) {
								homeSpotterFragment.onEvent(new LocationFinder.LocationEvent(location));
							}
						}
					} catch (PermissionDeniedException e) {
					}
				} else if(requestCode == 4) {
					if(homeSpotterFragment != null) {
						homeSpotterFragment.resumePreview();
					}
				}
				
				return;
			}
		}
		
		// If nothing was granted, including an empty results array, request 0 closes the screen;
		// other request codes leave it open.
		if(requestCode == 0) {
			finish();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Checked on every start, so the camera error dialog appears again each time the activity
		// returns to the foreground.
		if(!arSupported) {
			String message = "We were unable to detect a rear-facing camera on your device. Unfortunately, the "
					+ getString(StringResources.homespotter) + " feature requires a rear-facing camera.";
			showErrorDialog("Camera Error", message, true);
		}
	}
	
	public void onEvent(MenuButtonEvent event) {
		// A press on this screen's own button is ignored; any other button is returned to the
		// caller the same way onActivityResult relays one.
		if(event.getButton() != NavigationMenuView.MenuButton.HomeSpotter) {
			Intent intent = new Intent();
	        intent.putExtra("navigationMenuButton", event.getButton());
	        setResult(RESULT_OK, intent);
	        finish();
		}
	}
}
