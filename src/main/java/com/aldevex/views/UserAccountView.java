/*
 * A FrameLayout that inflates the contact and account screen, sends contact-form submissions in
 * the background, and cross-fades between the contact form and the account fragment container when
 * a menu option is shown. Visibility drives its state. Becoming visible applies any menu option
 * saved by state restore and fills the form footer from stored agent details or the brand's agency
 * number. Hiding clears the menu selection and closes the sending dialog. The progressDialog field
 * is shared by the send task, the visibility handler and save/restore, where a non-null value is
 * saved as a send in progress.
 */
package com.aldevex.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.aldevex.BaseApplication;
import com.aldevex.DrawableRes;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.PushEventBus;
import com.aldevex.http.ContactUsWebService;
import com.aldevex.util.ViewUtils;

public class UserAccountView extends FrameLayout implements ContactFormView.OnSubmitListener {

    /**
     * Target view for every account-related option and for SELECT_DEFAULT in showMenuOption; it is
     * only looked up, never cast.
     */
    private View userAccountFragment;
    ContactFormView contactForm;
    private ContactMenuView contactMenu;
    /**
     * Non-null while a sending dialog is on screen; onSaveInstanceState turns this into isSending.
     */
    ProgressDialog progressDialog;

    /**
     * Set only by onRestoreInstanceState and consumed, then cleared, by the next
     * refreshContactState.
     */
    private ContactMenuOption pendingOption;
    private ContactMenuOption lastOption;

    /**
     * Both shorter constructors pass -1 as defStyle to the three-argument one, which does all the
     * inflation.
     */
    public UserAccountView(Context context) {
        this(context, null, -1);
    }

    public UserAccountView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, -1);
    }

    public UserAccountView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflates with this view as parent, so the findViewById calls below search the inflated
        // children.
        FrameLayout.inflate(context, LayoutRes.view_user_account, this);

        userAccountFragment      = findViewById(ViewIds.user_account_fragment_container);

        contactMenu = (ContactMenuView) findViewById(ViewIds.contact_info_view);
        contactForm = (ContactFormView) findViewById(ViewIds.contact_form);

        if (contactForm != null) {
            // Registers this view so onSubmit receives the entered name, email and message.
            contactForm.setContactFormListener(this);
        }

        ImageView logo = (ImageView) findViewById(ViewIds.logo);
        if (logo != null) {
            // A config value of 0 means no branded logo. It then tries logo_contact, and if
            // loading it throws or yields null, falls back to the generic logo.
            int brandedLogo = BrandConfig.getInstance().getIntegerValue("mraContactLogo");
            if (brandedLogo != 0) {
                logo.setImageResource(brandedLogo);
            } else {
                Drawable d = null;
                try {
                    d = ContextCompat.getDrawable(getContext(), DrawableRes.logo_contact);
                } catch (Exception e) {
                }
                logo.setImageDrawable(d != null ? d : ContextCompat.getDrawable(getContext(), DrawableRes.logo));
            }
        }
    }

    public void selectMenuOption(ContactMenuOption option) {
        if (contactMenu != null) {
            contactMenu.activateOption(option);
        }
    }

    /**
     * Forwards to the menu's selectOption rather than activateOption; it does nothing when the
     * layout has no menu.
     */
    public void clearMenuOption(ContactMenuOption option) {
        if (contactMenu != null) {
            contactMenu.selectOption(option);
        }
    }

    /**
     * Runs on every non-VISIBLE visibility change. Nulling the field after dismissal makes a later
     * save report isSending as false.
     */
    private void dismissSendingDialog() {
        resetContactMenu();

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /*
      When we become visible again, we restore our state.
     */
    private void refreshContactState() {
        // A restored option is only selected on the menu, not activated, and it takes precedence
        // over lastOption.
        if (pendingOption != null) {
            if (contactMenu != null) {
                contactMenu.selectOption(pendingOption);
            }
            pendingOption = null;
        } else {
            selectMenuOption(lastOption);
            lastOption = null;
        }

        SharedPreferences prefs = getContext().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
        String role = prefs.getString("role", "");

        // The footer is changed only for non-agent roles; a missing role reads as "" and counts as
        // non-agent. A stored agentId makes it use agentName and agentPhoneNumber, and otherwise
        // the brand's agency number.
        if (!"agent".equals(role)) {

            if (!TextUtils.isEmpty(prefs.getString("agentId", ""))) {

                String name = prefs.getString("agentName", "");
                String phone = prefs.getString("agentPhoneNumber", "");
                showBrandedAgent(name, phone);
            } else if (contactForm != null) {
                setPhoneNumber(BrandConfig.getInstance().getString("AgencyPhoneNumber"));
            }
        }
    }

    /**
     * Padding is added to the existing top padding, not set, so two calls with 10 raise each
     * view's top padding by 20.
     */
    public void setContentPadding(int padding) {

        View contactOptions = findViewById(ViewIds.contact_options);
        if (contactOptions != null) {
            contactOptions.setPadding(contactOptions.getPaddingLeft(), contactOptions.getPaddingTop() + padding, contactOptions.getPaddingRight(), contactOptions.getPaddingBottom());
        }

        View containers = findViewById(ViewIds.view_containers);
        if (containers != null) {
            containers.setPadding(containers.getPaddingLeft(), containers.getPaddingTop() + padding, containers.getPaddingRight(), containers.getPaddingBottom());
        }
    }

    protected void setPhoneNumber(String number) {

        if (contactForm != null) {
            contactForm.setPhoneNumber(number);
        }
    }

    protected void showBrandedAgent(String name, String cellPhone) {

        // The name is substituted into the branded template with String.format. An empty name, or
        // a layout without the form, falls back to the generic footer.
        if (contactForm != null && !TextUtils.isEmpty(name)) {
            String template = getResources().getString(StringResources.have_questions_branded_agent);
            String wording = String.format(template, name);
            contactForm.setFooterText(wording, cellPhone);
        } else {
            showHaveQuestions();
        }
    }

    public void showHaveQuestions() {

        String wording = getResources().getString(StringResources.have_questions);
        String phoneNumber = BrandConfig.getInstance().getString("AgencyPhoneNumber");
        contactForm.setFooterText(wording, phoneNumber);
    }

    public void showAgentContact() {

        // Reads the application's preferences, which are fetched differently from the "APP_PREFS"
        // lookup in refreshContactState.
        SharedPreferences prefs = BaseApplication.getPreferences();
        String name = prefs.getString("agentName", "");
        if (!TextUtils.isEmpty(name)) {
            String cellPhone = prefs.getString("agentCellPhone", "");
            String primaryPhone = prefs.getString("agentPhoneNumber", "");

            boolean preferPrimaryPhone = BrandConfig.getInstance().getBoolean("mraAgentBrandUsePrimaryPhone");
            String number;

            // When the flag is true, the primary phone is used unless it is empty; otherwise the
            // cell phone is used unless it is empty. For example, with the cell empty and the
            // primary set, both modes pick the primary.
            if (preferPrimaryPhone) {
                number = TextUtils.isEmpty(primaryPhone) ? cellPhone : primaryPhone;
            } else {
                number = !TextUtils.isEmpty(cellPhone) ? cellPhone : primaryPhone;
            }

            showBrandedAgent(name, number);
        } else {
            showHaveQuestions();
        }
    }

    public void resetContactMenu() {

        if (contactMenu != null) {
            contactMenu.clearSelection();
        }
    }

    /**
     * Every call with VISIBLE, even a repeated one, reruns refreshContactState; GONE and INVISIBLE
     * both dismiss the sending dialog.
     */
    @Override
    public void setVisibility(int visibility) {

        super.setVisibility(visibility);

        if (visibility == VISIBLE) {
            refreshContactState();
        } else {
            dismissSendingDialog();
        }
    }

    @Override
    public void onSubmit(String name, String email, String message) {
        // TextUtils.isEmpty only checks for null or zero length, so fields containing only spaces
        // pass and are sent.
        if (!TextUtils.isEmpty(name)
                && !TextUtils.isEmpty(email)
                && !TextUtils.isEmpty(message)) {
            new SendMessageTask(getContext()).execute(name, email, message);
        } else {
            AlertDialog dialog =
                    new AlertDialog.Builder(getContext())
                            .setTitle(StringResources.incomplete_form)
                            .setMessage(StringResources.all_fields_required)
                            .setNeutralButton(StringResources.ok, null)
                            .create();

            dialog.show();
        }
    }

    public void setMyAccountMenu(boolean myAccount) {
        if (contactMenu != null) {
            contactMenu.setMyAccountMenu(myAccount);
        }
    }

    public void showMenuOption(ContactMenuOption option) {

        View view = null;

        // ContactUs maps to the form, the listed account options and SELECT_DEFAULT map to the
        // fragment container, and any other option is posted on the event bus with no target view.
        switch (option) {
            case ContactUs:
                view = contactForm;
                break;
            case MyContacts:
            case AgentRoster:
            case HiddenListings:
            case MlsCarts:
            case Favorites:
            case SavedSearches:
            case EditableSavedSearches:
            case BookAShowing:
            case MortgageCalculator:
            case FindAnAgent:
            case ShareApp:
                view = userAccountFragment;
                break;
            // The menu's selection is cleared and then activateOption is called with null.
            case SELECT_DEFAULT:
                view = userAccountFragment;

                if (contactMenu != null) {
                    contactMenu.clearSelection();
                    contactMenu.activateOption(null);
                }
                break;
            default:
                PushEventBus.post(option);
                break;
        }

        ViewGroup containers = (ViewGroup) findViewById(ViewIds.view_containers);

        View currentView = null;

        // The first visible child of the containers group is taken as the view currently on
        // screen.
        if (containers != null) {
            for (int i = 0; i < containers.getChildCount(); i++) {
                View v = containers.getChildAt(i);
                if (v.getVisibility() == VISIBLE) {
                    currentView = v;
                    break;
                }
            }
        }

        // Cross-fades only when the target differs; otherwise it just makes sure the
        // already-current target is visible.
        if (currentView != view) {
            ViewUtils.crossFadeViews(currentView, view);
        } else {
            if (view != null) {
                view.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * onPreExecute shows a non-cancelable dialog, doInBackground calls the web service with the
     * parameters in name, email, message order, and onPostExecute closes the dialog and reports
     * the result.
     */
    class SendMessageTask extends AsyncTask<String, Void, Boolean> {
        private Context context;

        public SendMessageTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            ContactUsWebService service = new ContactUsWebService();

            Boolean success = false;
            try {
                success = service.sendContactMessage(params[0], params[1], params[2]);
            } catch (Exception e) {
                success = false;
            }
            return success;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(context, "", context.getResources().getString(StringResources.sending_message));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The dialog may already be gone if the view was hidden during the send, because
            // dismissSendingDialog nulls the field.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (context != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                if (success) {
                    // Only a successful send clears the form, so a failed message stays in place
                    // for another try.
                    if (contactForm != null) {
                        contactForm.resetForm();
                    }
                    builder.setTitle(StringResources.thank_you)
                            .setMessage("Thank you for sending us a message!");

                } else {
                    builder.setTitle(StringResources.error)
                            .setMessage(StringResources.there_was_an_error_sending_your_message);
                }
                builder.setNeutralButton(StringResources.close,
                        null);

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * writeToParcel and the Parcel constructor must keep the same order: three ints for the
     * visibility and sending flags, then the serialized option.
     */
    static class ViewSavedState extends BaseSavedState {
        boolean isFormVisible;
        boolean isMenuVisible;
        boolean isSending;
        ContactMenuOption selectedMenuOption;

        ViewSavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // Booleans are stored as 1 or 0, and the reader treats only 1 as true.
            out.writeInt(isFormVisible ? 1 : 0);
            out.writeInt(isMenuVisible ? 1 : 0);
            out.writeInt(isSending ? 1 : 0);
            out.writeSerializable(selectedMenuOption);
        }

        public static final Creator<ViewSavedState> CREATOR = new Creator<ViewSavedState>() {
            public ViewSavedState createFromParcel(Parcel in) {
                return new ViewSavedState(in);
            }

            public ViewSavedState[] newArray(int size) {
                return new ViewSavedState[size];
            }
        };

        protected ViewSavedState(Parcel parcel) {
            super(parcel);

            isFormVisible = parcel.readInt() == 1;
            isMenuVisible = parcel.readInt() == 1;

            isSending = parcel.readInt() == 1;

            selectedMenuOption = (ContactMenuOption) parcel.readSerializable();
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {

        // State not produced by onSaveInstanceState goes to the superclass unchanged.
        if (!(state instanceof ViewSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        ViewSavedState savedState = (ViewSavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        // The dialog is recreated for display only; the original task is not restarted, so it is
        // cancelable by the user, and hiding the view also dismisses it.
        if (savedState.isSending) {
            progressDialog = ProgressDialog.show(getContext(), "", getResources().getString(StringResources.sending_message), true, true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            progressDialog = null;
                        }
                    });
        }

        if (contactForm != null) {
            // The form's visibility is restored as VISIBLE or GONE only; an INVISIBLE form comes
            // back as GONE.
            contactForm.setVisibility(savedState.isFormVisible ? View.VISIBLE : View.GONE);
        }

        if (contactMenu != null) {

            // The saved option is not applied here. It waits in pendingOption until the next
            // setVisibility(VISIBLE).
            contactMenu.clearSelection();

            pendingOption = savedState.selectedMenuOption;
            contactMenu.setVisibility(savedState.isMenuVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        ViewSavedState ss = new ViewSavedState(superState);

        ss.isFormVisible = contactForm != null && contactForm.getVisibility() == VISIBLE;

        if (contactMenu != null) {
            ss.selectedMenuOption = contactMenu.getSelectedButtonType();
            ss.isMenuVisible = contactMenu.getVisibility() == VISIBLE;
        }

        // This is also true for the display-only dialog created on restore, so the sending state
        // carries over to later saves until that dialog is dismissed or cancelled.
        ss.isSending = progressDialog != null;

        return ss;
    }
}
