/*
 * Dialog that collects a four-digit confirmation code for the phone number passed to newInstance.
 * Each digit field's watcher moves the keyboard to the next field once the field holds text, hides
 * the keyboard after the last field, and re-checks whether all four fields are filled to enable
 * submit. Submitting shows the progress view, disables the button and hands the joined digits to
 * the OnCodeSubmittedListener as a JSON string. hideLoading ends the wait, and showError reports a
 * failure in a message dialog.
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

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.CustomFontTextView;
import com.aldevex.widgets.ProgressTextView;

public class VerifyPhoneNumberFragment extends BaseDialogFragment {

    public final static String TAG = VerifyPhoneNumberFragment.class.getSimpleName();

    OnCodeSubmittedListener listener;

    Button submitButton;
    EditText digitInput1;
    EditText digitInput2;
    EditText digitInput3;
    EditText digitInput4;
    ProgressTextView progressView;
    String phoneNumber;

    public static VerifyPhoneNumberFragment newInstance(String phoneNumber) {
        Bundle args = new Bundle();
        args.putString("phoneNumber", phoneNumber);
        VerifyPhoneNumberFragment fragment = new VerifyPhoneNumberFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * True only when none of the four fields is empty; if a field is cleared by backspace, the
     * watchers disable submit again.
     */
    boolean isFormComplete() {
        return !digitInput1.getText().toString().isEmpty()
            && !digitInput2.getText().toString().isEmpty()
            && !digitInput3.getText().toString().isEmpty()
            && !digitInput4.getText().toString().isEmpty();
    }

    /**
     * The button is disabled first so that a second submit can't start while one is in flight.
     */
    void submitCode() {
        submitButton.setEnabled(false);

        if (listener != null) {
            // Digits 4, 0, 7 and 1 join to "4071". The code is wrapped as a string JsonPrimitive,
            // so leading zeros such as those in "0071" are kept.
            String confirmationCode = String.format("%s%s%s%s", digitInput1.getText().toString(),
                digitInput2.getText().toString(), digitInput3.getText().toString(), digitInput4.getText().toString());
            final JsonPrimitive jsonPrimitive = new JsonPrimitive(confirmationCode);
            listener.onCodeSubmitted(jsonPrimitive);
        }
    }

    /**
     * Undoes what the submit click set up, so the user can edit the code and send it again.
     */
    public void hideLoading() {
        progressView.setIsLoading(false);
        progressView.setVisibility(View.GONE);
        submitButton.setEnabled(true);
    }

    /**
     * The phone number is read from the arguments set by newInstance and formatted into the
     * instruction text.
     */
    @Override
    protected View createDialogView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        Bundle args = getArguments();
        phoneNumber = args.getString("phoneNumber");

        View view = inflater.inflate(LayoutRes.fragment_verify_phone_number, container, false);

        ViewUtils.toggleKeyboard(view.getContext(), view, true);
        KeyboardUtils.setUpView(view);

        CustomFontTextView instructionsText = (CustomFontTextView) view.findViewById(ViewIds.instructions);
        instructionsText.setText(String.format(getString(StringResources.enter_code), phoneNumber));
        digitInput1 = (EditText) view.findViewById(ViewIds.confirmation_number_1);
        digitInput2 = (EditText) view.findViewById(ViewIds.confirmation_number_2);
        digitInput3 = (EditText) view.findViewById(ViewIds.confirmation_number_3);
        digitInput4 = (EditText) view.findViewById(ViewIds.confirmation_number_4);

        // Chains the watchers so that entering a digit moves to the next field; passing null for
        // the last field hides the keyboard instead.
        digitInput1.addTextChangedListener(createDigitWatcher(digitInput2));
        digitInput2.addTextChangedListener(createDigitWatcher(digitInput3));
        digitInput3.addTextChangedListener(createDigitWatcher(digitInput4));
        digitInput4.addTextChangedListener(createDigitWatcher(null));

        submitButton = (Button) view.findViewById(ViewIds.submit_button);
        // progressView is looked up below this listener. The handler reads the field only at click
        // time, after createDialogView has finished.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                progressView.setVisibility(View.VISIBLE);
                progressView.setIsLoading(true);
                submitCode();
            }
        });

        progressView = (ProgressTextView) view.findViewById(ViewIds.progress);

        return view;
    }

    /**
     * When the dialog is shown through FragmentNavigator.showDialogSimple, 0 leaves the dialog
     * title unset.
     */
    @Override
    public int getTitleResId() {
        return 0;
    }

    public void showError(String error) {
        showMessageDialog(getString(StringResources.error), error, false);
    }

    /**
     * Once the view exists, the keyboard opens on the first digit field.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtils.toggleKeyboardDelayed(getActivity(), digitInput1, true, 0);
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    /**
     * Builds the watcher for one digit field; nextField is the field to move to, or null for the
     * last one.
     */
    private TextWatcher createDigitWatcher(final View nextField) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No-op
            }

            // Runs on every change, deletions included. Focus moves only when the field holds
            // text, but the submit state is recomputed either way.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().isEmpty()) {
                    if (nextField != null) {
                        ViewUtils.toggleKeyboard(getActivity(), nextField, true);
                    } else {
                        ViewUtils.toggleKeyboard(getActivity(), getView(), false);
                    }
                }
                submitButton.setEnabled(isFormComplete());
            }

            @Override public void afterTextChanged(Editable s) {
                // No-op
            }
        };
    }

    /**
     * The listener is held in a plain field and is not stored in the arguments.
     */
    public void setListener(OnCodeSubmittedListener listener) {
        this.listener = listener;
    }

    public interface OnCodeSubmittedListener {
        void onCodeSubmitted(final JsonElement code);
    }
}
