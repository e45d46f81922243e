/*
 * Shows the user's saved searches in a filterable list, loaded from the MLS router, a web
 * endpoint, or both, and routes a tapped search to the matching search flow. LoadSearchesTask
 * fetches and merges the lists off the main thread, then fills SavedSearchAdapter and hands the
 * list to the base class for reuse after recreation. Edit mode is one flag that the adapter reads
 * when it draws rows, so toggling it only needs a redraw. Deleting removes a row at once and
 * DeleteSearchTask puts it back if the server call fails. PushEventBus carries edits coming in and
 * search requests going out while the fragment is started.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.LayoutRes;
import com.aldevex.MenuResources;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.adapters.BaseApiAdapter;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.analytics.SegmentEvent;
import com.aldevex.apis.MraApiRouter;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.apis.MraSearchItem;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.SavedSearchHttpApi;
import com.aldevex.mappers.SavedSearchMapper;
import com.aldevex.models.SavedSearch;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.SearchCriteriaPresets;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.AppPackageKt;
import com.aldevex.util.SavedSearchNamesKt;
import com.aldevex.util.SavedSearchUtil;
import com.aldevex.views.ContactMenuOption;
import com.aldevex.events.PushEventBus;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import timber.log.Timber;

/**
 * The base class supplies rootView, pendingRequest and the retrieved-list, exception and loading
 * helpers used below; the download dialog reports back through onCriteriaReady.
 */
public class SavedSearchListFragment extends BaseApiDialogFragment<SavedSearch> implements SavedSearchDownloadDialogFragment.DownloadResultListener {
    public static final String TAG = SavedSearchListFragment.class.getSimpleName();

    private SavedSearchAdapter adapter;
    /**
     * Read by the adapter on every getView and isEnabled call, so any change must be followed by
     * notifyDataSetChanged, as setEditMode does.
     */
    private boolean editMode;
    /**
     * Computed once when the view is built, from the list held by the base class;
     * onCreateOptionsMenu uses it for the menu item's first visibility.
     */
    private boolean editable;
    /**
     * Kept so a new tap or onStop can cancel the lookup already running.
     */
    private RunMlsSearchTask runMlsSearchTask;
    private MenuItem editMenuItem;
    private Button editButton;
    private LoadSearchesTask loadSearchesTask;

    /**
     * Replaces the reference without cancelling an earlier task, so two loads can overlap; each
     * one clears and refills the adapter when it finishes.
     */
    private void loadSearches() {
        loadSearchesTask = new LoadSearchesTask(this);
        loadSearchesTask.execute();
    }

    /**
     * Holds the fragment weakly so a load still running after the fragment is gone neither keeps
     * it alive nor touches it.
     */
    static class LoadSearchesTask extends AsyncTask<Void, Void, Exception> {
        private final WeakReference<SavedSearchListFragment> fragmentRef;
        /**
         * Starts empty and is filled only on the worker thread, then read in onPostExecute, which
         * AsyncTask runs after doInBackground completes.
         */
        private List<SavedSearch> searches = new ArrayList<>();

        LoadSearchesTask(SavedSearchListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Returns any failure instead of throwing so onPostExecute can report it on the main
         * thread; null means both sources loaded.
         */
        @Override
        public Exception doInBackground(Void... voids) {
            try {
                String savedSearchUrl = SavedSearchUtil.getSavedSearchListBaseUrl();
                boolean mlsEnabled = MraApiRouter.getInstance().isAnyApiEnabled();
                boolean isDeleteUrlPresent = SavedSearchUtil.isEditableSavedSearchEnabled();

                // MLS searches come first; a null list from the router adds nothing and is not an
                // error.
                if (mlsEnabled) {
                    List<SavedSearch> mlsList = MraApiRouter.getInstance().getSavedSearches();
                    if (mlsList != null) {
                        searches.addAll(mlsList);
                    }
                }

                // The web list is fetched only when its URL exists and either MLS is off or
                // editable saved searches are on. With MLS on and editing off, only the MLS list
                // is shown; with MLS off and a URL, only the web list.
                if (savedSearchUrl != null && (!mlsEnabled || isDeleteUrlPresent)) {
                    Map<String, String> params = new HashMap<>();
                    SharedPreferences prefs = BaseApplication.getPreferences();
                    String username = prefs.getString("username", null);
                    String password = prefs.getString("password", null);

                    // missing values are sent as empty strings
                    params.put("email_address", username != null ? username : "");
                    params.put("password", password != null ? password : "");

                    // Credentials go as form parameters, and SavedSearchMapper turns the response
                    // into SavedSearch objects.
                    BaseHttpService service = BaseHttpService.createForm();
                    List<SavedSearch> list = service.getParsed(savedSearchUrl, params, new SavedSearchMapper()).getResultList();
                    if (list != null) {
                        searches.addAll(list);
                    }
                }
                // Sorting after both sources are merged keeps MLS and web entries in one name
                // order rather than two blocks.
                SavedSearchUtil.sortSavedSearchListByName(searches);
            } catch (Exception ex) {
                // If the web call fails after MLS results were added, those partial results stay
                // in searches and still reach setRetrievedList.
                return ex;
            }
            return null;
        }

        @Override
        public void onPreExecute() {
            SavedSearchListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.setLoadingVisible(true);
            }
        }

        /**
         * Runs on the main thread. The adapter is refilled only on success, so a failed load
         * leaves the rows already shown in place.
         */
        @Override
        public void onPostExecute(Exception ex) {
            SavedSearchListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.setLoadingVisible(false);
                fragment.handleException(ex);
                // Clearing before adding is what keeps a reload from doubling every row.
                if (ex == null) {
                    fragment.adapter.clearSearches();
                    fragment.adapter.addSearches(searches);
                    fragment.setEmptyListVisible(searches == null || searches.size() == 0);
                }
                // Stored even on failure, so the base class keeps whatever was gathered before the
                // exception.
                fragment.setRetrievedList(searches);
                fragment.setException(ex);
                // The edit control appears only when at least one loaded search is email-enabled,
                // the only kind that can be edited.
                fragment.setEditButtonVisible(hasEditableSearch(searches));
            }
        }
    }

    /**
     * Shows a one-time help dialog the first time edit mode is turned on; every other toggle just
     * flips the flag.
     */
    private void toggleEditMode() {
        final SharedPreferences prefs = BaseApplication.getPreferences();
        // All parts must hold: turning edit mode on, MLS enabled, preferences available, help not
        // yet seen, a context present, and not the generic-brand app.
        if (!editMode && MraApiRouter.getInstance().isAnyApiEnabled() && prefs != null && !prefs.getBoolean("seenSavedSearchEditHelp", false) && getContext() != null && !AppPackageKt.isGenericBrandApp(getContext())) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(StringResources.saved_search_edit_help_title);
            builder.setMessage(StringResources.saved_search_edit_help_message);
            builder.setPositiveButton(StringResources.i_understand, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Edit mode starts and the seen flag is stored only from this button, so
                    // dismissing the dialog any other way leaves edit mode off and the help will
                    // show again next time.
                    setEditMode(true);
                    prefs.edit().putBoolean("seenSavedSearchEditHelp", true).apply();
                }
            });
            builder.create();
            builder.show();
        } else {
            setEditMode(!editMode);
        }
    }

    /**
     * Hands the criteria to whoever listens for AnnotationEvent, then records the analytics hit.
     */
    private void openSearchFromMenu(FilterCriteria filterCriteria) {
        PushEventBus.post(new AnnotationEvent(AnnotationEvent.Type.SavedSearch, filterCriteria));
        HsAnalytics.trackCategoryActionLabel("search", "saved search", "from menu");
    }

    /**
     * Keeps allSearches as the full set and visibleSearches as what the list draws; filtering
     * rebuilds the second from the first.
     */
    class SavedSearchAdapter extends BaseApiAdapter implements Filterable {
        /**
         * Guarded by lock because SavedSearchFilter copies it on the filter's worker thread while
         * the main thread may be changing it.
         */
        private ArrayList<SavedSearch> allSearches = new ArrayList<>();
        /**
         * Not guarded: only the main thread changes it, and publishResults replaces the whole list
         * rather than editing it.
         */
        private ArrayList<SavedSearch> visibleSearches = new ArrayList<>();
        private View.OnClickListener clickListener;
        private Filter filter;
        private final Object lock = new Object();

        SavedSearchAdapter(Context context, View.OnClickListener clickListener) {
            super(context);
            this.clickListener = clickListener;
        }

        /**
         * Replaces a matching entry in both lists, matched by SavedSearch.equals; if the visible
         * list has no match, for example because the filter hides it, the search is appended
         * there.
         */
        void updateSearch(SavedSearch s) {
            synchronized (lock) {
                int ix = allSearches.indexOf(s);
                if (ix >= 0) {
                    allSearches.set(ix, s);
                }
            }
            int ix = visibleSearches.indexOf(s);
            if (ix >= 0) {
                visibleSearches.set(ix, s);
            } else {
                visibleSearches.add(s);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return visibleSearches.size();
        }

        /**
         * Created on first use and reused, so successive filter calls go through one Filter.
         */
        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new SavedSearchFilter();
            }
            return filter;
        }

        /**
         * Reuses recycled row views and sets every field on each call, since a recycled row may
         * still show another search's state.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(LayoutRes.list_saved_search_item, parent, false);
            }

            if (convertView != null) {
                final SavedSearch item = visibleSearches.get(position);

                // In edit mode rows that cannot be edited look disabled; see isEnabled.
                convertView.setEnabled(isEnabled(position));

                final View icon = convertView.findViewById(ViewIds.icon);
                if (icon != null) {
                    icon.setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
                }

                final View delete = convertView.findViewById(ViewIds.delete);
                if (delete != null) {
                    // The delete button gets the row's search as its tag, which confirmDelete
                    // reads back; inactive searches never show it.
                    if (editMode && item.isActive()) {
                        delete.setTag(item);
                        delete.setVisibility(View.VISIBLE);
                        delete.setOnClickListener(clickListener);
                    } else {
                        delete.setVisibility(View.INVISIBLE);
                    }
                }

                final TextView nameText = (TextView) convertView.findViewById(ViewIds.name);
                if (nameText != null) {
                    nameText.setText(item.getValue());
                }

                final TextView descriptionText = (TextView) convertView.findViewById(ViewIds.description);
                if (descriptionText != null) {
                    String desc = null;
                    // Searches without email show a brand-configured note, which differs in edit
                    // mode, instead of a description. Otherwise the stored search name is used,
                    // and when that is null or empty a description is derived from the filter
                    // criteria.
                    if (!item.isEmailEnabled()) {
                        BrandConfig config = BrandConfig.getInstance();
                        if (editMode) {
                            desc = config.getString("mraSavedSearchUneditableText");
                        } else {
                            desc = config.getString("mraSavedSearchDetailsText");
                        }
                    } else if (item.getSearchName() != null && !item.getSearchName().isEmpty()) {
                        desc = item.getSearchName();
                    } else {
                        desc = SavedSearchNamesKt.derivedDescription(item.getFilterCriteria(), SavedSearchListFragment.this.getContext());
                    }

                    // An empty description hides the view with GONE so the row takes no space for
                    // it.
                    if (desc != null && !TextUtils.isEmpty(desc)) {
                        descriptionText.setText(desc);
                        descriptionText.setVisibility(View.VISIBLE);
                    } else {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            return convertView;
        }

        /**
         * In edit mode a row can be tapped only when its search is email-enabled and has criteria,
         * the same test onSearchSelected uses before opening the editor.
         */
        @Override
        public boolean isEnabled(int position) {
            if (editMode) {
                final SavedSearch item = visibleSearches.get(position);
                return item.isEmailEnabled() && item.getFilterCriteria() != null && super.isEnabled(position);
            }
            return super.isEnabled(position);
        }

        /**
         * Removes by equals from both lists and redraws; a search not present is ignored.
         */
        void removeSearch(SavedSearch s) {
            synchronized (lock) {
                allSearches.remove(s);
            }
            visibleSearches.remove(s);
            notifyDataSetChanged();
        }

        @Override
        public SavedSearch getItem(int position) {
            return visibleSearches.get(position);
        }

        /**
         * Appends to both lists with no dedup, so callers clear first when replacing the content.
         */
        void addSearches(List<SavedSearch> searches) {
            synchronized (lock) {
                allSearches.addAll(searches);
            }
            visibleSearches.addAll(searches);
            notifyDataSetChanged();
        }

        /**
         * Does not notify; LoadSearchesTask adds the new searches straight after, and addSearches
         * triggers the redraw.
         */
        private void clearSearches() {
            synchronized (lock) {
                allSearches.clear();
            }
            visibleSearches.clear();
        }

        void addSearch(SavedSearch s) {
            synchronized (lock) {
                allSearches.add(s);
            }
            visibleSearches.add(s);
            notifyDataSetChanged();
        }

        /**
         * Matches case-insensitively on each search's toString(); an empty constraint shows
         * everything.
         */
        private class SavedSearchFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                final FilterResults results = new FilterResults();
                final List<SavedSearch> items;
                // Copying under the lock lets the loop below run without holding it while the main
                // thread adds or removes searches.
                synchronized (lock) {
                    items = new ArrayList<>(allSearches);
                }

                if (TextUtils.isEmpty(constraint)) {
                    results.values = items;
                    results.count = items.size();
                } else {
                    // For example "Beach" becomes "beach" and matches a search whose toString() is
                    // "Beach Homes", but not "Downtown Lofts". Lower-casing uses the default
                    // locale.
                    final String filter = constraint.toString().toLowerCase();
                    final int count = items.size();
                    final List<SavedSearch> searches = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        SavedSearch search = items.get(i);
                        final String description = search.toString().toLowerCase();
                        if (description.contains(filter)) {
                            searches.add(search);
                        }
                    }
                    results.values = searches;
                    results.count = searches.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread; the filtered list becomes the live visible list, so
                // later adds and removes change this list.
                visibleSearches = (ArrayList<SavedSearch>) results.values;
                notifyDataSetChanged();
            }

        }
    }

    /**
     * True as soon as one email-enabled search is found; null or empty gives false.
     */
    private static boolean hasEditableSearch(List<SavedSearch> l) {
        if (l != null) {
            for (SavedSearch s : l) {
                if (s.isEmailEnabled()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The redraw is required because rows read editMode only in getView and isEnabled.
     */
    private void setEditMode(boolean editMode) {
        this.editMode = editMode;
        updateEditLabel(editMode);
        adapter.notifyDataSetChanged();
    }

    /**
     * Only one control is updated: the layout button if it exists, otherwise the options-menu
     * item.
     */
    private void updateEditLabel(final boolean editMode) {
        int labelId = editMode ? StringResources.done : StringResources.edit;
        if (editButton != null) {
            editButton.setText(labelId);
        } else if (editMenuItem != null) {
            editMenuItem.setTitle(labelId);
        }
    }

    /**
     * Same preference as updateEditLabel: the button when the layout has one, else the menu item.
     */
    private void setEditButtonVisible(boolean b) {
        if (editButton != null) {
            editButton.setVisibility(b ? View.VISIBLE : View.GONE);
        } else if (editMenuItem != null) {
            editMenuItem.setVisible(b);
        }
    }

    /**
     * Arguments are an empty bundle; nothing is read from it.
     */
    public static SavedSearchListFragment newInstance() {
        SavedSearchListFragment f = new SavedSearchListFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public int getDefaultThemeId() {
        return ViewIds.user_account_fragment_container;
    }

    @Override
    public int getTitleResId() {
        return StringResources.saved_searches;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() != null) {
            HsAnalytics.trackScreen(getActivity(), "mls saved searches");
        }
    }

    /**
     * The adapter is built before any load starts because LoadSearchesTask writes into it when it
     * finishes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new SavedSearchAdapter(getContext(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete(v);
            }
        });
        // After recreation the list kept by the base class is reused with no network call. With no
        // list, handleError(true) decides first, and the searches are reloaded only when it
        // returns false.
        if (savedInstanceState != null) {
            List<SavedSearch> searches = getRetrievedList();
            if (searches != null) {
                adapter.addSearches(searches);
            } else if (!handleError(true)) {
                loadSearches();
            }
            // Edit mode is restored after the adapter is filled so the rows are redrawn in the
            // right mode.
            setEditMode(savedInstanceState.getInt("isEditMode", 0) == 1);
        } else {
            loadSearches();
        }
        // The options menu, and with it the edit menu item, exists only when
        // FragmentNavigator.isOffline() is true.
        setHasOptionsMenu(FragmentNavigator.isOffline());
    }

    /**
     * The menu item starts hidden unless the view found an editable search; later loads change it
     * through setEditButtonVisible.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuResources.menu_saved_searches, menu);
        editMenuItem = menu.findItem(ViewIds.edit);
        if (editMenuItem != null) {
            editMenuItem.setVisible(editable);
            updateEditLabel(editMode);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Called through PushEventBus after a search is edited elsewhere, so the row shows the new
     * values without a reload.
     */
    public void onEvent(EditSearchCriteriaFragment.SavedSearchEvent event) {
        final SavedSearch s = event.savedSearch;
        if (s != null) {
            if (adapter != null) {
                adapter.updateSearch(s);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.edit) {
            toggleEditMode();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stored as 1 or 0 and read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("isEditMode", editMode ? 1 : 0);
    }

    /**
     * onStop cancels the load task, so a load interrupted that way is run again here; a finished
     * load is not repeated.
     */
    @Override
    public void onStart() {
        super.onStart();
        PushEventBus.register(this);
        if (loadSearchesTask != null && loadSearchesTask.isCancelled()) {
            loadSearches();
        }
    }

    /**
     * Both tasks are cancelled with interrupt so no result arrives while the fragment is stopped;
     * the event bus registration is paired with onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        PushEventBus.unregister(this);
        TaskUtils.cancelIfRunning(runMlsSearchTask, true);
        TaskUtils.cancelIfRunning(loadSearchesTask, true);
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    /**
     * Result of the download dialog opened by openDownloadDialog; the downloaded criteria open
     * like any other saved search.
     */
    @Override
    public void onCriteriaReady(FilterCriteria criteria) {
        openSearchFromMenu(criteria);
    }

    /**
     * The dialog gets this fragment as its target so it can return its criteria to
     * onCriteriaReady.
     */
    private void openDownloadDialog(FilterCriteria criteria) {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            SavedSearchDownloadDialogFragment dialog = SavedSearchDownloadDialogFragment.createWithCriteria(criteria);
            dialog.setTargetFragment(this, 0);
            dialog.show(fm, SavedSearchDownloadDialogFragment.class.getSimpleName());
        }
        // Clearing the pending position lets the same row be tapped again once the dialog is
        // closed.
        pendingRequest = -1;
    }

    @Override
    public void openContacts() {
        loadSearches();
    }

    @Override
    public void finishSelection() {
        PushEventBus.post(ContactMenuOption.SELECT_DEFAULT);
    }

    /**
     * Builds the list view and its controls; the adapter is the one from onCreate, so rows already
     * loaded appear at once.
     */
    @Override
    public View createDialogView(LayoutInflater inflater, ViewGroup parentContainer, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragment_saved_searches, parentContainer, false);
        if (rootView != null) {
            // On a first launch the base list is usually still null here, so editable starts false
            // until the load result sets the control's visibility.
            editable = hasEditableSearch(getRetrievedList());

            editButton = (Button) rootView.findViewById(ViewIds.btn_edit);
            if (editButton != null) {
                editButton.setVisibility(editable ? View.VISIBLE : View.GONE);
                updateEditLabel(editMode);
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleEditMode();
                    }
                });
            }

            final ListView list = (ListView) rootView.findViewById(android.R.id.list);
            list.setAdapter(adapter);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A tap on the row already being handled is ignored. pendingRequest is cleared
                    // only in edit mode and when the download dialog opens, so after other actions
                    // the same row stays blocked until another row is tapped.
                    if (pendingRequest != position) {
                        pendingRequest = position;
                        SavedSearchListFragment.this.onSearchSelected(view, (SavedSearch) parent.getAdapter().getItem(position));
                    }
                }
            });

            // Only in offline mode does scrolling near the end trigger a reload.
            if (MraApiRouter.getInstance().isOfflineMode()) {
                class ScrollDetector implements AbsListView.OnScrollListener {
                    private final static int OFFSET = 3; // 3 items before end of list

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        // With OFFSET 3 and 20 rows the reload starts once scrolling stops with
                        // row 16 or later visible, since 16 >= 20 - 1 - 3.
                        if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() >= view.getCount() - 1 - OFFSET) {
                            loadSearches();
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    }
                }
                list.setOnScrollListener(new ScrollDetector());
            }

            final EditText field = (EditText) rootView.findViewById(ViewIds.saved_search_filter_field);
            if (field != null) {
                // Filtering runs asynchronously; publishResults redraws when it finishes, so the
                // extra notify here only redraws the current rows.
                field.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        CharSequence filterStr = field.getText().toString();
                        adapter.getFilter().filter(filterStr);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }
                });
            }

            // Shows the loading indicator again when this call reports the current load task, so a
            // view rebuilt during a load still shows progress.
            if (TaskUtils.cancelIfRunning(loadSearchesTask, false)) {
                setLoadingVisible(true);
            }
        }
        return rootView;
    }

    @Override
    public void refresh() {
        loadSearches();
    }

    /**
     * Chooses one action in order: open the editor in edit mode, use stored criteria, run an MLS
     * lookup, or post a plain saved-search request.
     */
    private void onSearchSelected(View item, SavedSearch search) {
        final FilterCriteria criteria = search.getFilterCriteria();
        // In edit mode the pending position is always cleared, and only searches that pass the
        // same test as isEnabled open the editor.
        if (editMode) {
            pendingRequest = -1;
            if (search.isEmailEnabled() && criteria != null) {
                openEditor(search);
                HashMap<String, String> attributes = new HashMap<>(1);
                attributes.put("identifier", search.getId());
                HsAnalytics.trackWithParams("search", "edit saved search", null, null, attributes);
            }
        } else if (criteria != null) {
            // If its a bounded search, it needs to be downloaded still.
            MraSearchItem searchItem = criteria.getSearchItem();
            // A download is needed only for a bounded search with a non-empty URL and no keyword;
            // for example a bounded search with keyword "pool" skips the dialog and opens
            // directly.
            String url = searchItem != null && HomeOptions.SearchItem.BOUNDED_SEARCH == searchItem.getType() ? searchItem.getUrl() : null;
            if (!TextUtils.isEmpty(url) && TextUtils.isEmpty(criteria.getKeyword())) {
                openDownloadDialog(criteria);
            } else {
                openSearchFromMenu(criteria);
            }
        } else if (MraApiRouter.getInstance().isAnyApiEnabled()) {
            // Any earlier lookup is cancelled first so only the most recent tap delivers results.
            TaskUtils.cancelIfRunning(runMlsSearchTask, true);
            runMlsSearchTask = new RunMlsSearchTask(this, item, search.getValue());
            runMlsSearchTask.execute(search);
            HsAnalytics.trackCategoryActionLabel("mls integration", "view saved search", "from mls menu");
            HsAnalytics.trackSegmentEvent(SegmentEvent.create("Connect MLS Saved Search Run"));
        } else {
            // Without criteria or MLS, a preset is built from the search's value with no property
            // ids, and the saved search id is attached for the listener.
            final FilterCriteria filterCriteria = SearchCriteriaPresets.savedSearches(search.getValue(), null);
            filterCriteria.setSavedSearchId(search.getId());
            PushEventBus.post(new AnnotationEvent(AnnotationEvent.Type.ListingIds, filterCriteria));
            HsAnalytics.trackCategoryActionLabel("search", "saved search", "from menu");
        }
    }

    private void openEditor(SavedSearch search) {
        EditSearchCriteriaFragment fragment = EditSearchCriteriaFragment.newInstance(search);
        FragmentNavigator.showDialogWithTransition(getFragmentManager(), fragment, new Pair[0]);
    }

    /**
     * Only searches with an id can be deleted, since the server call needs it; the tag is set by
     * getView.
     */
    private void confirmDelete(View v) {
        final SavedSearch s = (SavedSearch) v.getTag();
        if (s != null && s.getId() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(StringResources.saved_search_delete_title);
            builder.setMessage(StringResources.saved_search_delete_message);
            builder.setPositiveButton(StringResources.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The row is removed before the server answers; DeleteSearchTask puts it back
                    // if the delete fails.
                    adapter.removeSearch(s);
                    new DeleteSearchTask(s, SavedSearchListFragment.this).execute();
                    HashMap<String, String> attributes = new HashMap<>(1);
                    attributes.put("identifier", s.getId());
                    HsAnalytics.trackWithParams("search", "delete saved search", null, null, attributes);
                }
            });
            builder.setNegativeButton(StringResources.cancel, null);
            builder.create();
            builder.show();
        }
    }

    /**
     * Holds the fragment weakly so the result is dropped if the fragment is gone; the search
     * itself is kept strongly to report or restore it.
     */
    static class DeleteSearchTask extends AsyncTask<Void, Void, SavedSearchHttpApi.SavedSearchStatus> {
        private final WeakReference<SavedSearchListFragment> fragmentRef;
        private final SavedSearch search;

        DeleteSearchTask(SavedSearch search, SavedSearchListFragment fragment) {
            this.search = search;
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected SavedSearchHttpApi.SavedSearchStatus doInBackground(Void... params) {
            try {
                SavedSearchHttpApi api = new SavedSearchHttpApi();
                // Only AldeVexException and IOException are caught and logged; both lead to null,
                // which onPostExecute treats as failure.
                return api.delete(search.getId());
            } catch (AldeVexException | IOException e) {
                Timber.d(e, "Exception deleting saving search: " + search);
            }
            return null;
        }

        @Override
        public void onPostExecute(SavedSearchHttpApi.SavedSearchStatus status) {
            SavedSearchListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // On success the search also leaves the base class list so a recreated view does
                // not bring it back; on failure it is re-added at the end of the adapter, not at
                // its old position.
                if (status != null && status.isSuccessful()) {
                    List<SavedSearch> list = fragment.getRetrievedList();
                    if (list != null) {
                        list.remove(search);
                    }
                } else {
                    // show error to user
                    Toast.makeText(BaseApplication.getApp(), StringResources.saved_search_delete_error, Toast.LENGTH_LONG).show();
                    // add the search back to the adapter
                    fragment.adapter.addSearch(search);
                }
            }
        }
    }

    /**
     * Looks up cart ids for one MLS saved search and shows progress on the tapped row while it
     * runs.
     */
    static class RunMlsSearchTask extends AsyncTask<MraCartInfo, Void, Exception> {
        /**
         * Starts empty so onPostExecute still sees a list when the lookup is skipped; the router's
         * result replaces it.
         */
        private List<String> cartIds = new ArrayList<>();
        private final WeakReference<SavedSearchListFragment> fragmentRef;
        private final WeakReference<View> viewRef;
        private final String searchId;

        RunMlsSearchTask(SavedSearchListFragment fragment, View v, String id) {
            this.searchId = id;
            this.fragmentRef = new WeakReference<>(fragment);
            this.viewRef = new WeakReference<>(v);
        }

        @Override
        protected Exception doInBackground(MraCartInfo... cartInfos) {
            try {
                // Only the first argument is used; onSearchSelected always passes exactly one
                // search.
                cartIds = MraApiRouter.getInstance().getCartIds(cartInfos[0]);
            } catch (Exception ex) {
                return ex;
            }
            return null;
        }

        /**
         * Clears the row's progress when cancelled by a new tap or onStop, since onPostExecute
         * does not run after a cancel.
         */
        @Override
        public void onCancelled() {
            SavedSearchListFragment fragment = fragmentRef.get();
            View item = viewRef.get();
            if (fragment != null && item != null) {
                fragment.setProgressVisible(item, false);
            }
        }

        @Override
        public void onPreExecute() {
            SavedSearchListFragment fragment = fragmentRef.get();
            View item = viewRef.get();
            if (fragment != null && item != null) {
                fragment.setProgressVisible(item, true);
            }
        }

        @Override
        public void onPostExecute(Exception ex) {
            SavedSearchListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.handleException(ex);
                // Results are used only when there was no error and the router gave a non-null
                // list; searchId carries the search's value, which becomes the preset name.
                if (ex == null && cartIds != null) {
                    fragment.onPropertiesLoaded(cartIds, searchId);
                }
                fragment.setException(ex);
            }
        }
    }

    /**
     * Turns the cart ids into search criteria and posts them as an AnnotationEvent.
     */
    private void onPropertiesLoaded(List<String> cartIds, String name) {
        setLoadingVisible(false);
        Timber.d("Loaded " + cartIds.size() + " properties");
        Timber.d("PropertyUids: " + cartIds.toString());

        FilterCriteria filterCriteria = SearchCriteriaPresets.savedSearches(name, cartIds);
        // The preset's property id list is given exactly cartIds, replacing whatever the preset
        // put there.
        dev.jaldalix.ktx.ListExtensionsKt.replaceContents(filterCriteria.getPropertyUids(), cartIds);
        AnnotationEvent event = new AnnotationEvent(filterCriteria);
        PushEventBus.post(event);
    }

}
