/*
 * Resets the map screen when a MapRefreshEvent reports a changed search. It clears the map, menu,
 * criteria, results, selection and search bar, stores a role preference for non-agent users, and
 * then runs a new search. The event is removed as a sticky event in every case, changed search or
 * not.
 */
package com.aldevex.activities;

import android.content.SharedPreferences;

import com.aldevex.ViewIds;
import com.aldevex.agent.AgentBranding;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.events.MapRefreshEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.fragments.FragmentNavigator;
import com.aldevex.fragments.SearchCriteriaFragment;
import com.aldevex.views.NavigationMenuView;

public class CrmlsMapActivity extends MapActivity
{
    public void onEventMainThread(MapRefreshEvent event)
    {
        if (event.hasSearchChanged())
        {
            if (getMapController() != null)
            {
                getMapController().clearMap();
            }

            NavigationMenuView navigationMenu = (NavigationMenuView) findViewById(ViewIds.navigation_menu);

            if (navigationMenu != null)
            {
                navigationMenu.updateButtons();
            }

            SearchCriteriaFragment criteriaFragment = (SearchCriteriaFragment) FragmentNavigator.findFragment(
                    getSupportFragmentManager(),
                    SearchCriteriaFragment.TAG
            );

            if (criteriaFragment != null)
            {
                criteriaFragment.onSearchContextChange();
            }

            if (!AgentBranding.isAgentRole())
            {
                // The role is "listHubMember" only for search id "search0"; any other id,
                // including null, gives "idxMember". It is saved under "role" in APP_PREFS before
                // the two analytics updates run.
                String role = "idxMember";

                if ("search0".equals(event.getSearchId()))
                {
                    role = "listHubMember";
                }

                SharedPreferences prefs = getSharedPreferences("APP_PREFS", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("role", role);
                editor.apply();

                HsAnalytics.updateProfileType();
                HsAnalytics.updateSegmentIdentity();
            }

            // Results are cleared, scrolled back to the top and emptied before the new search
            // runs.
            if (getResultsFragment() != null)
            {
                clearSelectedListing();
                getResultsFragment().clearResults();
                getResultsFragment().resetScrollPosition();
                getResultsFragment().setSearchResults(null);
            }

            if (getSearchBar() != null)
            {
                getSearchBar().setSearch(null, false);
            }

            setMapSelection(-1, -1);

            performSearch();
        }

        // Removed whether or not the search changed, so the same sticky event is not handled
        // again.
        PushEventBus.removeStickyEvent(event);
    }
}
