/*
 * Collects a phone number in a dialog, with an optional starting value read from a "phone"
 * argument that fromJson fills from a JSON object. The field formats the number as it is typed,
 * caps input at ten digits through PhoneInputFilter, and enables submit only while PhoneUtils
 * accepts the text. A disabled spinner with one country entry sets the dial-code label through
 * onItemSelected. Submit shows a progress view and passes the number as a JSON string to the
 * listener; resetSubmit and showError let the host react afterwards.
 */
package com.aldevex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.util.PhoneUtils;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.ProgressTextView;

import java.util.ArrayList;
import java.util.List;

public class ConfirmPhoneNumberFragment extends BaseDialogFragment implements AdapterView.OnItemSelectedListener {
    public static interface OnPhoneSubmitListener {
        public void onPhoneReady(JsonElement phone);
    }

    protected EditText phoneNumberField;
    protected Button submitButton;
    protected ProgressTextView progressView;
    protected TextView countryCodeView;
    private OnPhoneSubmitListener listener;

    /**
     * Equality compares only the display name, so two entries with the same name but different
     * codes are equal.
     */
    class CountryCode {
        private String name;
        private String code;

        /**
         * The one-argument form stores "0" as the code; it is used as a lookup key, where equals
         * ignores the code.
         */
        public CountryCode(String name) {
            this(name, "0");
        }

        public CountryCode(String name, String code) {
            this.name = name;
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        @Override
        public boolean equals(Object other) {
            if (other == null || !(other instanceof CountryCode)) {
                return false;
            }
            return other.toString().equals(toString());
        }

        @Override
        public String toString() {
            return name;
        }
    }
    
    @Override
    public String getDialogTag() {
        return TAG;
    }

    class CountryAdapter extends ArrayAdapter<CountryCode> {
        public CountryAdapter(Context context, List<CountryCode> codes) {
            super(context, LayoutRes.spinner_bordered, codes);
            setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        }
    }

    public static final String TAG = ConfirmPhoneNumberFragment.class.getSimpleName();

    private String initialPhone;

    private List<CountryCode> countries;

    /**
     * Builds the list once on first call and keeps it in the field; getDefaultCountryIndex and
     * onItemSelected read that field directly, so this must run first.
     */
    private List<CountryCode> getCountries() {
        if (countries == null) {
            countries = new ArrayList<ConfirmPhoneNumberFragment.CountryCode>();
            countries.add(new CountryCode(getString(StringResources.united_states_canada), "1"));
        }
        return countries;
    }

    /**
     * Searches with a name-only key, so it finds the entry stored with code "1". It returns -1 if
     * no name matches.
     */
    private int getDefaultCountryIndex() {
        return countries.indexOf(new CountryCode(getString(StringResources.united_states_canada)));
    }

    @Override
    protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.fragment_confirm_phone_number, container, false);

        ViewUtils.toggleKeyboard(view.getContext(), view, true);
        KeyboardUtils.setUpView(view);

        // Found before the spinner's selection is set: the selection listener writes to it.
        countryCodeView = (TextView) view.findViewById(ViewIds.country_code);
        countryCodeView.setText("+1");

        CountryAdapter adapter = new CountryAdapter(view.getContext(), getCountries());
        Spinner countries = (Spinner)view.findViewById(ViewIds.country_list);
        countries.setAdapter(adapter);
        countries.setBackgroundResource(0);
        countries.setOnItemSelectedListener(this);
        countries.setSelection(getDefaultCountryIndex());
        // Disabled after the selection is made, so the user can't change the single preset entry.
        countries.setEnabled(false);

        submitButton = (Button) view.findViewById(ViewIds.submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disables the button and shows progress before handing off, so a second tap can't
                // submit again until resetSubmit.
                submitButton.setEnabled(false);
                progressView.setVisibility(View.VISIBLE);
                progressView.setIsLoading(true);
                submitPhone(phoneNumberField.getText().toString(), countryCodeView.getText().toString());
            }
        });

        phoneNumberField = (EditText) view.findViewById(ViewIds.phone_number);
        phoneNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Re-checks validity on every change, so the button follows the current text.
                submitButton.setEnabled(PhoneUtils.isValidPhoneNumber(charSequence.toString(), false));
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        phoneNumberField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        // Filters are installed after the initial text is set, so the starting value isn't cut by
        // the digit limit.
        phoneNumberField.setText(PhoneUtils.formatPhoneNumber(initialPhone));
        phoneNumberField.setFilters(new InputFilter [] {new PhoneInputFilter()});

        progressView = (ProgressTextView) view.findViewById(ViewIds.progress);

        return view;
    }

    /**
     * Caps the field at ten digits in total, counting the digits already in the field but not
     * those in the range being replaced.
     */
    private class PhoneInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Despite its name, this counts the non-digit characters in the source, which are
            // added back to the cut-off point below.
            int sourceNumDigits = source.toString().length() - source.toString().replaceAll("\\D+", "").length();
            
            //how many digits remaining can we type?
            //rule: count the digits that would be in the resulting string to see if it still qualifies (we stop at 10 but must account for the selectected update too) - whatever is left describes how much of the chars we can keep from the source string
            final int keepAmount = 10 - (dest.toString().replaceAll("\\D+", "").length() - (dend - dstart));
                    
            //are we already at max length?
            if (keepAmount <= 0 ) {
                // Rejects the whole insertion when the field already holds ten digits outside the
                // replaced range.
                return "";
            }

            //do we have room for the whole int we are typing?  Or does it exceed the string space left?
            if ( keepAmount >= end - start ) {
                //ok we have room
                return null; //ok: keep typing
            }        

            // Example: eight digits in the field and "1-23" typed gives a keep amount of 2; one
            // non-digit, so the cut becomes min(2 + 1, 4) = 3 and "1-2" is kept.
            int pos = keepAmount + start;
            // Steps back one character so a surrogate pair is never split; if that leaves nothing,
            // the insertion is dropped.
            if (Character.isHighSurrogate(source.charAt(pos - 1)) && --pos == start) {
                return "";
            }            

            return source.subSequence(start, Math.min(pos + sourceNumDigits, end));
        }        
    };

    public ConfirmPhoneNumberFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("phone")) {
            initialPhone = getArguments().getString("phone");
        }
    }

    public static ConfirmPhoneNumberFragment newInstance() {
        return new ConfirmPhoneNumberFragment();
    }

    /**
     * A missing or JSON-null "phone" leaves the arguments without that key.
     */
    public static ConfirmPhoneNumberFragment fromJson(JsonObject obj) {
        ConfirmPhoneNumberFragment frag = new ConfirmPhoneNumberFragment();
        Bundle args = new Bundle();
        if (obj.has("phone")) {
            JsonElement phone = obj.get("phone");
            if (!phone.isJsonNull()) {
                args.putString("phone", phone.getAsString());
            }
        }
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtils.toggleKeyboardDelayed(getActivity(), phoneNumberField, true, 0);
    }

    public void setListener(OnPhoneSubmitListener l) {
        listener = l;
    }

    /**
     * Hides the progress view and enables the button again, undoing what the submit click set.
     */
    public void resetSubmit() {
        progressView.setIsLoading(false);
        progressView.setVisibility(View.GONE);
        submitButton.setEnabled(true);
    }

    /**
     * Hides the keyboard, then sends the field text, with its formatting, to the listener as a
     * JSON string primitive.
     */
    protected void submitPhone(final String phone, final String countryCode) {
        ViewUtils.toggleKeyboardDelayed(getActivity(), phoneNumberField, false, 0);
        if (listener != null) {
            JsonElement obj = new JsonPrimitive(phone);
            listener.onPhoneReady(obj);
        }
    }

    public void showError(String error) {
        showMessageDialog(getString(StringResources.error), error, false);
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        CountryCode code = countries.get(position);
        countryCodeView.setText(String.format("+%s", code.getCode()));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // do nothing
    }
}
