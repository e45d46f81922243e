/*
 * Shows one contact in a dialog: a title, phone and email buttons, an edit button, and lists of
 * cart, saved-search and auto-email buttons built from the contact's data. The contact arrives
 * through the arguments bundle from newInstance and is kept across recreation through the saved
 * state. populate binds the views and is rerun by refresh, by createDialogView and after each cart
 * load. Tapping a list button starts a CartLoadTask that fetches the cart's ids off the main
 * thread. On success onCartResultsLoaded turns the ids into filter criteria posted on the event
 * bus, and onStop cancels the latest pending load.
 */
package com.aldevex.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevex.FilterCriteria;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.MraApiRouter;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.events.TextLabel;
import com.aldevex.search.SearchCriteriaPresets;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.PhoneUtils;
import com.aldevex.views.ContactMenuOption;

import java.util.ArrayList;
import java.util.List;
import timber.log.Timber;

public class ContactDetailsFragment extends BaseApiDialogFragment<IMraContact> {
    public static final String TAG = ContactDetailsFragment.class.getSimpleName();
    /**
     * The contact being shown; set in onCreate, read by populate, the edit button and
     * onCartResultsLoaded, and written to the saved state.
     */
    protected IMraContact contact;
    /**
     * Inflated layout from createDialogView; while it is null, populate posts only the title label
     * and the visibility helpers change nothing.
     */
    private View contentView;
    /**
     * Holds only the most recently started load, since each cart tap replaces it; onStop cancels
     * this one.
     */
    protected ContactDetailsFragment.CartLoadTask cartLoadTask;
    public static ContactDetailsFragment newInstance(IMraContact contact, boolean isReadOnly) {
        ContactDetailsFragment dialog = new ContactDetailsFragment();
        Bundle args = new Bundle();
        // The read-only flag is what canEditContact checks before showing the edit button.
        args.putBoolean("is_read_only", isReadOnly);
        args.putParcelable("contact", contact);
        dialog.setArguments(args);
        return dialog;
    }
    @Override
    public int getDefaultThemeId() {
        return ViewIds.user_account_fragment_container;
    }
    @Override
    public int getTitleResId() {
        return StringResources.contact;
    }
    protected void showNoPropertiesToast() {
        if(getActivity()!=null) {
            Toast.makeText(getActivity(),
                    getString(StringResources.no_properties_match), Toast.LENGTH_SHORT).show();
        }
    }
    public boolean canEditContact(){
        // True only with arguments present, the read-only flag false or absent, and the router's
        // isMatrixOrMraEnabled check passing; a missing flag counts as editable.
        return (getArguments() != null && !getArguments().getBoolean("is_read_only", false)) && MraApiRouter.getInstance().isMatrixOrMraEnabled();
    }
    @Override
    public void refresh() {
        populate(contact);
    }
    @Override
    public void openContacts() {
        showAuthDialog(this);
    }
    @Override
    public void finishSelection() {
        PushEventBus.post(ContactMenuOption.SELECT_DEFAULT);
    }
    /**
     * Shows or hides the auto-email header, its empty label and its button container together; any
     * view the layout lacks is skipped.
     */
    protected void setAutoEmailsVisible(boolean b){
            if(contentView!=null){
                View tv = contentView.findViewById(ViewIds.auto_emails_section_header);
                if(tv!=null){
                    tv.setVisibility(b ? View.VISIBLE : View.GONE);
                }
                tv = contentView.findViewById(ViewIds.no_auto_emails_available);
                if(tv!=null){
                    tv.setVisibility(b ? View.VISIBLE : View.GONE);
                }
                View buttonTarget = contentView.findViewById(ViewIds.dynamic_auto_emails_container);
                if(buttonTarget!=null){
                    buttonTarget.setVisibility(b ? View.VISIBLE : View.GONE);
                }
            }
    }
    /**
     * The same three-part toggle, applied to the saved-searches section.
     */
    protected void setSavedSearchesVisible(boolean b){
            if(contentView!=null){
                View tv = contentView.findViewById(ViewIds.saved_searches_section_header);
                if(tv!=null){
                    tv.setVisibility(b ? View.VISIBLE : View.GONE);
                }
                tv = contentView.findViewById(ViewIds.no_saved_searches_available);
                if(tv!=null){
                    tv.setVisibility(b ? View.VISIBLE : View.GONE);
                }
                View buttonTarget = contentView.findViewById(ViewIds.dynamic_saved_searches_container);
                if(buttonTarget!=null){
                    buttonTarget.setVisibility(b ? View.VISIBLE : View.GONE);
                }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a restore the contact comes from getRetrievedObject rather than the arguments. If
        // that returns null, the contact is read from the saved state, then from the arguments.
        if(savedInstanceState != null){
            IMraContact result = getRetrievedObject();//todo this could be null
            if(result!=null){
                contact = result;
            }
            else {
                contact = savedInstanceState.getParcelable("contact");
                if(contact == null && getArguments() != null){
                    contact = getArguments().getParcelable("contact");
                }
            }
        }
        else if(getArguments() != null) {
            contact = getArguments().getParcelable("contact");
            populate(contact);
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the current contact so onCreate can fall back to it when getRetrievedObject
        // returns nothing.
        outState.putParcelable("contact", contact);
    }
    @Override
    public void onStop() {
        super.onStop();
        // Asks TaskUtils to cancel the latest cart load, passing true, once the dialog stops.
        TaskUtils.cancelIfRunning(cartLoadTask,true);
    }
    @Override
    public String getDialogTag() {
        return TAG;
    }
    @Override
    protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(LayoutRes.fragment_contact_details, container, false);
        // A contact restored or read in onCreate is bound as soon as the view exists.
        if(contact!=null){
            populate(contact);
        }
        return contentView;
    }
    /**
     * contact must be non-null, because its display name is read before any check; the title label
     * is posted even when no view exists yet.
     */
    private void populate(final IMraContact contact) {
        PushEventBus.post(new TextLabel(contact.getDisplayName(), true));
        if (contentView == null) {
            return;
        }
        TextView title = (TextView) contentView.findViewById(ViewIds.contacts_details_title);
        if (title != null) {
            title.setText(contact.getDisplayName());
        }
        // hasPhone turns true if any of the three numbers passes the validity check, even when
        // alert-dialog mode keeps its button hidden.
        boolean hasPhone = false;
        final String cellPhone = contact.getCellPhone();

        // isAlertDialog() is passed as hideSensitive, so in alert-dialog mode all three phone
        // buttons stay hidden.
        bindPhoneButton(ViewIds.button_mobile_phone, "Mobile #", cellPhone, isAlertDialog());
        hasPhone |= PhoneUtils.isValidPhoneNumber(cellPhone,true);

        final String officePhone = contact.getOfficePhone();
        bindPhoneButton(ViewIds.button_office_phone, "Work #", officePhone, isAlertDialog());
        hasPhone |= PhoneUtils.isValidPhoneNumber(officePhone,true);

        final String primaryPhone = contact.getPrimaryPhone();
        bindPhoneButton(ViewIds.button_primary_phone, "Home #", primaryPhone, isAlertDialog());
        hasPhone |= PhoneUtils.isValidPhoneNumber(primaryPhone,true);

        final String email = contact.getEmailAddress();
        TextView emailBtn = (TextView) contentView.findViewById(ViewIds.button_contact_send_email);
        if(emailBtn!=null){
            if(!TextUtils.isEmpty(email)){
                // In alert-dialog mode the email button is hidden but still labelled and wired;
                // with an empty address it keeps its layout state.
                emailBtn.setVisibility(isAlertDialog() ? View.GONE : View.VISIBLE);
                emailBtn.setText("Email " + email);
                emailBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            EmailValidator.sendEmail(getActivity(), email);
                        } catch (ActivityNotFoundException e) {
                            showErrorMessage(getString(StringResources.error_sending_email), false);
                        }
                    }
                });
            }
        }
        // The single bar evaluates both sides; the no-information label is only ever hidden here,
        // never made visible again.
        if (hasPhone | !TextUtils.isEmpty(email)) {
            View no = contentView.findViewById(ViewIds.no_contact_information);
            if (no != null) {
                no.setVisibility(View.GONE);
            }
        }
        final View editButton = contentView.findViewById(ViewIds.btn_edit_contact);
        // Without edit rights the button keeps whatever visibility the layout gives it.
        if (editButton != null && canEditContact()) {
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditContactFragment editContact = EditContactFragment.newInstance(contact);
                    FragmentNavigator.showDialogWithTransition(getFragmentManager(), editContact);
                }
            });
        }
        // Cart buttons are filled every time; saved searches need a Matrix-backed router and auto
        // emails a Matrix-configured one, otherwise the whole section is hidden.
        boolean hasCart = populateCartButtons(contact.getCarts(), ViewIds.dynamic_carts_container);
        View noCart = contentView.findViewById(ViewIds.no_cart_available);
        if (noCart != null) {
            noCart.setVisibility(hasCart ? View.GONE : View.VISIBLE);
        }
        if(MraApiRouter.getInstance().isMatrixBacked()){
            boolean hasSavedSearch = populateCartButtons(contact.getObjects(IMraContact.Type.SavedSearches), ViewIds.dynamic_saved_searches_container);
            View noSavedSearches = contentView.findViewById(ViewIds.no_saved_searches_available);
            if(noSavedSearches!=null) {
                noSavedSearches.setVisibility(hasSavedSearch ? View.GONE : View.VISIBLE);
            }
        }
        else{
            setSavedSearchesVisible(false);
        }
        if(MraApiRouter.getInstance().isMatrixConfigured()){
            boolean hasAutoEmail = populateCartButtons(contact.getObjects(IMraContact.Type.AutoEmails), ViewIds.dynamic_auto_emails_container);
            View noAutoEmails = contentView.findViewById(ViewIds.no_auto_emails_available);
            if(noAutoEmails !=null) {
                noAutoEmails.setVisibility(hasAutoEmail ? View.GONE : View.VISIBLE);
            }
        }
        else{
            setAutoEmailsVisible(false);
        }
    }
    private boolean populateCartButtons(List<MraCartInfo> carts, int containerId){
        ViewGroup container = (ViewGroup)contentView.findViewById(containerId);
        // A missing container or an empty or null list returns false without clearing the
        // container, so buttons from an earlier call stay.
        if (container == null || carts==null || carts.size() == 0) {
            return false;
        }
        // populate runs again after every cart load: the buttons of the earlier call are replaced.
        container.removeAllViews();
        // The container becomes visible only when a non-null button is added, yet true is returned
        // for any non-empty list, even one whose entries are all null.
        for(int i=0;i<carts.size();i++){
            View cartButton = createCartButton(carts.get(i), container);
            if(cartButton!=null){
                container.addView(cartButton);
                container.setVisibility(View.VISIBLE);
            }
        }
        return true;
    }
    /**
     * Returns null for a null cart or container, and populateCartButtons skips that entry.
     */
    private View createCartButton(final MraCartInfo cart, ViewGroup container) {
        if (container == null || cart == null) {
            return null;
        }
        Context context = container.getContext();
        TextView cartButton = (TextView) View.inflate(context, LayoutRes.view_cart_button, null);
        int count = cart.getCount();
        // Value "Favorites" with count 3 gives "Favorites (3)"; a count of 0 or less leaves just
        // "Favorites".
        cartButton.setText(cart.getValue() + (count > 0 ? " (" + count + ")" : ""));
        cartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each tap starts a fresh task and overwrites cartLoadTask, so several loads can
                // run at once, but only the last stays reachable through the field.
                cartLoadTask = new CartLoadTask(cart);
                cartLoadTask.execute(cart);
                HsAnalytics.trackCategoryActionLabel("mls integration", "view contact cart", "from mls menu");

            }
        });
        return cartButton;
    }
    /**
     * Loads the ids of one cart in the background and hands them back on the main thread; an
     * exception is returned as the result instead of thrown.
     */
    class CartLoadTask extends AsyncTask<MraCartInfo, Void, Exception> {
        private List<String> results;
        private MraCartInfo cartInfo;

        public CartLoadTask(MraCartInfo cart){
            super();
            cartInfo = cart;
            // Starts as an empty list so results is set before doInBackground assigns it.
            results = new ArrayList<>();
        }
        @Override
        protected Exception doInBackground(MraCartInfo... args) {
            try {
                // Only args[0] is read; the cart given to the constructor is kept separately for
                // onPostExecute.
                results = MraApiRouter.getInstance().getCartIds(args[0]);
            } catch (Exception e) {
                return e;
            }
            return null;
        }
        @Override
        public void onPostExecute(Exception result) {
            // handleException gets the exception, or null on success, first; the view is
            // repopulated whether or not the load succeeded, and setException runs last.
            handleException(result);
            if(result==null && results!=null){
                onCartResultsLoaded(results, cartInfo);
            }
            populate(contact);
            setException(result);
        }

    }
    /**
     * A valid number that is not hidden is shown as the label, a space and the formatted number,
     * and a click opens the call-or-text dialog. Returns false when the button is shown and true
     * when it is hidden or absent; populate ignores the result.
     */
    private boolean bindPhoneButton(int id, String label, final String phone, boolean hideSensitive) {
        TextView phoneButton = (TextView) contentView.findViewById(id);
        if (phoneButton != null) {
            if (PhoneUtils.isValidPhoneNumber(phone, true) && !hideSensitive) {
                String formattedPhone = PhoneUtils.formatPhoneNumber(phone);
                phoneButton.setText(label + " " + formattedPhone);
                phoneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getActivity() != null) {
                            // The number is formatted again at click time from the captured raw
                            // value.
                            String formattedPhone = PhoneUtils.formatPhoneNumber(phone);
                            PhoneUtils.showCallOrTextDialog(getActivity(), formattedPhone, null);
                        }
                    }
                });
                phoneButton.setVisibility(View.VISIBLE);
                return false;
            } else {
                phoneButton.setVisibility(View.GONE);
            }
        }
        return true;
    }
    /**
     * mlsNumbers must be non-null; an empty list only shows the no-properties toast, and only
     * while attached to an activity.
     */
    protected void onCartResultsLoaded(List<String> mlsNumbers, MraCartInfo cartInfo) {
        if (mlsNumbers.size() > 0) {
            Timber.d("Loaded " + mlsNumbers.size() + " properties");
            String cartName = cartInfo.getValue();
            if(!TextUtils.isEmpty(contact.getFirstName())){
                // With first name F and cart value "Favorites" the label becomes "F's Favorites";
                // an empty first name leaves the cart value unchanged.
                cartName = String.format("%s's %s", contact.getFirstName(), cartName);
            }
            // Saved-search and auto-email carts use the saved-searches preset, and every other
            // cart type uses the my-cart preset.
            FilterCriteria criteria = (cartInfo.getCartType() == MraCartInfo.CartType.SavedSearch || cartInfo.getCartType() == MraCartInfo.CartType.AutoEmail) ? SearchCriteriaPresets.savedSearches(cartName, mlsNumbers) : SearchCriteriaPresets.myCart(cartName, mlsNumbers);
            // The contact is set on the router before the criteria event is posted.
            MraApiRouter.getInstance().setContact(contact);
            PushEventBus.post(new AnnotationEvent(criteria));
        } else {
            showNoPropertiesToast();
        }
    }
}
