/*
 * Shows a credentials dialog whose labels, title, hint, error text and prefilled username come
 * from a JSON object. buildArguments copies the known keys into the fragment arguments, and
 * createDialogView reads them back through getArgument, applying each non-empty value to its view.
 * After validation, the login button calls attemptLogin, which shows the button's loading state
 * and passes the username and password to the CredentialsListener. The dialog does no login
 * itself.
 */
package com.aldevex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.activities.ListingDetailsActionActivity;
import com.aldevex.config.BrandConfig;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.LinkSpan;
import com.aldevex.widgets.ProgressButton;

public class MlsAccountFragment extends BaseDialogFragment {
    public static final String TAG = MlsAccountFragment.class.getSimpleName();
    protected TextView usernameField;
    protected TextView passwordField;
    /**
     * Set in createDialogView; attemptLogin switches it to its loading label.
     */
    protected ProgressButton loginButton;
    /**
     * Receives the entered credentials from attemptLogin; while null they go nowhere.
     */
    private CredentialsListener listener;
    private TextView errorText;

    /**
     * Receives the entered ID and password as Strings; checking them is left to the implementer.
     */
    public interface CredentialsListener {
        public void onCredentials(String mlsId, String password);
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    /**
     * Copies the seven known keys from the JSON into a Bundle under the same names, skipping
     * absent keys and JSON nulls. Any other key is ignored, and a null object gives an empty
     * Bundle.
     */
    protected static Bundle buildArguments(JsonObject json) {
        Bundle args = new Bundle();
        if (json != null) {
            if (json.has("hint-text")) {
                JsonElement hintText = json.get("hint-text");
                if (!hintText.isJsonNull()) {
                    args.putString("hint-text", hintText.getAsString());
                }
            }
            if (json.has("password-label")) {
                JsonElement hintText = json.get("password-label");
                if (!hintText.isJsonNull()) {
                    args.putString("password-label", hintText.getAsString());
                }
            }
            if (json.has("username-label")) {
                JsonElement hintText = json.get("username-label");
                if (!hintText.isJsonNull()) {
                    args.putString("username-label", hintText.getAsString());
                }
            }
            if (json.has("username")) {
                JsonElement hintText = json.get("username");
                if (!hintText.isJsonNull()) {
                    args.putString("username", hintText.getAsString());
                }
            }
            if (json.has("log-in-label")) {
                JsonElement hintText = json.get("log-in-label");
                if (!hintText.isJsonNull()) {
                    args.putString("log-in-label", hintText.getAsString());
                }
            }
            if (json.has("title")) {
                JsonElement hintText = json.get("title");
                if (!hintText.isJsonNull()) {
                    args.putString("title", hintText.getAsString());
                }
            }
            if (json.has("error-message")) {
                JsonElement hintText = json.get("error-message");
                if (!hintText.isJsonNull()) {
                    args.putString("error-message", hintText.getAsString());
                }
            }
        }
        return args;
    }

    /**
     * The arguments are built once here; createDialogView reads them back by the same key names.
     */
    public static MlsAccountFragment newInstance(JsonObject json) {
        MlsAccountFragment fragment = new MlsAccountFragment();
        fragment.setArguments(buildArguments(json));
        return fragment;
    }

    /**
     * Returns "" for a missing key when arguments exist, and null when there are none. Callers
     * test with TextUtils.isEmpty, which treats both as unset.
     */
    private String getArgument(String key) {
        Bundle args = getArguments();
        return args != null ? args.getString(key, "") : null;
    }

    /**
     * Hides the keyboard through the password field, with no delay.
     */
    public void hideKeyboard() {
        ViewUtils.toggleKeyboardDelayed(getActivity(), passwordField, false, 0);
    }

    /**
     * Builds its messages from the fields' current hints in upper case, so labels from
     * username-label or password-label show up in them. An empty hint falls back to "MLS ID" or
     * "password". For example, a hint of "Agent ID" with a blank username gives "Enter your AGENT
     * ID". It returns true when either field is null.
     */
    boolean validateInput() {
        if (usernameField != null && passwordField != null) {
            CharSequence userChars = usernameField.getText();
            CharSequence passwordChars = passwordField.getText();
            String userText = usernameField.getHint().toString().toUpperCase();
            if (TextUtils.isEmpty(userText)) {
                userText = "MLS ID";
            }
            String passText = passwordField.getHint().toString().toUpperCase();
            if (TextUtils.isEmpty(passText)) {
                passText = "password";
            }
            // Blank MLS ID and password
            if (TextUtils.isEmpty(userChars) && TextUtils.isEmpty(passwordChars)) {
                // With both fields blank, each field gets its own watcher but the single message
                // is set on the username field only.
                final String errorMessage = String.format("Enter your %s and %s", userText, passText);
                ViewUtils.attachErrorWatcher(ViewUtils.ErrorType.Generic, errorText, usernameField);
                ViewUtils.attachErrorWatcher(ViewUtils.ErrorType.Generic, errorText, passwordField);
                ViewUtils.setErrorMessage(errorMessage, errorText, usernameField);
                return false;
            }
            // Blank MLS ID
            else if (TextUtils.isEmpty(userChars)) {
                final String errorMessage = String.format("Enter your %s", userText);
                ViewUtils.attachErrorWatcher(ViewUtils.ErrorType.Generic, errorText, usernameField);
                ViewUtils.setErrorMessage(errorMessage, errorText, usernameField);
                return false;
            }
            // Blank password
            else if (TextUtils.isEmpty(passwordChars)) {
                final String errorMessage = String.format("Enter a %s", passText);
                ViewUtils.attachErrorWatcher(ViewUtils.ErrorType.Generic, errorText, passwordField);
                ViewUtils.setErrorMessage(errorMessage, errorText, passwordField);
                return false;
            }
        }
        return true;
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    @Override
    protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.fragment_mls_account, container, false);
        if (view != null) {
            // The password hint view keeps its layout visibility unless a non-empty hint-text
            // argument makes it visible.
            String text = getArgument("hint-text");
            TextView passwordHint = (TextView) view.findViewById(ViewIds.password_hint_text);
            if (passwordHint != null && !TextUtils.isEmpty(text)) {
                passwordHint.setVisibility(View.VISIBLE);
                passwordHint.setText(text);
            }
            // Set dialog title
            TextView titleText = (TextView) view.findViewById(ViewIds.fragment_title);
            String titleName = getArgument("title");
            if (titleText != null && !TextUtils.isEmpty(titleName)) {
                titleText.setText(titleName);
            }
            // Set error message
            errorText = (TextView) view.findViewById(ViewIds.error_text);
            // An error-message argument is shown as soon as the dialog opens.
            String errorTextValue = getArgument("error-message");
            if (errorText != null && !TextUtils.isEmpty(errorTextValue)) {
                errorText.setText(errorTextValue);
                errorText.setVisibility(View.VISIBLE);
            }
            usernameField = (TextView) view.findViewById(ViewIds.mls_id_field);
            if (usernameField != null) {
                String userText = getArgument("username-label");
                // Label arguments replace the layout hints, and validateInput uses those hints in
                // its messages.
                if (!TextUtils.isEmpty(userText)) {
                    usernameField.setHint(userText);
                }
                String userValue = getArgument("username");
                if (!TextUtils.isEmpty(userValue)) {
                    usernameField.setText(userValue);
                }
            }
            passwordField = (TextView) view.findViewById(ViewIds.password_field);
            String passText = getArgument("password-label");
            if (passwordField != null && !TextUtils.isEmpty(passText)) {
                passwordField.setHint(passText);
            }

            loginButton = (ProgressButton) view.findViewById(ViewIds.login_button);
            if (loginButton != null) {
                String loginText = getArgument("log-in-label");
                if (!TextUtils.isEmpty(loginText)) {
                    loginButton.setText(loginText);
                }
                loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The null fallbacks give empty strings, so attemptLogin always has
                        // non-null values to call toString on.
                        if (validateInput()) {
                            CharSequence username = usernameField != null ? usernameField.getText() : "";
                            CharSequence password = passwordField != null ? passwordField.getText() : "";

                            attemptLogin(username, password);
                        }
                    }
                });
            }

            TextView termsConditionsTextLink = (TextView) view.findViewById(ViewIds.terms_conditions_text_and_link);
            String termsUrl = BrandConfig.getInstance().getString("mraTermsOfUseUrl");
            String brand = BrandConfig.getInstance().getBrandName();

            if (termsConditionsTextLink != null) {
                // With no terms URL in the brand config the line is hidden; otherwise a tap on the
                // link opens the URL in ListingDetailsActionActivity.
                if (termsUrl != null) {
                    CharSequence text1 = ViewUtils.linkifyHtml(
                            getString(StringResources.mls_login_terms_and_link_text, brand, termsUrl),
                            new LinkSpan.LinkClickListener() {
                                @Override
                                public void onLinkClick(String url) {
                                    Intent i = new Intent(getActivity(), ListingDetailsActionActivity.class);
                                    i.putExtra("widgetAction", new WidgetActionEvent(new Action(url)));
                                    startActivity(i);
                                }
                            }
                    );

                    termsConditionsTextLink.setText(text1);
                    termsConditionsTextLink.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    termsConditionsTextLink.setVisibility(View.GONE);
                }
            }
            // Opens the keyboard on the username field after a 500 ms delay.
            ViewUtils.toggleKeyboardDelayed(getActivity(), usernameField, true, 500);
        }

        return view;
    }

    public void setCredentialsListener(CredentialsListener listener) {
        this.listener = listener;
    }

    /**
     * Returns at once if the fragment's view has been destroyed. Otherwise it shows the loading
     * label and passes both values to the listener as Strings.
     */
    void attemptLogin(CharSequence username, CharSequence password) {
        if (getView() == null) {
            return; // Bail out if the view is gone
        }
        if (loginButton != null) {
            loginButton.setLoadingState(true, getString(StringResources.checking_your_credentials));
        }

        if (listener != null) {
            listener.onCredentials(username.toString(), password.toString());
        }
    }
}
