/*
 * Shows a login dialog that checks a username and password against MraApiRouter on a background
 * LoginTask. On success it stores the credentials through CredentialStore and sets up a
 * fingerprint or security PIN step. createDialogView wires the fields, the login button and an
 * optional terms link, and the button starts LoginTask. LoginTask's onPostExecute either closes
 * the dialog and calls the listener's refresh, or clears the stored password and key and calls
 * showError. The fragment is retained across recreation, so loginTask and listener outlive a
 * rebuilt view, and rootView is the view that LoginTask and showError write to.
 */
package com.aldevex.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.activities.ListingDetailsActionActivity;
import com.aldevex.apis.MraApiRouter;
import com.aldevex.auth.AuthCallback;
import com.aldevex.auth.dialog.CredentialStore;
import com.aldevex.auth.dialog.FingerprintHelper;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.exceptions.UnauthorizedException;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.models.AgentInfo;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.LinkSpan;
import com.aldevex.widgets.ProgressButton;

import java.io.IOException;

public class MlsAuthenticationFragment extends BaseDialogFragment {
    public static final String TAG = MlsAuthenticationFragment.class.getSimpleName();

    protected AuthCallback listener;

    protected LoginTask loginTask;

    /**
     * Builds the dialog as a resizing alert dialog that is retained across configuration changes.
     * The listener is held in a field, not in the arguments, so it carries over only with the
     * retained instance.
     */
    public static MlsAuthenticationFragment newInstance(AuthCallback listener) {
        MlsAuthenticationFragment authFragment = new MlsAuthenticationFragment();
        authFragment.setAdjustResize(true);
        authFragment.setAlertDialog(true);
        authFragment.setRetainInstance(true);
        authFragment.setListener(listener);
        return authFragment;
    }

    @Override
    public int getTitleResId() {
        return StringResources.mls_login_title;
    }

    protected View rootView;

    @Override
    protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragment_mls_authentication, container, /*addToParent*/false);
        if (rootView != null) {
            String username = CredentialStore.getSavedUsername();

            final EditText usernameField = (EditText) rootView.findViewById(ViewIds.username);
            // A saved username is filled in and the field is disabled, so only the password can be
            // typed; with no saved name the field stays editable.
            if (usernameField != null && !TextUtils.isEmpty(username)) {
                usernameField.setText(username);
                usernameField.setEnabled(false);
            }

            final EditText passwordField = (EditText) rootView.findViewById(ViewIds.password);

            final ProgressButton loginButton = (ProgressButton) rootView.findViewById(ViewIds.login_button);
            if (loginButton != null) {
                // When a LoginTask from before the view was rebuilt is still held and
                // cancelIfRunning returns true, the task is pointed at the newly inflated button
                // and that button is put in its loading state.
                if (TaskUtils.cancelIfRunning(loginTask, /*mayInterruptIfRunning*/ false)) {
                    loginTask.button = loginButton;
                    loginButton.setLoadingState(/*loading*/true, "Checking credentials...");
                }

                loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String identity = getTextFromView(usernameField);
                        String credential = getTextFromView(passwordField);

                        // If either field is missing or blank, the tap does nothing.
                        // getTextFromView returns null for a missing view, and TextUtils.isEmpty
                        // treats null as empty too.
                        boolean empty = TextUtils.isEmpty(identity) || TextUtils.isEmpty(credential);
                        if (!empty) {
                            loginTask = new LoginTask(loginButton);
                            // The array order, identity then credential, is the order
                            // doInBackground reads it back as username and password.
                            loginTask.execute(new String[]{identity, credential});
                        }
                    }
                });
            }

            TextView termsAndConditionsLink = (TextView) rootView.findViewById(ViewIds.terms_conditions_text_and_link);

            // With no configured terms URL, the terms text is hidden rather than shown with no
            // link.
            String bmsTermsAndConditionsLink = BrandConfig.getInstance().getConfigString("mraTermsOfUseUrl");
            String brandName = BrandConfig.getInstance().getBrandName();

            if (termsAndConditionsLink != null) {
                if (bmsTermsAndConditionsLink != null) {
                    String text = getString(StringResources.mls_login_terms_and_link_text, brandName, bmsTermsAndConditionsLink);
                    termsAndConditionsLink.setText(ViewUtils.linkifyHtml(text, new LinkSpan.LinkClickListener() {
                        @Override
                        public void onLinkClick(String url) {
                            // A tapped link is not opened directly; its URL is wrapped in an
                            // Action and a WidgetActionEvent and passed to
                            // ListingDetailsActionActivity under the "widgetAction" extra.
                            Intent intent = new Intent(getActivity(), ListingDetailsActionActivity.class);
                            WidgetActionEvent event = new WidgetActionEvent(new Action(url));

                            intent.putExtra("widgetAction", event);
                            startActivity(intent);
                        }
                    }));

                    termsAndConditionsLink.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    termsAndConditionsLink.setVisibility(View.GONE);
                }
            }
        }

        return rootView;

    }

    protected void showError(String errorMessage) {
        if (rootView != null) {
            TextView passwordField = (TextView) rootView.findViewById(ViewIds.password);
            TextView errorTextView = (TextView) rootView.findViewById(ViewIds.error_text);

            if (errorTextView != null && passwordField != null) {
                passwordField.setText("");
                // A null message falls back to the generic wrong-password text, for example after
                // an IOException or when the agent ID is "0". The password field is cleared before
                // the message is shown.
                errorMessage = (errorMessage == null) ? "Incorrect password" : errorMessage;
                ViewUtils.setErrorMessage(errorMessage, errorTextView);
                ViewUtils.attachErrorWatcher(ViewUtils.ErrorType.Generic, errorTextView, passwordField);
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Cancelling the dialog, for example with the back key, tells the listener to finish its
        // selection.
        if (listener != null) {
            listener.finishSelection();
        }
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    public void setListener(AuthCallback listener) {
        this.listener = listener;
    }

    /**
     * Returns null, not an empty string, when the view is missing or is not a TextView.
     */
    protected String getTextFromView(View view) {
        if (view != null && view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }

        return null;
    }

    /**
     * Non-static inner task, so its main-thread callbacks use the fragment's rootView, listener,
     * showError and closeDialog. username and password are kept on the task so that onPostExecute
     * can store them after a successful check.
     */
    class LoginTask extends AsyncTask<String, Void, AgentInfo> {
        private String errorMessage;
        private ProgressButton button;
        private String username;
        private String password;

        public LoginTask(ProgressButton button) {
            this.button = button;
        }

        @Override
        protected AgentInfo doInBackground(String... credentials) {
            AgentInfo info = null;

            try {
                username = credentials[0];
                password = credentials[1];
                info = MraApiRouter.getInstance().getAgentInfo(username, password);
            } catch (UnauthorizedException uex) {
                errorMessage = "Incorrect password";
                uex.printStackTrace();
            } catch (AldeVexException mex) {
                errorMessage = mex.getMessage();
                mex.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            return info;
        }

        @Override
        protected void onPreExecute() {
            if (button != null) {
                button.setLoadingState(/*loading*/true, "Checking credentials...");
            }
        }

        @Override
        protected void onPostExecute(AgentInfo info) {
            // The loading state ends before the result is checked, so the button is usable again
            // after a failed attempt.
            if (button != null) {
                button.setIsLoading(false);
            }

            // A returned record still counts as a failure when its agent ID is the string "0". For
            // example, info with agent ID "0" takes the else branch even though no exception was
            // thrown.
            boolean success = (info != null && !"0".equals(info.getAgentID()));
            if (success) {
                KeyboardUtils.hideKeyboard(rootView);
                // Credentials are saved only after a successful check, and before the fingerprint
                // and PIN checks below read CredentialStore.
                CredentialStore.recordLastLogin();
                CredentialStore.getInstance().setPassword(password);
                CredentialStore.saveUsername(username);
                boolean fingerprintSaved = CredentialStore.hasSavedFingerPrint();
                boolean securityPinSet = CredentialStore.hasSecurityPin();

                // The first matching branch wins. With no saved fingerprint, API 23 or later, and
                // FingerprintHelper reporting fingerprint available, fingerprint is enabled.
                // Otherwise a missing PIN opens the PIN setup dialog. Otherwise the existing PIN
                // is marked inactive and the session restored.
                if (!fingerprintSaved && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && FingerprintHelper.isFingerprintAvailable()) {
                    CredentialStore.enableFingerprint();
                    CredentialStore.restoreSession();
                } else if (!securityPinSet) {
                    // The PIN dialog gets no callback, and the listener below is refreshed right
                    // away, before any PIN is entered.
                    MlsSecurityPinFragment pin = MlsSecurityPinFragment.newInstance((AuthCallback) null);
                    FragmentNavigator.showDialog(getFragmentManager(), pin);
                } else {
                    CredentialStore.setSecurityPinInactive(true);
                    CredentialStore.restoreSession();
                }

                if (listener != null) {
                    listener.refresh();
                }

                closeDialog();
            } else {
                // A failed attempt removes any stored password and key before the error is shown.
                CredentialStore.clearPasswordAndKey();
                showError(errorMessage);
            }
        }
    }
}
