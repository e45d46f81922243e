/*
 * Runs a search-filter panel. It builds grouped lists of filter rows from brand configuration and
 * lets the user edit each row through a toggle, slider, range, option or date dialog. A free-text
 * field feeds background suggestion lookups. The working FilterCriteria is changed in place, or
 * replaced by a proxy copy once checkAllowed accepts the change. previousCriteria is a snapshot
 * that supplies defaults and is restored when the fragment is recreated. Searches leave the panel
 * as SearchRequestEvent posts on PushEventBus, either directly or after a geocode or boundary task
 * finishes. Section list views get sequential ids from 1000, and sectionRows maps each id to its
 * row models. createDialogView must have set rootView before any section is populated.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.aldevex.BaseApplication;
import com.aldevex.ColorResources;
import com.aldevex.DimenRes;
import com.aldevex.DrawableRes;
import com.aldevex.FilterCriteria;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.account.AccountState;
import com.aldevex.adapters.SearchCriteriaAdapter;
import com.aldevex.adapters.SearchSuggestionAdapter;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.analytics.SegmentEvent;
import com.aldevex.apis.MraSearchItem;
import com.aldevex.apis.mlsapi.MlsApiService;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.DisclaimerRequestedEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.events.VowAccountEvent;
import com.aldevex.listingstate.SessionManager;
import com.aldevex.models.SearchCriteriaRow;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.PropertyField;
import com.aldevex.search.RangeValue;
import com.aldevex.search.SearchCriteriaPresets;
import com.aldevex.search.SearchCriteriaRowType;
import com.aldevex.search.SearchFieldType;
import com.aldevex.search.WidgetType;
import com.aldevex.tasks.BoundaryTask;
import com.aldevex.tasks.GeocodeTask;
import com.aldevex.util.AccountUtils;
import com.aldevex.util.CountryUtil;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.util.MlsSwitchHelper;
import com.aldevex.util.RegionPatternMatcher;
import com.aldevex.util.SavedSearchUtil;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.LinkSpan;
import com.aldevex.widgets.ProgressButton;
import com.aldevex.widgets.ProgressEditText;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import timber.log.Timber;

/**
 * Implements OptionChangeListener so the row adapters it creates, which receive this fragment as
 * listener, can report slider releases and toggle taps back through onSliderReleased and
 * onToggleSelected.
 */
public class SearchCriteriaFragment extends BaseDialogFragment implements SearchCriteriaAdapter.OptionChangeListener
{
    public static final String TAG = SearchCriteriaFragment.class.getSimpleName();

    protected BrandConfig appConfig;
    /**
     * The working filter that every row handler edits. Handlers that run checkAllowed replace it
     * wholesale with a proxy copy once the check passes, so a reference to it can become stale
     * after any edit.
     */
    protected FilterCriteria criteria;
    /**
     * Snapshot taken before a suggestion is applied, and restored from saved state in onCreate.
     * applyDefaultValue reads earlier choices from it. It stays null until one of those two paths
     * sets it, and every reader checks for null.
     */
    protected FilterCriteria previousCriteria;
    protected View criteriaScroll;
    protected ListView suggestionList;
    protected SearchSuggestionAdapter suggestionAdapter;
    protected SuggestionSearchTask suggestionTask;
    protected Button saveSearchButton;
    protected ProgressButton searchButton;
    protected ProgressEditText searchField;
    protected GeocodeTask geocodeTask;
    /**
     * True while the search field shows a chosen item. setSearchState sets it as its last step.
     * While it is true, geocodeIfNeeded does nothing, and setSearchState(false, ...) keeps the
     * criteria's search item.
     */
    protected boolean searchActive;
    /**
     * Height of the suggestion list measured on its first layout pass in setupSuggestions;
     * setSuggestionHeight subtracts the keyboard height from it.
     */
    protected int suggestionFullHeight;
    /**
     * Keyboard height last applied to the suggestion list, or 0 while the keyboard is hidden. The
     * layout listener compares against it to skip repeated resizing.
     */
    protected int keyboardHeight;
    protected View rootView;
    /**
     * While true, the search field's onSearch callback starts no suggestion lookup. This lets code
     * write text into the field, in setSearchState and onSuggestionSelected, without triggering a
     * query.
     */
    protected boolean suppressSearch;
    /**
     * Lower-cased section name mapped to the id of that section's list view, as returned by
     * buildSections.
     */
    protected HashMap<String, Integer> listViewIds;
    /**
     * List view id mapped to the row models shown in that list. Row positions match adapter
     * positions, so click handlers and updateRowText index into it directly.
     */
    protected SparseArray<ArrayList<SearchCriteriaRow>> sectionRows;
    /**
     * pendingListViewId, pendingIndex and pendingFieldParams name the row whose editor dialog was
     * opened last. They are saved in onSaveInstanceState so restoreDialogListeners can reconnect a
     * dialog that survived recreation.
     */
    int pendingListViewId;
    int pendingIndex;
    Bundle pendingFieldParams;
    /**
     * Set only by setDrawerOpen. While it is false, the focus listener ignores focus changes and
     * records the request in pendingFocus instead.
     */
    boolean drawerOpen = false;
    boolean pendingFocus = false;
    /**
     * Boundary download for the current bounded-search suggestion. It is cancelled when another
     * bounded suggestion is chosen while it is still running.
     */
    protected BoundaryTask boundedSearchTask;
    /**
     * Set in onCreate to whether the searchSuggestionsUrl config value is non-empty. It switches
     * the IME search action, the clear button, clearSearchFocus and refreshSearchState between
     * suggestion mode and plain filter mode.
     */
    protected boolean suggestionsEnabled = false;
    /**
     * Names of fields that some row's condition depends on, collected by isConditionMet as it
     * evaluates conditions. A change to one of these fields makes updateRowText and
     * toggleSwitchField rebuild the rows, because other rows' merged settings may change.
     */
    protected List<String> conditionFields = new ArrayList<String>();
    /**
     * Text of the latest choice per field name, written and removed alongside each criteria
     * change. resetCriteria refills it with keys that carry the prefix "option".
     */
    protected Map<String,String> fieldValues = new HashMap<String, String>();

    public SearchCriteriaFragment()
    {
        super();
        // Passes false to the base dialog fragment's setAlertDialog before any lifecycle callback
        // runs.
        setAlertDialog(false);
    }

    @Override
    public int getDefaultThemeId()
    {
        // Returns the same id value that getAlertThemeId returns.
        return ViewIds.right_drawer_container;
    }

    @Override
    public int getTitleResId()
    {
        return StringResources.search;
    }

    /**
     * True only when there is no listing query, the search type is not REGION_LIST, there is no
     * boundary, and neither the FAVORITE nor the HIDDEN_LISTING flag is set. Example: a favourites
     * search has the FAVORITE flag set, so it counts as non-empty and the search header stays
     * active.
     */
    protected boolean isFilterEmpty()
    {
        return (TextUtils.isEmpty(criteria.getListingQuery()) &&
                (criteria.getSearchType() != HomeOptions.SearchType.REGION_LIST) &&
                !criteria.hasBoundary() &&
                !criteria.getFlag(PropertyField.FAVORITE) &&
                !criteria.getFlag(PropertyField.HIDDEN_LISTING));
    }

    protected void clearSearchText()
    {
        // Clearing focus also runs the focus listener's blur branch, which hides the suggestion
        // list, but only if the field had focus and drawerOpen is true.
        if(null != searchField)
        {
            searchField.setText("");
            searchField.clearFocus();
        }
    }

    private void cancelSuggestionTask()
    {
        // An AsyncTask runs only once, so the field is nulled and onSearch builds a fresh task for
        // every query. cancel(true) may interrupt the background fetch. A cancelled task does not
        // reach onPostExecute, so the progress indicator is switched off here instead.
        if(null != suggestionTask)
        {
            suggestionTask.cancel(true);
            suggestionTask = null;
        }
        searchField.setProgressVisible(false);
    }

    // Shrinks the suggestion list while the soft keyboard is shown
    protected ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {

        // Recomputes the keyboard height on every global layout while the search field has focus
        // (or after initViews restores a visible suggestion list) and resizes the suggestion list
        // to the space that remains.
        @Override
        public void onGlobalLayout()
        {
            Rect r = new Rect();
            // r receives the part of the window not covered by system UI. The screen height minus
            // r's height is taken as keyboard plus status bar.
            rootView.getWindowVisibleDisplayFrame(r);

            // Whatever part of the screen is not visible is taken by the keypad (and the status bar)
            int keypadHeight = getResources().getDisplayMetrics().heightPixels - (r.bottom - r.top);

            // getIdentifier looks up the platform's status bar height by name. It returns 0 when
            // the name is unknown, and then nothing is subtracted.
            Resources resources = getResources();
            int resourceId = resources.getIdentifier("status_bar_height",
                    "dimen", "android");
            if (resourceId > 0) {
                keypadHeight -= resources.getDimensionPixelSize(resourceId);
            }

            // Anything over 100 pixels counts as an open keyboard. Example: screen 2000, visible
            // frame 1100, status bar 60 gives 840, so setSuggestionHeight(840) runs. Resizing
            // triggers another layout pass, and the equality test stops that pass from resizing
            // again.
            if (keypadHeight > 100)
            {
                if(keypadHeight != SearchCriteriaFragment.this.keyboardHeight)
                {
                    //keypad may be open
                    setSuggestionHeight(keypadHeight);
                }
            }
            else
            {
                // Restores only once: after setSuggestionHeight(0) the stored height is 0, so
                // later layout passes with a hidden keyboard do nothing.
                if(SearchCriteriaFragment.this.keyboardHeight != 0)
                {
                    // Restore original height
                    setSuggestionHeight(0);
                }
            }
        }
    };

    protected void setupClearButton()
    {
        // In suggestion mode, clearing drops the listing selection, then immediately posts a
        // forced-refresh search and hides the keyboard. postSearchEvent also dismisses the
        // fragment when it is shown as a dialog. In plain mode, clearing only resets the field
        // icon.
        searchField.setClearButtonClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clearSearchText();
                // Brings the criteria back, since setSearchState may have made them INVISIBLE for
                // a listing or filter item.
                criteriaScroll.setVisibility(View.VISIBLE);

                if(suggestionsEnabled)
                {
                    // The criteria id, listing ids, listing query and MLS id are all cleared, so
                    // the posted search runs on the remaining filters alone.
                    criteria.clearCriteriaId();
                    criteria.getListingIds().clear();
                    criteria.setListingQuery(null);
                    criteria.setMlsId(0);
                    postSearchEvent(criteria, null, true);
                    KeyboardUtils.hideKeyboard(v);
                }
                else
                {
                    updateSearchIcon();
                }
                trackClearSearch();
            }
        });
    }

    protected void setupSearchField()
    {
        searchField = (ProgressEditText)rootView.findViewById(ViewIds.location_search_progress_edit_field);
        if(null != searchField)
        {
            // Sets the icon before any listener exists; at this point the field has no focus, so
            // the plain search icon is used.
            updateSearchIcon();

            searchField.addSearchListener(new ProgressEditText.SearchListener()
            {
                @Override
                public void onSearch(String searchText)
                {
                    // Text written by setSearchState or onSuggestionSelected arrives here with
                    // suppressSearch set and is ignored. Any running lookup is cancelled before a
                    // new one starts, so only the latest text's results reach the adapter.
                    if(!suppressSearch)
                    {
                        cancelSuggestionTask();
                        suggestionTask = new SuggestionSearchTask();
                        suggestionTask.execute(String.valueOf(searchText));
                    }
                }

                @Override
                public void onCleared()
                {
                    cancelSuggestionTask();
                    // When the text is cleared, the adapter is refilled through loadItems instead
                    // of keeping results for the old text.
                    suggestionAdapter.loadItems();
                }
            });

            searchField.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    // Only the keyboard's search action is handled. Returning true consumes it;
                    // other actions return false and keep their default behaviour.
                    if(actionId == EditorInfo.IME_ACTION_SEARCH)
                    {
                        if(suggestionsEnabled)
                        {
                            KeyboardUtils.hideKeyboard(v);

                            if(null != suggestionAdapter)
                            {
                                // Pressing search on the keyboard acts as if the top suggestion
                                // had been tapped. The criteria's search item is set even when
                                // there is no suggestion, which clears any earlier item.
                                MraSearchItem item = suggestionAdapter.getTopSuggestion();

                                criteria.setSearchItem(item);
                                if(null != item)
                                {
                                    criteria.clearCriteriaId();
                                    onSuggestionSelected(v, item);
                                }
                            }
                        }
                        else
                        {
                            if (null != searchButton)
                            {
                                // In plain mode the keyboard's search action runs the same code as
                                // the search button.
                                searchButton.performClick();
                            }
                        }

                        return true;
                    }
                    return false;
                }
            });

            searchField.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    // Focus can arrive before the drawer is open. Focus gained then is recorded in
                    // pendingFocus, and setDrawerOpen(true) requests it again once the drawer is
                    // ready.
                    if (!drawerOpen)
                    {
                        // early exit if the drawer hasn't been opened
                        if (hasFocus)
                        {
                            Timber.d("Drawer is not ready");
                            pendingFocus = true;
                        }

                        return;
                    }

                    pendingFocus = false;

                    if (hasFocus)
                    {
                        // The keyboard listener is attached only while the field has focus and is
                        // removed in the blur branch, so the list is not resized while the
                        // criteria are being edited.
                        suggestionList.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
                        if(null != searchButton)
                        {
                            searchButton.setVisibility(View.GONE);
                        }
                        criteriaScroll.setVisibility(View.VISIBLE);
                        suggestionList.setVisibility(View.VISIBLE);

                        if(suggestionAdapter.getCount() == 0)
                        {
                            suggestionAdapter.loadItems();
                        }

                        criteria.clearCriteriaId();
                        // With a null item this blanks the field and shows the plain icon. If no
                        // search was active, it also drops the criteria's search item, so typing
                        // starts a fresh search.
                        setSearchActive(false, null);

                        // clear the criteria id and listing ids
                        criteria.clearCriteriaId();
                        // Removing the listing ids, query and MLS id makes the next search driven
                        // by the new text rather than the previous listing selection.
                        criteria.getListingIds().clear();
                        criteria.setListingQuery(null);
                        criteria.setMlsId(0);
                        KeyboardUtils.showKeyboard(v);
                    }
                    else
                    {
                        suggestionList.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
                        // On blur, a debounced search still waiting and any running lookup are
                        // dropped, so late results do not refill the hidden list.
                        searchField.cancelPendingSearch();
                        if(suggestionTask != null)
                        {
                            suggestionTask.cancel(true);
                        }
                        if(null != searchButton)
                        {
                            searchButton.setVisibility(View.VISIBLE);
                        }

                        suggestionList.setVisibility(View.GONE);
                    }
                }
            });
            if(getResources() != null)
            {
                // Chooses the Canadian hint when CountryUtil reports Canada. Html.fromHtml lets
                // the hint string carry markup.
                String hint = getResources().getString(CountryUtil.isCanada() ? StringResources.search_hint_ca : StringResources.search_hint);
                if(!TextUtils.isEmpty(hint))
                {
                    searchField.setHint(Html.fromHtml(hint));
                }

            }
        }
    }

    protected void setupResetOptions()
    {
        // The reset control may be a ListView or any other view in the layout. Both forms reset
        // the criteria and track the action, but only the plain view also posts a
        // SearchRequestEvent with resetRequested set.
        View resetView = rootView.findViewById(ViewIds.reset_search_options);
        if(null != resetView)
        {
            if(resetView instanceof ListView)
            {
                // We'll set this up as a ListView item
                ListView listView = (ListView)resetView;
                ArrayList<SearchCriteriaRow> rows = new ArrayList<SearchCriteriaRow>();
                // A one-row adapter, so the reset entry looks like the criteria rows. That row has
                // no extras, so the section click handler in populateSections would ignore it
                // anyway.
                rows.add(new SearchCriteriaRow(getString(StringResources.reset_search_options), SearchCriteriaRowType.DefaultRow));
                SearchCriteriaAdapter adapter = new SearchCriteriaAdapter(getActivity(), rows, this);
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        resetCriteria(view);
                        trackResetSearch();
                    }
                });
            }
            else
            {
                resetView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        resetCriteria(v);
                        trackResetSearch();
                        // resetRequested is true and forceRefresh false, so receivers can tell a
                        // reset apart from an ordinary search.
                        SearchRequestEvent event = new SearchRequestEvent(criteria, true, false);
                        PushEventBus.post(event);
                    }
                });
            }
        }
    }

    protected void setupSaveSearch()
    {
        saveSearchButton = (Button) rootView.findViewById(ViewIds.btn_save_search);
        if (null != saveSearchButton)
        {
            // Visibility and enabled state are set before the listener is attached, and are set
            // again in every onStart.
            updateSaveButton();
            saveSearchButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Sign-in is offered only when neither the account state nor the session
                    // manager reports a signed-in user.
                    if (!AccountState.isSignedIn() && !SessionManager.isLoggedIn())
                    {
                        // Not signed in, so show the sign in dialog instead
                        SignInDialogFragment signInDialogFragment = (SignInDialogFragment)FragmentNavigator.findFragment(
                                SearchCriteriaFragment.this.getFragmentManager(), SignInDialogFragment.TAG);
                        if (signInDialogFragment == null)
                            signInDialogFragment = SignInDialogFragment.newInstance();
                        FragmentNavigator.showDialog(SearchCriteriaFragment.this.getFragmentManager(), signInDialogFragment);
                        if (SearchCriteriaFragment.this.getActivity() != null)
                            SearchCriteriaFragment.this.getActivity().onBackPressed();
                    }
                    else
                    {
                        SaveSearchDialogFragment dialogFragment = SaveSearchDialogFragment.newInstance(criteria, "from filter");
                        dialogFragment.setOnSearchSavedListener(new SaveSearchDialogFragment.OnSearchSavedListener()
                        {
                            @Override
                            public void onSearchSaved(String listName)
                            {
                                // Marks the criteria saved and disables the button. Any later row
                                // change calls setSaved(false) and refreshSaveEnabled, which can
                                // enable it again.
                                criteria.setSaved(true);
                                saveSearchButton.setEnabled(false);
                            }
                        });
                        FragmentNavigator.showDialog(getFragmentManager(), dialogFragment);
                    }
                }
            });
        }
    }

    protected void setupSearchButton()
    {
        searchButton = (ProgressButton) rootView.findViewById(ViewIds.btn_search);
        if(null != searchButton)
        {
            searchButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    MraSearchItem searchItem = criteria.getSearchItem();
                    // A listing item already shows its result, so the button only closes the
                    // drawer and no search or analytics run.
                    if(null != searchItem && searchItem.getType() == HomeOptions.SearchItem.LISTING)
                    {
                        // Just close the drawer if the search field hasn't changed
                        postCloseDrawer();
                        return;
                    }

                    // The criteria are cached for the next opening before applyFeaturedDefaults
                    // sets the featured flag and search category on the same object.
                    saveCurrentCriteria();
                    applyFeaturedDefaults(criteria);

                    // When geocoding starts, onAddressResolved posts the search later. Otherwise
                    // the search is posted here, either as a current-location search or as a plain
                    // criteria search.
                    if(!geocodeIfNeeded(criteria))
                    {
                        if (searchItem != null && searchItem.getType() == HomeOptions.SearchItem.CURRENT_LOCATION)
                        {
                            searchWithItem(criteria, HomeOptions.SearchItem.CURRENT_LOCATION);
                            // The current-location item is dropped after posting, so the next
                            // press without a new choice runs a plain criteria search.
                            criteria.setSearchItem((MraSearchItem)null);
                        }
                        else
                        {
                            searchWithCriteria(criteria);
                        }
                    }
                    // If the filter no longer holds any search target, the active state is dropped
                    // and the field returns to its plain icon and empty text.
                    if (searchActive && isFilterEmpty())
                        setSearchActive(false, null); // We don't have a search item any more, so use default 'search' header
                    HsAnalytics.trackWithLabels("search", "hit search button", null, "ConductedSearch");
                    HsAnalytics.trackSegmentEvent(SegmentEvent.createFiltered("Connect Search Run" , criteria, "search_type", "filtered"));
                }
            });
        }
    }

    protected void loadDefaultCriteria()
    {
        //look in the application for a cached criteria object to use
        BaseApplication application = BaseApplication.getApp();
        // The application's cached criteria win over fresh defaults. A cached object is edited in
        // place below before setCriteria copies it.
        FilterCriteria criteria = application.getSavedSearchCriteria();
        if(criteria == null)
        {
            criteria = new FilterCriteria();
            criteria.resetToDefaults();
        }
        else
        {
            // A cached MLS-number search is stripped of its category, query and MLS id, so
            // reopening the panel does not repeat that lookup.
            if("MLS #".equals(criteria.getSearchCategory()))
            {
                // Clear the MLS number search values
                criteria.setSearchCategory(null);
                criteria.setListingQuery(null);
                criteria.setMlsId(0);
            }
        }
        if(!AccountUtils.hasVowAccess())
        {
            // Without VOW access, any stored status selections are removed before the criteria are
            // shown.
            criteria.clearStatuses();
        }
        // Only LIST and REGION_LIST survive; every other type becomes LAST_MAP. Example: a cached
        // REGION_MAP search reopens as LAST_MAP.
        if(criteria.getSearchType() != HomeOptions.SearchType.LIST)
        {
            if(criteria.getSearchType() != HomeOptions.SearchType.REGION_LIST)
            {
                criteria.setSearchType(HomeOptions.SearchType.LAST_MAP);
            }
        }
        // Runs from onCreate, before a view exists, so applyCriteria only copies the criteria and
        // skips rebuilding the sections.
        setCriteria(criteria);
    }

    protected void postCloseDrawer()
    {
		// The event carries no criteria, only the drawer flag set to true.
		SearchRequestEvent event = new SearchRequestEvent(true);
        PushEventBus.post(event);
    }

    /**
     * Rebuilds the sections and starts over with a new criteria.
     */
    public void onSearchContextChange()
    {
        // Section views and ids are rebuilt first, from 1000, because setCriteria then calls
        // repopulateSections(true), which reuses listViewIds to rebuild rows for the fresh
        // criteria.
        Timber.d("onSearchContextChange() was called");
        repopulateSections(false);
        setCriteria(new FilterCriteria());
    }


    @Override
    public boolean onBackPressed()
    {
        // Back first clears focus from the search field and is consumed. Otherwise false lets the
        // caller handle it.
        if(isSearchFieldFocused())
        {
            clearSearchFocus();
            return true;
        }

        return false;
    }

    protected void saveCurrentCriteria()
    {
        // Remember search criteria so they can be reloaded when search criteria dialog is re-opened
        if(criteria != null && TextUtils.isEmpty(criteria.getSearchText()) && TextUtils.isEmpty(criteria.getListingQuery()))
        {
            BaseApplication application = BaseApplication.getApp();
            application.saveSearchCriteria(criteria);
        }
    }

    public boolean isSearchFieldFocused()
    {
        return searchField != null && searchField.hasFocus();
    }

    protected void updateSearchIcon()
    {
        if(null != searchField)
        {
            int drawableId = DrawableRes.search_field_icon;
            // The icon variant depends on focus at the time of the call; nothing here updates it
            // when focus changes.
            if (searchField.hasFocus())
                drawableId = DrawableRes.search_field_icon_down;
            searchField.setCompoundDrawables(drawableId, 0, 0, 0);
        }
    }

    public void clearSuggestions()
    {
        if(suggestionAdapter != null)
        {
            suggestionAdapter.clearItems();
        }
    }

    /**
     * Clears the focus on the search edit field in favor of the criteria list
     */
    public void clearSearchFocus()
    {
        // Does nothing before setupSearchField has found the field. Clearing focus here goes
        // through the same focus listener as a user tap elsewhere.
        if (null != searchField)
        {
            searchField.clearFocus();
            if (suggestionsEnabled && !searchActive) // Always mark an empty search string if the search was not active
                searchField.setText("");
        }
    }

    public FilterCriteria getCriteria()
    {
        return this.criteria;
    }

    protected ArrayList<Bundle> getSectionList()
    {
        // Sections come from the mraSearchFieldSectionList config value. Without it there is one
        // section named Default. Fields that have no section are mapped to "default" and names are
        // compared in lower case, so those fields land in it.
        ArrayList<Bundle> sectionList = appConfig.getBundleList("mraSearchFieldSectionList");
        if (sectionList == null)
        {
            // Just add a default section
            sectionList = new ArrayList<Bundle>(1);
            Bundle defaultFirstSection = new Bundle();
            defaultFirstSection.putString("name", "Default");
            defaultFirstSection.putString("label", "Search Options:");
            sectionList.add(defaultFirstSection);
        }

        return sectionList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class runs first, then the config and criteria are set up, before the view is
        // created.
        super.onCreate(savedInstanceState);

        appConfig = BrandConfig.getInstance();
        // An empty or missing suggestions URL turns off suggestion mode for the whole lifetime of
        // this fragment.
        suggestionsEnabled = !TextUtils.isEmpty(appConfig.getStringValue("searchSuggestionsUrl"));

        if (savedInstanceState != null)
        {
            criteria = (FilterCriteria) savedInstanceState.getParcelable("com.aldevex.FILTER_CRITERIA");
            // After recreation, previousCriteria starts as a copy of the saved criteria;
            // restoreDialogListeners later resets criteria to a copy of it.
            previousCriteria = criteria.copy(); // Restore just before 'selected' criteria applied
        }
        else
        {
            loadDefaultCriteria();
        }
    }

    public void onEvent(VowAccountEvent event)
    {
        FilterCriteria criteria = event.getCriteria();
        // Type 0 applies the criteria carried by the event, if any. Type 1 shows the
        // cancelled-agreement message. Other types are ignored. The fragment receives these only
        // between onResume and onPause.
        switch(event.getType())
        {
            case 0:
                if(criteria != null)
                {
                    setCriteria(criteria);
                }
                break;
            case 1:
                showMessageDialog(getString(StringResources.vow_agreement_cancelled_title), getString(StringResources.vow_agreement_cancelled_message), false);
                break;
            default:

                break;
        }

    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Unregistering in onPause pairs with registering in onResume, so bus events reach this
        // fragment only while it is resumed.
        PushEventBus.unregister(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        PushEventBus.register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The working criteria are saved as they are; onCreate restores them and copies them into
        // previousCriteria.
        outState.putParcelable("com.aldevex.FILTER_CRITERIA", criteria);

        // The row whose editor dialog was opened last, so restoreDialogListeners can wire that
        // dialog's result back to the same row.
        outState.putInt("listViewId", pendingListViewId);
        outState.putInt("index", pendingIndex);
        outState.putBundle("searchFieldParams", pendingFieldParams);
        // Remembers whether suggestions were showing, so initViews can keep the list visible and
        // reattach the keyboard listener.
        outState.putBoolean("suggestionListVisible", (suggestionList != null) && (suggestionList.getVisibility() == View.VISIBLE));
        outState.putBoolean("drawerOpen", drawerOpen);

        // Section view ids are always generated from 1000, so the saved list id of a pending row
        // still resolves after recreation.
        outState.putInt("listViewIdKey", 1000);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Both run on every start, so changes to the EULA config or to saved-search availability
        // show up when the panel returns.
        setupTermsText();
        updateSaveButton();
    }

    protected void setupTermsText()
    {
        Context context = getContext();
        if(null != context)
        {
            String packageName = context.getPackageName();
            // The terms view id is looked up by name in the app package; when there is no such
            // view, or no EULA config, nothing is linked.
            int termsId = getResources().getIdentifier("terms_conditions_text_and_link", "id", packageName);
            TextView textView = (TextView) rootView.findViewById(termsId);
            String eulaUrl = appConfig.getStringValue("EULA");
            if (textView != null)
            {
                if (eulaUrl != null)
                {
                    // The {EULA_LINK} placeholder in the string is replaced by the configured URL.
                    // A tap on the link posts a DisclaimerRequestedEvent with the EULA title
                    // instead of following the link directly.
                    textView.setText(ViewUtils.linkifyHtml(getString(StringResources.terms_and_conditions_text_with_link).replace("{EULA_LINK}", eulaUrl), new LinkSpan.LinkClickListener()
                    {
                        @Override
                        public void onLinkClick(String link)
                        {
                            PushEventBus.post(new DisclaimerRequestedEvent(link, StringResources.eula_title));
                        }
                    }));
                    textView.setMovementMethod(LinkMovementMethod.getInstance()); // We must do this or links will not be clickable
                }
                else
                {
                    // Without a configured EULA the terms text is hidden completely.
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public String getDialogTag()
    {
        return TAG;
    }

    @Override
    public int getAlertThemeId()
    {
        return ViewIds.right_drawer_container;
    }

    @Override
    public View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // rootView is kept in a field because nearly every setup and refresh method looks its
        // views up through it.
        rootView = inflater.inflate(LayoutRes.fragment_search_criteria, container, false);
        if(rootView != null)
        {
            initViews(savedInstanceState);
        }
        return rootView;
    }

    /**
     * Applies a copy of the given criteria to this fragment.
     */
    public void applyCriteria(FilterCriteria criteria, boolean reloadFields)
    {
        // A null argument changes nothing. The section rebuild runs only once a view exists, but
        // the search state and save button are refreshed either way; both tolerate missing views.
        if(criteria != null)
        {
            this.criteria = criteria.copy(); // We want a new copy of it so external changes will not be reflected in this fragment
            if(getView() != null) // nothing to refresh before the view exists
            {
                repopulateSections(reloadFields);
            }
            refreshSearchState();
            refreshSaveEnabled();
        }
    }

    private void refreshSearchState()
    {
        // Does nothing in plain mode. In suggestion mode it sets the field's text, icon and
        // criteria visibility to match the criteria's search item or its listing flags.
        if(suggestionsEnabled)
        {
            MraSearchItem item = criteria.getSearchItem();
            if (item != null && item.getType() != null)
            {
                switch (item.getType())
                {
                    // Boundary and server-area items leave the criteria visible and keep the
                    // search button. Filter and listing items hide the criteria and the button.
                    case BOUNDED_SEARCH:
                    case SERVER_AREA:
                        setSearchActive(true, item);
                        return;
                    case FILTER:
                    case LISTING:
                        setSearchState(true, false, true, item);
                        return;
                    default:
                        break;
                }
            }
            else
            {
                // With no item, a LISTING placeholder is built only to carry the search title and
                // icon. A title equal to the hidden-homes string also marks it as hidden listings.
                item = MraSearchItem.mraSearchItemFromType(HomeOptions.SearchItem.LISTING);
                String searchTitle = criteria.getSearchTitle();
                item.setDisplayString(searchTitle);
                if (getString(StringResources.hidden_homes).equalsIgnoreCase(searchTitle))
                    item.setHiddenListings(true);
            }

            // An item whose type has no case above, such as a centred search, also reaches this
            // check. For example, a favourites search with no listing query hides the criteria and
            // shows its title. A filter with nothing special blanks the field instead.
            if (TextUtils.isEmpty(criteria.getListingQuery()) && (criteria.getSearchType() != HomeOptions.SearchType.REGION_LIST))
            {
                if ((!criteria.isListingSearch() && criteria.getListingIds() != null && !criteria.getListingIds().isEmpty()) || criteria.getFlag(PropertyField.FAVORITE) || criteria.getFlag(PropertyField.HIDDEN_LISTING) || !TextUtils.isEmpty(criteria.getListName()))
                {
                    setSearchState(true, false, true, item);
                }
                else if (searchField != null)
                {
                    searchField.setText("");
                }
            }
            else
            {
                // A listing query or a region list shows the item's text while keeping the
                // criteria visible.
                setSearchState(true, false, false, item); // Fill text but keep criteria visible
            }
        }
    }

    protected void initViews(Bundle savedInstanceState)
    {
        // Ids start at 1000 unless saved state supplies its own start value, so ids saved for a
        // pending row match the rebuilt list views.
        int listViewKey = 1000;

        if (savedInstanceState != null)
        {
            // We'll recreate stable ids for the listviews we create
            listViewKey = savedInstanceState.getInt("listViewIdKey", listViewKey);
        }

        // Sections come first because their rows also load defaults into criteria, which the later
        // steps display. refreshSearchState runs last, since it needs the search field, criteria
        // scroll and search button to exist.
        populateSections(false, listViewKey);
        setupSearchField();
        boolean listVisible = false;

        if(null != savedInstanceState)
        {
            listVisible = savedInstanceState.getBoolean("suggestionListVisible");
        }
        // The list is shown for its first measurement and hidden again afterwards unless it was
        // visible before recreation.
        setupSuggestions(listVisible);
        if(listVisible)
        {
            // The focus listener will not fire again for a field that already had focus, so the
            // keyboard listener is reattached here by hand.
            suggestionList.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
        }
        setupClearButton();
        setupSearchButton();
        setupSaveSearch();
        setupResetOptions();
        // Must run before refreshSearchState, because it swaps criteria for a copy of
        // previousCriteria that the search state is then built from.
        restoreDialogListeners(savedInstanceState);
        refreshSearchState();
    }

    protected void repopulateSections(boolean reloadFields)
    {
        // Always starts at 1000, the same start value onSaveInstanceState records.
        populateSections(reloadFields, 1000);
    }

    protected void populateSections(boolean reloadFields, int listViewId)
    {
        ArrayList<Bundle> sectionList = getSectionList();
        // Without reloadFields the section views and their ids are rebuilt from scratch. With
        // reloadFields the existing views are kept, and only the rows, adapters and visibility are
        // refreshed.
        if (!reloadFields)
        {
            listViewIds = buildSections(sectionList, listViewId);
        }

        if (reloadFields)
        {
            // On a reload, an empty filter drops the active search state, and the criteria and
            // search button are shown again.
            if(isFilterEmpty())
            {
                setSearchActive(false, null);
            }

            if(null != criteriaScroll)
            {
                criteriaScroll.setVisibility(View.VISIBLE);
            }
            if(null != searchButton)
                searchButton.setVisibility(View.VISIBLE);
        }

        ArrayList<Bundle> fieldList = appConfig.getBundleList("mraSearchFieldList");
        // Building the rows may also write configured and default values into criteria, so the
        // summaries shown reflect those values.
        sectionRows = buildSectionRows(fieldList, listViewIds, reloadFields);

        Resources resources = getResources();
        ListView listView; // Have this object created for each list view
        ArrayList<SearchCriteriaRow> rows;
        SearchCriteriaAdapter adapter;
        int rowHeight = resources.getDimensionPixelSize(DimenRes.search_options_item_height);

        for (int i = 0; i < sectionRows.size(); i++)
        {
            int key = sectionRows.keyAt(i);
            rows = sectionRows.get(key);
            listView = ((ListView)rootView.findViewById(key));
            adapter = new SearchCriteriaAdapter(getActivity(), rows, this);
            listView.setAdapter(adapter);
            listView.invalidate(); // Force a repaint before we set the layout height
            // Each list is sized to show every row without scrolling inside itself. Example: 4
            // rows of 48 px with 1 px dividers gives 4×48 + 3×1 = 195 px. This also keeps child
            // index equal to row index, which updateRowText relies on.
            listView.getLayoutParams().height = (rowHeight * rows.size()) + (listView.getDividerHeight() * (rows.size()-1));
            // On a reload the same list views keep their first listener. It looks up sectionRows
            // by view id at click time, so it always reads the rows from the latest rebuild.
            if (listView.getOnItemClickListener() == null) // will be null initially
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int row, long id)
                    {
                        int viewId = adapterView.getId();
                        ArrayList<SearchCriteriaRow> rowDefs = sectionRows.get(viewId);
                        SearchCriteriaRow rowData = rowDefs.get(row);
                        // Rows built by buildSectionRows always carry their merged field
                        // parameters as extras; rows without extras open no editor.
                        Bundle fieldParams = rowData.getExtras();
                        if(null != fieldParams)
                        {
                            openFieldEditor(viewId, view, row, fieldParams);
                        }
                    }
                });
        }

        // Runs after the rows exist, so hiding a section can clear and re-default the fields of
        // its rows.
        updateSectionVisibility(sectionList);
    }

    public void setCriteria(FilterCriteria criteria)
    {
        // Always reloads the fields, so rows and defaults are rebuilt whenever a view exists.
        applyCriteria(criteria, true);
    }

    protected void setSaveEnabled(boolean b)
    {
        if(null != saveSearchButton)
        {
            saveSearchButton.setEnabled(b);
        }
    }

    protected void setupSuggestions(final boolean visible)
    {
        criteriaScroll = rootView.findViewById(ViewIds.search_criteria_scroll);
        int viewId = ViewIds.search_suggestion_container;
        suggestionAdapter = new SearchSuggestionAdapter(getActivity());
        suggestionList = (ListView)rootView.findViewById(viewId);
        if(null != suggestionList)
        {
            // The list is shown first so its full height can be measured. The one-shot listener
            // below records that height and then hides the list unless it should stay visible.
            suggestionList.setVisibility(View.VISIBLE);

            suggestionList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {

                @Override
                public void onGlobalLayout()
                {
                    // Get the full height of the suggestion list before adding other views
                    SearchCriteriaFragment.this.suggestionFullHeight = suggestionList.getHeight();
                    // The listener removes itself, so suggestionFullHeight is measured only once
                    // per view creation.
                    suggestionList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if(!visible)
                    {
                        suggestionList.setVisibility(View.GONE);
                    }
                }
            });

            suggestionList.setAdapter(suggestionAdapter);
            suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent,
                                        View view, int position, long id)
                {
                    KeyboardUtils.hideKeyboard(view);
                    MraSearchItem item = (MraSearchItem)parent.getAdapter().getItem(position);
                    if(item != null)
                    {
                        // A tapped suggestion clears the criteria id like the keyboard's search
                        // action, then applies the item and refreshes the save button.
                        criteria.clearCriteriaId();
                        onSuggestionSelected(view, item);
                        refreshSaveEnabled();
                    }
                }
            });
        }
    }

    protected void setSuggestionHeight(int keyboardHeight)
    {
        if(suggestionsEnabled)
        {
            // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so a height of 0 or less gives the list
            // its full size back. Example: full height 1200 and keyboard 840 gives 360 px;
            // keyboard 0 gives MATCH_PARENT.
            int newHeight = -1;
            if(keyboardHeight > 0)
            {
                newHeight = suggestionFullHeight - keyboardHeight;
            }
            // Negative heights are stored as 0, so the layout listener's restore check stays
            // consistent.
            this.keyboardHeight = Math.max(0, keyboardHeight);

            ViewGroup.LayoutParams layoutParams = suggestionList.getLayoutParams();
            layoutParams.height = newHeight;
            suggestionList.setLayoutParams(layoutParams);
        }
    }

    public void setDrawerOpen(boolean open)
    {
        // Closing the drawer does not clear pendingFocus, so a focus request recorded earlier is
        // still honoured at the next open.
        drawerOpen = open;
        if(drawerOpen && pendingFocus)
        {
            // focus request was invalid b/c the drawer wasn't open
            searchField.post(new Runnable()
            {
                @Override
                public void run()
                {
                    searchField.requestFocus();
                }
            });
        }
    }

    private void restoreDialogListeners(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            // Choices made in an editor since the last suggestion are discarded. previousCriteria
            // is non-null here, because onCreate set it from the same saved state.
            criteria = previousCriteria.copy(); // Clear out any selections that were picked but not set as filters
            MraSearchItem item = criteria.getSearchItem();
            if (item != null)
            {
                // Re-applying the item restores the field's text and icon. For listing, area,
                // filter and centred items this also posts a search again, and for a bounded item
                // it restarts the boundary download.
                onSuggestionSelected(null, item); // Restores temporary state of selected object
            }
            // The fragment manager recreates the dialog but not its anonymous listener, so a new
            // listener is attached to whichever editor type is found under the shared tag.
            Fragment dialogFragment = getFragmentManager().findFragmentByTag("optionFragmentDialog");
            final int listViewId = savedInstanceState.getInt("listViewId");
            final int index = savedInstanceState.getInt("index");
            final Bundle fieldParams = savedInstanceState.getBundle("searchFieldParams");
            if(null != dialogFragment)
            {
                if (dialogFragment instanceof OptionSelectDialogFragment)
                {
                    ((OptionSelectDialogFragment)dialogFragment).setSelectionListener(new OptionSelectDialogFragment.SelectionListener()
                    {
                        @Override
                        public void onOptionsSelected(OptionSelectDialogFragment dialogFragment, List<OptionItem> selection)
                        {
                            applyOptionsAndRefresh(fieldParams, selection, listViewId, index);
                        }
                    });
                } else if (dialogFragment instanceof RangeSelectDialogFragment)
                {
                    ((RangeSelectDialogFragment)dialogFragment).setListener(new RangeSelectDialogFragment.RangeSelectionListener()
                    {
                        @Override
                        public void onRangeSelected(RangeSelectDialogFragment dialogFragment, RangeValue value)
                        {
                            applyRange(fieldParams, value, listViewId, index);
                        }
                    });
                }
                else if (dialogFragment instanceof DatePickerDialogFragment)
                {
                    ((DatePickerDialogFragment)dialogFragment).setOnDateSetListener(new DatePickerDialogFragment.OnDateSetListener()
                    {
                        @Override
                        public void onDateSet(DatePickerDialogFragment dialog, Calendar date)
                        {
                            applyDate(fieldParams, date, listViewId, index);
                        }
                    });
                }
            }
            if(savedInstanceState.getBoolean("drawerOpen"))
            {
                // The drawer state is replayed on a later pass through the main message queue,
                // after initViews finishes, so a focus recorded before recreation can be requested
                // again.
                new Handler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setDrawerOpen(true);
                    }
                });
            }
        }
    }

    protected boolean checkAllowed(FilterCriteria criteria)
    {
        // When the criteria need VOW access the user lacks, access is requested and false is
        // returned. Every caller then keeps its old criteria and drops the proxy copy.
        boolean needsAccess = criteria.requiresVowAccess((HomeAnnotation)null);
        if(needsAccess)
        {
            if(!AccountUtils.hasVowAccess())
            {
                AccountUtils.requestVowAccess(getFragmentManager(), criteria);
                return false;
            }
        }
        return true;
    }

    protected void applyFeaturedDefaults(FilterCriteria criteria)
    {
        // With mraFeaturedOnlyIfLoggedOut set, users not recorded as logged-in agents in the app's
        // preferences only search featured listings.
        if(appConfig.getBooleanValue("mraFeaturedOnlyIfLoggedOut"))
        {
            boolean isLoggedIn = getActivity().getSharedPreferences("APP_PREFS", 0).getBoolean("agentLoggedIn", false);
            if(!isLoggedIn)
            {
                criteria.setFlag(PropertyField.FEATURED, true);
            }
        }
        if (!TextUtils.isEmpty(criteria.getSearchText()))
        {
            // Text that matches the MLS pattern but not the zip code pattern is tagged as an
            // MLS-number search. Text matching both counts as a zip code.
            if (RegionPatternMatcher.matchesMlsPattern(criteria.getSearchText()) && !RegionPatternMatcher.matchesZipcodePattern(criteria.getSearchText()))
                criteria.setSearchCategory(getString(StringResources.mls_num));
            // The last zip code and MLS number searched go with location-tagged forms (LocationWebService).
            String lastKey = RegionPatternMatcher.matchesZipcodePattern(criteria.getSearchText()) ? "lastZipcode"
                    : RegionPatternMatcher.matchesMlsPattern(criteria.getSearchText()) ? "lastMls" : null;
            // The text is stored under lastZipcode or lastMls in the app's preferences, or not at
            // all when it matches neither pattern.
            if (lastKey != null)
                getActivity().getSharedPreferences("APP_PREFS", 0).edit().putString(lastKey, criteria.getSearchText()).apply();
        }
    }

    protected void openFieldEditor(int listViewId, View view, int index, Bundle fieldParams)
    {
        WidgetType rowType;
        SearchFieldType fieldType = SearchFieldType.fromString(fieldParams.getString("fieldType"));
        // Unknown field types return before the pending row is recorded, so saved state keeps
        // pointing at the last editor that was really opened.
        if(fieldType == SearchFieldType.UNKNOWN)
        {
            return;
        }

        // Store this so state can be saved and restored through screen rotation or if user backgrounds app
        pendingListViewId = listViewId;
        pendingIndex = index;
        pendingFieldParams = fieldParams;

        String rowTypeString = fieldParams.getString("widgetType");
        // The widget comes from the row's widgetType, with a default per field type. Slider and
        // toggle-switch rows have no case here; the adapter callbacks onSliderReleased and
        // onToggleSelected handle them.
        rowType = WidgetType.getFieldWidgetType(rowTypeString, fieldType);

        switch(rowType)
        {
            case CHECKBOX:
                toggleSwitchField(listViewId, view, index, fieldParams);
                break;
            case DATE_PICKER:
                openDatePicker(listViewId, view, index, fieldParams);
                break;
            case RANGE_PICKER:
                openRangePicker(listViewId, view, index, fieldParams);
                break;
            case OPTION_PICKER:
                openOptionPicker(listViewId, view, index, fieldParams);
                break;
            default:
                break;
        }
    }

	protected void postSearchEvent(FilterCriteria criteria, HomeOptions.SearchItem item, boolean forceRefresh)
    {
        // When shown as a dialog the fragment dismisses itself before posting, and an empty filter
        // blanks the field. An item posts an item search with reset and refresh off. Otherwise
        // forceRefresh is passed through.
        if(getShowsDialog())
        {
            dismiss();
        }

        if(null != searchField)
        {
            boolean filterEmpty = isFilterEmpty();
            if(filterEmpty)
            {
                searchField.setText("");
            }
        }

        if(null != item)
        {
            PushEventBus.post(new SearchRequestEvent(criteria, item));
        }
        else
        {
            PushEventBus.post(new SearchRequestEvent(criteria, false, forceRefresh));
        }
    }

    @Override
    public boolean showsActionBar()
    {
        return false;
    }

    /**
     * Fetches suggestions for one query off the main thread. onPreExecute and onPostExecute run on
     * the main thread and toggle the field's progress indicator around the fetch.
     */
    class SuggestionSearchTask extends AsyncTask<String, Void, List<MraSearchItem>>
    {
        @Override
        protected List<MraSearchItem> doInBackground(String... params)
        {
            String statusQuery = null;
            // When the account has default statuses, their query is sent along, so suggestions
            // match the statuses the search will use.
            if(AccountUtils.hasDefaultStatuses())
            {
                statusQuery = AccountUtils.getDefaultStatusQuery();
            }
            return MlsApiService.getInstance().searchSuggestions(params[0], statusQuery);
        }

        @Override
        protected void onPreExecute()
        {
            searchField.setProgressVisible(true);
        }

        @Override
        protected void onPostExecute(List<MraSearchItem> result)
        {
            searchField.setProgressVisible(false);
            // A null result is only logged, so the adapter keeps whatever items it already showed.
            if(null != result)
            {
                suggestionAdapter.replaceItems(result);
            }
            else
            {
                Timber.e("ERROR DOWNLOADING QUERY RESULTS");
            }
        }
    }

    /**
     * Event requesting a search, or only carrying the drawer open state
     */
    public static class SearchRequestEvent
    {
        /**
         * The constructors set either only the drawer flag or the criteria, reset, refresh and
         * item fields; fields a constructor does not set keep false or null.
         */
        private boolean drawerOpen;
        private boolean resetRequested;
        private boolean forceRefresh;
        private FilterCriteria criteria;
        private HomeOptions.SearchItem itemType;

        /**
         * If only the drawer open state is needed
         */
        public SearchRequestEvent(boolean drawerOpen)
        {
            // Used by postCloseDrawer; criteria and item type stay null.
            super();
            this.drawerOpen = drawerOpen;
        }

        public FilterCriteria getCriteria()
        {
            return criteria;
        }

        public HomeOptions.SearchItem getItemType()
        {
            return itemType;
        }

        public boolean isDrawerOpen()
        {
            return drawerOpen;
        }

        public boolean isForceRefresh()
        {
            return forceRefresh;
        }

        public boolean isResetRequested()
        {
            return resetRequested;
        }

        public SearchRequestEvent(FilterCriteria criteria, HomeOptions.SearchItem mraSearchItem)
        {
            // Item searches never request a reset or a forced refresh.
            this(criteria, false, false, mraSearchItem);
        }

        public SearchRequestEvent(FilterCriteria criteria, boolean resetRequested, boolean forceRefresh)
        {
            this(criteria, resetRequested, forceRefresh, null);
        }

        public SearchRequestEvent(FilterCriteria criteria, boolean resetRequested, boolean forceRefresh, HomeOptions.SearchItem mraSearchItem)
        {
            this.criteria = criteria;
            this.resetRequested = resetRequested;
            this.forceRefresh = forceRefresh;
            this.itemType = mraSearchItem;
        }
    }

    /**
     * Handles a position change on a range row
     */
    @Override
    public void onSliderReleased(SearchCriteriaRow row, int position)
    {
        // Position 0 means Any. Position p selects option p − 1, because the slider labels built
        // in buildSectionRows put Any first. Example: options [1, 2, 3] and position 2 give option
        // 2. A MIN_RANGE field sets it as the minimum with no maximum; other types set it as the
        // maximum.
        Bundle fieldParams = row.getExtras();
        SearchFieldType fieldType = SearchFieldType.fromString(fieldParams.getString("fieldType"));
        String fieldName = fieldParams.getString("fieldName");
        RangeValue value = new RangeValue();
        if(position > 0)
        {
            OptionItem item = getOptionList(fieldName, fieldParams).getItem(position-1);
            if(null != item)
            {
                if(fieldType == SearchFieldType.MIN_RANGE)
                {
                    value = new RangeValue(item, null);
                }
                else
                {
                    value = new RangeValue(null, item);
                }
            }
        }

        // An unbounded value, including the empty RangeValue used for position 0, clears the
        // field's range instead of storing it.
        boolean cleared = value.isUnbounded();
        if(!cleared && null != fieldName)
        {
            fieldValues.put(fieldName, value.toString());
            criteria.setRange(fieldName, value);
        }
        else
        {
            fieldValues.remove(fieldName);
            criteria.setRange(fieldName, (RangeValue)null);
        }

        // Every slider move marks the criteria unsaved, so the save button can be enabled again.
        criteria.setSaved(false);
        refreshSaveEnabled();
    }

    @Override
    public void onToggleSelected(SearchCriteriaRow row, int position)
    {
        Bundle fieldParams = row.getExtras();
        OptionList options = getOptionList(fieldParams.getString("fieldName"), fieldParams);
        // The toggle position indexes the option list directly. The single chosen option goes
        // through applyOptions, which does not update row text because it passes -1.
        OptionItem item = options.getItem(position);
        List<OptionItem> selections = new ArrayList<OptionItem>();
        selections.add(item);
        applyOptions(fieldParams, selections);
    }

    protected void refreshSaveEnabled()
    {
        // The save button's enabled state is whatever SavedSearchUtil allows for the current
        // criteria.
        setSaveEnabled(SavedSearchUtil.canSaveSearch(criteria));
    }

    protected void setSearchActive(boolean visible, MraSearchItem item)
    {
        // An active search keeps the search button and hides the clear button; an inactive one
        // shows the clear button.
        setSearchState(visible, visible, false, item);
    }

    protected void setSearchState(boolean visible, boolean forceKeepSearchButton, boolean hideCriteria, MraSearchItem item)
    {
        if(null == searchField)
        {
            return;
        }

        // The field's clear button is visible exactly when forceKeepSearchButton is false.
        searchField.setClearButtonVisible(!forceKeepSearchButton);

        int drawableId = 0;
        // The criteria are made INVISIBLE, not GONE, so they keep their space, and the search
        // button disappears. This happens only when both visible and hideCriteria are set.
        if(visible && hideCriteria)
        {
            criteriaScroll.setVisibility(View.INVISIBLE);
            if(null != searchButton)
            {
                searchButton.setVisibility(View.GONE);
            }
        }

        if(visible)
        {
            if (item != null)
            {
                drawableId = item.getDrawableId();
            }
            searchField.clearComposition();
            // Clearing focus runs the blur branch of the focus listener, which hides the
            // suggestion list and cancels lookups.
            searchField.clearFocus(); // Don't focus on typing any more
        }
        else
        {
            drawableId = DrawableRes.search_field_icon;
            // The item is kept when a search was active before. Example: while active,
            // setSearchActive(false, null) keeps the criteria's item and sets searchActive false;
            // a second call then drops it.
            if(!searchActive)
            {
                criteria.setSearchItem((MraSearchItem)null);
            }
        }

        String text = "";
        if(item != null)
        {
            text = item.getDisplayString();
        }

        if(null != searchField)
        {
            // The earlier flag value is restored after the text is set, not forced off. This
            // keeps the suppression that onSuggestionSelected started.
            boolean wasSuppressed = suppressSearch;
            suppressSearch = true; // Make sure text setting doesn't trigger search
            searchField.setCompoundDrawables(drawableId, 0, 0, 0);

            searchField.setText(text);
            // setText queues a debounced search that would run after the flag is restored, so it
            // is dropped here.
            searchField.cancelPendingSearch();
            suppressSearch = wasSuppressed;
        }

        // Set last, so the check above sees the state from before this call.
        searchActive = visible;
    }

    /**
     * Constructs the main sections of the search criteria.
     * @param sectionList
     * @param listViewIdStart
     * @return A map keyed by the section name to the id of the list view section
     */
    protected HashMap<String, Integer> buildSections(ArrayList<Bundle> sectionList, int listViewIdStart)
    {
        // Each named section consumes two or three ids: its container, its label if any, and its
        // list. Example: start 1000, section A with a label gets 1000–1002, and section B without
        // a label gets 1003–1004. The result is {a: 1002, b: 1004}.
        HashMap<String, Integer> listViewIdList = new HashMap<String, Integer>();
        ViewGroup sectionScrollView = (ViewGroup)rootView.findViewById(ViewIds.section_wrapper);

        if(null != sectionScrollView)
        {
            // Old sections are removed first, so a rebuild does not stack duplicate sections.
            sectionScrollView.removeAllViews(); // Clear out existing section contents (if any)
            Resources resources = getResources();

            TextView labelView;
            ListView groupedListView;
            LinearLayout.LayoutParams sectionLayoutParams;
            RelativeLayout.LayoutParams labelLayoutParams, groupedListLayoutParams;
            RelativeLayout section;
            int viewId;
            int textColor = ContextCompat.getColor(getContext(), ColorResources.search_option_section_text_color);
            int bgColor = ContextCompat.getColor(getContext(), ColorResources.search_option_section_bg_color);
            int textPadding = (int)resources.getDimension(DimenRes.search_options_section_text_padding);
            float textSize = resources.getDimension(DimenRes.search_options_section_text_size);
            int topMargin = (int)resources.getDimension(DimenRes.search_options_section_top_margin);
            int dividerHeight = (int)resources.getDimension(DimenRes.search_options_list_divider_height);
            Drawable divider = ContextCompat.getDrawable(getContext(), DrawableRes.search_options_list_divider);
            int id = listViewIdStart;

            Iterator<Bundle> i = sectionList.iterator();
            Bundle sectionFields;
            String sectionName, sectionLabel;

            while(i.hasNext())
            {
                sectionFields = i.next();
                sectionName = sectionFields.getString("name");
                // Sections without a name are skipped and consume no ids.
                if(null == sectionName)
                {
                    continue;
                }

                section = new RelativeLayout(getActivity());
                sectionLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                sectionLayoutParams.setMargins(0, topMargin, 0, 0);
                section.setLayoutParams(sectionLayoutParams);
                viewId = id++;
                section.setId(viewId);

                sectionScrollView.addView(section); // So views below can add param rules based on each other
                sectionLabel = sectionFields.getString("label");
                labelView = null;
                if(null != sectionLabel && sectionLabel.length() > 0)
                {
                    labelView = new TextView(getActivity());
                    viewId = id++;
                    labelView.setId(viewId);
                    labelView.setText(sectionLabel);
                    labelLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                    labelView.setTextColor(textColor);
                    labelView.setBackgroundColor(bgColor);
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    labelView.setPadding(textPadding, textPadding, textPadding, textPadding);
                    labelView.setLayoutParams(labelLayoutParams);
                    // The label uses the application's custom font from the fonts asset folder.
                    CalligraphyUtils.applyFontToTextView(getActivity(), labelView, "fonts/" + BaseApplication.getApp().getCustomFont());
                    section.addView(labelView);
                }

                groupedListView = new ListView(getActivity());
                viewId = id++;

                // Create clean ListView with id set
                groupedListView.setId(viewId);
                groupedListView.setVerticalScrollBarEnabled(false);
                groupedListView.setHorizontalScrollBarEnabled(false);

                groupedListView.setDivider(divider);
                groupedListView.setDividerHeight(dividerHeight);
                groupedListView.setFooterDividersEnabled(false);
                groupedListView.setBackgroundResource(DrawableRes.grouped_list);
                groupedListView.setCacheColorHint(0x00000000); // Make background transparent

                // Vertically stack list view below text view
                groupedListLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                if(null != labelView)
                {
                    groupedListLayoutParams.addRule(RelativeLayout.BELOW, labelView.getId()); // Set the top label above the list view
                }
                groupedListView.setLayoutParams(groupedListLayoutParams);

                section.addView(groupedListView);
                // Keys are lower-cased; buildSectionRows and updateSectionVisibility look names up
                // the same way. If two sections share a name, the later one replaces the earlier
                // one in the map, though both stay in the layout.
                listViewIdList.put(sectionName.toLowerCase(), groupedListView.getId());
            }
        }

        return listViewIdList;
    }

    protected OptionList getOptionList(String fieldName, Bundle fieldParams)
    {
        OptionList options = null;
        // An option list in the field parameters, possibly merged from conditions, wins over
        // HomeOptions' list for the field name. Either lookup may still give null.
        if(fieldParams.containsKey("optionList"))
        {
            options = (OptionList) fieldParams.getParcelable("optionList");
        }
        if(null == options)
        {
            options = HomeOptions.getOptionsFor(fieldName);
        }
        return options;
    }

    protected void applyFieldValues(String fieldName, SearchFieldType fieldType, Bundle fieldParams)
    {
        // Only the first present key of fieldValue, fieldValueList, addFieldValue and
        // addFieldValueList is applied; then at most one removal key is applied.
        if(fieldName == null)
        {
            return;
        }

        if(fieldParams.containsKey("fieldValue"))
        {
            applyFieldValue(fieldName, fieldType, fieldParams.get("fieldValue"), false, fieldParams);
        }
        else if(fieldParams.containsKey("fieldValueList"))
        {
            applyFieldValue(fieldName, fieldType, fieldParams.get("fieldValueList"), false, fieldParams);
        }
        else if(fieldParams.containsKey("addFieldValue"))
        {
            applyFieldValue(fieldName, fieldType, fieldParams.get("addFieldValue"), true, fieldParams);
        }
        else if(fieldParams.containsKey("addFieldValueList"))
        {
            applyFieldValue(fieldName, fieldType, fieldParams.get("addFieldValueList"), true, fieldParams);
        }

        if(fieldParams.containsKey("removeFieldValue"))
        {
            removeFieldValue(fieldName, fieldType, fieldParams.get("removeFieldValue"));
        }
        else if(fieldParams.containsKey("removeFieldValueList"))
        {
            removeFieldValue(fieldName, fieldType, fieldParams.get("removeFieldValueList"));
        }

        // For option lists, the selections left after that are narrowed to values present in the
        // option list that SearchCriteriaPresets resolves for the field.
        List<OptionItem> defaultValues = criteria.getOptions(fieldName);
        if(fieldType == SearchFieldType.OPTION_LIST && defaultValues != null)
        {
            // Remove defaults values that aren't in provided option list
            OptionList optionList = SearchCriteriaPresets.resolveOptionList(BrandConfig.getInstance(), fieldName, fieldParams);
            if(optionList == null && fieldParams.getBoolean("isHidden"))
            {
                // A hidden field with no resolvable option list loses all its selections.
                defaultValues.clear(); // All items are now hidden
            }
            else if(optionList != null)
            {
                Iterator<OptionItem> i = defaultValues.iterator();
                OptionItem optionItem;
                while(i.hasNext())
                {
                    optionItem = i.next();
                    if(!optionList.containsValue(optionItem.getValue()))
                    {
                        i.remove(); // Remove the item that isn't in the option list
                    }
                }
            }
        }
    }

    protected void removeFieldValue(String fieldName, SearchFieldType fieldType, Object oValue)
    {
        // Only option lists support removal. The value may be one string or a list of strings, and
        // matching items are removed from the list that criteria.getOptions returns.
        if(fieldType == SearchFieldType.OPTION_LIST)
        {
            ArrayList<String> values = null;
            ArrayList<OptionItem> selectionList;
            if(oValue != null)
            {
                if(oValue instanceof ArrayList<?>)
                {
                    values = (ArrayList<String>)oValue;
                }
                else if(oValue instanceof String)
                {
                    values = new ArrayList<String>(1);
                    values.add((String)oValue);
                }

                selectionList = criteria.getOptions(fieldName);
                if(values != null && selectionList != null)
                {
                    Iterator<OptionItem> i = selectionList.iterator();
                    OptionItem selectedOption;
                    while(i.hasNext())
                    {
                        selectedOption = i.next();
                        if(values.contains(selectedOption.getValue()))
                        {
                            i.remove();
                        }
                    }
                }
            }
        }
    }

    protected void applyFieldValue(String fieldName, SearchFieldType fieldType, Object oValue, boolean addValue, Bundle fieldParams)
    {
        ArrayList<OptionItem> selectionList;
        // Null values are ignored, as is any value whose runtime type does not fit the field type,
        // such as a String for a CHECKBOX.
        if(oValue == null)
        {
            return;
        }

        switch(fieldType)
        {
            case CHECKBOX:
                if(oValue instanceof Boolean)
                {
                    criteria.setBoolean(fieldName, (Boolean)oValue);
                }
                break;
            case DATE:
                if(oValue instanceof Long)
                {
                    Date date = new Date((Long)oValue);
                    criteria.setDate(fieldName, date);
                }
                break;
            case MIN_RANGE:
            case MAX_RANGE:
            case MIN_MAX_RANGE:
                if(oValue instanceof RangeValue)
                {
                    criteria.setRange(fieldName, (RangeValue)oValue);
                }
                break;
            case OPTION_LIST:
                ArrayList<String> values = null;
                if(oValue instanceof ArrayList<?>)
                {
                    values = (ArrayList<String>)oValue;
                }
                else if(oValue instanceof String)
                {
                    values = new ArrayList<String>(1);
                    values.add((String)oValue);
                }

                if(values != null)
                {
                    // Each value is looked up with findByValue. Unknown values are dropped and
                    // duplicates skipped. Example: existing [A] with addValue and ["B", "X"],
                    // where X is not an option, gives [A, B].
                    OptionList options = getOptionList(fieldName, fieldParams);
                    if(options != null)
                    {
                        if(addValue)
                        {
                            selectionList = criteria.getOptions(fieldName);
                            if(selectionList == null)
                            {
                                selectionList = new ArrayList<OptionItem>(values.size());
                            }
                        }
                        else
                        {
                            selectionList = new ArrayList<OptionItem>(values.size());
                        }

                        for(String sValue: values)
                        {
                            OptionItem item = options.findByValue(sValue);
                            if(item != null && !selectionList.contains(item))
                            {
                                selectionList.add(item);
                            }
                        }

                        // An empty result leaves the criteria's selection unchanged rather than
                        // clearing it.
                        if(selectionList.size() > 0)
                        {
                            criteria.setOptions(fieldName, selectionList);
                        }
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * Builds the rows of each section, applying configured field values and defaults and skipping hidden fields.
     * @param fieldList
     * @param listViewIdList
     */
    protected SparseArray<ArrayList<SearchCriteriaRow>> buildSectionRows(ArrayList<Bundle> fieldList, HashMap<String, Integer> listViewIdList, boolean reloadFields)
    {
        // The fragment field sectionRows is not changed here; populateSections assigns the
        // returned array to it. The array is returned empty when the field list config is missing.
        SparseArray<ArrayList<SearchCriteriaRow>> sectionRows = new SparseArray<ArrayList<SearchCriteriaRow>>(listViewIdList.size()); // The list of items for each section
        Integer sectionId;
        ArrayList<SearchCriteriaRow> rowList; // Summary rows in each section
        SearchCriteriaRow selectionRow;
        Bundle field;
        SearchFieldType fieldType;
        String fieldName;

        if(null == fieldList)
        {
            Timber.e("No property search options found in configuration file!");
            return sectionRows;
        }

        String sectionName;
        WidgetType rowType;
        OptionList options;
        ArrayList<OptionItem> selectionList;
        RangeValue rangeValue;
        Date date;
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault());
        boolean showSelectionCount;
        // Favourites, hidden-listing and filter-suggestion searches do not get configured values
        // or defaults pushed into them, so their own constraints stay as they are.
        boolean preselectListAndPrice = !criteria.getFlag(PropertyField.FAVORITE) && !criteria.getFlag(PropertyField.HIDDEN_LISTING) && !criteria.getBoolean("all_with_search");

        Iterator<Bundle> i = fieldList.iterator();
        while(i.hasNext())
        {
            field = i.next();
            sectionName = field.getString("section");
            if(null == sectionName)
            {
                // Fields without a section go to "default", which matches the fallback section
                // from getSectionList.
                sectionName = "default";
            }

            sectionId = listViewIdList.get(sectionName.toLowerCase());
            if(null == sectionId)
            {
                continue; // skip any fields not in a available section
            }

            rowList = sectionRows.get(sectionId);
            if(null == rowList)
            {
                rowList = new ArrayList<SearchCriteriaRow>();
                sectionRows.put(sectionId, rowList);
            }

            fieldType = SearchFieldType.fromString(field.getString("fieldType"));
            rowType = WidgetType.getFieldWidgetType(field.getString("widgetType"), fieldType); // A default widget type will be provided if not set
            fieldName = field.getString("fieldName");
            if(fieldName == null) // We can't have a field row without a fieldName
            {
                continue;
            }

            // Each field's conditions are resolved against the current criteria before its values,
            // visibility and labels are read.
            Bundle mergedFieldParams = mergeConditions(field);

            // Apply field values in a separate pass before removing hidden items
            if(preselectListAndPrice)
            {
                applyFieldValues(fieldName, fieldType, mergedFieldParams);
            }

            // Remove the field item from the row list if it is hidden
            if(mergedFieldParams.getBoolean("isHidden"))
            {
                // A hidden field with an empty filter is cleared and given its default again, so
                // it still constrains the search without a visible row.
                if(preselectListAndPrice && isFilterEmpty())
                {
                    // We still want to set the default value of any tracked hidden field
                    criteria.clearField(fieldName, fieldType);
                    applyDefaultValue(fieldName, fieldType, mergedFieldParams);
                }
                continue;
            }

            String label = mergedFieldParams.getString("tableText");
            if(rowType != WidgetType.UNKNOWN)
            {
                // Pre-populate the summary view based on any defaults that were applied
                selectionRow = null;
                // Rows without a current value show the localized "any" string as their summary.
                String summaryString = getString(StringResources.any);
                switch(rowType)
                {
                    case CHECKBOX:
                        if(fieldType == SearchFieldType.CHECKBOX)
                        {
                            selectionRow = new SearchCriteriaRow(label, null, SearchCriteriaRowType.ToggleRow);

                            boolean checked = criteria.getBoolean(fieldName);
                            selectionRow.setSelected(checked);
                        }
                        else if(fieldType == SearchFieldType.DATE)
                        {
                            // A date of 0 means the criteria field is unselected
                            selectionRow = new SearchCriteriaRow(label, null, SearchCriteriaRowType.ToggleRow);
                            date = criteria.getDate(fieldName);
                            // A toggle bound to a date field is on only when a date with a
                            // positive time is stored.
                            selectionRow.setSelected(date != null && date.getTime() > 0);
                        }
                        break;
                    case DATE_PICKER:
                        if(fieldType == SearchFieldType.DATE)
                        {
                            date = criteria.getDate(fieldName);
                            // A stored date with time 0 counts as no date, so the summary stays
                            // "any".
                            if(date != null && date.getTime() != 0)
                            {
                                summaryString = formatter.format(date);
                            }
                            selectionRow = new SearchCriteriaRow(label, summaryString, SearchCriteriaRowType.DateRow);
                        }

                        break;
                    case RANGE_PICKER:
                        if(fieldType == SearchFieldType.MIN_RANGE || fieldType == SearchFieldType.MAX_RANGE || fieldType == SearchFieldType.MIN_MAX_RANGE)
                        {
                            rangeValue = criteria.getRange(fieldName);
                            if(rangeValue != null)
                            {
                                summaryString = formatRange(rangeValue);
                            }
                            selectionRow = new SearchCriteriaRow(label, summaryString, SearchCriteriaRowType.SpinnerRow);
                        }
                        break;
                    case SLIDER:
                        if(fieldType == SearchFieldType.MIN_RANGE || fieldType == SearchFieldType.MAX_RANGE)
                        {
                            rangeValue = criteria.getRange(fieldName);
                            if(rangeValue != null)
                            {
                                summaryString = formatRange(rangeValue);
                            }
                            selectionRow = new SearchCriteriaRow(label, summaryString, SearchCriteriaRowType.SliderRow);
                            options = getOptionList(fieldName, mergedFieldParams);
                            if(options != null)
                            {
                                // Slider labels put the Any label first, ahead of the options.
                                selectionRow.setSelectedValues(options.getLabels(getString(StringResources.any)));
                                int index = -1;
                                if(rangeValue != null)
                                {
                                    if(fieldType == SearchFieldType.MIN_RANGE)
                                    {
                                        index = options.indexOf(rangeValue.getMin());
                                    }
                                    else
                                    {
                                        index = options.indexOf(rangeValue.getMax());
                                    }
                                }
                                // Options shift by one to leave room for Any. Example: a stored
                                // minimum at option index 2 gives slider position 3, and a value
                                // not in the list gives 0.
                                index = index >= 0 ? index + 1 : 0;
                                selectionRow.setIndex(index);
                            }
                        }
                        break;
                    case OPTION_PICKER:
                        if(fieldType == SearchFieldType.OPTION_LIST)
                        {
                            options = getOptionList(fieldName, mergedFieldParams);
                            selectionList = criteria.getOptions(fieldName);

                            // An empty option selection receives its default here, unless
                            // preselection is off for this search.
                            if(preselectListAndPrice && (selectionList == null || selectionList.isEmpty()))
                            {
                                applyDefaultValue(fieldName, fieldType, mergedFieldParams);
                                selectionList = criteria.getOptions(fieldName); // can be null if no preselect property is configured
                            }

                            // Drop selections that aren't valid options, but not for mlsId values
                            if (!PropertyField.MLS_ID.getName().equalsIgnoreCase(fieldName))
                                removeUnavailable(selectionList, options);

                            showSelectionCount = mergedFieldParams.getBoolean("alwaysShowSelectedCount");
                            // The summary is built from the criteria after pruning, so it matches
                            // what will be searched.
                            summaryString = summarizeOptions(criteria.getOptions(fieldName), options, showSelectionCount);
                            selectionRow = new SearchCriteriaRow(label, summaryString, SearchCriteriaRowType.SpinnerRow);
                        }
                        break;
                    case TOGGLE_SWITCH:
                        if(fieldType == SearchFieldType.OPTION_LIST)
                        {
                            options = getOptionList(fieldName, mergedFieldParams);
                            selectionList = criteria.getOptions(fieldName);
                            if(preselectListAndPrice && (selectionList == null || selectionList.isEmpty()))
                            {
                                applyDefaultValue(fieldName, fieldType, mergedFieldParams);
                                selectionList = criteria.getOptions(fieldName);
                            }
                            // Index of the first selected option decides the switch state
                            int checkedIndex = 0;
                            // The switch needs an option list with at least two items, which
                            // supply its two labels. Only the first non-null selection is looked
                            // up, and its index gives the switch state.
                            if(selectionList != null)
                            for(OptionItem optionItem : selectionList)
                            {
                                if(optionItem != null)
                                {
                                    checkedIndex = options.indexOfValue(optionItem.getValue());
                                    break;
                                }
                            }
                            selectionRow = new SearchCriteriaRow(options.getItem(0).getLabel(), options.getItem(1).getLabel(), checkedIndex, SearchCriteriaRowType.ToggleSwitch);
                        }
                        break;
                    default:
                        break;
                }

                if(null != selectionRow)
                {
                    // The merged parameters are attached as extras, so editors and handlers see
                    // the condition-resolved settings.
                    selectionRow.setExtras(mergedFieldParams);
                    rowList.add(selectionRow);
                }
            }
        }

        return sectionRows;
    }

    protected String formatRange(RangeValue range)
    {
        String summaryString = "";
        // A minimum of -2.147483648E9 or a maximum of 2.147483647E9 marks that end as open.
        // Example: an open minimum with the maximum labelled 500 gives "Less than 500".
        if((range.getMin() == -2.147483648E9) && (range.getMax() == 2.147483647E9))
        {
            summaryString = "Any";
        }
        else if(range.getMin() == -2.147483648E9)
        {
            summaryString = "Less than " + range.getMaxLabel();
        }
        else if(range.getMax() == 2.147483647E9)
        {
            summaryString = "At least " + range.getMinLabel();
        }
        else if(range.getMin() == range.getMax()) // If both are the same, just display one value
        {
            // Equal ends show a single label instead of a range.
            summaryString = range.getMinLabel();
        }
        else
        {
            summaryString = range.getMinLabel() + " - " + range.getMaxLabel();
        }

        return summaryString;
    }

    protected void applyDefaultValue(String fieldName, SearchFieldType fieldType, Bundle fieldParams)
    {
        FilterCriteria defaultCriteria = null;
        List<OptionItem> defaultValues;
        // Booleans, dates and ranges prefer the value in previousCriteria over the configured
        // defaultValue. Option lists do the opposite: defaultValueList, then defaultValue, and
        // previousCriteria only when neither is configured.
        switch(fieldType)
        {
            case CHECKBOX:
                defaultCriteria = previousCriteria;
                if(null != defaultCriteria && defaultCriteria.hasBoolean(fieldName))
                {
                    criteria.setBoolean(fieldName, defaultCriteria.getBoolean(fieldName));
                }
                else if(fieldParams.containsKey("defaultValue"))
                {
                    applyFieldValue(fieldName, fieldType, fieldParams.get("defaultValue"), false, fieldParams);
                }
                break;
            case DATE:
                defaultCriteria = previousCriteria;
                if(null != defaultCriteria && defaultCriteria.hasDate(fieldName))
                {
                    criteria.setDate(fieldName, defaultCriteria.getDate(fieldName));
                }
                else if(fieldParams.containsKey("defaultValue"))
                {
                    applyFieldValue(fieldName, fieldType, fieldParams.get("defaultValue"), false, fieldParams);
                }
                break;
            case MIN_RANGE:
            case MAX_RANGE:
            case MIN_MAX_RANGE:
                defaultCriteria = previousCriteria;
                if(null != defaultCriteria && defaultCriteria.hasRange(fieldName))
                {
                    criteria.setRange(fieldName, defaultCriteria.getRange(fieldName));
                }
                else if(fieldParams.containsKey("defaultValue"))
                {
                    applyFieldValue(fieldName, fieldType, fieldParams.get("defaultValue"), false, fieldParams);
                }

                break;
            case OPTION_LIST:
                defaultValues = null;
                if(fieldParams.containsKey("defaultValueList"))
                {
                    applyFieldValue(fieldName, fieldType, fieldParams.get("defaultValueList"), false, fieldParams);
                }
                else if(fieldParams.containsKey("defaultValue"))
                {
                    applyFieldValue(fieldName, fieldType, fieldParams.get("defaultValue"), false, fieldParams);
                }
                else // Default pre-selection value not set, so use the previous criteria if set
                {
                    defaultCriteria = previousCriteria;
                    if(null != defaultCriteria && defaultCriteria.hasOptions(fieldName))
                    {
                        defaultValues = defaultCriteria.getOptions(fieldName);
                        criteria.setOptions(fieldName, (ArrayList<OptionItem>)defaultValues);
                    }
                }
                break;
            default:
                break;
        }
    }

    protected void openRangePicker(int listViewId, View view, int index, final Bundle fieldParams)
    {
        String pickerText = fieldParams.getString("pickerText");
        String fieldName = fieldParams.getString("fieldName");
        SearchFieldType fieldType = SearchFieldType.fromString(fieldParams.getString("fieldType"));

        // The picker receives the same options for both columns. MIN_RANGE shows only minimums,
        // MAX_RANGE only maximums, and MIN_MAX_RANGE both.
        final OptionList options = getOptionList(fieldName, fieldParams);

        RangeSelectDialogFragment dialogFragment = new RangeSelectDialogFragment();
        if(null != pickerText)
        {
            dialogFragment.setDialogTitle(pickerText);
        }
        dialogFragment.onQueryChanged(fieldName);
        if(fieldType == SearchFieldType.MIN_RANGE || fieldType == SearchFieldType.MIN_MAX_RANGE)
        {
            dialogFragment.setMinValues(options);
        }
        if(fieldType == SearchFieldType.MAX_RANGE || fieldType == SearchFieldType.MIN_MAX_RANGE)
        {
            dialogFragment.setMaxValues(options);
        }

        RangeValue selectedValue = criteria.getRange(fieldName);

        if(null != selectedValue)
        {
            dialogFragment.setSelectedValue(selectedValue);
        }
        
        final int listViewId_f = listViewId;
        final int index_f = index;
        final Bundle fieldParams_f = fieldParams;
        dialogFragment.setListener(new RangeSelectDialogFragment.RangeSelectionListener()
        {
            @Override
            public void onRangeSelected(RangeSelectDialogFragment dialogFragment, RangeValue value)
            {
                applyRange(fieldParams_f, value, listViewId_f, index_f);
            }
        });

        // All editors share the tag "optionFragmentDialog", which restoreDialogListeners looks up
        // after recreation.
        dialogFragment.show(getFragmentManager(), "optionFragmentDialog");
    }

    protected void applyRange(Bundle fieldParams, RangeValue value, int listViewId, int index)
    {
        SearchFieldType fieldType = SearchFieldType.fromString(fieldParams.getString("fieldType"));
        if(fieldType == SearchFieldType.MIN_RANGE || fieldType == SearchFieldType.MAX_RANGE || fieldType == SearchFieldType.MIN_MAX_RANGE)
        {
            String fieldName = fieldParams.getString("fieldName");
            String summaryString = "Any";

            // A bounded value is tried on a copy and kept only if checkAllowed passes. If access
            // is refused, the criteria stay unchanged and the row shows "Any".
            if(!value.isUnbounded())
            {
                FilterCriteria proxyCriteria = criteria.copy();
                proxyCriteria.setRange(fieldName, value);
                if(checkAllowed(proxyCriteria))
                {
                    criteria = proxyCriteria;
                    summaryString = formatRange(value);
                    fieldValues.put(fieldName, summaryString);
                }
            }
            else
            {
                // An unbounded value clears the field's range without an access check.
                criteria.setRange(fieldName, (RangeValue)null);
                fieldValues.remove(fieldName);
            }

            updateRowText(fieldParams, summaryString, listViewId, index);
        }
    }

    protected void openOptionPicker(final int listViewId, View view, final int index, final Bundle fieldParams)
    {
        String pickerText = fieldParams.getString("pickerText");
        String fieldName = fieldParams.getString("fieldName");
        boolean multiSelection = fieldParams.getBoolean("multipleSelections");

        // Options come from the field parameters first. Failing that, MlsId uses the MLS switching
        // list when mraMlsSwitchingEnabled is set, and other fields use HomeOptions.
        OptionList options = (OptionList) fieldParams.getParcelable("optionList");
        if(null == options)
        {
            if(appConfig.getBooleanValue("mraMlsSwitchingEnabled") && "MlsId".equals(fieldName))
            {
                options = MlsSwitchHelper.getInstance().buildOptionList(false, true);
            }
            else
            {
                options = HomeOptions.getOptionsFor(fieldName);
            }
        }

        OptionSelectDialogFragment dialogFragment = new OptionSelectDialogFragment();
        if(null != pickerText)
        {
            dialogFragment.setDialogTitle(pickerText);
        }
        dialogFragment.onFilterChanged(fieldName);
        dialogFragment.setMultiSelect(multiSelection);

        dialogFragment.setOptionList(options);
        List<OptionItem> selections = criteria.getOptions(fieldName);
        // Without a stored selection, the option list's own default selection is preselected in
        // the dialog.
        if(selections == null) // In case no default was saved
        {
            selections = options.getDefaultSelection();
        }

        if(selections != null && !selections.isEmpty())
        {
            dialogFragment.setSelectedItems(selections);
        }

        dialogFragment.setSelectionListener(new OptionSelectDialogFragment.SelectionListener()
        {
            @Override
            public void onOptionsSelected(OptionSelectDialogFragment dialogFragment, List<OptionItem> selection)
            {
                applyOptionsAndRefresh(fieldParams, selection, listViewId, index);
            }
        });

        dialogFragment.show(getFragmentManager(), "optionFragmentDialog");
    }

    protected void applyOptions(Bundle fieldParams, List<OptionItem> selection)
    {
        // -1 for list id and index tells applyOptionsAndRefresh to skip updating row text.
        applyOptionsAndRefresh(fieldParams, selection, -1, -1);
    }

    protected void applyOptionsAndRefresh(Bundle fieldParams, List<OptionItem> selection, int listViewId, int index)
    {
        SearchFieldType fieldType = SearchFieldType.fromString(fieldParams.getString("fieldType"));
        if(fieldType == SearchFieldType.OPTION_LIST)
        {
            String fieldName = fieldParams.getString("fieldName");
            boolean showSelectionCount = fieldParams.getBoolean("alwaysShowSelectedCount");
            // An empty choice falls back to the field's default value, and that default becomes
            // the selection to apply.
            if(selection == null || selection.isEmpty())
            {
                // Apply default if nothing was selected
                applyDefaultValue(fieldName, fieldType, fieldParams);
                selection = criteria.getOptions(fieldName);
            }
            
            FilterCriteria proxyCriteria = criteria.copy();
            proxyCriteria.setOptions(fieldName, (ArrayList<OptionItem>)selection);

            List<OptionItem> optionValue = proxyCriteria.getOptions(fieldName);
            // Only a copy that passes checkAllowed replaces criteria. A refused choice leaves
            // criteria, fieldValues and the row text untouched.
            if(checkAllowed(proxyCriteria))
            {
                criteria = proxyCriteria;
                OptionItem first = null;
                OptionList options = getOptionList(fieldName, fieldParams);
                String summaryText = summarizeOptions(optionValue, options, showSelectionCount);

                fieldValues.put(fieldName, summaryText);

                if(optionValue != null)
                {
                    if(optionValue.size() > 0)
                    {
                        first = optionValue.get(0);
                    }
                    // Extra fields and the MLS id only constrain the search with a non-empty value
                    if(first != null && ((PropertyField.EXTRA_FIELD != PropertyField.fromString(fieldName) && !PropertyField.MLS_ID.getName().equalsIgnoreCase(fieldName)) || !TextUtils.isEmpty(first.getValue())))
                    {
                        // The stored summary is replaced by the list's string form. Example: an
                        // MLS id choice whose first value is "" takes the else branch, which
                        // removes the field's constraint.
                        fieldValues.put(fieldName, optionValue.toString());
                    }
                    else
                    {
                        criteria.clearField(fieldName, SearchFieldType.OPTION_LIST); // No constraint if 'any' was selected
                    }
                }
                else
                {
                    fieldValues.remove(fieldName);
                }

                // Row text updates only for calls that named a row; toggle taps pass -1.
                if (listViewId != -1 && index != -1)
                    updateRowText(fieldParams, summaryText, listViewId, index);
            }
        }
    }

    protected void updateRowText(Bundle fieldParams, String summaryText, int listViewId, int index)
    {
        // Both the list view and the row list come from the same id. An index past the end of the
        // rows returns early.
        ListView listView = (ListView)rootView.findViewById(listViewId);
        ArrayList<SearchCriteriaRow> rows = sectionRows.get(listViewId);
        if(rows == null || index >= rows.size())
        {
            return;
        }

        SearchCriteriaRow row = rows.get(index);

        switch(row.getRowType())
        {
            case SpinnerRow:
            case MultiSelectRow:
            case DateRow:
                // Child index equals row index because each list is sized in populateSections to
                // show every row.
                View item = listView.getChildAt(index);
                TextView optionText = (TextView)item.findViewById(ViewIds.search_criteria_selected_option_text);
                optionText.setText(summaryText);
                break;
            default:
                break;
        }

        String fieldName = fieldParams.getString("fieldName");
        // When another row's condition depends on this field, the rows are rebuilt so their merged
        // settings follow the new value.
        if(conditionFields.contains(fieldName))
        {
            repopulateSections(true);
        }
        criteria.setSaved(false);
        refreshSaveEnabled();
    }

    protected void removeUnavailable(ArrayList<OptionItem> selectionList, OptionList optionList)
    {
        if(selectionList != null)
        {
            // A null option list clears the selections entirely; otherwise only values absent from
            // the list are removed.
            if(optionList == null)
            {
                selectionList.clear();
            }
            else
            {
                Iterator<OptionItem> i = selectionList.iterator();
                OptionItem item;
                while(i.hasNext())
                {
                    item = i.next();
                    if(!optionList.containsValue(item.getValue()))
                    {
                        i.remove();
                    }
                }
            }
        }
    }

    protected String summarizeOptions(List<OptionItem> selectionList, OptionList optionsList, boolean showSelectionCount)
    {
        String summaryString = "Any";
        int validItems = 0;
        if(null != selectionList)
        {
            Iterator<OptionItem> j = selectionList.iterator();
            OptionItem selectedItem;
            while(j.hasNext())
            {
                selectedItem = j.next();
                // Only selections that are not "any" items are counted.
                if (!selectedItem.isAny())
                {
                    validItems++;
                }
            }
        }
        // No real selections shows the label of the option whose value is "", or "Any" when there
        // is none. One selection shows the label of the list's first entry. Example: [Condo,
        // House] gives "2 Selected " with a trailing space, as does a single selection when
        // showSelectionCount is set.
        if(validItems == 0)
        {
            // Retrieve the replacement value for empty selections
            if(optionsList != null)
            {
                OptionItem anyItem = optionsList.findByValue("");
                if(anyItem != null)
                {
                    summaryString = anyItem.getLabel();
                }
            }
        }
        else if(validItems == 1 && !showSelectionCount)
        {
            summaryString = selectionList.get(0).getLabel();
        }
        else
        {
            summaryString = String.valueOf(validItems) + " Selected ";
        }

        return summaryString;
    }

    protected void openDatePicker(final int listViewId, View view, final int index, final Bundle fieldParams)
    {
        String pickerText = fieldParams.getString("pickerText");
        String fieldName = fieldParams.getString("fieldName");

        DatePickerDialogFragment dialogFragment = new DatePickerDialogFragment();
        if(null != pickerText)
        {
            dialogFragment.setDialogTitle(pickerText);
        }
        dialogFragment.setFieldName(fieldName);
        // A stored date preselects the picker; otherwise the picker's own default is used.
        final Date selectedDate = criteria.getDate(fieldName);

        if(selectedDate != null)
        {
            dialogFragment.setSelectedDate(selectedDate);
        }

        dialogFragment.setOnDateSetListener(new DatePickerDialogFragment.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePickerDialogFragment dialog, Calendar date)
            {
                applyDate(fieldParams, date, listViewId, index);
            }
        });

        dialogFragment.show(getFragmentManager(), "optionFragmentDialog");
    }

    protected void applyDate(Bundle fieldParams, Calendar date, int listViewId, int index)
    {
        SearchFieldType fieldType = SearchFieldType.fromString(fieldParams.getString("fieldType"));
        if(fieldType == SearchFieldType.DATE)
        {
            String fieldName = fieldParams.getString("fieldName");
            // The picked date is tried on a copy. If access is refused, the row text is set to an
            // empty summary and the criteria stay unchanged.
            FilterCriteria proxyCriteria = criteria.copy();
            Date dt = new Date(date.getTimeInMillis());
            proxyCriteria.setDate(fieldName, dt);

            String summaryString = "";
            if(checkAllowed(proxyCriteria))
            {
                criteria = proxyCriteria;
                SimpleDateFormat formatter = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault());
                summaryString = formatter.format(date.getTimeInMillis());
                fieldValues.put(fieldName, summaryString);
            }
            else
            {
                fieldValues.remove(fieldName);
            }
            updateRowText(fieldParams, summaryString, listViewId, index);
        }
    }

    protected void toggleSwitchField(int listViewId, View view, int index, Bundle fieldParams)
    {
        String fieldName = fieldParams.getString("fieldName");
        SearchFieldType fieldType = SearchFieldType.fromString(fieldParams.getString("fieldType"));
        SwitchCompat toggleSwitch = ((SwitchCompat)(view.findViewById(ViewIds.search_criteria_toggle_button)));
        // The new state is the inverse of what the switch shows now. The switch is flipped only
        // after checkAllowed accepts the copy, so a refused change leaves it as it was.
        boolean nextSelectionState = !toggleSwitch.isChecked();
        FilterCriteria proxyCriteria = criteria.copy();

        if(fieldType == SearchFieldType.CHECKBOX)
        {
            proxyCriteria.setBoolean(fieldName, nextSelectionState);
            proxyCriteria.setSaved(false);
        }
        else if(fieldType == SearchFieldType.DATE)
        {
            if(nextSelectionState)
            {
                // A checked date toggle stores the date parsed from valueIfChecked. If parsing
                // gives null, the copy is left unchanged.
                String sValue = fieldParams.getString("valueIfChecked");
                Date date = BrandConfig.parseDate(sValue);
                if(date != null)
                {
                    proxyCriteria.setDate(fieldName, date);
                    proxyCriteria.setSaved(false);
                }
            }
            else
            {
                proxyCriteria.setDate(fieldName, (Date)null);
                proxyCriteria.setSaved(false);
            }
        }

        if(checkAllowed(proxyCriteria))
        {
            toggleSwitch.toggle();
            criteria = proxyCriteria;
            if(conditionFields.contains(fieldName))
            {
                repopulateSections(true);
            }
        }

        // Status toggles are names containing "PropertyStatusToggle". When none remains on, every
        // toggle that a fresh FilterCriteria has on is turned back on, and the rows are rebuilt to
        // show it.
        if (fieldName != null && fieldName.contains("PropertyStatusToggle"))
        {
            boolean anyTogglesSet = false;
            for (String optionName : criteria.getBooleanFields())
            {
                if(optionName != null && optionName.contains("PropertyStatusToggle") && criteria.getBoolean(optionName))
                {
                    anyTogglesSet = true;
                    break;
                }
            }

            if(!anyTogglesSet)
            {
                // If every status toggle has been turned off, restore the default ones
                FilterCriteria defaultToggles = new FilterCriteria();
                for(String optionName : defaultToggles.getBooleanFields())
                {
                    if(optionName != null && optionName.contains("PropertyStatusToggle") && defaultToggles.getBoolean(optionName))
                    {
                        criteria.setBoolean(optionName, true);
                        proxyCriteria.setSaved(false);
                    }
                }
                // Selected toggles may have changed, so we need a refresh to be accurate
                repopulateSections(true);
            }
        }

        refreshSaveEnabled();
    }

    protected boolean isConditionMet(Bundle fieldParams)
    {
        // Fields without conditionField always meet the condition. Each condition name seen is
        // recorded in conditionFields, so edits to it trigger a row rebuild.
        String conditionName = fieldParams.getString("conditionField");
        if (conditionName == null)
            return true;

        if (!conditionFields.contains(conditionName))
            conditionFields.add(conditionName);

        SearchFieldType fieldType = appConfig.getFieldType(conditionName);
        boolean metCondition = false;

        // The condition's field type comes from the app config. Field types other than CHECKBOX
        // and OPTION_LIST never meet a condition.
        switch (fieldType)
        {
            case CHECKBOX: {
                if (fieldParams.containsKey("conditionValue"))
                {
                    // A checkbox condition needs a conditionValue; without one the condition is
                    // not met.
                    boolean conditionValue = fieldParams.getBoolean("conditionValue"); // Get actual value of condition
                    boolean currentFieldValue = criteria.getBoolean(conditionName); // The current value for the field
                    metCondition = (conditionValue == currentFieldValue); // The condition is met if the current value matches the condition's value
                }
                break;
            }
            case OPTION_LIST: {
                ArrayList<String> valueList = fieldParams.getStringArrayList("conditionValueList");
                String conditionValue = fieldParams.getString("conditionValue");
                // A single conditionValue is used only when there is no conditionValueList.
                if (conditionValue != null && valueList == null) {
                    valueList = new ArrayList<String>(1); // We only have a single value, so set up the shell for the logic
                    valueList.add(conditionValue);
                }

                if (valueList != null)
                {
                    List<OptionItem> fieldValue = criteria.getOptions(conditionName);
                    if (fieldValue != null && fieldValue.size() > 0)
                    {
                        // Check each criteria value for whether it matches the values list of the condition
                        for (OptionItem value : fieldValue)
                        {
                            // Any one selected value found in the condition's list is enough.
                            if (valueList.contains(value.getValue()))
                            {
                                metCondition = true;
                                break;
                            }
                        }
                    }
                    else if (valueList.contains("Any") || valueList.contains("any")) // 'Any' applies, but no criteria
                        metCondition = true;
                }
                break;
            }
            default:
                break;
        }
        return metCondition;
    }

    protected boolean hasUserRole(Bundle fieldParams)
    {
        String userRole = fieldParams.getString("userRole");
        boolean role = true;
        if(null != userRole)
        {
            // The role stored in the app's preferences is compared without regard to case. A
            // required role of "public" also matches when no role is stored.
            String currentUserRole = getActivity().getSharedPreferences("APP_PREFS", 0).getString("role", "");
            role = currentUserRole.equalsIgnoreCase(userRole) || ("public".equalsIgnoreCase(userRole) && currentUserRole.equals(""));
        }
        return role;
    }

    protected boolean matchesCategory(Bundle fieldParams)
    {
        String categoryType = fieldParams.getString("searchCategory");
        // A null required category always matches. Otherwise the criteria's category must equal it
        // ignoring case, and a null criteria category never matches.
        boolean matchesCategory = categoryType == null || categoryType.equalsIgnoreCase(criteria.getSearchCategory());
        return matchesCategory;
    }

    protected Bundle mergeConditions(Bundle fieldParams)
    {
        // The field's own parameters are copied, so merging never changes the config bundle
        // itself.
        Bundle merged = new Bundle(fieldParams);

        ArrayList<Bundle> conditionList = fieldParams.getParcelableArrayList("conditionList");
        if(conditionList != null)
        {
            boolean isInitial = true;

            for(Bundle bundle: conditionList)
            {
                Bundle selectedBundle;

                // A met condition uses its ifEqual bundle, or the condition bundle itself when
                // there is none; in that case its condition keys are copied into the result too. A
                // failed condition uses ifNotEqual when present, and otherwise contributes
                // nothing.
                if(isConditionMet(bundle) && hasUserRole(bundle) && matchesCategory(bundle))
                {
                    selectedBundle = bundle.getBundle("ifEqual");
                    if(selectedBundle == null)
                    {
                        // Without an 'ifEqual' bundle the condition bundle itself is used
                        selectedBundle = bundle;
                    }
                }
                else if(bundle.containsKey("ifNotEqual"))
                {
                    selectedBundle = bundle.getBundle("ifNotEqual");
                }
                else
                {
                    selectedBundle = null;
                }

                if(selectedBundle != null)
                {
                    if(isInitial)
                    {
                        // The first selected rule is applied as-is, later ones are merged into it
                        merged.putAll(selectedBundle);
                        isInitial = false;
                    }
                    else
                    {
                        mergeBundles(selectedBundle, merged);
                    }
                }
            }
        }

        return merged;
    }

    private void mergeBundles(Bundle source, Bundle dest)
    {
        if(source == null)
        {
            return;
        }

        // Option lists, default lists and hidden flags are read before putAll, because putAll
        // overwrites them in dest.
        OptionList srcOptions = (OptionList) source.getParcelable("optionList");
        OptionList dstOptions = (OptionList) dest.getParcelable("optionList");
        ArrayList<String> srcDefaultValues = source.getStringArrayList("defaultValueList");
        ArrayList<String> dstDefaultValues = dest.getStringArrayList("defaultValueList");
        boolean srcIsHidden = source.getBoolean("isHidden");
        boolean dstIsHidden = dest.getBoolean("isHidden");

        // Join source values with destination
        dest.putAll(source);
        OptionList combinedOptions;
        if(srcOptions != null && dstOptions != null)
        {
            // A new OptionList is built from dest's list and src's is merged into it, so the
            // bundle's original list object is not changed by the merge.
            combinedOptions = new OptionList(dstOptions);
            combinedOptions.merge(srcOptions);
            dest.putParcelable("optionList", combinedOptions);
        }

        if(srcDefaultValues != null && dstDefaultValues != null)
        {
            // Default lists are joined in dest order with new source values appended. Example:
            // dest [A, B] and src [B, C] give [A, B, C].
            ArrayList<String> combinedDefaultValues = new ArrayList<String>(dstDefaultValues);
            Iterator<String> i = srcDefaultValues.iterator();
            String defaultValue;

            while(i.hasNext())
            {
                defaultValue = i.next();
                if(!combinedDefaultValues.contains(defaultValue))
                {
                    combinedDefaultValues.add(defaultValue);
                }
            }

            dest.putStringArrayList("defaultValueList", combinedDefaultValues);
        }

        // Resolve hidden state to only hide the value if both override it
        dest.putBoolean("isHidden", srcIsHidden & dstIsHidden);
    }

    protected void resetCriteria(View view)
    {
        if(null != searchField)
        {
            searchField.setText("");
        }
        fieldValues.clear();
        if(null != previousCriteria)
        {
            // previousCriteria is reset too; otherwise applyDefaultValue would bring the old
            // choices back during the rebuild.
            previousCriteria.resetToDefaults();
        }
        criteria.resetToDefaults();

        // After the reset, fieldValues holds the default of every field under a key with the
        // prefix "option".
        for(String fieldName : criteria.getBooleanFields())
        {
            fieldValues.put("option" + fieldName, criteria.getBoolean(fieldName) ? "true" : "false");
        }
        for(String fieldName : criteria.getDateFields())
        {
            fieldValues.put("option" + fieldName, criteria.getDate(fieldName).toString());
        }
        for(String fieldName : criteria.getRangeFields())
        {
            fieldValues.put("option" + fieldName, criteria.getRange(fieldName).toString());
        }
        for(String fieldName : criteria.getOptionFields())
        {
            fieldValues.put("option" + fieldName, criteria.getOptions(fieldName).toString());
        }

        // The rows are rebuilt for the default criteria. Save is disabled afterwards, overriding
        // what the rebuild computed.
        repopulateSections(true);
        setSaveEnabled(false);
    }

    protected void updateSectionVisibility(ArrayList<Bundle> sectionList)
    {
        Iterator<Bundle> i = sectionList.iterator();
        Bundle sectionFields;
        Integer sectionId;
        String sectionName;
        boolean isHidden;
        while(i.hasNext())
        {
            sectionFields = i.next();
            sectionName = sectionFields.getString("name");
            if(null == sectionName)
            {
                continue;
            }

            sectionId = listViewIds.get(sectionName.toLowerCase());
            if(sectionId != null)
            {
                // Section bundles may carry their own conditionList; the merged isHidden flag
                // decides the section's visibility.
                Bundle mergedFields = mergeConditions(sectionFields);

                isHidden = mergedFields.getBoolean("isHidden");
                setSectionVisibility(sectionId, isHidden ? View.GONE : View.VISIBLE);
            }
        }
    }

    protected void setSectionVisibility(int listViewId, int visibility)
    {
        // The list's parent is the section container made in buildSections, so hiding it hides the
        // label too.
        ViewGroup parent = (ViewGroup)(rootView.findViewById(listViewId).getParent());
        if(null != parent && parent.getVisibility() != visibility)
        {
            parent.setVisibility(visibility);
            // Hiding a section clears every field in it and re-applies configured defaults, so
            // choices made there no longer filter. Fields without a name or type are skipped.
            if(visibility == View.GONE)
            {
                ArrayList<SearchCriteriaRow> rowList = sectionRows.get(listViewId);
                if(rowList != null)
                {
                    Iterator<SearchCriteriaRow> i = rowList.iterator();
                    Bundle fieldParams;
                    String fieldName, sFieldType;
                    SearchFieldType fieldType;
                    while(i.hasNext())
                    {
                        fieldParams = i.next().getExtras();
                        fieldName = fieldParams.getString("fieldName");
                        sFieldType = fieldParams.getString("fieldType");
                        if(fieldName == null || sFieldType == null)
                        {
                            continue;
                        }

                        fieldType = SearchFieldType.fromString(sFieldType);
                        criteria.clearField(fieldName, fieldType); // Perform the reset
                        applyDefaultValue(fieldName, fieldType, fieldParams); // Apply configured value (if any)
                    }
                }
            }
        }
    }

    private void updateSaveButton()
    {
        if(null != saveSearchButton)
        {
            // The button is hidden when saved searches are disabled. Otherwise it is shown, and
            // its enabled state is refreshed from the criteria.
            if (!SavedSearchUtil.isSavedSearchEnabled())
            {
                saveSearchButton.setVisibility(View.GONE);
            }
            else {
                saveSearchButton.setVisibility(View.VISIBLE);
                refreshSaveEnabled();
            }
        }
    }

    protected void trackClearSearch()
    {
        HsAnalytics.trackCategoryActionLabel("search", "clear search", "from search criteria");
    }

    protected void trackResetSearch()
    {
        HsAnalytics.trackCategoryActionLabel("search", "reset search", "from search criteria");
    }

    protected void onSuggestionSelected(final View view, final MraSearchItem item)
    {
        // Kept true while the field's text is set during selection. It is reset at the end of the
        // method, or in onAddressResolved for a centred search that needs geocoding.
        suppressSearch = true;
        HomeOptions.SearchItem type = item.getType();

        // Taken before any change, so a recreation during a pending dialog can restore this state
        // through restoreDialogListeners.
        previousCriteria = criteria.copy(); // This is restored on save instance save/restore when there is a pending fragment dialog

        HashMap<String, String> map = new HashMap<String, String>();

        criteria.setSaved(false);
        switch(type)
        {
            case BOUNDED_SEARCH:
            {
                // A still-running boundary download is cancelled, so only the latest area's
                // polygons are applied.
                if (boundedSearchTask != null && boundedSearchTask.isRunning())
                    boundedSearchTask.cancel(true);

                // On success the title and polygons go into criteria, and the search button's
                // loading state ends. Errors show a long toast.
                boundedSearchTask = new BoundaryTask(new BoundaryTask.BoundaryListener() {
                    @Override
                    public void onLoaded(String title, List<CoordinateRegionPolygon> polygons)
                    {
                        if (polygons != null)
                        {
                            criteria.setBoundaryName(title);
                            criteria.setBoundaryPolygons(polygons);
                            criteria.setSearchTitle(item.getSearchTitle());
                            if (searchButton != null)
                                searchButton.setIsLoading(false);
                        }
                    }

                    @Override
                    public void onError(CharSequence text)
                    {
                        Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
                        if (searchButton != null)
                            searchButton.setIsLoading(false);
                    }

                    @Override
                    public void onCancelled()
                    {
                        searchButton.setIsLoading(false);
                    }
                });
                if (searchButton != null)
                    searchButton.setLoadingState(true, "Loading data...");
                criteria.setBoundedSearch(true);
                criteria.setSearchItem(item);
                boundedSearchTask.execute(item.getUrl());

                suggestionAdapter.addPreviousItem(item);
                setSearchState(true, false, false, item); // Fill text but keep criteria visible
                break;
            }
            case SERVER_AREA:
            case LISTING:
            {
                // The item's query is preferred, with the MLS number as fallback. Location text,
                // category, boundary and shape are cleared, so only this listing or area
                // constrains the search.
                final String mlsNumber = !TextUtils.isEmpty(item.getQuery()) ? item.getQuery() : item.getMlsNumber();
                criteria.setLocationText("");
                criteria.setTypedText("");
                criteria.setSearchCategory("");
                criteria.setBoundedSearch(false);
                criteria.setGeoShape(null);
                criteria.setListingQuery(mlsNumber);
                criteria.setMlsId(item.getMlsId());
                criteria.setPersistent(false); // Don't let this persist
                criteria.setSearchTitle(item.getSearchTitle());

                // Listings search as LIST and hide the criteria; server areas search as
                // REGION_LIST and keep them visible.
                HomeOptions.SearchType searchType = type == HomeOptions.SearchItem.LISTING ? HomeOptions.SearchType.LIST : HomeOptions.SearchType.REGION_LIST;

                criteria.setSearchType(searchType);
                criteria.setSearchItem(item);

                searchWithItem(criteria, type);
                setSearchState(true, false, (type == HomeOptions.SearchItem.LISTING), item);
                // The analytics search type is mls_number when the display text contains "MLS#",
                // and street_address otherwise.
                if(item.getDisplayStringNoHtml().contains("MLS#"))
                {
                    map.put("SearchType", "mls_number");
                }
                else
                {
                    map.put("SearchType", "street_address");
                }
                break;
            }
            case FILTER:
            {
                String query = item.getSearchText();
                if(!TextUtils.isEmpty(query))
                {

                    // The text serves as both location and listing query. all_with_search turns
                    // off preselection in buildSectionRows, statuses go back to the account
                    // defaults, and the property type is left open.
                    criteria.setLocationText(query);
                    // sent as the listing query (the mls parameter), as SearchParams reads a filter item
                    criteria.setListingQuery(query);
                    criteria.setSearchItem(item);
                    criteria.setMlsId(item.getMlsId());
                    criteria.setSearchTitle(item.getSearchTitle());
                    criteria.setPersistent(false); // Don't let this persist
                    criteria.setSearchType(HomeOptions.SearchType.LIST);
                    criteria.setBoolean("all_with_search", true);
                    ArrayList<OptionItem> itemStatuses = null;
                    if (AccountUtils.hasDefaultStatuses())
                        itemStatuses = AccountUtils.getDefaultStatuses();
                    criteria.setPropertyOptions(PropertyField.PROPERTY_STATUS, itemStatuses);
                    criteria.setPropertyValues(PropertyField.PROPERTY_TYPE, null); // Don't apply a specific property type
                    searchWithItem(criteria, type);

                    setSearchState(true, false, true, item);
                    map.put("SearchType", "all_with");
                }
                break;
            }
            case CURRENT_LOCATION:
            {
                // Only marks the search active and stores the item. The search runs when the
                // search button is pressed, and its current-location branch then drops the item.
                setSearchActive(true, item);
                criteria.setSearchItem(item);
                suppressSearch = false;
                map.put("SearchType", "current_location");
                HsAnalytics.trackWithParams("search", "chose autocomplete", null, "SearchBarSearchConducted", map);
                HsAnalytics.trackSegmentEvent(SegmentEvent.createWithProperty("Connect Autocomplete Option Selected","search_type",type.getJsonName()));
                HsAnalytics.trackCategoryActionLabel("search", "select current location", "from autocomplete list");
                return;
            }
            case CENTER_AT:
            {
                double latitude = item.getLatitude();
                double longitude = item.getLongitude();
                // A zero latitude or longitude counts as no coordinate, and the text is geocoded
                // instead. Example: latitude 40 with longitude 0 is geocoded.
                if(latitude != 0 && longitude != 0)
                {
                    searchActive = true;
                    criteria.setSearchType(HomeOptions.SearchType.REGION_MAP);
                    criteria.setCenter(latitude, longitude);
                    criteria.setSearchTitle(item.getSearchTitle());
                    searchWithItem(criteria, type);
                    setSearchActive(true, item);
                    String searchType = RegionPatternMatcher.matchesZipcodePattern(item.getDisplayStringNoHtml()) ? "zip" : "city";
                    map.put("SearchType", searchType);
                }
                else
                {
                    // searchActive is cleared first because geocodeIfNeeded does nothing while it
                    // is true. The geocoded copy carries centerAt, so onAddressResolved centres
                    // the fragment's own criteria.
                    searchActive = false;
                    FilterCriteria proxyCriteria = criteria.copy();
                    proxyCriteria.setTypedText(String.valueOf(searchField.getText()));
                    proxyCriteria.setLocationText(item.getDisplayString());
                    proxyCriteria.setSearchType(HomeOptions.SearchType.REGION_MAP);
                    proxyCriteria.setBoolean("centerAt", true); // center the map around the region
                    proxyCriteria.setSearchItem(item);

                    geocodeIfNeeded(proxyCriteria);
                    return; // analytics are tracked once the address is resolved
                }
                break;
            }
            default:
                break;
        }

        // The item is added to the adapter's previous items when the field is searching or
        // suppressSearch is set.
        if(searchField.isSearching() || suppressSearch)
        {
            suggestionAdapter.addPreviousItem(item);
        }

        // Typing triggers suggestion lookups again from here on.
        suppressSearch = false;

        HsAnalytics.trackWithParams("search", "chose autocomplete", null, "SearchBarSearchConducted", map);
        HsAnalytics.trackSegmentEvent(SegmentEvent.createWithProperty("Connect Autocomplete Option Selected","search_type",type.getJsonName()));
    }

    /**
     * Starts geocoding the criteria's location text when needed.
     * @return true if geocoding was started and the search continues once it is done
     */
    protected boolean geocodeIfNeeded(FilterCriteria criteria)
    {
        // Nothing is geocoded while a search is active or a boundary is set. Otherwise only
        // REGION_MAP and REGION_LIST searches with location text start a task, and true tells the
        // caller that the search will be posted when the task finishes.
        if(!searchActive && !criteria.hasBoundary())
        {
            String searchText = criteria.getLocationText();
            if(!TextUtils.isEmpty(searchText) && (criteria.getSearchType() == HomeOptions.SearchType.REGION_MAP || criteria.getSearchType() == HomeOptions.SearchType.REGION_LIST))
            {
                final FilterCriteria searchCriteria = criteria;
                // Text matching the MLS pattern but not the zip code pattern is passed to the
                // geocode task as an MLS number.
                boolean isMlsNumber = !RegionPatternMatcher.matchesZipcodePattern(searchText) && RegionPatternMatcher.matchesMlsPattern(searchText);

                geocodeTask = new GeocodeTask(getActivity(), isMlsNumber);
                geocodeTask.setListener(new GeocodeTask.GeocodeListener()
                {
                    @Override
                    public void onGeocoded(List<Address> addresses)
                    {
                        Address address = null;
                        if(addresses != null && addresses.size() > 0)
                        {
                            address = addresses.get(0);
                        }
                        // Only the first address is used; no result passes null, which shows the
                        // not-found alert.
                        onAddressResolved(address, searchCriteria);
                    }
                });

                geocodeTask.execute(searchText);
                return true;
            }
            // Criteria that need no geocoding lose any earlier centre coordinate before the caller
            // searches with them.
            criteria.setCenterCoordinate((Coordinate)null);
        }

        return false;
    }

    protected void onAddressResolved(Address address, FilterCriteria proxyCriteria)
    {
        if(null == address)
        {
            // The alert is built only while the fragment is still attached to an activity.
            if(getActivity() != null)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(StringResources.location_not_found_title);
                builder.setMessage(StringResources.location_not_found);
                builder.setNeutralButton(StringResources.ok, null);
                builder.show();
            }
        }
        else
        {
            MraSearchItem item;
            item = proxyCriteria.getSearchItem();
            HashMap<String, String> map = new HashMap<String, String>();
            // If centerAt option is set, let the search yield an MraSearchItem, which will be used by the map fragment to center the map
            if(proxyCriteria.getBoolean("centerAt") && item != null)
            {
                // Update the suggestion list item with lat/long so it can be used as a recent search
                if(null != suggestionAdapter)
                {
                    item.setLatitude(address.getLatitude());
                    item.setLongitude(address.getLongitude());
                    suggestionAdapter.addPreviousItem(item);
                }
                criteria.setSearchTitle(item.getSearchTitle());
                criteria.setCenter(address.getLatitude(), address.getLongitude());
                setSearchActive(true, item);
                searchWithCriteria(criteria);
                map.put("SearchType", "google_list");
            }
            else
            {
                proxyCriteria.setCenter(address.getLatitude(), address.getLongitude());
                searchWithCriteria(proxyCriteria);
                map.put("SearchType", "google_search");
            }
            HsAnalytics.trackWithParams("search", "chose autocomplete", null, "SearchBarSearchConducted", map);

            if(item != null)
            {
                HomeOptions.SearchItem type = item.getType();
                if(null != type)
                {
                    HsAnalytics.trackSegmentEvent(SegmentEvent.createWithProperty("Connect Autocomplete Option Selected", "search_type", type.getJsonName()));
                }
            }
        }

        // Reset here because the geocoding branch of onSuggestionSelected returns before its own
        // reset.
        suppressSearch = false;
    }

    protected void searchWithCriteria(FilterCriteria criteria)
    {
        // A plain criteria search carries no item, so postSearchEvent posts a criteria event.
        searchWithItem(criteria, null);
    }

    /**
     * Posts a search request for the criteria
     */
    protected void searchWithItem(FilterCriteria criteria, HomeOptions.SearchItem item)
    {
        // Searches from this method never force a refresh; only the clear button passes true to
        // postSearchEvent.
        postSearchEvent(criteria, item, false);
    }
}
