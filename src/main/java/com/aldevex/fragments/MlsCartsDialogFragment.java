/*
 * Lists the user's MLS carts from MraApiRouter and acts on a tapped cart in one of three ways: it
 * posts the SaveToEvent given at creation with the cart's ID, opens the contacts dialog, or
 * fetches the cart's property IDs and posts a search for them. CartsLoadTask fills CartAdapter and
 * stores its list and exception with setRetrievedList and setException. After recreation, onCreate
 * reads these back instead of loading again. CartInfoTask runs for one tapped cart and shows
 * progress on that row. Both tasks are cancelled in onStop, and onStart reloads when the cart load
 * was cancelled before it finished.
 */
package com.aldevex.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.aldevex.BaseApplication;
import com.aldevex.ColorResources;
import com.aldevex.FilterCriteria;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.adapters.BaseApiAdapter;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.analytics.SegmentEvent;
import com.aldevex.apis.MraApiRouter;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.apis.MraKeyValue;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.events.SaveToEvent;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SearchCriteriaPresets;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.views.ContactMenuOption;

import java.util.ArrayList;
import java.util.List;
import timber.log.Timber;

public class MlsCartsDialogFragment extends BaseApiDialogFragment<MraCartInfo> {
    public static final String TAG = MlsCartsDialogFragment.class.getSimpleName();

    /**
     * Created in onCreate before any view exists, so a restored list can be set on it and
     * createDialogView can attach it later.
     */
    protected CartAdapter adapter;

    /**
     * Set to null when a load finishes, so a non-null cancelled task means the load was stopped
     * midway.
     */
    protected CartsLoadTask loadTask;

    /**
     * When set, tapping a cart only reports the cart's ID through this event; it opens no contacts
     * and runs no search.
     */
    protected SaveToEvent saveToEvent;

    private boolean hideHeader;

    /**
     * Dialog for picking a cart to save to. The header is always hidden, and the event travels in
     * the arguments so that it is restored with the fragment.
     */
    public static MlsCartsDialogFragment withSaveToEvent(SaveToEvent event) {
        MlsCartsDialogFragment fragment = new MlsCartsDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("hide_header", true);
        args.putParcelable("save_to_event", event);
        fragment.setArguments(args);
        return fragment;
    }

    public static MlsCartsDialogFragment newInstance() {
        return newInstance(/*hideHeader*/ false);
    }

    @Override
    public int getDefaultThemeId() {
        return ViewIds.user_account_fragment_container;
    }

    @Override
    public int getTitleResId() {
        return StringResources.my_carts;
    }

    protected void loadCarts() {
        loadTask = new CartsLoadTask();
        loadTask.execute();
    }

    @Override
    public void refresh() {
        loadCarts();
    }

    @Override
    public void openContacts() {
        showAuthDialog(this);
    }

    /**
     * Posts SELECT_DEFAULT and closes only when shown as an alert dialog; otherwise the fragment
     * stays open.
     */
    @Override
    public void finishSelection() {
        PushEventBus.post(ContactMenuOption.SELECT_DEFAULT);
        if (isAlertDialog()) {
            closeDialog();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() != null) {
            HsAnalytics.trackScreen(getActivity(), "mls carts");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new CartAdapter();
        Bundle args = getArguments();
        if (args != null) {
            saveToEvent = args.getParcelable("save_to_event");
        }

        if (savedInstanceState != null) {
            // After recreation the stored list is reused. With no stored list, a false result from
            // handleError(true) starts a fresh load.
            List<MraCartInfo> carts = (List<MraCartInfo>) getRetrievedList();
            if (carts != null) {
                adapter.setCarts(carts);
            } else if (!handleError(true)) {
                loadCarts();
            }
        } else {
            // The opening analytics event is sent only on first creation, not after recreation.
            loadCarts();
            HsAnalytics.trackSegmentEvent(SegmentEvent.create("Connect MLS Carts List Opened"));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A load that onStop cancelled is restarted here. A load that finished has already set
        // loadTask to null, so it is not repeated.
        if (loadTask != null && loadTask.isCancelled()) {
            loadCarts();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancels both the cart list load and any cart detail fetch, so that neither result
        // arrives while the fragment is stopped.
        TaskUtils.cancelIfRunning(loadTask, /*mayInterruptIfRunning*/ true);
        TaskUtils.cancelIfRunning(cartTask, /*mayInterruptIfRunning*/ true);
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    /**
     * The arguments carry only the header flag, so saveToEvent stays null and taps open carts or
     * contacts.
     */
    public static MlsCartsDialogFragment newInstance(boolean hideHeader) {
        MlsCartsDialogFragment fragment = new MlsCartsDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("hide_header", hideHeader);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragment_mls_carts, container, /*addToParent*/false);

        if (rootView != null) {
            Bundle args = getArguments();
            if (args != null) {
                // The arguments are read again here because the view can be rebuilt while the same
                // fragment instance is kept.
                hideHeader = args.getBoolean("hide_header");
                saveToEvent = args.getParcelable("save_to_event");
            }

            View titleView = rootView.findViewById(ViewIds.carts_list_title);
            if (titleView != null && (hideHeader || isAlertDialog())) {
                titleView.setVisibility(View.GONE);
            }

            ListView listView = (ListView) rootView.findViewById(android.R.id.list);
            if (listView != null) {
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Tapping the row that is already pending is ignored to prevent duplicate
                        // requests. Paths that finish at once reset pendingRequest to -1. The
                        // CartInfoTask path resets it when the task ends.
                        if (pendingRequest != position) {
                            pendingRequest = position;

                            MraCartInfo cart = (MraCartInfo) parent.getAdapter().getItem(position);
                            onCartSelected(view, cart);
                        }
                    }
                });

                // In offline mode, a new load starts whenever scrolling stops within 3 rows of the
                // end. For example, with 20 rows, last visible position 16 or more triggers it.
                // setCarts replaces the rows.
                if (MraApiRouter.getInstance().isOfflineMode()) {
                    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                            // if the list is idle and we're close to the end, load more
                            if (scrollState == SCROLL_STATE_IDLE && absListView.getLastVisiblePosition() >= absListView.getCount() - 1 - 3) {
                                loadTask = new CartsLoadTask();
                                loadTask.execute();
                            }
                        }

                        @Override
                        public void onScroll(AbsListView absListView, int i, int i1, int i2) {

                        }
                    });
                }
            }

            // When a load task is still held and cancelIfRunning returns true, the new view shows
            // the loading state.
            if (TaskUtils.cancelIfRunning(loadTask, /*mayInterruptIfRunning*/ false)) {
                setLoadingVisible(true);
            }
        }

        return rootView;
    }

    private CartInfoTask cartTask;

    protected void onCartSelected(View listItemView, MraCartInfo cart) {
        if (saveToEvent != null) {
            // Type 4 and the cart ID are written into the same event object that was passed in,
            // then posted. The tap resolves at once, so pendingRequest is reset.
            saveToEvent.setType(4);
            saveToEvent.setMessage(cart.getId());
            PushEventBus.post(saveToEvent);
            pendingRequest = -1;
        } else {
            // Matches, ignoring case, the synthetic row that CartsLoadTask appends.
            boolean contactCartSelected = "contactCartIdButton".equalsIgnoreCase(cart.getId());
            // In alert dialog mode every cart tap opens the contacts list, and no contact-carts
            // row is added in that mode. Outside that mode, only the synthetic row opens contacts.
            if (isAlertDialog() || contactCartSelected) {
                Pair[] args = new Pair[]{};
                MyContactsFragment dialog = MyContactsFragment.newInstance(true);
                FragmentNavigator.showDialogWithTransition(getFragmentManager(), dialog, args);

                String event = "access contacts";
                if (contactCartSelected) {
                    event = "view contact cart";
                    HsAnalytics.trackSegmentEvent(SegmentEvent.createWithFlag("Connect MLS Cart Accessed", "contact_cart", /*bool*/true));
                } else {
                    HsAnalytics.trackSegmentEvent(SegmentEvent.create("Connect MLS Contact List Accessed"));
                }

                HsAnalytics.trackCategoryActionLabel("mls integration", event, "from mls menu");
                pendingRequest = -1;
            } else {
                // The cart's display value becomes the search name used in showCartProperties.
                // pendingRequest stays set to this row while the task runs.
                cartTask = new CartInfoTask(listItemView, cart.getValue());
                cartTask.execute(cart);

                HsAnalytics.trackCategoryActionLabel("mls integration", "view cart", "from mls menu");
                HsAnalytics.trackSegmentEvent(SegmentEvent.createWithFlag("Connect MLS Cart Accessed", "contact_cart", /*bool*/false));
            }
        }
    }

    protected void showCartProperties(List<String> cartIds, String cartName) {
        // An empty ID list shows a toast instead of posting a search, and the toast is skipped
        // when the fragment has no activity.
        if (cartIds.size() > 0) {
            Timber.d("Loaded " + cartIds.size() + " properties");
            FilterCriteria criteria = SearchCriteriaPresets.myCart(cartName, cartIds);
            PushEventBus.post(new AnnotationEvent(criteria));
        } else if (getActivity() != null) {
            Toast.makeText(getActivity(), StringResources.no_cart_properties, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches the cart list off the main thread and returns any exception instead of throwing it,
     * so onPostExecute decides how to report it.
     */
    class CartsLoadTask extends AsyncTask<String, Void, Exception> {
        private List<MraCartInfo> loadedCarts;

        @Override
        protected Exception doInBackground(String... categoryAbbrs) {
            Exception returnedException = null;

            try {
                // The saveToEvent's annotation, if there is one, is passed to getCarts; without an
                // event, null is passed.
                HomeAnnotation annotation = (saveToEvent != null) ? saveToEvent.getAnnotation() : null;
                loadedCarts = MraApiRouter.getInstance().getCarts(annotation);
                if (!isAlertDialog()) {
                    // Outside alert dialog mode, a synthetic last row with ID
                    // "contactCartIdButton" and value "View Contact Carts" is appended.
                    // onCartSelected and CartAdapter both single it out.
                    loadedCarts.add(new MraCartInfo("contactCartIdButton", "View Contact Carts", -1));
                }

            } catch (Exception ex) {
                returnedException = ex;
            }

            return returnedException;
        }

        @Override
        protected void onPreExecute() {
            setLoadingVisible(true);
        }

        @Override
        public void onPostExecute(Exception exception) {
            setLoadingVisible(false);
            handleException(exception);

            // The rows change only on success; on failure the previous rows stay and
            // handleException reports the error.
            if (exception == null) {
                adapter.setCarts(loadedCarts);
                setEmptyListVisible(loadedCarts == null || loadedCarts.size() == 0);
            }

            // The list and exception are stored even on failure, so that onCreate after recreation
            // finds a null list and goes through handleError.
            setRetrievedList(loadedCarts);
            setException(exception);
            loadTask = null;
        }
    }

    /**
     * Fetches the property IDs of one cart. anchorView is the tapped row, whose progress indicator
     * is shown while the fetch runs.
     */
    class CartInfoTask extends AsyncTask<MraCartInfo, Void, Exception> {
        private View anchorView;
        private String searchName;
        private List<String> pendingCartIds;

        public CartInfoTask(View anchorView, String searchName) {
            // Starts as an empty list and is replaced by the fetched list; a failed fetch leaves
            // it as it was.
            pendingCartIds = new ArrayList<>();
            this.anchorView = anchorView;
            this.searchName = searchName;
        }

        @Override
        protected Exception doInBackground(MraCartInfo... carts) {
            Exception returnedException = null;
            try {
                pendingCartIds = MraApiRouter.getInstance().getCartIds(carts[0]);
            } catch (Exception ex) {
                returnedException = ex;
            }

            return returnedException;
        }

        @Override
        public void onPreExecute() {
            setProgressVisible(anchorView, true);
        }

        @Override
        public void onPostExecute(Exception exception) {
            setProgressVisible(anchorView, false);
            handleException(exception);

            // A null list from getCartIds is skipped in the same way as an exception.
            if (exception == null && pendingCartIds != null) {
                showCartProperties(pendingCartIds, searchName);
            }

            setException(exception);
        }

        /**
         * A cancelled fetch, such as one cancelled in onStop, only hides the row's progress and
         * posts no search.
         */
        @Override
        public void onCancelled(Exception exception) {
            setProgressVisible(anchorView, false);
        }
    }

    /**
     * Backs the ListView with the loaded carts and styles the synthetic contact-carts row
     * differently from real carts.
     */
    class CartAdapter extends BaseApiAdapter {
        private List<MraCartInfo> carts;

        public CartAdapter() {
            // getActivity is usable here because the adapter is built in onCreate, which runs
            // after onAttach.
            super(getActivity());

            this.carts = new ArrayList<>();
        }

        /**
         * Replaces the current rows, so repeated loads do not accumulate rows.
         */
        public void setCarts(List<MraCartInfo> carts) {
            this.carts.clear();
            this.carts.addAll(carts);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return carts == null ? 0 : carts.size();
        }

        @Override
        public Object getItem(int i) {
            return carts.get(i);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row view is reused; a new one is inflated only when none is passed in.
            if (view == null) {
                view = inflater.inflate(LayoutRes.list_generic_loadable_item, viewGroup, /*addToParent*/false);
            }

            if (view != null) {
                TextView description = (TextView) view.findViewById(android.R.id.text1);
                if (description != null) {
                    MraKeyValue cart = carts.get(i);
                    boolean internalCart = "contactCartIdButton".equalsIgnoreCase(cart.getId());

                    // The contact-carts row gets the primary color and is centered both ways.
                    // Every other row uses the default text color and is centered only vertically.
                    int colorResource = internalCart ? ColorResources.primary_color : ColorResources.default_text;
                    description.setText(cart.getValue());
                    description.setTextColor(ContextCompat.getColor(BaseApplication.getApp(), colorResource));

                    int gravity = internalCart ? Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL : Gravity.CENTER_VERTICAL;
                    description.setGravity(gravity);
                }
            }

            return view;
        }
    }
}
