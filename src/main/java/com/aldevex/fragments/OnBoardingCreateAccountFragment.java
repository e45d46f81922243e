/*
 * Collects first name, last name, email and a password entered twice, and hands them as a JSON
 * form to an AccountCreateListener. Prefill values come from newInstanceFromJson as arguments, are
 * read in onCreate and are written into the fields in createDialogView. One TextWatcher on all
 * five fields enables submit only while isFormValid holds, and marks each valid field as selected.
 * submitForm runs the checks the watcher skips, then disables the button and shows progress before
 * calling the listener. The view fields are set only in createDialogView, so submitForm and
 * hideLoading need the view built.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.ProgressTextView;

public class OnBoardingCreateAccountFragment extends BaseDialogFragment {

	/**
	 * Argument keys: newInstanceFromJson writes them and onCreate reads them back.
	 */
	private static final String EXTRA_EMAIL = "email";
	private static final String EXTRA_FIRST_NAME = "firstName";
	private static final String EXTRA_LAST_NAME = "lastName";
	private static final String EXTRA_PHONE_NUMBER = "phoneNumber";
	private static final String EXTRA_USERNAME = "username";

	/**
	 * Keys of the submitted JSON; first-name, last-name and email are also the keys
	 * newInstanceFromJson reads for prefill.
	 */
	private static final String FORM_KEY_FIRST_NAME = "first-name";
	private static final String FORM_KEY_LAST_NAME = "last-name";
	private static final String FORM_KEY_EMAIL = "email";
	private static final String FORM_KEY_PASSWORD = "password";

	public static final String TAG = OnBoardingCreateAccountFragment.class.getSimpleName();

    private AccountCreateListener listener;

	private ProgressTextView progressView;
	private Button submitButton;

	private EditText confirmPasswordField;
	private EditText emailField;
	private EditText firstNameField;
	private EditText lastNameField;
	private EditText passwordField;

	private String prefilledEmail;
	private String prefilledFirstName;
	private String prefilledLastName;
	private String prefilledPhone;

	/**
	 * Checks only that the fields are non-empty and the email is valid; matching passwords and the
	 * six-character minimum are checked in submitForm. For example, "abc12" in both password
	 * fields enables submit, but submitting shows the length error since 5 < 6.
	 */
	private boolean isFormValid() {
		return confirmPasswordField.getText().length() > 0
				&& EmailValidator.isValid(emailField.getText().toString())
				&& firstNameField.getText().length() > 0
				&& lastNameField.getText().length() > 0
				&& passwordField.getText().length() > 0;
	}

	private void submitForm() {
        ViewUtils.toggleKeyboardDelayed(getActivity(), getView(), false, 0);
		String password = passwordField.getText().toString();
		String verfication = confirmPasswordField.getText().toString();
        // The match check runs first, so passwords that differ report a mismatch even if one is
        // also too short. Either error returns before the button is disabled, so the user can
        // correct the form and retry.
        if (!password.equals(verfication)) {
			showError(getString(StringResources.passwords_do_not_match));
			return;
        } else if (password.length() < 6) {
            showError(getString(StringResources.password_length));
            return;
        }

		submitButton.setEnabled(false);
		progressView.setVisibility(View.VISIBLE);
		progressView.setIsLoading(true);

		String email = emailField.getText().toString();
		String firstName = firstNameField.getText().toString();
		String lastName = lastNameField.getText().toString();

		JsonObject form = new JsonObject();
		form.add(FORM_KEY_FIRST_NAME, new JsonPrimitive(firstName));
		form.add(FORM_KEY_LAST_NAME, new JsonPrimitive(lastName));
		form.add(FORM_KEY_EMAIL, new JsonPrimitive(email));
		form.add(FORM_KEY_PASSWORD, new JsonPrimitive(password));

        // Without a listener the form is built but not delivered, and the button stays disabled
        // with progress showing.
        if (listener != null) {
            listener.onAccountSubmit(form);
        }
    }

	public static OnBoardingCreateAccountFragment newInstance() {
		OnBoardingCreateAccountFragment fragment = new OnBoardingCreateAccountFragment();
		return fragment;
	}

	/**
	 * Reverses the loading state set by submitForm so the form can be submitted again.
	 */
	public void hideLoading() {
		progressView.setIsLoading(false);
		progressView.setVisibility(View.GONE);
		submitButton.setEnabled(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A prefill is taken only when its key is present; the others stay null, which setText
		// shows as empty.
		if (getArguments() != null) {
			if (getArguments().containsKey(EXTRA_EMAIL)) {
				prefilledEmail = getArguments().getString(EXTRA_EMAIL);
			}
			if (getArguments().containsKey(EXTRA_FIRST_NAME)) {
				prefilledFirstName = getArguments().getString(EXTRA_FIRST_NAME);
			}
			if (getArguments().containsKey(EXTRA_LAST_NAME)) {
				prefilledLastName = getArguments().getString(EXTRA_LAST_NAME);
			}
			if (getArguments().containsKey(EXTRA_PHONE_NUMBER)) {
				prefilledPhone = getArguments().getString(EXTRA_PHONE_NUMBER);
			}
			if (getArguments().containsKey(EXTRA_USERNAME)) {
				getArguments().getString(EXTRA_USERNAME);
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ViewUtils.toggleKeyboardDelayed(getActivity(), firstNameField, true, 1000);
	}

	@Override
	public String getDialogTag() {
		return TAG;
	}

	@Override
	public int getTitleResId() {
		return 0;
	}

	public static OnBoardingCreateAccountFragment newInstanceFromJson(JsonObject json) {
		OnBoardingCreateAccountFragment fragment = new OnBoardingCreateAccountFragment();
		Bundle params = new Bundle();
		if (json.has(FORM_KEY_EMAIL)) {
			JsonElement email = json.get(FORM_KEY_EMAIL);
			if (!email.isJsonNull()) {
				params.putString(EXTRA_EMAIL, email.getAsString());
			}
		}
		if (json.has(FORM_KEY_FIRST_NAME)) {
			JsonElement firstName = json.get(FORM_KEY_FIRST_NAME);
			if (!firstName.isJsonNull()) {
				params.putString(EXTRA_FIRST_NAME, firstName.getAsString());
			}
		}
		if (json.has(FORM_KEY_LAST_NAME)) {
			JsonElement lastName = json.get(FORM_KEY_LAST_NAME);
			if (!lastName.isJsonNull()) {
				params.putString(EXTRA_LAST_NAME, lastName.getAsString());
			}
		}
		if (json.has("sms")) {
			JsonElement sms = json.get("sms");
			if (!sms.isJsonNull()) {
				String s = sms.getAsString();
				params.putString(EXTRA_PHONE_NUMBER, s);
			}
		}
		if (json.has("username")) {
			JsonElement username = json.get("username");
			if (!username.isJsonNull()) {
				String u = username.getAsString();
				params.putString(EXTRA_USERNAME, u);
			}
		}
		fragment.setArguments(params);
		return fragment;
	}

	public void showError(String errorMessage) {
		showMessageDialog(getString(StringResources.error), errorMessage, false);
	}

	@Override
	protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(LayoutRes.fragment_on_boarding_create_account, container, false);

		TextWatcher validator = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// submitButton is assigned before any field receives text, so this listener can
				// rely on it.
				submitButton.setEnabled(isFormValid());
				firstNameField.setSelected(firstNameField.getText().length() > 0);
				lastNameField.setSelected(lastNameField.getText().length() > 0);
				confirmPasswordField.setSelected(confirmPasswordField.getText().length() > 0);
				emailField.setSelected(EmailValidator.isValid(emailField.getText().toString()));
				passwordField.setSelected(passwordField.getText().length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};

		submitButton = (Button) rootView.findViewById(ViewIds.submit_button);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitForm();
			}
		});

		// The phone row is shown only when a phone number was passed in, and it shows the number
		// in a TextView rather than an editable field.
		if (prefilledPhone != null) {
			rootView.findViewById(ViewIds.phone_number_wrapper).setVisibility(View.VISIBLE);
			TextView phone = ((TextView) rootView.findViewById(ViewIds.phone_number));
			phone.setText(prefilledPhone);
		}

		confirmPasswordField = ((EditText) rootView.findViewById(ViewIds.confirm_password));
		emailField = ((EditText) rootView.findViewById(ViewIds.email));
		firstNameField = ((EditText) rootView.findViewById(ViewIds.first_name));
		lastNameField = ((EditText) rootView.findViewById(ViewIds.last_name));
		passwordField = ((EditText) rootView.findViewById(ViewIds.password));

		// Watchers are attached before the prefilled text is set, so each setText runs the
		// validator, and a fully prefilled form starts with the right button state and field
		// marks.
		confirmPasswordField.addTextChangedListener(validator);
		emailField.addTextChangedListener(validator);
		firstNameField.addTextChangedListener(validator);
		lastNameField.addTextChangedListener(validator);
		passwordField.addTextChangedListener(validator);

		emailField.setText(prefilledEmail);
		firstNameField.setText(prefilledFirstName);
		lastNameField.setText(prefilledLastName);

		progressView = ((ProgressTextView) rootView.findViewById(ViewIds.progress));

		return rootView;
	}

    public void setListener(AccountCreateListener listener) {
        this.listener = listener;
    }

    public interface AccountCreateListener {
        void onAccountSubmit(JsonElement formResponse);
    }

}
