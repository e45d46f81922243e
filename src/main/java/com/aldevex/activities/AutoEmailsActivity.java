/*
 * Lists the auto-email entries passed in through the intent. When one is tapped, a background task
 * fetches that entry's matching listing IDs. The IDs become a list-type FilterCriteria with the
 * location filter off. If the layout has a navigation bar, the criteria goes back to the caller as
 * RESULT_OK data and the screen closes; otherwise a map search screen is started with it. The
 * single loadTask field is shared by startLoad, the task's onPostExecute and onStop, which cancels
 * the task and hides the loading view.
 */
package com.aldevex.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.apis.MraKeyValue;
import com.aldevex.apis.matrix.MatrixRepository;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.exceptions.UnauthorizedException;
import com.aldevex.search.HomeOptions;
import com.aldevex.widgets.NavigationBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class AutoEmailsActivity extends BaseActivity {
    /**
     * Set in onCreate when the layout includes a NavigationBar. In openResults it decides whether
     * results go back to the caller or into a new map screen.
     */
    private boolean hasNavigationBar;
    /**
     * Null when no load is running; both onPostExecute and onStop set it back to null.
     */
    private MatchesLoadTask loadTask;
    private EmailsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.activity_auto_email);

        adapter = new EmailsAdapter();
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView,
                                    View view, int position, long l) {
                // The position maps straight into the adapter's list. The entry's id is what the
                // repository query uses; its value is only the displayed text.
                MraKeyValue emailEntry = (MraKeyValue) adapter.getItem(position);
                startLoad(emailEntry);
            }
        });

        NavigationBar navBar = (NavigationBar) findViewById(android.R.id.title);
        if (navBar != null) {
            navBar.setBackNavigation(getString(StringResources.auto_emails_title));
            navBar.setNavigationBarListener(new NavigationBar.NavigationBarListener() {
                @Override
                public void onNavigationBack() {
                    if (!isFinishing())
                        finish();
                }

                @Override
                public void onSearchClicked() {
                }

                @Override
                public void onContactClicked() {
                }
            });
            hasNavigationBar = true;
        }

        Intent intent = getIntent();
        // The list must be present, because setItems calls addAll on it, which throws on null.
        ArrayList<MraKeyValue> emails = intent.getParcelableArrayListExtra("com.aldevex.AUTO_EMAILS");
        adapter.setItems(emails);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (loadTask != null) {
            // Once cancelled, onPostExecute is not called for this task, so a load that finishes
            // after the screen stops opens no results and shows no error; the loading view is
            // hidden here instead.
            loadTask.cancel(true);
            if (loadTask.loadingView != null)
                loadTask.loadingView.setVisibility(View.GONE);
            loadTask = null;
        }
    }

    private void openResults(String[] matchIds) {
        FilterCriteria criteria = new FilterCriteria();
        // replaceContents receives the criteria's listing-id list and the tapped entry's IDs, in
        // the order the repository returned them.
        dev.jaldalix.ktx.ListExtensionsKt.replaceContents(criteria.getListingIds(), Arrays.asList(matchIds));
        criteria.setSearchType(HomeOptions.SearchType.LIST);
        criteria.setLocationFilterEnabled(false);

        if (hasNavigationBar) {
            Intent data = new Intent();
            data.putExtra("com.aldevex.FILTER_CRITERIA", criteria);

            setResult(RESULT_OK, data);
            finish();
        } else {
            Intent i;
            BaseApplication realtyApplication = (BaseApplication) getApplicationContext();
            try {
                // Resolved by name through BaseApplication so the app can supply its own
                // MapActivity. If the lookup fails, the stack trace is printed and this package's
                // MapActivity is used.
                Class<?> c = BaseApplication.findClass("activities.MapActivity");
                i = new Intent(realtyApplication, c);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                i = new Intent(realtyApplication, MapActivity.class);
            }
            // ACTION_SEARCH together with the criteria extra is what the map screen receives as
            // the search to run.
            i.setAction(Intent.ACTION_SEARCH);
            i.putExtra("com.aldevex.FILTER_CRITERIA", criteria);

            startActivity(i);
        }
    }

    private void startLoad(MraKeyValue emailEntry) {
        loadTask = new MatchesLoadTask(this);
        loadTask.execute(emailEntry.getId());
    }

    class MatchesLoadTask extends AsyncTask<String, Void, Exception> {
        final Context context;
        private View loadingView;
        private String[] matchIds;

        MatchesLoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected Exception doInBackground(String... strings) {
            MatrixRepository matrixProvider = MatrixRepository.getInstance();
            try {
                // matchIds is assigned only on success and stays null on an exception;
                // onPostExecute reads it only when no exception was returned.
                matchIds = matrixProvider.getAutoEmails(strings[0]).toArray(new String[0]);
            } catch (IOException e) {
                return e;
            } catch (AldeVexException e) {
                return e;
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            loadingView = findViewById(ViewIds.loading_list_items);
            if (loadingView != null) {
                TextView textView = (TextView) loadingView.findViewById(ViewIds.loading_list_text);
                textView.setText(getString(StringResources.loading_auto_emails));
                loadingView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(Exception e) {
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }

            if (e == null) {
                // An empty result is not treated as an error: a long toast is shown and the screen
                // stays as it is.
                if (matchIds.length != 0) {
                    openResults(matchIds);
                } else {
                    Toast.makeText(context, "No properties match", Toast.LENGTH_LONG).show();
                }
            } else {
                // IOException is checked first. UnauthorizedException is assumed to be a
                // AldeVexException, so it must be tested before the general case.
                if (e instanceof IOException)
                    showErrorDialog(getString(StringResources.network_problem), true);
                else if (e instanceof UnauthorizedException) {
                    Intent loginIntent = new Intent(AutoEmailsActivity.this, AgentLoginActivity.class);
                    // Request code 1; the login screen is started for a result while this screen
                    // stays underneath.
                    AutoEmailsActivity.this.startActivityForResult(loginIntent, 1);
                } else if (e instanceof AldeVexException)
                    showErrorDialog(getString(StringResources.an_error_has_occurred), true);
            }

            // Cleared after every outcome so that onStop has nothing left to cancel.
            loadTask = null;
        }
    }

    class EmailsAdapter extends BaseAdapter {
        private final LayoutInflater inflater = LayoutInflater.from(AutoEmailsActivity.this);
        private final ArrayList<MraKeyValue> items = new ArrayList<>();

        /**
         * Appends rather than replaces, so a second call would show both lists; onCreate calls it
         * once.
         */
        void setItems(ArrayList<MraKeyValue> items) {
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id. The list is only ever appended to, so ids stay
            // stable while shown.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new row is inflated only when the ListView has none to reuse,
            // and its holder is kept in the view tag.
            if (convertView == null) {
                convertView = inflater.inflate(LayoutRes.list_generic_item, parent, false);
                holder = new ViewHolder();
                // The row layout's root is itself the TextView, so no child lookup is needed.
                holder.textView = (TextView) convertView;
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            holder.textView.setText(items.get(position).getValue());
            return convertView;
        }
    }

    private static class ViewHolder {
        TextView textView;
    }
}
