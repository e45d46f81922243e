/*
 * Searches an agent roster through AgentSearchWebService and lists the results in a RecyclerView
 * via AgentRosterAdapter. Each search runs as one AgentSearchTask held in searchTask, and a new
 * search cancels the previous task so that only the latest results reach the adapter. Unless the
 * brand config flag mraEmptyInitialAgentList is set, an initial list is loaded by searching with
 * an empty string, and clearing the search box returns to that list. While resumed, the fragment
 * listens on PushEventBus for RosterAgent events and opens that agent's details. The last search
 * text, and whether results or a running search existed, are saved so the search can be rerun
 * after recreation.
 */
package com.aldevex.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.adapters.AgentRosterAdapter;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.PushEventBus;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.AgentSearchWebService;
import com.aldevex.models.RosterAgent;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.widgets.ProgressEditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AgentSearchFragment extends BaseDialogFragment {

    protected ProgressEditText searchEditText;
    protected TextView noResultsView;
    protected AgentRosterAdapter agentAdapter;
    protected AgentSearchTask searchTask;
    protected boolean emptyInitialList;
    /**
     * Holds the text of the last search started. It is used to skip repeated searches and to
     * decide whether clearing the box should reload the list; resetSearch sets it back to null.
     */
    protected String lastSearchText;

    public static final String TAG = AgentSearchFragment.class.getSimpleName();

    public AgentSearchFragment() {
        // Read in the constructor; resetSearch reloads the initial list under the same setting.
        emptyInitialList = BrandConfig.getInstance().getBoolean("mraEmptyInitialAgentList");
    }

    /**
     * cancel(true) keeps onPostExecute from running, and onPostExecute is where the progress
     * indicator is normally hidden, so it is hidden here instead. This needs searchEditText, which
     * exists only after createDialogView.
     */
    private void cancelSearch() {
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
        searchEditText.setProgressVisible(false);
    }

    /**
     * Runs the task with no parameters, which doInBackground turns into an empty search string.
     * When emptyInitialList is true nothing is loaded, and the list stays empty until the user
     * searches.
     */
    private void loadInitialAgents() {
        if (!emptyInitialList) {
            TaskUtils.cancelIfRunning(searchTask, true);
            searchTask = new AgentSearchTask();
            searchTask.execute();
        }
    }

    /**
     * Clearing lastSearchText means that searching again for the same text afterwards is not
     * treated as a repeat.
     */
    protected void resetSearch() {
        agentAdapter.clearAgents();
        lastSearchText = null;
        setNoResultsVisible(false);
        loadInitialAgents();
    }

    protected void setNoResultsVisible(boolean visible) {
        if (noResultsView != null) {
            noResultsView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public static AgentSearchFragment newInstance() {
        AgentSearchFragment agentSearchDialog = new AgentSearchFragment();
        Bundle args = new Bundle();
        agentSearchDialog.setArguments(args);
        return agentSearchDialog;
    }

    @Override
    public int getDefaultThemeId() {
        return ViewIds.user_account_fragment_container;
    }

    @Override
    public int getTitleResId() {
        return StringResources.agent_search;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        agentAdapter = new AgentRosterAdapter(getActivity());

        // The restored text is used by createDialogView, which runs after onCreate, to repeat the
        // search.
        if (savedInstanceState != null)
        {
           lastSearchText = savedInstanceState.getString("lastSearch");
        }
    }

    /**
     * Called through PushEventBus, which holds this fragment only between onResume and onPause,
     * for each RosterAgent event posted during that time.
     */
    public void onEvent(RosterAgent agent) {
        AgentDetailsFragment fragment = AgentDetailsFragment.newInstance(agent);
        FragmentNavigator.showDialogWithTransition(getFragmentManager(), fragment);
    }

    @Override
    public void onPause() {
        super.onPause();
        PushEventBus.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        PushEventBus.registerOnBus(this);
    }

    /**
     * agentCount and isSearching decide whether createDialogView reruns the search. lastSearch
     * stores the current contents of the box, which may be empty.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (agentAdapter != null) {
            outState.putInt("agentCount", agentAdapter.getAgents().size());
        }

        if (searchEditText != null) {
            outState.putString("lastSearch", searchEditText.getText().toString());
        }

        outState.putBoolean("isSearching", TaskUtils.cancelIfRunning(searchTask, false));
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Cancels any running search so that no result is delivered after the fragment stops. It then
     * switches the window back from the ADJUST_RESIZE mode set in onStart to ADJUST_PAN.
     */
    @Override
    public void onStop() {
        super.onStop();

        TaskUtils.cancelIfRunning(searchTask, true);

        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    @Override
    protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.fragment_agent_search, container, false);

        if (view != null) {
            noResultsView = (TextView) view.findViewById(ViewIds.no_results);

            searchEditText = (ProgressEditText) view.findViewById(ViewIds.agent_search_progress_edit_text);

            searchEditText.addSearchListener(new ProgressEditText.SearchListener() {
                @Override
                public void onSearch(String searchText) {
                    // Searching "smi" and then "smith" starts two tasks and cancels the first.
                    // Submitting "smith" again is ignored, as is an empty submission.
                    if (!TextUtils.isEmpty(searchText) && !searchText.equals(lastSearchText)) {
                        lastSearchText = searchText;
                        cancelSearch();
                        searchTask = new AgentSearchTask();
                        searchTask.execute(searchText);
                    }
                }

                @Override
                public void onCleared() {
                    cancelSearch();
                    // The initial list is reloaded only if a search had replaced it. When
                    // lastSearchText is null or empty, the list already shows its initial state.
                    if (!TextUtils.isEmpty(lastSearchText)) {
                        resetSearch();
                    }
                }
            });

            RecyclerView listView = (RecyclerView) view.findViewById(ViewIds.agent_list);
            listView.setLayoutManager(new LinearLayoutManager(getActivity()));
            listView.setAdapter(agentAdapter);

            if (savedInstanceState == null) {
                loadInitialAgents();
            } else if (savedInstanceState.getBoolean("isSearching", false) || savedInstanceState.getInt("agentCount") > 0) {
                searchTask = new AgentSearchTask();
                searchTask.execute(lastSearchText);
            }
        }
        return view;
    }

    class AgentSearchTask extends AsyncTask<String, Void, Exception> {
        List<RosterAgent> agents;

        public AgentSearchTask() {
            agents = new ArrayList<RosterAgent>();
        }

        @Override
        protected Exception doInBackground(String... params) {
            try{
                AgentSearchWebService ws = new AgentSearchWebService();
                // A missing or null parameter becomes "", which is the same query the initial list
                // uses.
                String searchText = (params.length > 0 && params[0] != null ? params[0] : "");
                agents = ws.searchAgents(searchText);
            } catch (AldeVexException | IOException error) {
                return error;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            if (searchEditText != null) {
                searchEditText.setProgressVisible(true);
            }
        }

        @Override
        protected void onPostExecute(Exception error) {
            if (searchEditText != null) {
                searchEditText.setProgressVisible(false);
            }

            if(error == null) {
                if(agentAdapter != null) {
                    agentAdapter.setAgents(agents);
                }
                // The no-results view appears whenever the call succeeds with an empty or null
                // list, for example a search that matches zero agents.
                setNoResultsVisible(agents == null || agents.size() == 0);
                HsAnalytics.trackEvent("agent roster", "search agent roster");
            } else {
                // On error the adapter keeps the list it already had, and only the message is
                // shown.
                showErrorMessage(error.getMessage(), false);
            }
        }
    }
}
