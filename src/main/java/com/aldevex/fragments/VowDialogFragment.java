/*
 * Dialog that walks a signed-in user to a valid VOW account and reports the outcome as a
 * VowAccountEvent on PushEventBus. On creation it restores the last next-step message, shows the
 * login buttons when no session exists, or, when there is a session but no valid VOW account,
 * starts RegistrationTask, which logs in with credentials from the APP_PREFS preferences. A clean
 * login leads to ensureAccount. Depending on the account and brand settings, ensureAccount reports
 * success, closes the dialog, asks for terms through VowTermsOfUseFragment before sending the
 * verification email, or shows the next-step message. EmailVerificationTask sends the verification
 * request and shows a confirmation or an error, and cancelling stops both tasks and reports
 * failure.
 */
package com.aldevex.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.FilterCriteria;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.PushEventBus;
import com.aldevex.events.VowAccountEvent;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.LoginWebService;
import com.aldevex.http.VowRequestWebService;
import com.aldevex.models.Login;
import com.aldevex.models.ResponseStatus;
import com.aldevex.listingstate.SessionManager;
import com.aldevex.util.AccountUtils;
import com.aldevex.widgets.ProgressTextView;

import java.io.IOException;

public class VowDialogFragment extends AccountDialogFragment {

    /**
     * Set in onCreate. startRegistration and sendVerificationEmail read credentials from it, so
     * they can't run before onCreate.
     */
    protected SharedPreferences prefs;
    protected RegistrationTask registrationTask;
    protected EmailVerificationTask emailTask;

    private VowAccountEvent accountEvent;

    /**
     * The last message shown in the next-steps panel and whether resend was offered; 0 means none
     * yet. Because the instance is retained, these survive a configuration change and
     * createDialogView redraws the panel from them.
     */
    private int messageResId = 0;
    private boolean resendEnabled;

    public static VowDialogFragment newInstance(VowAccountEvent accountEvent) {
        VowDialogFragment fragment = new VowDialogFragment();
        Bundle args = new Bundle();

        args.putParcelable("eventObject", accountEvent);

        fragment.setArguments(args);
        // Retaining keeps this instance, its running tasks and the saved message across
        // configuration changes.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public int getTitleResId() {
        return StringResources.vow_login_title;
    }

    /**
     * The event is optional; finishWithResult creates a default one when it is still null.
     */
    @Override
    protected void loadEvent() {
        if (getArguments() != null) {
            Bundle args = getArguments();
            accountEvent = args.getParcelable("eventObject");
        }
    }

    @Override
    public void onCancelClicked() {
        finishWithResult(false);
    }

    /**
     * A sign-in from this dialog is followed by the VOW account check; the login prompt's own
     * handling needs its account event, which this dialog does not load.
     */
    @Override
    public void onLoginResult(boolean receivedLogin, boolean wasSignIn) {
        startRegistration();
    }

    /**
     * The email is preferred as the login name: if email is "", the stored username is used
     * instead. Empty strings are passed when nothing is stored.
     */
    protected void startRegistration() {
        String email = prefs.getString("email", "");
        String username = (TextUtils.isEmpty(email)) ? prefs.getString("username", "") : email;
        String password = prefs.getString("password", "");

        registrationTask = new RegistrationTask();
        registrationTask.execute(username, password);
    }

    /**
     * Swaps the login area for the next-steps panel, skipping each view that the layout lacks.
     * With no view, nothing is recorded, so the message is not restored later.
     */
    protected void showNextSteps(boolean enableResend, int resId) {
        if (view == null) {
            return;
        }

        View nextStepsContainer = view.findViewById(ViewIds.vow_next_steps_container);
        if (nextStepsContainer != null) {
            nextStepsContainer.setVisibility(View.VISIBLE);
        }

        View loginContainer = view.findViewById(ViewIds.vow_login_register_container);
        if (loginContainer != null) {
            loginContainer.setVisibility(View.GONE);
        }

        View resend = view.findViewById(ViewIds.btn_vow_resend_email);
        if (resend != null) {
            resend.setVisibility(enableResend ? View.VISIBLE : View.GONE);
        }

        TextView nextStepText = (TextView) view.findViewById(ViewIds.vow_next_step_text);
        if (nextStepText != null) {
            nextStepText.setText(resId);
        }

        messageResId = resId;
        resendEnabled = enableResend;
    }

    /**
     * The text is set even when hiding. Showing hides both other panels, but hiding restores
     * neither, so callers follow up with next steps or an error.
     */
    protected void showProgress(boolean isShowing, int resId) {
        if (view == null || getActivity() == null) {
            return;
        }

        ProgressTextView loadingTextView = (ProgressTextView) view.findViewById(ViewIds.vow_request_loading);
        if (loadingTextView != null) {
            loadingTextView.setVisibility(isShowing ? View.VISIBLE : View.GONE);
            loadingTextView.setText(getResourceString(resId));
        }

        if (isShowing) {
            View nextStepsContainer = view.findViewById(ViewIds.vow_next_steps_container);
            if (nextStepsContainer != null) {
                nextStepsContainer.setVisibility(View.GONE);
            }

            View loginContainer = view.findViewById(ViewIds.vow_login_register_container);
            if (loginContainer != null) {
                loginContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reports the result on the loaded event, or on a new one with null criteria, and then calls
     * onErrorDismissed, the same call the okay button makes.
     */
    protected void finishWithResult(boolean success) {

        if (accountEvent == null) {
            accountEvent = new VowAccountEvent((FilterCriteria) null);
        }
        // 0 reports success, 1 reports failure or cancellation
        accountEvent.setType(!success ? 1 : 0);
        PushEventBus.post(accountEvent);

        onErrorDismissed();
    }

    /**
     * Uses the same credential choice as startRegistration; showMessage picks which message
     * follows a successful request.
     */
    protected void sendVerificationEmail(boolean showMessage) {
        String email = prefs.getString("email", "");
        String username = (TextUtils.isEmpty(email)) ? prefs.getString("username", "") : email;
        String password = prefs.getString("password", "");

        emailTask = new EmailVerificationTask(showMessage);
        emailTask.execute(username, password);
    }

    protected void showNextStepMessage(boolean descOnly) {
        // The flag toggles the resend email button
        showNextSteps(descOnly, StringResources.vow_next_step_text);
    }

    protected void showCheckingStatus(boolean isShowing) {
        showProgress(isShowing, StringResources.vow_checking_account_status);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancel running tasks before reporting the result
        if (registrationTask != null) {
            // cancel(true) interrupts the worker, and AsyncTask then skips onPostExecute, so a
            // dismissed dialog gets no panel update or follow-up call.
            registrationTask.cancel(true);
        }

        if (emailTask != null) {
            emailTask.cancel(true);
        }

        finishWithResult(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same private preferences file that VowTermsOfUseFragment reads agentPhoneNumber
        // from.
        prefs = getActivity().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
    }

    @Override
    protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(LayoutRes.dialog_vow_login, container, false);

        // A saved message takes precedence over login state, so a recreated view shows where the
        // flow stopped instead of starting registration again. A logged-in user with a valid
        // account matches none of these branches, and the layout stays as inflated.
        if (view != null) {
            if (messageResId != 0) {
                showNextSteps(resendEnabled, messageResId);
            } else if (!SessionManager.isLoggedIn()) {
                bindButtons();
            } else if (!AccountUtils.isVowAccountValid()) {
                startRegistration();
            }

            // Bind buttons
            View resendEmailBtn = view.findViewById(ViewIds.btn_vow_resend_email);
            if (resendEmailBtn != null) {
                resendEmailBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendVerificationEmail(true);
                    }
                });
            }

            // Okay closes the dialog through onErrorDismissed without going through
            // finishWithResult, so no result event is posted here.
            View okayBtn = view.findViewById(ViewIds.btn_vow_okay);
            if (okayBtn != null) {
                okayBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onErrorDismissed();
                    }
                });
            }
        }

        return view;
    }

    /**
     * Validity is checked again here: a valid VOW account ends with success. RegistrationTask
     * passes false for both flags, so the terms dialog opens whenever the brand requires terms.
     */
    @Override
    public void ensureAccount(boolean activationCodeValid, boolean viewingAccountValid) {
        if (AccountUtils.isVowAccountValid()) {
            finishWithResult(true);
        } else {
            BrandConfig brand = BrandConfig.getInstance();

            // When mraShowRegistrationFinishedAlert is set, the dialog just closes and posts no
            // result event here.
            if (brand.getBoolean("mraShowRegistrationFinishedAlert")) {
                onErrorDismissed();
            } else {
                // Show the terms agreement first when the brand requires it
                if (brand.getBoolean("mraRequireTermsOnRegistration") && !viewingAccountValid) {
                    // The listener calls back into this instance: accepting sends the email and
                    // shows the sent message, while declining or cancelling also closes this
                    // dialog.
                    VowTermsOfUseFragment fragment = VowTermsOfUseFragment.newInstance(new VowTermsOfUseFragment.TermsOfUseListener() {
                        @Override
                        public void onAccepted() {
                            sendVerificationEmail(true);
                        }

                        @Override
                        public void onDeclined() {
                            // They stopped it, so close it all down
                            onErrorDismissed();
                        }

                        @Override
                        public void onCancelled() {
                            // They stopped it, so close it all down
                            onErrorDismissed();
                        }
                    });
                    // Shown through showDialog, so the terms dialog floats above this one instead
                    // of entering the back stack.
                    FragmentNavigator.showDialog(getFragmentManager(), fragment);
                } else {
                    showNextStepMessage(true);
                }
            }
        }
    }

    /**
     * Logs in with the stored credentials to check the account status
     */
    class RegistrationTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... strings) {
            String username = strings[0];
            String password = strings[1];
            LoginWebService ws;
            Login login;
            // Stays 0 only on success; a failure sets the message that onPostExecute shows.
            int resId = 0;

            try {
                ws = new LoginWebService();
                login = ws.login(username, password);

                // A null login is treated like a network failure.
                if (login == null) {
                    resId = StringResources.network_problem;
                } else if ("error".equals(login.getStatus())) {
                    // An "error" status is split on the text of the error message: "account
                    // already exists" gives the duplicate message, and any other text gives the
                    // generic check error.
                    if (login.getError().contains("account already exists")) {
                        resId = StringResources.vow_registration_duplicate;
                    } else {
                        resId = StringResources.vow_check_error;
                    }
                } else if ("success".equals(login.getStatus())) {
                    // Only "success" saves the session. Any other status leaves resId at 0 and so
                    // also reaches ensureAccount.
                    SessionManager.saveSession(username, password, login, true);
                }
            } catch (IOException | AldeVexException e) {
                e.printStackTrace();
                // Any I/O or app exception maps to the network message.
                resId = StringResources.network_problem;
            }

            return resId;
        }

        @Override
        protected void onPreExecute() {
            showCheckingStatus(true);
        }

        /**
         * Runs on the main thread. A result of 0 goes on to ensureAccount with both flags false;
         * anything else is a string resource shown as an error.
         */
        @Override
        protected void onPostExecute(Integer result) {
            showCheckingStatus(false);

            if (result != 0) {
                showErrorMessage(getResourceString(result), true);
            } else {
                ensureAccount(false, false);
            }

        }
    }

    /**
     * Sends a request for a validation email
     */
    class EmailVerificationTask extends AsyncTask<String, Void, Boolean> {

        private boolean showSentMessage;

        public EmailVerificationTask(boolean showSentMessage) {
            this.showSentMessage = showSentMessage;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            String username = strings[0];
            String password = strings[1];
            boolean wasSuccessful = false;

            VowRequestWebService ws = new VowRequestWebService();
            // response starts as a new ResponseStatus and keeps that value if the request throws,
            // so the check below decides the result in both cases.
            ResponseStatus response = new ResponseStatus();

            try {
                response = ws.requestVow(username, password);
            } catch (IOException | AldeVexException e) {
                e.printStackTrace();
            }

            // Success is a substring match, so "success" anywhere in the status counts. A null
            // response or a null status is a failure.
            if (response != null && response.getStatus() != null && response.getStatus().contains("success")) {
                wasSuccessful = true;
            }

            return wasSuccessful;
        }

        @Override
        protected void onPreExecute() {
            showProgress(true, StringResources.vow_sending_email);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Hides the same loading view that onPreExecute showed, since showProgress uses one
            // view for both tasks.
            showCheckingStatus(false);

            if (result) {
                // After an explicit send, the sent confirmation is shown; otherwise the general
                // next-step text is shown. Neither offers the resend button.
                if (showSentMessage) {
                    showNextSteps(false, StringResources.vow_email_sent_message);
                } else {
                    showNextStepMessage(false);
                }

                // Tracked only when the request succeeded.
                HsAnalytics.trackCategoryAction("account", "vow registration");
            } else {
                showErrorMessage(getResourceString(StringResources.vow_request_error), true);
            }
        }
    }
}
