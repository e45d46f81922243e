/*
 * Shows a login dialog that takes an email and password, checks that neither is blank, and signs
 * in through AccountState on a background AsyncTask. A tap on the login button runs validateInput,
 * then attemptLogin, which starts a LoginTask. The task puts the shared login button into its
 * loading state, logs in, clears that state and then tells the LoginListener of success or shows a
 * message dialog. Fragment arguments can prefill the username, hide the forgot-password button,
 * show an opening error and show or hide the title.
 */
package com.aldevex.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.ViewIds;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.account.AccountState;
import com.aldevex.activities.ListingDetailsActionActivity;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.LinkSpan;
import com.aldevex.widgets.ProgressButton;

import java.io.IOException;

public class LoginFragment extends BaseDialogFragment {
    public static final String TAG = LoginFragment.class.getSimpleName();
    protected TextView usernameField;
    protected TextView passwordField;
    /**
     * Receives login results and forgot-password taps; every call site checks it for null, so with
     * no listener set those events are dropped.
     */
    protected LoginListener listener;
    private TextView errorText;
    private ProgressButton loginButton;

    /**
     * Callbacks from this dialog to its host: onLoginSuccess comes from LoginTask's SUCCESS
     * branch, onChatRequired from its NO_CHAT branch and onForgotPassword from the forgot-password
     * button.
     */
    public interface LoginListener {
        public void onLoginSuccess();

        public void onChatRequired(OnBoardingAction pendingAction);

        public void onForgotPassword();
    }

    @Override
    public int getTitleResId() {
        return StringResources.login;
    }

    /**
     * Gives LoginTask, and subclasses, the button whose loading state they drive; null until
     * createDialogView has run, or if the layout has no login button.
     */
    protected ProgressButton getLoginButton() {
        return loginButton;
    }

    /**
     * Returns true only when both fields exist and hold text, and false before the view is built.
     * Any blank field gets an error watcher and a message naming what is missing; for example, an
     * empty email with a filled password shows "ENTER AN EMAIL" on the username field alone.
     */
    protected boolean validateInput() {
        if (usernameField != null && passwordField != null) {
            boolean usernameBlank = TextUtils.isEmpty(usernameField.getText());
            boolean passwordBlank = TextUtils.isEmpty(passwordField.getText());

            if (usernameBlank || passwordBlank) {
                if (usernameBlank && passwordBlank) {
                    ViewUtils.attachErrorWatcher(ViewUtils.ErrorType.Generic, errorText, usernameField, passwordField);
                    ViewUtils.setErrorMessage("ENTER AN EMAIL AND PASSWORD", errorText, usernameField, passwordField);
                } else if (usernameBlank) {
                    ViewUtils.attachErrorWatcher(ViewUtils.ErrorType.Generic, errorText, usernameField);
                    ViewUtils.setErrorMessage("ENTER AN EMAIL", errorText, usernameField);
                } else {
                    ViewUtils.attachErrorWatcher(ViewUtils.ErrorType.Generic, errorText, passwordField);
                    ViewUtils.setErrorMessage("ENTER A PASSWORD", errorText, passwordField);
                }

                return false;
            }

            return true;
        }
        return false;
    }

    /**
     * Inflates the layout and caches the fields and button that validation and the task use. It
     * then applies the optional arguments extra_hideForgotPassword, username,
     * extra_showErrorMessage and extra_showTitle.
     */
    @Override
    protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(LayoutRes.fragment_login, container, false);
        if (content != null) {
            errorText = (TextView) content.findViewById(ViewIds.error_text);

            usernameField = (TextView) content.findViewById(ViewIds.username_field);
            passwordField = (TextView) content.findViewById(ViewIds.password_field);

            View forgotPwdBtn = content.findViewById(ViewIds.forgot_password_button);
            if (forgotPwdBtn != null) {
                // With extra_hideForgotPassword set to true the button is hidden and gets no click
                // listener, so onForgotPassword cannot fire from it.
                if (getArguments() != null && getArguments().getBoolean("extra_hideForgotPassword")) {
                    forgotPwdBtn.setVisibility(View.GONE);
                } else {
                    forgotPwdBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onForgotPassword();
                            }
                        }
                    });
                }
            }

            loginButton = (ProgressButton) content.findViewById(ViewIds.login_button);
            if (loginButton != null) {
                loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A true result from validateInput already means both fields are non-null.
                        // A false result leaves its error message on screen and starts no task.
                        if (validateInput() && usernameField != null) {
                            CharSequence username = usernameField.getText();
                            CharSequence password = passwordField.getText();

                            attemptLogin(username, password);
                        }
                    }
                });
            }

            // setUsername also moves focus to the password field, so with a prefilled email the
            // user can type the password straight away.
            if (getArguments() != null) {
                setUsername(getArguments().getString("username"));
                if (getArguments().getBoolean("extra_showErrorMessage")) {
                    ViewUtils.setErrorMessage("Email and/or password not correct", errorText);
                }
            }

            // Update title and text
            TextView title = (TextView) content.findViewById(ViewIds.fragment_title);
            // The title is shown only when the key is present and true; a missing key and a false
            // value both hide it.
            if (getArguments() != null && getArguments().containsKey("extra_showTitle")) {
                if (getArguments().getBoolean("extra_showTitle"))
                    title.setVisibility(View.VISIBLE);
                else
                    title.setVisibility(View.GONE);
            } else {
                title.setVisibility(View.GONE);
            }

            TextView termsConditionsTextLink = (TextView) content.findViewById(ViewIds.terms_conditions_text_and_link);
            String termsUrl = BrandConfig.getInstance().getString("mraTermsOfUseUrl");
            String brand = BrandConfig.getInstance().getBrandName();

            if (termsConditionsTextLink != null) {
                // With no terms URL in the brand config, the terms line is hidden instead of being
                // shown without a link.
                if (termsUrl != null) {
                    CharSequence text = ViewUtils.linkifyHtml(
                            getString(StringResources.mls_login_terms_and_link_text, brand, termsUrl),
                            new LinkSpan.LinkClickListener() {
                                @Override
                                public void onLinkClick(String url) {
                                    // A tap on the terms link opens the URL inside the app through
                                    // ListingDetailsActionActivity, wrapped as a widget action.
                                    Intent i = new Intent(getActivity(), ListingDetailsActionActivity.class);
                                    i.putExtra("widgetAction", new WidgetActionEvent(new Action(url)));
                                    startActivity(i);
                                }
                            }
                    );

                    termsConditionsTextLink.setText(text);
                    // LinkMovementMethod is needed for the spans in the linkified text to respond
                    // to taps.
                    termsConditionsTextLink.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    termsConditionsTextLink.setVisibility(View.GONE);
                }
            }
        }

        return content;
    }



    /**
     * Shows or hides the soft keyboard through the username field, with no delay.
     */
    public void setKeyboardShown(boolean shown) {
        ViewUtils.toggleKeyboardDelayed(getActivity(), usernameField, shown, 0);
    }

    /**
     * Fields that are still null are skipped, so a call before createDialogView changes nothing.
     */
    public void setUsername(String username) {
        if (usernameField != null) {
            usernameField.setText(username);
        }

        if (passwordField != null) {
            passwordField.requestFocus();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Opens the keyboard as soon as the dialog's view exists.
        setKeyboardShown(true);
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    public void setLoginListener(LoginListener listener) {
        this.listener = listener;
    }

    /**
     * Result of a LoginTask, chosen in doInBackground and dispatched in onPostExecute.
     */
    private enum LoginState {
        BAD_CREDENTIALS,
        NO_CHAT,
        SUCCESS
    }

    /**
     * Runs AccountState.login off the main thread. The button is fetched once at construction, so
     * onPreExecute and onPostExecute work on the same instance.
     */
    class LoginTask extends AsyncTask<CharSequence, Void, LoginState> {

        private ProgressButton progressButton;
        /**
         * Exception caught in doInBackground, kept so onPostExecute can show its message.
         */
        private Exception loginError;
        private OnBoardingAction pendingAction;

        LoginTask() {
            progressButton = getLoginButton();
        }

        @Override
        protected LoginState doInBackground(CharSequence... params) {
            try {
                // params[0] is the username and params[1] the password, in the order attemptLogin
                // passes them to execute.
                String username = params[0].toString();
                String password = params[1].toString();

                AccountState accState = AccountState.getInstance();
                // If login returns without throwing, the result is SUCCESS. An IOException or
                // AldeVexException is stored and the result becomes BAD_CREDENTIALS.
                accState.login(username, password);
                return LoginState.SUCCESS;
            } catch (IOException e) {
                loginError = e;
            } catch (AldeVexException e) {
                loginError = e;
            }

            return LoginState.BAD_CREDENTIALS;
        }

        @Override
        public void onPreExecute() {
            // Runs on the main thread before doInBackground: switches the button to the "checking
            // credentials" label and hides the keyboard.
            progressButton.setLoadingState(true, getString(StringResources.checking_your_credentials));
            setKeyboardShown(false);
        }

        @Override
        public void onPostExecute(LoginState result) {
            if (progressButton != null) {
                // The loading state is cleared before the cancel check, so a cancelled task still
                // restores the button.
                progressButton.setIsLoading(false);
            }

            if (isCancelled()) {
                return;
            }

            switch (result) {
                case SUCCESS:
                    if (listener != null) {
                        listener.onLoginSuccess();
                    }
                    break;
                case BAD_CREDENTIALS:
                    String message = "The email and password didn't match an account. Please try again.";
                    // For BAD_CREDENTIALS the dialog shows the caught exception's message; the
                    // fixed text is used only if no such exception was saved.
                    if (loginError instanceof AldeVexException || loginError instanceof IOException) {
                        message = loginError.getMessage();
                    }
                    showMessageDialog("Oh no!", message, false);
                    break;
                case NO_CHAT:
                    if (listener != null) {
                        listener.onChatRequired(pendingAction);
                    }
                    break;
            }
        }
    }

    /**
     * Each call builds a new LoginTask because an AsyncTask instance can run only once; subclasses
     * can override this to log in another way.
     */
    protected void attemptLogin(CharSequence username, CharSequence password) {
        new LoginTask().execute(username, password);
    }
}
