/*
 * Drives a four-digit security PIN dialog through numbered states: an intro screen, a create step,
 * a confirm step, success and failure screens, and a verification step that checks the entry
 * against CredentialStore. Each digit field has a TextWatcher that counts the digits entered and
 * moves focus forward. At four digits the watcher acts on the current fragmentState, so that field
 * must match the screen being shown. Wrong verification entries are counted in incorrectAttempts,
 * which is loaded from and written back to CredentialStore. The state, the pending PIN and the
 * count are saved across recreation, and outcomes reach the AuthCallback as refresh or
 * finishSelection before the dialog is dismissed.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.auth.AuthCallback;
import com.aldevex.auth.dialog.CredentialStore;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.util.ViewUtils;

public class MlsSecurityPinFragment extends BaseDialogFragment
{
    public static final String TAG = MlsSecurityPinFragment.class.getSimpleName();

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String PIN_TO_MATCH_KEY = "pinToMatch";
    private static final String FRAGMENT_STATE_KEY = "fragmentState";
    private static final String FAILURE_COUNT_KEY = "incorrectAttemptCount";

    /**
     * Screen states handled by setState; any value other than 0 to 4 shows the verification
     * screen, and 5 is the value used for it.
     */
    static final int FRAGMENT_STATE_INTRO = 0;
    static final int FRAGMENT_STATE_CREATE = 1;
    static final int FRAGMENT_STATE_CREATE_CONFIRM = 2;
    static final int FRAGMENT_STATE_SUCCESS = 3;
    static final int FRAGMENT_STATE_FAILURE = 4;
    static final int FRAGMENT_STATE_FORGOT_PIN = 5;

    /**
     * With a stored count of 0, the first four wrong entries leave 4 down to 1 remaining attempts,
     * and the fifth ends verification.
     */
    private static final int MAX_PIN_ATTEMPTS = 5;

    /**
     * Current screen, which the digit watchers branch on; it is set directly in onCreate before
     * the view exists and through setState after that.
     */
    int fragmentState;
    /**
     * First PIN typed in the create step, held for comparison in the confirm step; it is reset to
     * null on entering the create step.
     */
    String pinToMatch;
    private View rootView;
    private EditText pinDigit1;
    private EditText pinDigit2;
    private EditText pinDigit3;
    private EditText pinDigit4;
    /**
     * Number of filled digit fields as tracked by the watchers; reaching 4 triggers the current
     * state's action.
     */
    int digitsEntered;
    /**
     * Wrong verification entries, persisted through CredentialStore so the limit spans separate
     * dialog instances.
     */
    int incorrectAttempts;
    private AuthCallback listener;

    /**
     * The listener is set before onCreate runs, which makes a fresh instance start in verification
     * mode rather than on the intro screen.
     */
    public static MlsSecurityPinFragment newInstance(AuthCallback listener)
    {
        MlsSecurityPinFragment dialog = new MlsSecurityPinFragment();
        dialog.setAlertDialog(true);
        dialog.setListener(listener);
        return dialog;
    }

    @Override
    public int getTitleResId()
    {
        return StringResources.enter_security_pin;
    }

    /**
     * Clearing from the last field to the first fires each watcher with empty text, which may
     * decrement digitsEntered. The reset to 0 afterwards makes the count exact whichever
     * decrements happened. Focus ends on the first field so entry restarts there.
     */
    void clearDigits()
    {
        if (pinDigit4 != null) pinDigit4.setText("");
        if (pinDigit3 != null) pinDigit3.setText("");
        if (pinDigit2 != null) pinDigit2.setText("");
        if (pinDigit1 != null)
        {
            pinDigit1.setText("");
            pinDigit1.requestFocus();
        }
        digitsEntered = 0;
    }

    /**
     * Joins the four field texts in order; a missing field adds an empty string, so the result can
     * be shorter than four characters.
     */
    String getEnteredPin()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getTextOf(pinDigit1));
        sb.append(getTextOf(pinDigit2));
        sb.append(getTextOf(pinDigit3));
        sb.append(getTextOf(pinDigit4));
        return sb.toString();
    }

    /**
     * Confirming clears all stored PIN data and reports finishSelection; Cancel only closes the
     * alert and leaves the PIN dialog open. Nothing is shown when the fragment has no activity.
     */
    void showForgotPinDialog()
    {
        if (getActivity() != null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(StringResources.forgot_pin_title);
            builder.setMessage(StringResources.forgot_pin_message);
            builder.setPositiveButton(StringResources.okay, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    CredentialStore.clearSecurityPinData();
                    notifyPinDismissed();
                }
            });
            builder.setNegativeButton(StringResources.cancel, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Writes the current failure count back before dismissing, so a dismissed verification keeps
     * its wrong attempts toward the limit.
     */
    void cancelPinEntry()
    {
        if (listener != null) listener.finishSelection();
        CredentialStore.setSecurityPinFailures(incorrectAttempts);
        dismissDialog();
    }

    /**
     * Reports finishSelection without touching the stored failure count; used after the PIN data
     * is cleared and after the last allowed attempt.
     */
    void notifyPinDismissed()
    {
        if (listener != null) listener.finishSelection();
        dismissDialog();
    }

    /**
     * Success path: calls refresh and resets the stored failure count to 0.
     */
    void completePinEntry()
    {
        if (listener != null) listener.refresh();
        CredentialStore.setSecurityPinFailures(0);
        dismissDialog();
    }

    /**
     * Unlike showCreateState, this keeps pinToMatch and leaves the digit fields as the create step
     * enabled them, so the second entry is compared against the first.
     */
    void showConfirmState()
    {
        setViewVisible(ViewIds.create_pin_container, true);
        setViewVisible(ViewIds.button_create_pin_confirm, false);
        setViewVisible(ViewIds.button_create_pin_cancel, false);
        setViewVisible(android.R.id.text1, false);
        setViewVisible(android.R.id.text2, true);
        setViewVisible(ViewIds.error_text, false);
        setDialogTitle(getString(StringResources.confirm_your_pin));
        clearDigits();
        if (pinDigit1 != null) KeyboardUtils.showKeyboard(pinDigit1);
    }

    /**
     * Clearing pinToMatch means that stepping back from confirm forces the PIN to be typed twice
     * again.
     */
    void showCreateState()
    {
        setViewVisible(ViewIds.create_pin_container, true);
        setViewVisible(ViewIds.button_create_pin_confirm, false);
        setViewVisible(ViewIds.button_create_pin_cancel, false);
        setViewVisible(android.R.id.text1, false);
        setViewVisible(android.R.id.text2, true);
        setViewVisible(ViewIds.error_text, false);
        setDialogTitle(getString(StringResources.create_pin_title));
        pinToMatch = null;
        setDigitFieldsEnabled(true);
        clearDigits();
        if (pinDigit1 != null) KeyboardUtils.showKeyboard(pinDigit1);
    }

    /**
     * The digit fields stay disabled, showing their position numbers as hints, until the confirm
     * button moves to the create step.
     */
    void showIntroState()
    {
        setViewVisible(ViewIds.create_pin_container, true);
        setViewVisible(ViewIds.button_create_pin_confirm, true);
        setViewVisible(ViewIds.button_create_pin_cancel, true);
        setViewVisible(android.R.id.text1, true);
        setViewVisible(android.R.id.text2, false);
        setViewVisible(ViewIds.error_text, false);
        setDialogTitle(getString(StringResources.create_pin_title));
        setDigitFieldsEnabled(false);
        clearDigits();
    }

    /**
     * Swaps the entry area for the failure container and blanks the title; the success screen
     * below does the same with its own container.
     */
    void showFailureState()
    {
        setViewVisible(ViewIds.failure_container, true);
        setViewVisible(ViewIds.create_pin_container, false);
        setViewVisible(ViewIds.pin_field_container, false);
        setDialogTitle("");
    }

    /**
     * Example: with incorrectAttempts at 4 this shows "Incorrect PIN. 1 Remaining Attempt", and at
     * 3 it shows "2 Remaining Attempts".
     */
    void showRemainingAttempts()
    {
        final int remaining = MAX_PIN_ATTEMPTS - incorrectAttempts;
        showError("Incorrect PIN. " + remaining + " Remaining Attempt" + (remaining == 1 ? "" : "s"));
    }

    void showSuccessState()
    {
        setViewVisible(ViewIds.success_container, true);
        setViewVisible(ViewIds.create_pin_container, false);
        setViewVisible(ViewIds.pin_field_container, false);
        setDialogTitle("");
    }

    /**
     * error_text is not hidden here, so a remaining-attempts message shown just before setState in
     * createDialogView stays visible.
     */
    void showForgotPinState()
    {
        setViewVisible(ViewIds.create_pin_container, false);
        setViewVisible(ViewIds.forgot_password_button, true);
        setDialogTitle(getString(StringResources.enter_security_pin));
        setDigitFieldsEnabled(true);
        if (pinDigit1 != null) KeyboardUtils.showKeyboard(pinDigit1);
    }

    /**
     * Passes whatever getEnteredPin returns to CredentialStore for comparison.
     */
    boolean isEnteredPinValid()
    {
        return CredentialStore.verifySecurityPin(getEnteredPin());
    }

    /**
     * Tags each digit field with Boolean true and chains each field's watcher to the next field;
     * the last field has no next. The attempts message is shown before setState so it carries into
     * the verification screen. setState then builds the screen for the restored or initial
     * fragmentState.
     */
    @Override
    protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(LayoutRes.fragment_mls_security_pin, container, false);
        if (rootView != null)
        {
            pinDigit1 = (EditText) rootView.findViewById(ViewIds.pin_number_1);
            pinDigit2 = (EditText) rootView.findViewById(ViewIds.pin_number_2);
            pinDigit3 = (EditText) rootView.findViewById(ViewIds.pin_number_3);
            pinDigit4 = (EditText) rootView.findViewById(ViewIds.pin_number_4);

            if (pinDigit1 != null)
            {
                // One-time flag read by consumeSkipFlag: the field's first text callback of either
                // kind clears it, and only an empty-text first callback is then left uncounted.
                pinDigit1.setTag(Boolean.valueOf(true));
                pinDigit1.addTextChangedListener(createDigitWatcher(pinDigit1, pinDigit2));
            }
            if (pinDigit2 != null)
            {
                pinDigit2.setTag(Boolean.valueOf(true));
                pinDigit2.addTextChangedListener(createDigitWatcher(pinDigit2, pinDigit3));
            }
            if (pinDigit3 != null)
            {
                pinDigit3.setTag(Boolean.valueOf(true));
                pinDigit3.addTextChangedListener(createDigitWatcher(pinDigit3, pinDigit4));
            }
            if (pinDigit4 != null)
            {
                pinDigit4.setTag(Boolean.valueOf(true));
                pinDigit4.addTextChangedListener(createDigitWatcher(pinDigit4, null));
            }

            View view = rootView.findViewById(ViewIds.button_create_pin_confirm);
            if (view != null)
            {
                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        setState(FRAGMENT_STATE_CREATE);
                    }
                });
            }
            view = rootView.findViewById(ViewIds.button_create_pin_cancel);
            if (view != null)
            {
                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        cancelPinEntry();
                    }
                });
            }
            // closeButton ends as a success, with refresh and a failure count reset, while button1
            // below ends through finishSelection only.
            view = rootView.findViewById(android.R.id.closeButton);
            if (view != null)
            {
                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        completePinEntry();
                    }
                });
            }
            view = rootView.findViewById(android.R.id.button1);
            if (view != null)
            {
                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        notifyPinDismissed();
                    }
                });
            }
            view = rootView.findViewById(ViewIds.forgot_password_button);
            if (view != null)
            {
                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showForgotPinDialog();
                    }
                });
            }
            if (incorrectAttempts > 0) showRemainingAttempts();
            setState(fragmentState);
        }
        return rootView;
    }

    /**
     * The screen is shown first and the state recorded afterwards. Watcher callbacks fired by
     * clearDigits inside the show methods therefore still see the previous state, but they take
     * the empty-text branch, which does not read it.
     */
    void setState(int state)
    {
        if (state == FRAGMENT_STATE_INTRO)
        {
            showIntroState();
        }
        else if (state == FRAGMENT_STATE_CREATE)
        {
            showCreateState();
        }
        else if (state == FRAGMENT_STATE_CREATE_CONFIRM)
        {
            showConfirmState();
        }
        else if (state == FRAGMENT_STATE_FAILURE)
        {
            showFailureState();
        }
        else if (state == FRAGMENT_STATE_SUCCESS)
        {
            showSuccessState();
        }
        else
        {
            showForgotPinState();
        }
        fragmentState = state;
    }

    /**
     * Must run after createDialogView has set rootView, and the layout must contain
     * pin_field_container. When disabled, each field's hint is its child position, so the EditText
     * at index 0 shows "1"; when enabled the hint is empty.
     */
    void setDigitFieldsEnabled(boolean enabled)
    {
        final ViewGroup container = (ViewGroup) rootView.findViewById(ViewIds.pin_field_container);
        for (int i = 0; i < container.getChildCount(); i++)
        {
            final View view = container.getChildAt(i);
            if (view != null && view instanceof EditText)
            {
                EditText et = (EditText) view;
                et.setEnabled(enabled);
                et.setFocusable(enabled);
                et.setFocusableInTouchMode(enabled);
                et.setHint((enabled ? "" : i + 1) + "");
            }
        }
    }

    /**
     * Hooks the four digit fields to the error view through ViewUtils before setting the message;
     * does nothing if the layout has no error_text.
     */
    void showError(final String message)
    {
        final TextView textError = (TextView) rootView.findViewById(ViewIds.error_text);
        if (textError != null)
        {
            ViewUtils.attachErrorWatcher(ViewUtils.ErrorType.Generic, textError, pinDigit1, pinDigit2, pinDigit3,
                    pinDigit4);
            ViewUtils.setErrorMessage(message, textError);
        }
    }

    /**
     * Back steps through the flow: confirm returns to create, create returns to intro, and
     * verification cancels with the failure count saved. Intro, success and failure return false
     * and leave back handling to the caller.
     */
    @Override
    public boolean onBackPressed()
    {
        if (fragmentState == FRAGMENT_STATE_FORGOT_PIN)
        {
            cancelPinEntry();
            return true;
        }
        else if (fragmentState == FRAGMENT_STATE_CREATE_CONFIRM)
        {
            setState(FRAGMENT_STATE_CREATE);
            return true;
        }
        else if (fragmentState == FRAGMENT_STATE_CREATE)
        {
            setState(FRAGMENT_STATE_INTRO);
            return true;
        }
        return false;
    }

    /**
     * Any cancel of the dialog goes through cancelPinEntry, so the failure count is persisted on
     * this path too.
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        cancelPinEntry();
    }

    /**
     * A restored instance takes its state, pending PIN and attempt count from the bundle. A fresh
     * instance starts in verification mode only when a listener was set before onCreate, as
     * newInstance does, and only then requests adjust-resize. Its attempt count comes from
     * CredentialStore.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            fragmentState = savedInstanceState.getInt(FRAGMENT_STATE_KEY);
            pinToMatch = savedInstanceState.getString(PIN_TO_MATCH_KEY);
            incorrectAttempts = savedInstanceState.getInt(FAILURE_COUNT_KEY);
        }
        else
        {
            fragmentState =
                    (listener == null) ? MlsSecurityPinFragment.FRAGMENT_STATE_INTRO
                            : MlsSecurityPinFragment.FRAGMENT_STATE_FORGOT_PIN;
            incorrectAttempts = CredentialStore.getSecurityPinFailures();
            if (fragmentState == MlsSecurityPinFragment.FRAGMENT_STATE_FORGOT_PIN)
            {
                setAdjustResize(true);
            }
        }
    }

    /**
     * Saving pinToMatch lets a recreated dialog in the confirm step still compare against the
     * first entry.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(FRAGMENT_STATE_KEY, fragmentState);
        outState.putString(PIN_TO_MATCH_KEY, pinToMatch);
        outState.putInt(FAILURE_COUNT_KEY, incorrectAttempts);
    }

    @Override
    public String getDialogTag()
    {
        return TAG;
    }

    /**
     * GONE removes the view from layout entirely; missing views and calls made before inflation
     * are ignored.
     */
    void setViewVisible(int viewId, boolean visible)
    {
        if (rootView != null)
        {
            View view = rootView.findViewById(viewId);
            if (view != null)
            {
               view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    public void setListener(AuthCallback listener)
    {
        this.listener = listener;
    }

    /**
     * Returns an empty string for null or non-TextView input, so getEnteredPin never appends null.
     */
    String getTextOf(View view)
    {
        if (view != null && view instanceof TextView)
        {
            final TextView textView = (TextView) view;
            return textView.getText().toString();
        }
        return "";
    }

    /**
     * Builds the watcher for one digit field. After a digit is typed, nextView gets focus and the
     * keyboard; a null nextView, as on the last field, leaves focus where it is.
     */
    TextWatcher createDigitWatcher(final View currentView, final View nextView)
    {
        final TextWatcher watcher = new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // A non-empty change counts as one digit typed; at four digits the current state
                // decides the outcome.
                if (!TextUtils.isEmpty(s))
                {
                    digitsEntered++;
                    if (nextView != null)
                    {
                        ViewUtils.toggleKeyboard(getActivity(), nextView, true);
                    }
                    if (digitsEntered >= 4)
                    {
                        if (fragmentState == FRAGMENT_STATE_FORGOT_PIN)
                        {
                            // A correct PIN records a login and completes. Otherwise the count is
                            // incremented before it is compared with the limit.
                            if (MlsSecurityPinFragment.this.isEnteredPinValid())
                            {
                                CredentialStore.recordLastLogin();
                                completePinEntry();
                            }
                            else if (++incorrectAttempts < MAX_PIN_ATTEMPTS)
                            {
                                // Example: from a stored count of 2, a wrong entry makes it 3,
                                // which is saved before the fields are cleared and "2 Remaining
                                // Attempts" is shown.
                                CredentialStore.setSecurityPinFailures(incorrectAttempts);
                                clearDigits();
                                showRemainingAttempts();
                            }
                            else
                            {
                                // Fifth wrong entry: calls setSecurityPinInactive(false), resets
                                // the stored count to 0 and ends through finishSelection.
                                CredentialStore.setSecurityPinInactive(false);
                                CredentialStore.setSecurityPinFailures(0);
                                notifyPinDismissed();
                            }
                        }
                        else if (fragmentState == FRAGMENT_STATE_CREATE)
                        {
                            // Stores the first entry and moves to confirm, whose clearDigits
                            // empties the fields for the second entry.
                            pinToMatch = getEnteredPin();
                            setState(FRAGMENT_STATE_CREATE_CONFIRM);
                        }
                        else if (fragmentState == FRAGMENT_STATE_CREATE_CONFIRM)
                        {
                            final String pin = getEnteredPin();
                            // A match saves the PIN and calls setSecurityPinInactive(true);
                            // restoreSession then picks the success or failure screen, and on
                            // failure the just-saved PIN data is cleared. A mismatch keeps
                            // pinToMatch and asks for the confirm entry again.
                            if (pin.equals(pinToMatch))
                            {
                                CredentialStore.setSecurityPinInactive(true);
                                CredentialStore.saveSecurityPin(pin);
                                if (CredentialStore.restoreSession())
                                {
                                    setState(FRAGMENT_STATE_SUCCESS);
                                }
                                else
                                {
                                    setState(FRAGMENT_STATE_FAILURE);
                                    CredentialStore.clearSecurityPinData();
                                }
                            }
                            else
                            {
                                clearDigits();
                                showError("PIN Doesn't Match");
                            }
                        }
                    }
                    // Clears this field's flag, so later empty-text callbacks for it are counted.
                    consumeSkipFlag();
                }
                else if (digitsEntered > 0)
                {
                    // Empty text while the flag is still set is skipped without decrementing;
                    // otherwise one digit is removed from the count.
                    if (consumeSkipFlag())
                        return;
                    digitsEntered--;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                return;
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                return;
            }

            // Clears the view's one-time Boolean tag; returns true if it was set
            private boolean consumeSkipFlag()
            {
                if (currentView != null)
                {
                    Object tag = currentView.getTag();
                    if (tag != null && tag instanceof Boolean)
                    {
                        if (((Boolean) tag).booleanValue())
                        {
                            currentView.setTag(null);
                            return true;
                        }
                    }
                }
                return false;
            }
        };
        return watcher;
    }
}
