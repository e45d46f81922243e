/*
 * Lets the user create, edit or delete a contact through MraApiRouter from a dialog form.
 * newInstance puts the contact and an add flag into the arguments, and onCreate reads both back.
 * createDialogView inflates the form, fills it in when editing, and wires the save and delete
 * buttons. Both buttons go through submitContact, which validates the trimmed fields and then
 * starts a ContactSaveTask. The task makes the API call off the main thread. On the main thread it
 * then reports errors, updates the contact screens and the list, and hands the outcome to the base
 * class through setException and setRetrievedObject.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.MraApiRouter;
import com.aldevex.events.PushEventBus;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.ViewIds;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.util.PhoneUtils;
import com.aldevex.views.ContactMenuOption;

public class EditContactFragment extends BaseApiDialogFragment<IMraContact> {
    
    public static final String TAG = EditContactFragment.class.getSimpleName();
    
    /**
     * Comes from the arguments in onCreate and may be null when adding. It prefills the form and
     * supplies the id that update and delete calls use.
     */
    protected IMraContact contact;
    
    /**
     * True when creating a new contact. It picks the title, decides whether the form is prefilled
     * and the delete button shown, and makes the task call createContact instead of upsertContact.
     */
    protected boolean addContact;
    
    /**
     * The single save or delete task for this fragment. A running task is cancelled before a new
     * one starts and again in onStop.
     */
    protected ContactSaveTask saveTask;
    
    /**
     * Set in createDialogView. Every field helper below looks views up through it, so none of them
     * may run before the view is inflated.
     */
    private View rootView;
    
    public static EditContactFragment newInstance(IMraContact contact) {
        
        EditContactFragment fragment = new EditContactFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.aldevex.CONTACT", contact);
        // A contact that is null or has an empty id counts as new, so a contact with id "" opens
        // in add mode with an empty form.
        args.putBoolean("add_contact", contact == null || TextUtils.isEmpty(contact.getId()));
        fragment.setArguments(args);
        return fragment;
    }
    
    private void setTextById(int viewId, String textValue) {
        
        TextView textView = (TextView) rootView.findViewById(viewId);
        // Fields missing from the layout are skipped without error.
        if (textView != null) textView.setText(textValue);
    }
    
    private void setFieldError(int viewId, String error) {
        
        TextInputLayout inputLayout = (TextInputLayout) rootView.findViewById(viewId);
        if (inputLayout != null) {
            // A null error turns the error display off as well as clearing the message, which is
            // how clearFieldError resets a field.
            inputLayout.setErrorEnabled(error != null);
            inputLayout.setError(error);
        }
    }
    
    private String getFieldText(int viewId) {
        
        TextView textView = (TextView) rootView.findViewById(viewId);
        // Input is trimmed, and a missing view gives "", so a field holding only spaces fails the
        // required-name checks.
        return textView != null && textView.getText() != null ? 
            textView.getText().toString().trim() : "";
    }
    
    private boolean isValidEmailField(String email) {
        
        //an email address is mandatory only when the default API is enabled
        if (MraApiRouter.getInstance().isDefaultEnabled()) return EmailValidator.isValid(email);
        else return TextUtils.isEmpty(email) || EmailValidator.isValid(email);
    }
    
    private boolean isNotEmpty(String field) {
        
        return !TextUtils.isEmpty(field);
    }
    
    private boolean isValidPhoneField(String phone) {
        
        // A blank phone is allowed. Only non-empty values go to PhoneUtils for checking.
        return TextUtils.isEmpty(phone) || PhoneUtils.isValidPhoneNumber(phone, true);
    }
    
    @Override
    public int getDefaultThemeId() {
        
        return ViewIds.user_account_fragment_container;
    }

    @Override
    public int getTitleResId() {
        
        // Reads the add flag from the arguments directly, so the title does not depend on onCreate
        // having already set the field.
        if (getArguments() != null) this.addContact = 
            getArguments().getBoolean("add_contact");
        return addContact ? StringResources.contact_add_agent : StringResources.contact_edit_agent;
    }
    
    @Override
    public void finishSelection() {
        
        // Selection is finished by posting SELECT_DEFAULT on the event bus, not by acting on this
        // fragment.
        PushEventBus.post(ContactMenuOption.SELECT_DEFAULT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);  
        
        if (getArguments() != null) {
            
            this.contact = getArguments().getParcelable("com.aldevex.CONTACT");
            this.addContact = getArguments().getBoolean("add_contact");
        }
    }
    
    @Override
    public void onStop() {
        
        super.onStop();
        
        // A cancelled task only dismisses its progress dialog in onCancelled, so leaving the
        // screen mid-save skips all navigation.
        TaskUtils.cancelIfRunning(saveTask, true);
        KeyboardUtils.hideKeyboard(rootView);
    }
    
    @Override
    public String getDialogTag() {
        
        return TAG;
    }
    
    /**
     * Every field is read before the mode is checked, because the delete confirmation also needs
     * the first and last name for its message.
     */
    protected void submitContact(String id, boolean deleteMode) {
        
        String firstName = getFieldText(ViewIds.first_name_field);
        String lastName = getFieldText(ViewIds.last_name_field);
        String email = getFieldText(ViewIds.email_field);
        String phoneHome = getFieldText(ViewIds.phone_home_field);
        String phoneWork = getFieldText(ViewIds.phone_work_field);
        String phoneCell = getFieldText(ViewIds.phone_cell_field);
        
        KeyboardUtils.hideKeyboard(rootView);
        // Cancelling here means two saves or deletes never run at the same time from this
        // fragment.
        TaskUtils.cancelIfRunning(saveTask, true);
        
        //show a delete confirmation alert
        if (deleteMode) {
            
            // A delete needs confirmation. The task is created only when Confirm is pressed, and
            // Cancel leaves everything unchanged.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Delete Contact?");
            builder.setMessage("Are you sure you want to delete " + 
                firstName + " " + lastName + " from your contacts list? This action cannot be undone.");
            builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    
                    saveTask = new ContactSaveTask(id, true);
                    // No parameters are passed, because doInBackground reads none in delete mode.
                    saveTask.execute();
                    HsAnalytics.trackCategoryAction("mls integration", "delete contact");
                }
            });
            builder.setNegativeButton("Cancel", null);
            builder.show();
        }
        else {
            
            // Each check sets or clears its own field error instead of returning early, so every
            // invalid field is marked in one pass.
            boolean cancel = false;
            
            if (!isNotEmpty(firstName)) {
                
                setFieldError(ViewIds.first_name_wrapper, "First name is required");
                cancel = true;
            }
            else clearFieldError(ViewIds.first_name_wrapper);
            
            if (!isNotEmpty(lastName)) {
                
                setFieldError(ViewIds.last_name_wrapper, "Last name is required");
                cancel = true;
            }
            else clearFieldError(ViewIds.last_name_wrapper);
            
            if (!isValidEmailField(email)) {
                
                setFieldError(ViewIds.email_wrapper, "Email address isn't valid");
                cancel = true;
            }
            else clearFieldError(ViewIds.email_wrapper);
            
            // Set only by phone fields that passed validation and are not empty. For example, home
            // "" with an invalid work number and a valid cell number gives hasPhone true from the
            // cell, while cancel is already true from the work field.
            boolean hasPhone = false;
            
            if (!isValidPhoneField(phoneHome)) {
                
                setFieldError(ViewIds.phone_home_wrapper, "Phone number isn't valid");
                cancel = true;
            }
            else {
                
                hasPhone |= !TextUtils.isEmpty(phoneHome);
                clearFieldError(ViewIds.phone_home_wrapper);
            }
            
            if (!isValidPhoneField(phoneWork)) {
                
                setFieldError(ViewIds.phone_work_wrapper, "Phone number isn't valid");
                cancel = true;
            }
            else {
                
                hasPhone |= !TextUtils.isEmpty(phoneWork);
                clearFieldError(ViewIds.phone_work_wrapper);
            }
            
            if (!isValidPhoneField(phoneCell)) {
                
                setFieldError(ViewIds.phone_cell_wrapper, "Phone number isn't valid");
                cancel = true;
            }
            else {
                
                hasPhone |= !TextUtils.isEmpty(phoneCell);
                clearFieldError(ViewIds.phone_cell_wrapper);
            }
            
            // The phone requirement applies only when the Matrix API is available. It appears as a
            // general message, not as a field error.
            if (!hasPhone && MraApiRouter.getInstance().hasMatrixApi()) {
                
                showErrorMessage(
                    "At least one phone number is required to add a new contact.", 
                    false
                );
                cancel = true;
            }
            
            // The argument order must match the indices read in doInBackground: 0 first name, 1
            // last name, 2 email, 3 home, 4 work, 5 cell.
            if (!cancel) {
                
                //create a new task to save this contact
                saveTask = new ContactSaveTask(id, false);
                
                //start the new save task with the new contact parameters
                saveTask.execute(firstName, lastName, email, 
                    phoneHome, phoneWork, phoneCell);
            }
        }
    }
    
    private void clearFieldError(int viewId) {
        
        setFieldError(viewId, null);
    }
    
    @Override
    public void openContacts() {
        
        showAuthDialog(this);
    }
    
    @Override
    public void refresh() {
                
        // Resubmits the current form as a save, never a delete. The id here is null when there is
        // no contact, while createDialogView passes "".
        String id = contact != null ? contact.getId() : null;
        submitContact(id, false);
    }

    @Override
    protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        rootView = inflater.inflate(LayoutRes.fragment_edit_contact, container, false);
        
        // Captured once for both click handlers. For new contacts the value is unused, since
        // addContact sends the save to createContact.
        final String id = contact != null ? contact.getId() : "";
        
        if (contact != null && !addContact) {
            
            setTextById(ViewIds.first_name_field, contact.getFirstName());
            setTextById(ViewIds.last_name_field, contact.getLastName());
            setTextById(ViewIds.email_field, contact.getEmailAddress());
            setTextById(ViewIds.phone_home_field, contact.getPrimaryPhone());
            setTextById(ViewIds.phone_work_field, contact.getOfficePhone());
            setTextById(ViewIds.phone_cell_field, contact.getCellPhone());
        }
        
        TextView titleView = (TextView) rootView.findViewById(ViewIds.edit_contact_title);
        // Uses the same add flag as the dialog title, so the in-layout title matches it.
        if (titleView != null) titleView.setText(getTitleResId());
        
        View saveButton = rootView.findViewById(ViewIds.btn_save_contact);
        
        if (saveButton != null) saveButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                submitContact(id, false);
            }
        });
        
        //show delete button when editing an existing contact
        if (!addContact && MraApiRouter.getInstance().isRealtimeEnabled()) {
            
            View deleteButton = rootView.findViewById(ViewIds.btn_delete_contact);
            
            if (deleteButton != null) {
                
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        
                        //mark this as a delete request
                        submitContact(id, true);
                    }
                });
            }
        }
        
        return rootView;
    }
    
    /**
     * Returns any exception as its result instead of throwing it, so onPostExecute can deal with
     * it on the main thread. Uses the enclosing fragment's addContact to choose between create and
     * upsert.
     */
    class ContactSaveTask extends AsyncTask<String, Void, Exception> {

        private String contactId;
        
        private boolean deleteMode = false;
        
        /**
         * Set only by create or upsert, so it stays null after a delete and null is passed to
         * setRetrievedObject.
         */
        private IMraContact savedContact;
        
        private ProgressDialog progressDialog;
        
        public ContactSaveTask(String contactId, boolean deleteMode) {

            this.contactId = contactId;
            this.deleteMode = deleteMode;
        }
        
        @Override
        protected Exception doInBackground(String... params) {

            try {
                
                MraApiRouter apiRouter = MraApiRouter.getInstance();
                
                if (deleteMode) apiRouter.deleteContact(contactId);
                else {
                    
                    String firstName = params[0];
                    String lastName = params[1];
                    String emailAddress = params[2];
                    // Phone numbers are formatted just before sending. The raw text was only
                    // validated.
                    String phoneHome = PhoneUtils.formatPhoneNumber(params[3]);
                    String phoneWork = PhoneUtils.formatPhoneNumber(params[4]);
                    String phoneCell = PhoneUtils.formatPhoneNumber(params[5]);
                    
                    if (addContact) {
                        
                        savedContact = apiRouter.createContact(firstName, 
                            lastName, emailAddress, phoneHome, phoneWork, phoneCell);
                        
                        HsAnalytics.trackCategoryAction("mls integration", "add contact");
                    }
                    else {
                        
                        savedContact = apiRouter.upsertContact(contactId, firstName, 
                            lastName, emailAddress, phoneHome, phoneWork, phoneCell);
                        
                        HsAnalytics.trackCategoryAction("mls integration", "edit contact");
                    }
                }
            }
            catch (Exception e) {
                
                return e;
            }
            
            return null;
        }
        
        @Override
        protected void onPreExecute() {
            
            // The dialog is shown only while the fragment is attached, which is why each later
            // dismiss checks for null.
            if (getActivity() != null) progressDialog = ProgressDialog.show(getActivity(), "", 
                getResourceString(deleteMode ? StringResources.deleting_contact : StringResources.saving_contact));
        }
        
        @Override
        protected void onCancelled(Exception result) {
            
            if (progressDialog != null) progressDialog.dismiss();
        }
        
        @Override
        protected void onPostExecute(Exception result) {
            
            if (progressDialog != null) progressDialog.dismiss();
            
            // Errors are reported first. The navigation below runs only when the call succeeded.
            handleException(result);
            
            // On success, add mode dismisses this dialog, and edit mode removes the stacked
            // contact detail screens. Then the contacts list is updated and a details screen is
            // shown for the saved contact. After a delete, the contact screens are removed and
            // the list is loaded again.
            if (result == null) {
                
                FragmentManager manager = getFragmentManager();
                
                if (addContact) onErrorDismissed();
                
                else {
                
                    //clear all previous contact details fragments
                    FragmentNavigator.popToTag(manager, ContactDetailsFragment.TAG);
                }
                
                //find the MyContactsFragment in the back stack and try to update it
                MyContactsFragment contactsFragment = (MyContactsFragment) FragmentNavigator
                    .findFragment(manager, MyContactsFragment.TAG);
                
                if (deleteMode) {
                    
                    //reload the list without the deleted contact
                    if (contactsFragment != null) contactsFragment.refresh();
                }
                else {
                    
                    // Updates the list only if it is still on the back stack. The details screen
                    // is then opened for the contact the API returned.
                    if (contactsFragment != null) contactsFragment.updateAdapterContact(savedContact);
                   
                    //update the UI for the new or edited contact
                    FragmentNavigator.showDialogWithTransition(manager, 
                        ContactDetailsFragment.newInstance(savedContact, false));
                }
            }
            
            // Runs on failure too, so the base class always holds the latest exception and result.
            setException(result);
            setRetrievedObject(savedContact);
        }
    }
}
