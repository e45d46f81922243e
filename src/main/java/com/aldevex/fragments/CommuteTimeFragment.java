/*
 * Shows saved commute locations and lets the user add one by typing an address and a name; the
 * address is geocoded in a background task, and several matches are shown for the user to pick
 * from. A match is saved only if it falls inside the brand's default market region. The State
 * value and setState decide which of four containers is visible, and that value also drives back
 * navigation and is saved with the instance state. The Apply button hands off to an
 * OnApplyListener or closes the dialog. Outside pick mode, leaving the screen makes
 * CommuteTimeManager reprocess all commutes.
 */
package com.aldevex.fragments;

import android.location.Address;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.DimenRes;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.activities.ListingDetailsActionActivity;
import com.aldevex.activities.MapActivity;
import com.aldevex.adapters.AddressAdapter;
import com.aldevex.adapters.CommuteTimeAdapter;
import com.aldevex.adapters.WrapLinearLayoutManager;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.commutetime.CommuteTimeManager;
import com.aldevex.config.BrandConfig;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.tasks.GeocodeTask;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.widgets.ProgressButton;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Receives row callbacks from CommuteTimeAdapter and results from GeocodeTask, and turns both into
 * calls to setState.
 */
public class CommuteTimeFragment extends BaseDialogFragment implements CommuteTimeAdapter.CommuteTimeListener, GeocodeTask.GeocodeListener {
    public static final String TAG = CommuteTimeFragment.class.getSimpleName();

    public static interface OnApplyListener {
        public void onApply(BaseDialogFragment fragment);
    }

    /**
     * The listener and pick mode are kept in fields, not in the argument bundle, which is left
     * empty.
     */
    public static CommuteTimeFragment create(boolean pickMode, OnApplyListener listener) {
        CommuteTimeFragment fragment = new CommuteTimeFragment();
        fragment.setArguments(new Bundle());
        fragment.setListener(listener);
        fragment.setPickMode(pickMode);
        return fragment;
    }

    @Override
    public int getDefaultThemeId(){
        return -9999;
    }

    /**
     * With no listener, the Apply button closes the dialog instead of calling back.
     */
    public static CommuteTimeFragment newInstance() {
        return create(false, null);
    }    

    @Override
    public int getTitleResId() {
        return StringResources.commute_time;
    }

    /**
     * Each constant picks which container setState makes visible; List shows either the list or
     * the empty view, depending on the adapter count.
     */
    public enum State {
        Add,
        Choose,
        List
    }

    protected CommuteTimeAdapter adapter;
    protected OnApplyListener listener;
    private View emptyListContainer;
    private View listContainer;
    private View addLocationContainer;
    private View chooseLocationContainer;
    /**
     * Holds the value last passed to setState, read by onBackPressed and onSaveInstanceState.
     */
    private State state;
    /**
     * When true, new entries are created disabled and onPause skips reprocessing in the manager.
     */
    private boolean pickMode = false;

    public void setListener(OnApplyListener l) {
        listener = l;
    }

    public void setPickMode(boolean b) {
        pickMode = b;
    }

    /**
     * Puts the save button into its loading state before the task starts; onGeocoded clears it
     * again. Does nothing while the fragment is detached from an activity.
     */
    void geocodeAddress(String address) {
        if (getActivity() != null) {
            setSaveLoading(true);
            GeocodeTask task = new GeocodeTask(getActivity(), false);
            task.setListener(this);
            task.execute(address);
        }
    }

    /**
     * The button is looked up inside the add container, so this has no effect until
     * createDialogView has run. The loading state also hides the keyboard.
     */
    void setSaveLoading(boolean isLoading) {
        if (addLocationContainer != null) {
            ProgressButton loadingButton = (ProgressButton) addLocationContainer.findViewById(ViewIds.btn_save_location);
            if (loadingButton != null) {
                if (isLoading) {
                    loadingButton.setLoadingState(true, "Finding location now...");
                    KeyboardUtils.hideKeyboard(loadingButton);
                } else {
                    loadingButton.setIsLoading(false);
                }
            }
        }
    }

    @Override
    protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.fragment_commute_time, container, false);
        if (view != null) {
            adapter = new CommuteTimeAdapter(getActivity(), pickMode, this);
            RecyclerView recyclerView = (RecyclerView) view.findViewById(ViewIds.commute_time_recycler_view);
            if (recyclerView != null) {
                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(new WrapLinearLayoutManager(getActivity()));
                recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
            }

            emptyListContainer = view.findViewById(ViewIds.empty_list_container);
            listContainer = view.findViewById(ViewIds.commute_time_list_container);
            addLocationContainer = view.findViewById(ViewIds.add_new_location_container);
            chooseLocationContainer = view.findViewById(ViewIds.choose_location_container);

            BrandConfig brandConfig = BrandConfig.getInstance();

            // The two provider logos are shown or hidden by brand config flags.
            View inrixLogo = view.findViewById(ViewIds.inrix_logo);
            if (inrixLogo != null) {
                inrixLogo.setVisibility(brandConfig.getBoolean("mraEnableCommuteTimeInrix") ? View.VISIBLE : View.GONE);
            }
            
            View walkscoreLogo = view.findViewById(ViewIds.walkscore_logo);
            if (walkscoreLogo != null) {
                walkscoreLogo.setVisibility(brandConfig.getBoolean("mraEnableCommuteTimeWalkScore") ? View.VISIBLE : View.GONE);
            }

            View addButton = view.findViewById(ViewIds.btn_add_new_location);
            if (addButton != null) {
                addButton.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setState(State.Add);
                    }
                });
            }

            View applyButton = view.findViewById(ViewIds.btn_apply_commutes);
            if (applyButton != null) {
                applyButton.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onApply(CommuteTimeFragment.this);
                        } else {
                            // The map shows this screen as a dialog, off the back stack: close it.
                            dismissDialog();
                        }
                    }
                });
            }

            View saveButton = view.findViewById(ViewIds.btn_save_location);
            if (saveButton != null) {
                saveButton.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A null result means validation already showed an error, so no geocode
                        // request is made.
                        String address = validateInputs();

                        if (address != null) {
                            geocodeAddress(address);
                        }
                    }
                });
            }

            State state = State.List;

            // we may have been given a state to go to
            if (savedInstanceState != null) {
                // Reads back the name written by onSaveInstanceState.
                state = State.valueOf(savedInstanceState.getString("state"));

                ArrayList<Address> possibleLocations = savedInstanceState.getParcelableArrayList("possibleLocations");
                if (possibleLocations != null) {
                    // Rebuilds the choose list from the saved addresses, so a rotation during
                    // Choose keeps the same choices.
                    showLocationChoices(possibleLocations);
                }
            }

            setState(state);
        }
        return view;
    }

    /**
     * The address is checked first, so if both fields are blank only the address error appears.
     * Only the address is returned; onAddressSelected reads the name from its field again later.
     */
    String validateInputs() {
        String address = getEditTextValue(ViewIds.commute_location_edit_text);
        if (TextUtils.isEmpty(address)) {
            showErrorMessage("Please enter an address", false);
            return null;
        }

        String name = getEditTextValue(ViewIds.commute_address_name_edit_text);
        if (TextUtils.isEmpty(name)) {
            showErrorMessage("Please enter a name for this commute", false);
            return null;
        }

        return address;
    }

    @Override
    public void onSelected(int position) {
        setState(State.Add);
    }

    @Override
    public void onDeleted(int position, boolean success) {
        if (success) {
            setState(State.List);
        }
    }

    @Override
    public void onGeocoded(List<Address> addresses) {
        setSaveLoading(false);

        if (addresses != null && addresses.size() > 0) {
            if (addresses.size() > 1) {
                setState(State.Choose);
                showLocationChoices(addresses);
            } else {
                onAddressSelected(addresses.get(0));
            }
        } else {
            showErrorMessage("We weren't able to find that location. Please check spelling or possibly more specific with your location name", false);
        }
    }

    /**
     * The display name falls back to the typed address when the geocoder gives no feature name. If
     * the config has no market region, the method returns without saving or showing anything.
     */
    void onAddressSelected(Address address) {
        BrandConfig config = BrandConfig.getInstance();
        CoordinateRegionMinMax marketRegion = config.getRegionMinMax("mraMarketDefaultRegion");

        if (marketRegion != null) {
            String displayName = address.getFeatureName();

            if (TextUtils.isEmpty(displayName)) {
                displayName =  getEditTextValue(ViewIds.commute_location_edit_text);
            }

            double lat = address.getLatitude();
            double lng = address.getLongitude();

            // After a save, both fields are cleared so the next Add starts empty.
            if (marketRegion.contains(lat, lng)) {
                saveCommuteLocation(getEditTextValue(ViewIds.commute_address_name_edit_text), displayName, lat, lng);
                setState(State.List);
                clearEditText(ViewIds.commute_location_edit_text);
                clearEditText(ViewIds.commute_address_name_edit_text);
            } else {
                showErrorMessage(displayName + " is outside the market area. Please check spelling or try being more specific with your location name such as adding a city or region", false);
            }
        }            
    }

    /**
     * Each entry gets a random UUID. The analytics label names the host activity and stays null
     * for any other host.
     */
    void saveCommuteLocation(String name, String address, double lat, double lng) {
        if (adapter != null) {
            CommuteTime time = new CommuteTime();
            time.setUuid(UUID.randomUUID());
            time.setName(name);
            time.setAddress(address);
            time.setLatitude(lat);
            time.setLongitude(lng);
            time.setEnabled(!pickMode);
            adapter.addTime(time);

            String label = null;
            if (getActivity() instanceof MapActivity) {
                label = "from map";
            } else if (getActivity() instanceof ListingDetailsActionActivity) {
                label = "from ldp";
            }
            HsAnalytics.trackCategoryActionLabel("commute time", "add commute location", label);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (!pickMode) {
            CommuteTimeManager.getInstance().updateLoadingState();
            CommuteTimeManager.getInstance().reprocessAll();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Window window = null;
        if (getDialog() != null) {
            window = getDialog().getWindow();
        }

        if (window != null) {
            // size to actual device width
            int maxSize = Math.min(getResources().getDimensionPixelSize(DimenRes.details_action_window_width),
                    (int)(getResources().getDisplayMetrics().widthPixels * 0.95));
            // preserve height from layout
            int height = window.getAttributes().height;
            window.setLayout(maxSize, height);
        }
    }

    /**
     * Reads the adapter without a null check, so it must only run after createDialogView. Every
     * transition hides the keyboard.
     */
    void setState(State state) {
        boolean isEmpty = adapter.getItemCount() == 0;
        View list = listContainer;
        View emptyList = emptyListContainer;
        View add = addLocationContainer;
        View choose = chooseLocationContainer;

        if (list != null) {
            KeyboardUtils.hideKeyboard(list);
            list.setVisibility((state == State.List && !isEmpty) ? View.VISIBLE : View.GONE);
        }

        if (emptyList != null) {
            emptyList.setVisibility((state == State.List && isEmpty) ? View.VISIBLE : View.GONE);
        }

        if (add != null) {
            add.setVisibility(state == State.Add ? View.VISIBLE : View.GONE);
        }

        if (choose != null) {
            choose.setVisibility(state == State.Choose ? View.VISIBLE : View.GONE);
        }

        this.state = state;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("state", state.name());

        RecyclerView recyclerView = (RecyclerView)chooseLocationContainer.findViewById(ViewIds.choose_location_recycler_view);
        AddressAdapter chooseLocationAdapter = (AddressAdapter)recyclerView.getAdapter();

        if (chooseLocationAdapter != null) {
            outState.putParcelableArrayList("possibleLocations", new ArrayList(chooseLocationAdapter.getAddresses()));
        }
    }

    @Override
    public boolean onBackPressed() {
        switch (state) {
            case List:
                return false;
            case Add:
                setState(State.List);
                break;
            case Choose:
                setState(State.Add);
                break;
        }

        return true;
    }

    /**
     * Returns null when the add container or the field is missing; TextUtils.isEmpty treats that
     * as empty in validateInputs.
     */
    private String getEditTextValue(int id) {
        if (addLocationContainer != null) {
            EditText editText = (EditText)addLocationContainer.findViewById(id);

            if (editText != null) {
                return editText.getText().toString();
            }
        }

        return null;
    }

    private void clearEditText(int id) {
        if (addLocationContainer != null) {
            EditText editText = (EditText)addLocationContainer.findViewById(id);

            if (editText != null) {
                editText.setText("");
            }
        }
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    /**
     * Each call installs a new adapter in place of the old one. Picking a row goes through the
     * same onAddressSelected as a single geocode match.
     */
    void showLocationChoices(List<Address> addresses) {
        RecyclerView recyclerView = (RecyclerView)chooseLocationContainer.findViewById(ViewIds.choose_location_recycler_view);

        AddressAdapter chooseLocationAdapter = new AddressAdapter(addresses, new AddressAdapter.OnAddressSelectedListener() {
            @Override
            public void onAddressSelected(Address address) {
                CommuteTimeFragment.this.onAddressSelected(address);
            }
        }, getActivity());

        recyclerView.setAdapter(chooseLocationAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
    }
}
