/*
 * Shows the expired-trial screen, prefills an email field from the launching intent's "trialEmail"
 * extra or else from AgentSubscription, and on submit validates the address and sends it through
 * MlsApiService on a background task. The nested AsyncTask shows a cancelable progress dialog in
 * onPreExecute, makes the network call in doInBackground, and returns any IOException or
 * AldeVexException as its result instead of throwing it. onPostExecute turns that result into an
 * error or success dialog. Only the success dialog's Ok sets RESULT_OK and finishes, so the caller
 * learns of a successful send through the activity result.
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

public class ExpiredTrialActivity extends BaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.activity_expired_trial);

		// Starts empty so that a missing intent or extra falls through to the stored trial email
		// below; getStringExtra can return null, which TextUtils.isEmpty also treats as empty.
		String trialEmail = "";
		if(getIntent() != null) {
			trialEmail = getIntent().getStringExtra("trialEmail");
		}
		
		if(TextUtils.isEmpty(trialEmail)) {
			trialEmail = AgentSubscription.getTrialEmail();
		}
		
		final EditText emailField = (EditText) findViewById(ViewIds.email_field);
		if(emailField != null) {
			emailField.setText(trialEmail);
		}
		
		ImageView trialLogo = (ImageView) findViewById(ViewIds.trial_powered_by_homespotter);
		if(trialLogo != null) {
			// The bitmap is wrapped in its own drawable so a color filter can be set on it;
			// SRC_ATOP keeps the image's alpha and paints every visible pixel in the button
			// background color.
			BitmapDrawable drawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), DrawableRes.powered_by_homespotter));
			int buttonBgColor = getResources().getColor(ColorResources.colored_button_background);
			drawable.setColorFilter(new PorterDuffColorFilter(buttonBgColor, PorterDuff.Mode.SRC_ATOP));
			trialLogo.setImageDrawable(drawable);
		}
		
		View button = findViewById(ViewIds.trial_submit_button);
		if(button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(emailField != null) {
						String agentEmail = emailField.getText().toString();
						// An empty field does nothing on click; only a non-empty address that
						// fails validation gets the alert dialog.
						if(!TextUtils.isEmpty(agentEmail)) {
							if(EmailValidator.isValid(agentEmail)) {
								// A new task is created per click because an AsyncTask instance
								// can be executed only once.
								new SendTrialEmailTask().execute(agentEmail);
							} else {
								new AlertDialog.Builder(ExpiredTrialActivity.this)
										.setTitle("Invalid Email")
										.setMessage("Please verify that the email address you entered is correct and try again.")
										.setNeutralButton("Ok", null)
										.show();
							}
						}
					}
				}
			});
		}
	}
	
	class SendTrialEmailTask extends AsyncTask<String, Void, Exception> {

		private ProgressDialog progressDialog;
		
		@Override
		public Exception doInBackground(String... args) {
			try {
				// With no argument nothing is sent and null is returned, which onPostExecute shows
				// as the success dialog.
				if(args.length > 0) {
					MlsApiService.getInstance().notifyExpiredTrial(args[0]);
				}
			} catch (IOException | AldeVexException e) {
				e.printStackTrace();
				// The exception is returned rather than thrown so onPostExecute, on the main
				// thread, can decide which dialog to show.
				return e;
			}
			return null;
		}
		
		@Override
	    public void onPreExecute() {
			// Indeterminate and cancelable; cancelling the dialog cancels the task, and the true
			// argument allows the running thread to be interrupted.
			progressDialog = ProgressDialog.show(ExpiredTrialActivity.this, "", "Sending email now...", true, true);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					SendTrialEmailTask.this.cancel(true);
				}
			});
	    }
		
		@Override
		public void onPostExecute(Exception error) {
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
			
			if(!isCancelled()) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(ExpiredTrialActivity.this);
				// The result dialog cannot be dismissed without pressing Ok, so on success the
				// user always reaches the handler that sets the result and finishes.
				dialog.setCancelable(false);
				if(error != null) {
					dialog.setTitle(getString(StringResources.trial_dialog_error_title))
							.setMessage(getString(StringResources.trial_dialog_error_message))
							.setPositiveButton("Ok", null);
				} else {
					dialog.setTitle(getString(StringResources.trial_dialog_success_title))
							.setMessage(getString(StringResources.trial_dialog_success_message))
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									setResult(RESULT_OK);
									ExpiredTrialActivity.this.finish();
								}
							});
				}
				
				dialog.show();
			}
		}
	}
}
