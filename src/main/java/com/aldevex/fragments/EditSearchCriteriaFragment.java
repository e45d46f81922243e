/*
 * Shows a dialog for editing a saved search's filter criteria, and its name when push is enabled,
 * then sends the change to the server. onCreate reads the SavedSearch from the arguments and sets
 * the inherited criteria from a copy() of its filter criteria, so edits are applied to the saved
 * object only after the update succeeds. createDialogView inflates rootView and initViews wires
 * the name field and the buttons. Save starts UpdateSearchTask off the main thread, and its result
 * comes back to handleUpdateStatus through a weak reference. On success the saved search is
 * updated in place, a SavedSearchEvent is posted on PushEventBus and the dialog closes; on failure
 * an error is shown.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.events.PushEventBus;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.SavedSearchHttpApi;
import com.aldevex.models.SavedSearch;
import com.aldevex.search.HomeOptions;
import com.aldevex.util.SavedSearchNamesKt;
import com.aldevex.widgets.ProgressButton;

import java.io.IOException;
import java.lang.ref.WeakReference;
import timber.log.Timber;

public class EditSearchCriteriaFragment extends SearchCriteriaFragment {

    private static final String DIALOG_TAG = EditSearchCriteriaFragment.class.getSimpleName();

    private EditText nameEdit;

    /**
     * Set only in onCreate from the "saved_search" argument. getSearchName, initNameField and
     * handleUpdateStatus dereference it without a null check, so the fragment must be built
     * through newInstance with a non-null search.
     */
    private SavedSearch savedSearch;

    private ProgressButton saveButton;

    /**
     * Uses the typed text only when push is enabled. Otherwise the field is read-only (see
     * initNameField) and the stored name is returned unchanged.
     */
    private String getSearchName() {
        if(nameEdit != null && savedSearch.isPushEnabled()) {
            return nameEdit.getText().toString();
        }

        return savedSearch.getSearchName();
    }

    /**
     * Wires the cancel button to close the fragment.
     */
    private void setupCancelButton() {
        Button cancelBtn = (Button) rootView.findViewById(ViewIds.btn_cancel);
        if(cancelBtn != null) {
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }
    }

    /**
     * Looks up the save button and wires it to saveSearch. It must run after rootView is
     * inflated.
     */
    private void setupSaveButton() {
        saveButton = (ProgressButton) rootView.findViewById(ViewIds.btn_save);
        if(saveButton != null) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveSearch();
                }
            });
        }
    }

    private void initNameField() {
        nameEdit = (EditText) rootView.findViewById(ViewIds.saved_search_name_edit);
        nameEdit.setText(savedSearch.getSearchName());
        // Push-enabled searches get a word-capitalised text field. Others get TYPE_NULL, which
        // stops keyboard editing and matches getSearchName ignoring the field's text.
        nameEdit.setInputType(savedSearch.isPushEnabled() ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS : InputType.TYPE_NULL);
    }

    /**
     * The button stays in its loading state until handleUpdateStatus clears it when the task
     * finishes.
     */
    private void saveSearch() {

        if(saveButton != null) {
            saveButton.setLoadingState(true, getString(StringResources.updating));
        }

        String name = getSearchName();

        // The task holds the fragment only weakly, so a running request does not keep a closed
        // fragment alive.
        new UpdateSearchTask(savedSearch.getId(), name, criteria, this).execute();
    }

    @Override
    public int getTitleResId() {
        return StringResources.saved_search_edit_title;
    }

    @Override
    protected void clearSearchText() {
        // The icon is refreshed only after the superclass has cleared the text, and only when the
        // search field exists.
        super.clearSearchText();
        if(searchField != null) {
            updateSearchIcon();
        }
    }

    /**
     * Does nothing here; closing the drawer has no follow-up in this dialog.
     */
    @Override
    protected void postCloseDrawer() {

    }

    /**
     * Does nothing here, so criteria changes are not broadcast as searches; they leave this dialog
     * only through saveSearch.
     */
    @Override
    protected void postSearchEvent(FilterCriteria criteria, HomeOptions.SearchItem origin, boolean isLaunch) {

    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // The superclass views are set up first. All three helpers look up views through rootView,
        // which createDialogView assigns before calling this.
        super.initViews(savedInstanceState);
        initNameField();
        setupSaveButton();
        setupCancelButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        Bundle args = getArguments();
        if(args != null) {
            // The key must match the one used in newInstance.
            savedSearch = args.getParcelable("saved_search");
            if(savedSearch != null) {
                criteria = savedSearch.getFilterCriteria().copy();
            }
        }
        drawerOpen = true;
    }

    @Override
    public boolean showsActionBar() {
        return true;
    }

    @Override
    public String getDialogTag() {
        return DIALOG_TAG;
    }

    @Override
    public int getDefaultThemeId() {
        return FragmentNavigator.CONTAINER_ID;
    }

    @Override
    public int getAlertThemeId() {
        return -9999;
    }

    /**
     * Packs the saved search into the arguments so onCreate can restore it when the fragment is
     * recreated.
     */
    public static EditSearchCriteriaFragment newInstance(SavedSearch savedSearch) {
        EditSearchCriteriaFragment fragment = new EditSearchCriteriaFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("saved_search", savedSearch);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is assigned before initViews because every setup helper finds its views through
        // it.
        rootView = inflater.inflate(LayoutRes.fragment_edit_search_criteria, container, false);
        if(rootView != null) {
            initViews(savedInstanceState);
        }
        return rootView;
    }

    /**
     * A null status means doInBackground caught an exception; it is handled like an unsuccessful
     * response.
     */
    private void handleUpdateStatus(SavedSearchHttpApi.SavedSearchStatus status) {
        if(saveButton != null) {
            saveButton.setIsLoading(false);
        }

        if(status == null || !status.isSuccessful()) {

            // When the fragment has no context, the error falls back to a toast on the application
            // context.
            if (getContext() != null) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(StringResources.saved_search_update_error);
                builder.setPositiveButton(StringResources.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });
                builder.show();
            } else {
                Toast.makeText(BaseApplication.getApp(), StringResources.saved_search_update_error, Toast.LENGTH_LONG).show();
            }
        } else {
            // The name is applied from getSearchName and the edited criteria are stored. The
            // search name is then replaced by a description derived from those criteria, but only
            // when a context is available.
            savedSearch.setValue(getSearchName());
            savedSearch.setFilterCriteria(criteria);

            if(getContext() != null) {
                    savedSearch.setSearchName(SavedSearchNamesKt.derivedDescription(criteria, getContext()));
            }
            // Posted before dismissal so subscribers receive the updated SavedSearch object.
            PushEventBus.post(new SavedSearchEvent(savedSearch));


            dismiss();
        }
    }

    /**
     * Static nested class with a WeakReference so the task does not hold a strong reference to the
     * fragment.
     */
    private static class UpdateSearchTask extends AsyncTask<Void, Void, SavedSearchHttpApi.SavedSearchStatus> {

        private final String name;
        private final FilterCriteria criteria;
        private final WeakReference<EditSearchCriteriaFragment> fragmentRef;
        private final String searchId;


        UpdateSearchTask(String searchId, String name, FilterCriteria criteria, EditSearchCriteriaFragment fragment) {
            this.searchId = searchId;
            this.name = name;
            this.criteria = criteria;
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected SavedSearchHttpApi.SavedSearchStatus doInBackground(Void... params) {

            SavedSearchHttpApi api = new SavedSearchHttpApi();
            try {
                // Exceptions are logged and turned into a null result, which handleUpdateStatus
                // reports as a failure.
                return api.update(searchId, name, criteria);
            } catch (AldeVexException | IOException e) {
                Timber.d(e, "Exception updating saving search: " + name);
            }

            return null;
        }

        @Override
        protected void onPostExecute(SavedSearchHttpApi.SavedSearchStatus status) {
            // If the fragment has already been collected, the result is dropped.
            final EditSearchCriteriaFragment fragment = fragmentRef.get();
            if(fragment != null) {
                fragment.handleUpdateStatus(status);
            }
        }
    }

    /**
     * Carries the updated saved search to PushEventBus subscribers.
     */
    static class SavedSearchEvent {
        final SavedSearch savedSearch;

        SavedSearchEvent(SavedSearch savedSearch) {
            this.savedSearch = savedSearch;
        }
    }
}
