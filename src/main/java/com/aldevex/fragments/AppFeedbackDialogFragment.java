/*
 * Collects free-text app feedback and sends it through FeedbackWebService on a background
 * FeedbackSubmitTask. If the brand config flag mraAppFeedbackIncludeEmail is true, it also
 * collects an optional reply email. submitFeedback validates the fields, shows inline errors on
 * the TextInputLayouts, and starts the task only once both checks pass. The task adds the app
 * version, device name, OS level, sender and time to the text, shows a progress dialog while it
 * runs, and reports the outcome through the base dialog helpers. onStop cancels the task if it is
 * still running.
 */
package com.aldevex.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.aldevex.BaseApplication;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.config.BrandConfig;
import com.aldevex.http.FeedbackWebService;
import com.aldevex.listingstate.SessionManager;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.util.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import timber.log.Timber;

public class AppFeedbackDialogFragment extends BaseDialogFragment {

    public static final String TAG = AppFeedbackDialogFragment.class.getSimpleName();

    private FeedbackSubmitTask submitTask;
    private TextInputLayout feedbackLayout;
    private TextInputLayout emailLayout;

    /**
     * Upper-cases only the first character and leaves the rest unchanged. For example, "maker m1"
     * becomes "Maker m1", "Maker" is returned as it is, and null or "" becomes "".
     */
    private String capitalize(String string) {
        if (string == null || string.length() == 0) {
            return "";
        }

        char[] chars = string.toCharArray();
        char firstChar = chars[0];
        if (Character.isUpperCase(firstChar)) {
            return string;
        }

        chars[0] = Character.toUpperCase(firstChar);
        return String.valueOf(chars);
    }

    // An empty email is allowed, otherwise it has to be valid
    private boolean isValidOptionalEmail(String email) {
        return TextUtils.isEmpty(email) || EmailValidator.isValid(email);
    }

    /**
     * setRetainInstance keeps this fragment instance, including its submitTask field, across
     * configuration changes.
     */
    public static AppFeedbackDialogFragment newInstance() {
        AppFeedbackDialogFragment dialog = new AppFeedbackDialogFragment();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        dialog.setRetainInstance(true);
        dialog.setAdjustResize(true);
        return dialog;
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    @Override
    public int getDefaultThemeId() {
        return -9999;
    }

    @Override
    public int getAlertThemeId() {
        return -9999;
    }

    /**
     * Avoids repeating the manufacturer when the model already starts with it. For example,
     * manufacturer "maker" with model "maker M1" gives "Maker M1", while model "M1" gives "Maker
     * M1" by joining the two.
     */
    protected String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * The feedback text is checked before the email, and each failing check returns early, so at
     * most one field error is shown per attempt. When the email field was never set up,
     * getTrimmedText returns "", which passes as an optional email.
     */
    public void submitFeedback() {
        String feedback = getTrimmedText(feedbackLayout);
        if (TextUtils.isEmpty(feedback)) {
            feedbackLayout.setError("Please enter your feedback");
            ViewUtils.attachInputLayoutWatcher(ViewUtils.ErrorType.Generic, feedbackLayout);
            return;
        }
        // Clears any error left on the field from an earlier failed attempt now that it is valid.
        feedbackLayout.setErrorEnabled(false);

        String email = getTrimmedText(emailLayout);
        if (!isValidOptionalEmail(email)) {
            emailLayout.setError("Invalid email entered");
            ViewUtils.attachInputLayoutWatcher(ViewUtils.ErrorType.Email, emailLayout);
            return;
        }
        if (emailLayout != null) {
            emailLayout.setErrorEnabled(false);
        }

        KeyboardUtils.hideKeyboard(emailLayout);

        submitTask = new FeedbackSubmitTask();
        submitTask.execute(feedback, email);
    }

    @Override
    protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(LayoutRes.dialog_app_feedback, container, false);
        if (fragmentView != null) {
            View submitButton = fragmentView.findViewById(ViewIds.submit_button);
            if (submitButton != null) {
                submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitFeedback();
                    }
                });
            }

            feedbackLayout = (TextInputLayout) fragmentView.findViewById(ViewIds.app_feedback_wrapper);

            BrandConfig config = BrandConfig.getInstance();
            // The email field exists only when this flag is true; otherwise emailLayout stays
            // null.
            if (config.getBoolean("mraAppFeedbackIncludeEmail")) {
                emailLayout = (TextInputLayout) fragmentView.findViewById(ViewIds.app_feedback_email_wrapper);
                emailLayout.setVisibility(View.VISIBLE);
                EditText emailView = emailLayout.getEditText();
                if (emailView != null)
                {
                    String username = SessionManager.getSavedUsername();
                    // The saved username is prefilled only when it passes the same check used at
                    // submit, so the prefill alone cannot trigger the invalid-email error.
                    if (isValidOptionalEmail(username)) {
                        emailView.setText(username);
                    }
                }
            }
        }

        return fragmentView;
    }

    /**
     * params[0] is the feedback text and params[1] is the optional email, which may be empty.
     */
    class FeedbackSubmitTask extends AsyncTask<String, String, Boolean> {

        ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            // The timestamp uses a 12-hour clock with an AM/PM marker at a fixed GMT-5 offset,
            // whatever the device's own time zone is.
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.getDefault());
            format.setTimeZone(TimeZone.getTimeZone("GMT-5:00"));
            String dateSubmitted = format.format(new Date());

            try {
                FeedbackWebService fws = new FeedbackWebService();

                String submittedBy = (params.length > 1 && !TextUtils.isEmpty(params[1]) ? "by: " + params[1] + " " : "");

                String feedback = String.format(Locale.getDefault(),"%s\nVersion: %s on %s, OS %s\nSubmitted %son %s",
                    params[0],
                    BaseApplication.getVersionName(),
                    getDeviceName(),
                    Build.VERSION.SDK_INT,
                    submittedBy,
                    dateSubmitted
                );

                Timber.d("Feedback = " + feedback);

                // The task waits one second before sending; an interruption during the wait is
                // caught below and reported as a failure.
                Thread.sleep(1000);

                return fws.sendAppFeedback(feedback);

            } catch (Exception error) {
                // Any exception, whether from the web service call or the wait, is turned into a
                // false result, so the user sees the generic submit error.
                return false;
            }
        }

        @Override
        public void onPreExecute() {
            if (getActivity() != null) {
                progressDialog = ProgressDialog.show(getActivity(), "", getResourceString(StringResources.app_feedback_submit_progress));
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (!success) {
                showErrorResource(StringResources.app_feedback_submit_error, false);
            } else {
                showLocalizedDialog(StringResources.app_feedback_success_title, StringResources.app_feedback_success_message, true);
            }
        }

        /**
         * A cancelled AsyncTask does not run onPostExecute, so the progress dialog has to be
         * dismissed here or it would stay on screen.
         */
        @Override
        protected void onCancelled() {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        TaskUtils.cancelIfRunning(submitTask, true);
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    /**
     * Accepts a TextInputLayout, reading its inner EditText, or a plain TextView. It returns ""
     * for null, for any other view, or for a layout without an EditText, and callers treat "" as
     * empty input.
     */
    private String getTrimmedText(View view) {
        if (view != null) {
            TextView control = null;
            if (view instanceof TextInputLayout) {
                control = ((TextInputLayout)view).getEditText();
            } else if (view instanceof TextView) {
                control = (TextView) view;
            }

            if (control != null) {
                return control.getText().toString().trim();
            }
        }
        return "";
    }
}
