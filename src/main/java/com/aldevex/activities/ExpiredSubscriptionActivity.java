/*
 * Lets a user whose subscription has expired ask for a follow-up email. The address field is
 * filled from the trialEmail extra or, when that is empty, from the stored trial email. On submit,
 * a non-empty and valid address is sent to the server by a background task behind a cancellable
 * progress dialog. The task returns any failure as a value. The result dialog then either reports
 * the error, leaving the user on the screen to retry, or on success sets RESULT_OK and finishes.
 */
package com.aldevex.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.aldevex.ColorResources;
import com.aldevex.DrawableRes;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.apis.mlsapi.MlsApiService;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.AgentSubscription;
import com.aldevex.util.EmailValidator;

import java.io.IOException;

public class ExpiredSubscriptionActivity extends BaseActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.activity_expired_subscription);

        String emailText = "";
        // getStringExtra returns null when the extra is missing; the isEmpty check below covers
        // both null and an empty string.
        if (getIntent() != null)
        {
            emailText = getIntent().getStringExtra("trialEmail");
        }

        if (TextUtils.isEmpty(emailText))
            emailText = AgentSubscription.getTrialEmail();

        final EditText emailField = findViewById(ViewIds.email_field);
        if (emailField != null)
        {
            emailField.setText(emailText);
        }

        ImageView poweredBy = findViewById(ViewIds.trial_powered_by_homespotter);
        if (poweredBy != null)
        {
            // Decodes the logo bitmap and tints it with SRC_ATOP, which recolours opaque pixels
            // and leaves transparent ones alone, so the logo takes the button colour.
            BitmapDrawable drawable = new BitmapDrawable(getResources(),  BitmapFactory.decodeResource(getResources(), DrawableRes.powered_by_homespotter));
            int color = getResources().getColor(ColorResources.colored_button_background);
            drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
            poweredBy.setImageDrawable(drawable);
        }

        View submitButton = findViewById(ViewIds.trial_submit_button);
        if (submitButton != null)
        {
            submitButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (emailField != null)
                    {
                        String emailAddress = emailField.getText().toString();
                        // An empty field does nothing, and a malformed address shows a dialog
                        // without sending anything.
                        if (!TextUtils.isEmpty(emailAddress))
                        {
                            if (EmailValidator.isValidEmail(emailAddress))
                                new SendEmailTask().execute(emailAddress);
                            else
                                new AlertDialog.Builder(ExpiredSubscriptionActivity.this)
                                        .setTitle("Invalid Email")
                                        .setMessage("Please verify that the email address you entered is correct and try again.")
                                        .setNeutralButton("Ok", null)
                                        .show();
                        }
                    }
                }
            });
        }

    }

    /**
     * Returns the exception instead of throwing it, so onPostExecute on the main thread can pick
     * the dialog. A null result means success, and that includes a call made with no address.
     */
    class SendEmailTask extends AsyncTask<String, Void, Exception>
    {

        private ProgressDialog progressDialog;

        @Override
        public Exception doInBackground(String... params)
        {
            try
            {
                if (params.length > 0)
                {
                    MlsApiService.getInstance().notifyExpiredSubscription(params[0]);
                }
            }
            catch (IOException | AldeVexException e)
            {
                e.printStackTrace();
                return e;
            }

            return null;
        }

        @Override
        public void onPreExecute()
        {
            // An indeterminate, cancellable dialog; cancelling it cancels the task with
            // interruption.
            progressDialog = ProgressDialog.show(ExpiredSubscriptionActivity.this, "", "Sending email now...", true, true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    cancel(true);
                }
            });
        }

        @Override
        public void onPostExecute(Exception exception)
        {
            if (progressDialog != null)
                progressDialog.dismiss();

            // A cancelled task shows no result dialog, since the user has already dismissed the
            // progress.
            if (!isCancelled())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(ExpiredSubscriptionActivity.this);
                // The dialog is not cancellable, so the user must press Ok; on success, only that
                // button sets the result and finishes.
                builder.setCancelable(false);
                if (exception != null)
                {
                    builder.setTitle(getString(StringResources.trial_dialog_error_title))
                            .setMessage(getString(StringResources.trial_dialog_error_message))
                            .setPositiveButton("Ok", null);
                }
                else
                {
                    builder.setTitle(getString(StringResources.trial_dialog_success_title))
                            .setMessage(getString(StringResources.trial_dialog_success_message))
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            });
                }
                builder.show();
            }
        }

    }
}
