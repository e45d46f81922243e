/*
 * Shows a dialog that asks for an email address and requests a password reset. The reset button
 * validates the address, cancels any running ResetPasswordTask and starts a new one. The task
 * waits three seconds, then calls MlsApiService.requestPasswordReset off the main thread. A status
 * of "success" (any case) cross-fades the form to the success view; any other status opens a
 * message dialog. The retained instance keeps resetTask and the views' owner alive across
 * configuration changes, and the "showTitle" argument controls the title's visibility.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.LayoutRes;
import com.aldevex.ViewIds;
import com.aldevex.apis.mlsapi.MlsApiService;
import com.aldevex.models.ResponseStatus;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.ProgressButton;

public class ForgotPasswordFragment extends BaseDialogFragment {

    public static final String TAG = ForgotPasswordFragment.class.getSimpleName();

    private View formContainer;

    private View successView;

    private TextView errorText;

    protected TextView emailField;

    protected ProgressButton resetButton;

    protected ResetPasswordTask resetTask;

    /**
     * Inner, not static, so it can read resetButton and call showSuccess and showMessageDialog on
     * the fragment.
     */
    class ResetPasswordTask extends AsyncTask<CharSequence, Void, ResponseStatus> {

        @Override
        protected ResponseStatus doInBackground(CharSequence... params) {
            try {
                // Waits 3000 ms before the request. If interrupted, the stack trace is printed and
                // the request is still made.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // params[0] is the email field's text, converted with String.valueOf.
            return MlsApiService.getInstance().requestPasswordReset(String.valueOf(params[0]));
        }

        /**
         * AsyncTask runs this instead of onPostExecute after cancel, so the field must be cleared
         * here too.
         */
        @Override
        public void onCancelled() {

            resetTask = null;
        }

        @Override
        public void onPreExecute() {
            Activity activity = getActivity();
            if(activity != null) {
                // Shows the loading label and hides the keyboard, but only while an activity is
                // attached.
                resetButton.setLoadingState(true, "Requesting reset...");
                ViewUtils.toggleKeyboard(getActivity(), resetButton, false );
            }
        }

        @Override
        public void onPostExecute(ResponseStatus status) {
            if(resetButton != null) {
                resetButton.setIsLoading(false);
            }

            // A cancelled task or a null status only stops the loading state.
            if(!isCancelled() && status != null) {

                if ("success".equalsIgnoreCase(status.getStatus())) {
                    showSuccess(true);
                } else {

                    // Falls back to the general message when the error text is null or empty.
                    String message = status.getError();
                    if(TextUtils.isEmpty(message)) {
                        message = status.getMessage();
                    }

                    String errorTitle = status.getErrorTitle();
                    showMessageDialog(errorTitle, message, false);
                }
            }

            resetTask = null;
        }
    }

    public static ForgotPasswordFragment newInstance(boolean showTitle) {
        ForgotPasswordFragment forgotPasswordFragment = new ForgotPasswordFragment();

        Bundle args = new Bundle();
        args.putBoolean("showTitle", showTitle);

        forgotPasswordFragment.setArguments(args);

        return forgotPasswordFragment;
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    /**
     * A null field counts as valid. An invalid address attaches an error watcher to the field and
     * shows the error text.
     */
    protected boolean validateEmail() {
        if(emailField != null && !ViewUtils.isValidEmail(emailField.getText()) ) {
            ViewUtils.attachErrorWatcher(ViewUtils.ErrorType.Email, errorText, emailField );
            ViewUtils.setErrorMessage("ENTER A VALID EMAIL", errorText, emailField);

            return false;
        }

        return true;
    }

    @Override
    protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View resetRoot = inflater.inflate(LayoutRes.fragment_forgot_password, container, false);
        if(resetRoot != null) {

            formContainer = resetRoot.findViewById(ViewIds.form_container);
            successView = resetRoot.findViewById(ViewIds.success_message);
            errorText = (TextView) resetRoot.findViewById(ViewIds.error_text);

            emailField = (TextView) resetRoot.findViewById(ViewIds.email_field);

            resetButton = (ProgressButton) resetRoot.findViewById(ViewIds.reset_password_button);
            if(resetButton != null) {
                resetButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(validateEmail()) {

                            // Cancelling the previous task keeps a single request and result in
                            // flight.
                            if(resetTask != null) {
                                resetTask.cancel(true);
                            }

                            resetTask = new ResetPasswordTask();
                            resetTask.execute(emailField.getText());

                        }

                    }
                });
            }

            TextView fragmentTitle = (TextView) resetRoot.findViewById(ViewIds.fragment_title);

            // The title shows only when "showTitle" is present and true; a missing argument hides
            // it.
            if(getArguments() != null && getArguments().containsKey("showTitle")) {
                if(getArguments().getBoolean("showTitle")) {
                    fragmentTitle.setVisibility(View.VISIBLE);
                } else {
                    fragmentTitle.setVisibility(View.GONE);
                }
            } else {
                fragmentTitle.setVisibility(View.GONE);
            }
        }
        return resetRoot;
    }

    /**
     * With animate false the same helper is called with the two views swapped.
     */
    public void showSuccess(boolean animate) {
        if(formContainer != null && successView != null) {
            if(animate) {
                ViewUtils.crossFadeViews(formContainer, successView);
            } else {
                ViewUtils.crossFadeViews(successView, formContainer);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Opens the keyboard on the email field as soon as the view exists.
        ViewUtils.toggleKeyboard(getActivity(), emailField, true);
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }
}
