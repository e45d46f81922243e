/*
 * Shows a registration form whose fields come from the brand configuration list, validates the
 * entries, optionally asks for terms acceptance, and posts them to the configured registration URL
 * on a background task. buildFields creates one input per configured field and records it in
 * inputLayouts by its URL parameter. collectFormData later walks the same configuration list and
 * reads those inputs back. A successful response saves session data to the "APP_PREFS"
 * preferences, and showResultDialog then shows a message or goes straight to autoLogin or
 * onRegistered. Typed values survive recreation through savedFormData, which must be restored
 * before the fields are built.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.aldevex.ViewIds;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.agent.AgentBranding;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.DisclaimerRequestedEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.events.UserAccountEvent;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.LocationWebService;
import com.aldevex.http.LoginWebService;
import com.aldevex.models.Login;
import com.aldevex.models.ResponseStatus;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.AccountUtils;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.util.PhoneUtils;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.LinkSpan;
import com.aldevex.widgets.ProgressButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import timber.log.Timber;

public class RegisterDialogFragment extends BaseDialogFragment {
    public static final String TAG = RegisterDialogFragment.class.getSimpleName();
    
    /**
     * Receives the result through ensureAccount when set. When null, onRegistered posts a
     * UserAccountEvent on PushEventBus instead, and submitForm never counts the registration as a
     * "vow" one.
     */
    protected AccountUtils.AccountListener listener;
    protected View rootView;
    protected BrandConfig config;
    /**
     * Values from the last successful collectFormData. The terms callback adds to this same map,
     * and the registration task later writes agentId into it.
     */
    protected HashMap<String, String>  formValues;

    protected RegistrationTask registrationTask;
    private LoginTask loginTask;
    protected ProgressButton registerButton;
    /**
     * Field text keyed by URL parameter. onSaveInstanceState fills it and createDialogView
     * replaces it on restore; buildFields copies any matching entry into the new input.
     */
    protected HashMap<String, String> savedFormData = new HashMap<>();
    /**
     * Inputs keyed by URL parameter, filled only by buildFields. A configured field missing from
     * this map is never read or submitted.
     */
    protected HashMap<String, TextInputLayout> inputLayouts = new HashMap<>();

    public static RegisterDialogFragment newInstance() {
        return createWithListener(null);
    }
    
    /**
     * Arguments are always an empty Bundle. Only when a listener is given is the instance
     * retained, so the listener object survives configuration changes instead of being lost with a
     * recreated fragment.
     */
    public static RegisterDialogFragment createWithListener(AccountUtils.AccountListener listener) {
        RegisterDialogFragment fragment = new RegisterDialogFragment();
        
        Bundle extras = new Bundle();
        fragment.setArguments(extras);
        
        if(listener != null) {
            fragment.setListener(listener);
            fragment.setRetainInstance(true);
            fragment.setAdjustResize(true);
        }
        
        return fragment;
    }
    
    /**
     * Returns the request parameters, or null after showing the first problem found. A field that
     * fails validateField is checked in configuration order, so the earliest bad field gets focus;
     * after that come mismatched passwords and a missing phone when one is required. The app,
     * market and agent_id parameters are always present, and the password_repeat value is read
     * only for comparison and never sent.
     */
    private HashMap<String, String> collectFormData() {
        boolean phoneFound = false;
        String password = null;
        String passwordRepeat = null;
        SharedPreferences prefs = getActivity().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
        
        HashMap<String, String> values = new HashMap<>();
        values.put("app", "android");
        values.put("market", String.valueOf(config.getIntegerValue("mraMarketNumber")));
        values.put("agent_id", prefs.getString("agentId", ""));
        
        ArrayList<Bundle> fields = config.getParcelableList("mraUserRegistrationFieldList");
        
        for(Bundle field : fields) {
            // Get the URL parameter name. If there is no URL parameter name, we can't
            // submit this field with the form.
            String urlParameter = field.getString("urlParameter");
            // Fields with no URL parameter have no input because buildFields skips them, so the
            // lookup returns null here and they are passed over.
            TextInputLayout input = inputLayouts.get(urlParameter);
            if(input == null || input.getEditText() == null) {
                continue;
            }
            TextView field1 = input.getEditText();

            String value = field1.getText().toString().trim();
            
            // Perform validation
            if(!validateField(field, input, value)) {
                // Give input focus so that the user knows where to fix
                field1.requestFocus();
                return null;
            }
            
            if(urlParameter != null) {
                if(urlParameter.equalsIgnoreCase("password")) {
                    password  = value;
                } else if(urlParameter.equalsIgnoreCase("password_repeat")) {
                    passwordRepeat = value;
                } else if(urlParameter.endsWith("phone") && value.length() > 0) {
                    phoneFound = true;
                }
                
                // If this is the password_repeat field, don't send to server.
                if(!urlParameter.equalsIgnoreCase("password_repeat")) {
                    values.put(urlParameter, value);
                }
            }
        }
        
        // Runs only when a password field exists. Example: password "abc123" with repeat "abc124"
        // shows the mismatch warning and returns null.
        if(password != null && !password.equals(passwordRepeat)) {
            showDialogResources(StringResources.warning, StringResources.passwords_do_not_match);
            return null;
        }

        if(config.getBooleanValue("mraRequireRegistrationPhone") && !phoneFound) {
            showDialogResources(StringResources.warning, StringResources.missing_phone);
            return null;
        }
 
        // Read again with a null default, so the stored value replaces agent_id only when it is
        // non-empty; otherwise the empty default put earlier stays.
        String agentId = prefs.getString("agentId", null);
        if(!TextUtils.isEmpty(agentId)) {
            values.put("agent_id", agentId);
        }
        
        return values;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        
        KeyboardUtils.hideKeyboard(rootView);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded here so it is ready before createDialogView reads the field list and terms URL
        // from it.
        config = BrandConfig.getInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Copies each input's current text into savedFormData so it is serialized under
        // "formData". createDialogView reads that back, and buildFields fills the new inputs from
        // it.
        for(Map.Entry<String, TextInputLayout> entry : inputLayouts.entrySet()) {
            TextInputLayout inputLayout = entry.getValue();
            if(inputLayout != null && inputLayout.getEditText() != null) {
                savedFormData.put(entry.getKey(), inputLayout.getEditText().getText().toString());
            }
        }

        outState.putSerializable("formData", savedFormData);
    }

    @Override
    public void onStop() {
        super.onStop();
        
        // Cancel pending registration and login tasks.
        TaskUtils.cancelIfRunning(registrationTask, true);
        // Both tasks are abandoned when the fragment stops. RegistrationTask's onCancelled resets
        // the button, while LoginTask has no cancel handler.
        TaskUtils.cancelIfRunning(loginTask, true);
    }
    
    @Override
    public String getDialogTag() {
        return TAG;
    }

    @Override
    public int getDefaultThemeId() {
        return ViewIds.user_account_fragment_container;
    }

    @Override
    public int getTitleResId() {
        return StringResources.register;
    }

    @Override
    public View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String termsUrl;
        
        // Every later step depends on this inflation; if it yields null, the method returns null
        // without building anything.
        rootView = inflater.inflate(LayoutRes.fragment_register, container, false);
        if (rootView != null) {
            // Restoring savedFormData here, before buildFields runs, is what lets recreated inputs
            // show the text saved in onSaveInstanceState.
            if(savedInstanceState != null) {
                // restore previous field data, if we have any
                savedFormData = (HashMap<String, String>) savedInstanceState.getSerializable("formData");
            }

            // When shown as an alert dialog, the layout's own header view is hidden.
            if(isAlertDialog()) {
                View headerView = rootView.findViewById(ViewIds.view_header);
                if(headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
            }

            // get list of registration fields, if there are any
            ArrayList<Bundle> fields = config.getParcelableList("mraUserRegistrationFieldList");
            if(fields != null) {
                buildFields(fields, rootView);
            }

            registerButton = (ProgressButton) rootView.findViewById(ViewIds.btn_register);
            if (registerButton != null) {
                registerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitForm();
                    }
                });
            }

            TextView termsTextView = (TextView) rootView.findViewById(ViewIds.terms_conditions_text_and_link);
            termsUrl = BrandConfig.getInstance().getStringValue("mraTermsOfUseUrl");
            String brandName = BrandConfig.getInstance().getBrandName();
            
            if(termsTextView != null) {
                if (termsUrl != null) {
                    // The formatted text receives the brand name and terms URL. The click listener
                    // makes a tap on the link post a DisclaimerRequestedEvent carrying the URL and
                    // the terms title, rather than opening the URL.
                    termsTextView.setText(ViewUtils.linkifyHtml(getString(StringResources.registration_terms_and_link_text, brandName, termsUrl), new LinkSpan.LinkClickListener() {
                        
                        
                        @Override
                        public void onLinkClick(String url) {
                            PushEventBus.post(new DisclaimerRequestedEvent(url, StringResources.terms_of_use));
                        }
                    }));
                    // Without LinkMovementMethod, the link spans in the text would not receive
                    // taps.
                    termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    
                } else {
                    // When no terms URL is configured, the terms line is hidden.
                    termsTextView.setVisibility(View.GONE);
                }
            }
        }
        
        return rootView;
    }

    /**
     * A validation failure ends here with no request. Otherwise registration waits for the terms
     * dialog when terms are required, or starts at once. The analytics event is recorded in both
     * cases, even if the terms are later declined.
     */
    protected void submitForm() {
        // get form values
        KeyboardUtils.hideKeyboard(rootView);
        formValues = collectFormData();
        if (formValues != null) {
            // Counts as a "vow" registration only when a listener is attached and a vow terms URL
            // is configured.
            boolean vow = listener != null && !TextUtils.isEmpty(config.getStringValue("mraVowTermsUrl"));
            
            if(config.getBooleanValue("mraRequireTermsOnRegistration")) {
                showTermsDialog();
            } else {
                submitRegistration(formValues);
            }
            HsAnalytics.trackCategoryAction("account", vow ? "vow registration" : "register");
            
        }
    }
    
    protected void showTermsDialog() {
        // Accepting adds termsofuse=1 to the already collected formValues and submits them.
        // Declining or cancelling submits nothing, and the button was never put into loading, so
        // the user can press Register again.
        VowTermsOfUseFragment dialogFragment = VowTermsOfUseFragment.newInstance(new VowTermsOfUseFragment.TermsOfUseListener()
        {
            @Override
            public void onAccepted() {
                formValues.put("termsofuse", "1");
                submitRegistration(formValues);
            }

            @Override
            public void onDeclined() {
            }

            @Override
            public void onCancelled() {
            }
        });

        FragmentNavigator.showDialogWithTransition(getFragmentManager(), dialogFragment);
    }

    /**
     * ORs the IME action that matches returnKey, ignoring case, into the existing options.
     * Example: "Next" adds IME_ACTION_NEXT; an unknown key such as "go" returns the options
     * unchanged.
     */
    protected int applyImeOptions(int imeOptions, String returnKey) {
        
        if(returnKey.equalsIgnoreCase("next")) {
            imeOptions |= EditorInfo.IME_ACTION_NEXT;
        } else if(returnKey.equalsIgnoreCase("done")) {
            imeOptions |= EditorInfo.IME_ACTION_DONE;
        } else if(returnKey.equalsIgnoreCase("search")) {
            imeOptions |= EditorInfo.IME_ACTION_SEARCH;
        } else if(returnKey.equalsIgnoreCase("send")) {
            imeOptions |= EditorInfo.IME_ACTION_SEND;
        }
        return imeOptions;
    }
    /**
     * Final step of every successful path. It stops the button spinner, then reports to the
     * listener (whether auto login was skipped and whether terms were required) or posts a
     * REGISTER/SUCCESSFUL event, and closes the dialog when it is an alert dialog.
     */
    protected void onRegistered(boolean skipAutoLogin) {
        if(registerButton != null) {
            registerButton.setIsLoading(false);
        }
        
        if(listener != null) {
            listener.ensureAccount(skipAutoLogin, config.getBooleanValue("mraRequireTermsOnRegistration"));
        } else {
            PushEventBus.post(new UserAccountEvent(UserAccountEvent.UserAccountAction.REGISTER, UserAccountEvent.UserAccountResult.SUCCESSFUL, skipAutoLogin));
        }

        // Close dialog.
        if(isAlertDialog()) {
            onErrorDismissed();
        }
    }
    
    protected boolean isValidPassword(String password) {
        // Whole-string match of 6 to 25 ASCII letters or digits. Example: "abc123" passes, while
        // "abc12" (5 characters) and "abc123!" fail.
        Pattern passwordPattern = Pattern.compile("[a-zA-Z0-9]{6,25}");
        Matcher matcher = passwordPattern.matcher(password);
        return matcher.matches();
    }
    protected boolean isValidZipCode(String zipCode) {
        // Exactly five digits, matched against the whole string. Example: "12345" passes, while
        // "1234" and "12345-6789" fail.
        Pattern zipCodePattern = Pattern.compile("[0-9]{5}");
        Matcher matcher = zipCodePattern.matcher(zipCode);
        return matcher.matches();
    }
    
    /**
     * Inflated without a parent so the caller can add it to the field list itself. The id and hint
     * come from the caller.
     */
    protected TextInputLayout createFieldLayout(int id, String hint) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        TextInputLayout inputLayout = (TextInputLayout) inflater.inflate(LayoutRes.view_text_input_layout, null, false);

        inputLayout.setHint(hint);
        inputLayout.setId(id);
        inputLayout.setSaveEnabled(true);
        return inputLayout;
    }
    
    /**
     * Walks the configured fields in order. For each field with a URL parameter it creates an
     * input, restores saved text, applies keyboard type and return key, and registers the input in
     * inputLayouts. If an inflated layout has no EditText, the method returns, so no later field
     * is built. Two fields with the same URL parameter both appear on screen, but only the later
     * one stays in inputLayouts.
     */
    protected void buildFields(ArrayList<Bundle> fields, View rootView) {
        ViewGroup fieldList = (ViewGroup) rootView.findViewById(ViewIds.registration_fields);
        for(int fieldIndex = 0; fieldIndex < fields.size(); fieldIndex++) {
            Bundle fieldData = fields.get(fieldIndex);
            
            // Get the URL parameter name. If there is no URL parameter name, we can't
            // submit this field with the form.
            String urlParameter = fieldData.getString("urlParameter");
            if(urlParameter == null) {
                continue;
            }
            
            String placeholderText = fieldData.getString("displayName");
            // Ids come from the position in the full list, starting at 1. A skipped entry at index
            // 1 therefore leaves the next field with id 3, not 2.
            TextInputLayout inputLayout = createFieldLayout(fieldIndex + 1, placeholderText);
            
            fieldList.addView(inputLayout);
            
            EditText editText = inputLayout.getEditText();
            if(editText == null) {
                return;
            }
            
            // If we have previous saved data for a field, restore it.
            if(savedFormData.containsKey(urlParameter)) {
                // Any text saved for this parameter replaces the empty field before the input type
                // is set.
                editText.setText(savedFormData.get(urlParameter));
            }
            
            String inputType = fieldData.getString("inputType");
            String autoCorrectType = fieldData.getString("autoCorrectType");
            String capType = fieldData.getString("capType");
            
            // Starts from the EditText's existing input type, so flags from the layout are kept
            // unless applyInputType clears them.
            editText.setInputType(applyInputType(editText.getInputType(), inputType, autoCorrectType, capType));

            String imeOptions = fieldData.getString("returnKeyType");
            if(imeOptions != null) {
                editText.setImeOptions(applyImeOptions(editText.getImeOptions(), imeOptions));
            }

            inputLayouts.put(urlParameter, inputLayout);
        }

    }
    
    /**
     * Chooses what follows a successful registration. With no server message, no vow instructions
     * and the finished alert disabled, nothing is shown: it logs in automatically unless
     * skipAutoLogin is set, and otherwise reports success directly. In every other case a
     * non-cancelable dialog appears, and only its OK button leads on to onRegistered; this path
     * never calls autoLogin.
     */
    protected void showResultDialog(String message, final boolean skipAutoLogin) {
        String postTitle = "", postMessage = "";
        String instructions = config.getStringValue("mraVowInstructionText");
        
        // Don't show an alert if we have no message and no instructions
        // and we're not set up to automatically show the
        // "registration complete" message.
        if(TextUtils.isEmpty(message)
                && TextUtils.isEmpty(instructions)
                && !config.getBooleanValue("mraShowRegistrationFinishedAlert")) {
            if(!skipAutoLogin) {
                autoLogin();
            } else {
                // Let whoever is listening know that registration finished successfully.
                onRegistered(skipAutoLogin);
            }
        } else {
            // A server message gives the activate-account title with that message. Otherwise,
            // instructions give the account-created title with the instructions. With neither, the
            // activate-account title and message resources are used.
            if(!TextUtils.isEmpty(message)) {
                postTitle = getResourceString(StringResources.activate_account_title);
                postMessage = message;
            } else {
                postTitle = getResourceString(StringResources.account_created_title);
                if(!TextUtils.isEmpty(instructions)) {
                    postMessage = instructions;
                } else {
                    postTitle = getResourceString(StringResources.activate_account_title);
                    postMessage = getResourceString(StringResources.activate_account_message);
                }
            }
            
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // setCancelable(false) leaves OK as the only way out, so onRegistered always runs
            // before this dialog goes away.
            AlertDialog dialog = builder.setTitle(postTitle)
                    .setMessage(postMessage)
                    .setCancelable(false)
                    .setNeutralButton(getResourceString(StringResources.ok), new DialogInterface.OnClickListener() {
    
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Let whoever is listening know that registration finished.
                    onRegistered(skipAutoLogin);
                }
            }).create();
            
            dialog.show();
        }
    }
    
    public void setListener(AccountUtils.AccountListener listener) {
        this.listener = listener;
    }
    /**
     * Builds an input type by ORing flags onto the existing value. The field type picks the class
     * and variation: null or "default" means plain text, and an unknown type adds nothing.
     * Auto-correct is cleared for null or "no" and set for "yes"; all capitalization flags are
     * cleared for null or "none". Example: ("email", null, "words") gives text class with email
     * variation, no auto-correct and word capitalization.
     */
    protected int applyInputType(int inputType, String fieldType, String autoCorrectType, String capType) {
        if(fieldType == null || fieldType.equalsIgnoreCase("default")) {
            inputType |= InputType.TYPE_CLASS_TEXT;
        } else if(fieldType.equalsIgnoreCase("email")) {
            inputType |= (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if(fieldType.equalsIgnoreCase("number")) {
            inputType |= InputType.TYPE_CLASS_NUMBER;
        } else if(fieldType.equalsIgnoreCase("name")) {
            inputType |= (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        } else if(fieldType.equalsIgnoreCase("password")) {
            inputType |= (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if(fieldType.equalsIgnoreCase("phone")) {
            inputType |= InputType.TYPE_CLASS_PHONE;
        }
        
        if(autoCorrectType == null || autoCorrectType.equalsIgnoreCase("no")) {
            inputType &= ~InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        } else if(autoCorrectType.equalsIgnoreCase("yes")) {
            inputType |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        }
        
        if(capType == null || capType.equalsIgnoreCase("none")) {
            inputType &= ~(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS 
                    | InputType.TYPE_TEXT_FLAG_CAP_WORDS 
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        } else if(capType.equalsIgnoreCase("words")) {
            inputType |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        } else if(capType.equalsIgnoreCase("sentences")) {
            inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }
        
        return inputType;
    }
    
    /**
     * Format checks run only on non-empty values, so an empty field passes them and is caught only
     * by the minimum length. getInt yields 0 when the key is absent, so such fields have no length
     * rule. Example: minValueLength 2 with an empty value shows the missing-field text followed by
     * the display name. A valid field has its error area disabled.
     */
    protected boolean validateField(Bundle field, TextInputLayout inputLayout, String value) {
        boolean valid = true;
        String errorMessage = null;

        String fieldName = field.getString("displayName");
        String validationRoutine = field.getString("validationRoutine");

        if(value.length() > 0 && validationRoutine != null) {
            // Validate the format here
            
            if("email".equalsIgnoreCase(validationRoutine)) {
                valid = EmailValidator.isValid(value);
                if(!valid) {
                    errorMessage = getResourceString(StringResources.invalid_email_address);
                }
            } else if("password".equalsIgnoreCase(validationRoutine)) {
                valid = isValidPassword(value);
                if(!valid) {
                    errorMessage = getResourceString(StringResources.invalid_password);
                }
            } else if("phone".equalsIgnoreCase(validationRoutine)) {
                // A phone value also passes when emailMatches accepts it together with the entered
                // email.
                valid = PhoneUtils.isValidPhoneNumber(value, false) 
                        || emailMatches(value);
                if(!valid) {
                    errorMessage = getResourceString(StringResources.invalid_phone);
                }
            } else if("zipcode".equalsIgnoreCase(validationRoutine)) {
                valid = isValidZipCode(value);
                if(!valid) {
                    errorMessage = getResourceString(StringResources.invalid_zip_code);
                }
            }
        }
        
        // Perform any post validation / miscellaneous validation here.
        
        // Check minimum field length.
        int minValueLength = field.getInt("minValueLength");
        if(valid && minValueLength > 0) {
            
            // Special handling for phone number in case registration phone is not set.
            // We always want to validate the value, only if it is has been set.
            if("phone".equalsIgnoreCase(validationRoutine) 
                    && !BrandConfig.getInstance().getBooleanValue("mraRequireRegistrationPhone")
                    && value.length() == 0) {
                // Phone number is not required, always default to valid.
                valid = true;
            } else {
                // Validate actual value length.
                valid = value.length() >= minValueLength;
            }
            
            if(!valid) {
                errorMessage = getResourceString(StringResources.missing_register_field) + " " + fieldName;
            }
        }
        
        if(!valid) {
            inputLayout.setError(errorMessage);
        } else {
            inputLayout.setErrorEnabled(false);
        }
        
        return valid;
    }

    /**
     * Puts the button in its loading state, then runs RegistrationTask. The task is kept in a
     * field so onStop can cancel it.
     */
    protected void submitRegistration(Map<String, String> formValues) {
        if(registerButton != null) {
            registerButton.setLoadingState(true, "Submitting registration...");
        }

        registrationTask = new RegistrationTask(formValues);
        registrationTask.execute();
    }
    
    /**
     * Writes the registered account to "APP_PREFS" with apply. Email comes from email_address or
     * email_address_1, and username falls back to the email. The password is stored only when auto
     * login follows, because autoLogin reads it back. The name is fullname, or first_name plus
     * last_name, or fname plus name, and a pair is used only when both parts exist: "A" and "B"
     * give fullName "A B".
     */
    protected void saveSessionData(Map<String, String> formData, boolean skipAutoLogin) {
        Activity activity = getActivity();
        SharedPreferences prefs = activity.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        String email = formData.get("email_address");
        if (email == null) {
            // Fall back to the value of the 'email_address_1' field.
            email = formData.get("email_address_1");
        }
        if (email != null) {
            editor.putString("email", email);
        }

        String username = formData.get("username");
        if (username != null) {
            editor.putString("username", username);
        } else if (email != null) {
            editor.putString("username", email);
        }

        String pwd = formData.get("password");
        if (pwd != null && !skipAutoLogin) {
            editor.putString("password", pwd);
        }

        String name = formData.get("fullname");
        if (name == null) {
            String firstName = formData.get("first_name");
            String lastName = formData.get("last_name");

            if (firstName == null || lastName == null) {
                firstName = formData.get("fname");
                lastName = formData.get("name");
            }

            if (firstName != null && lastName != null) {
                editor.putString("firstName", firstName);
                editor.putString("lastName", lastName);
                name = firstName + " " + lastName;
            }
        }

        if (name != null) {
            editor.putString("fullName", name);
        }

        // agentId is the value the registration response put into the map. Since this method is
        // called from doInBackground, fetchAgent runs on the task's background thread; its
        // failures are printed but do not stop the save.
        String agentId = formData.get("agentId");
        if (agentId != null) {
            editor.putString("agentId", agentId);
            
            try {
                AgentBranding.fetchAgent(agentId, false);
            } catch (IOException | AldeVexException e) {
                e.printStackTrace();
            }
        }
        
        // loggedIn records whether auto login will follow this registration.
        editor.putBoolean("loggedIn", !skipAutoLogin);
        editor.apply();
    }

    /**
     * Stops the button spinner before showing the message so the form can be submitted again.
     */
    private void showError(String message) {
        if (registerButton != null) {
            registerButton.setIsLoading(false);
        }

        showErrorMessage(message, false);
    }

    /**
     * Logs in with the username and password that saveSessionData stored, so it depends on that
     * having run first. With no context, no login starts.
     */
    private void autoLogin() {
        Context context = getContext();
        
        if(context != null) {
            SharedPreferences prefs = context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
            String userName = prefs.getString("username", "");
            String password = prefs.getString("password", "");
    
            loginTask = new LoginTask(userName, password);
            loginTask.execute();
        }
    }
    
    /**
     * Finds the email input under email_address, falling back to email_address_1, and passes the
     * phone value and the entered email to PhoneUtils.isTestAccount. Returns false when neither
     * input exists.
     */
    private boolean emailMatches(String value) {
        TextInputLayout inputLayout = inputLayouts.get("email_address");
        if(inputLayout == null) {
            // Try the newer version of email.
            inputLayout = inputLayouts.get("email_address_1");
        }
        
        if(inputLayout != null) {
            EditText email = inputLayout.getEditText();
            if(email != null) {
                String emailValue = email.getText().toString();
                return PhoneUtils.isTestAccount(value, emailValue);
            }
        }
        return false;
    }

    /**
     * Logs in on a background thread and returns null on success or an error message otherwise.
     * onPostExecute turns null into onRegistered(false) and anything else into showError.
     */
    private class LoginTask extends AsyncTask<Void, Void, String> {
        private final String username;
        private final String password;
        LoginTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String errorMessage = null;
            
            try {
                Login loginResponse = new LoginWebService().login(username, password);
    
                // Success needs a response whose status is exactly "success". Otherwise the
                // server's error text is used, or a generic message when that text is empty.
                if(loginResponse == null || loginResponse.getStatus() == null || !"success".equals(loginResponse.getStatus())) {
                    errorMessage = loginResponse != null ? loginResponse.getError() : null;
                    if (TextUtils.isEmpty(errorMessage)) {
                        // No error from the server, use a generic message.
                        errorMessage = getResourceString(StringResources.an_error_has_occurred);
                    }
                }
            } catch (IOException e) {
                errorMessage = getResourceString(StringResources.network_problem);
                Timber.e(e, "Error signing in user");
            } catch (AldeVexException e) {
                errorMessage = getResourceString(StringResources.an_error_has_occurred);
                Timber.e(e, "Error signing in user");
            }

            return errorMessage;
        }

        @Override
        protected void onPostExecute(String message) {
            if(message == null) {
                onRegistered(false);
            } else {
                showError(message);
            }
        }
    }

    /**
     * Posts the form to the configured registration URL through fetchWithLastLocation.
     * doInBackground returns only an error message; the server's dialog message and skip flag are
     * kept in fields for onPostExecute.
     */
    public class RegistrationTask extends AsyncTask<Void, Void, String> {
        /**
         * The server's dialog message. It is separate from the error string that onPostExecute
         * receives in a parameter of the same name.
         */
        private String message = null;
        private boolean skipAutoLogin = false;
        private Map<String, String> formData;
        
        public RegistrationTask(Map<String, String> formValues) {
            super();
            // Keeps the caller's map itself, so the agentId written later also appears in the
            // fragment's formValues.
            formData = formValues; 
        }

        @Override
        protected String doInBackground(Void... voids) {
            String errorMessage = null;
            LocationWebService webService = new LocationWebService();

            try {
                ResponseStatus response = webService.fetchWithLastLocation(config.getStringValue("mraUserRegistrationUrl"), formData);
                if(response != null) {
                    if(response.getStatus() == null || !response.getStatus().equals("success")) {
                        errorMessage = response.getError() != null ? response.getError() : getResourceString(StringResources.an_error_has_occurred);
                    } else {
                        message = response.getDialogMessage();
                        // Auto login is skipped when the server asks for it or the brand requires
                        // manual login.
                        skipAutoLogin = response.shouldSkipAutoLogin() || config.getBooleanValue("mraRequireManualLogin");
                        // Written before saveSessionData so the agent ID is both stored and
                        // fetched.
                        formData.put("agentId", response.getAgentId());
                        
                        // If the skipAutoLogin response is true OR
                        // if mraRequireManualLogin is enabled,
                        // we do not want to auto login after registration.
                        boolean preventAutoLogin = skipAutoLogin;
                        
                        // Save the session data locally. Should include the agent ID.
                        saveSessionData(formData, preventAutoLogin || config.getBooleanValue("mraRequireManualLogin"));
                    }
                }
            } catch (IOException e) {
                errorMessage = getResourceString(StringResources.network_problem);
                e.printStackTrace();
            } catch (AldeVexException e) {
                errorMessage = getResourceString(StringResources.an_error_has_occurred);
                e.printStackTrace();
            }
            
            return errorMessage;
        }
        
        @Override
        protected void onPostExecute(String message) {
            // No errors. Show the registration result.
            if(message == null) {
                // Uses this.message, the server's dialog message, not the null parameter.
                showResultDialog(this.message, skipAutoLogin);
            } else {
                showError(message);
            }
        }

        /**
         * Runs instead of onPostExecute after onStop cancels the task, so only the button is
         * reset.
         */
        @Override
        protected void onCancelled(String message) {
            if (registerButton != null) {
                registerButton.setIsLoading(false);
            }
        }
        
    }
}
