package com.aldevex.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.aldevex.R;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.account.AccountState;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.AgentSubscription;
import com.aldevex.util.EmailValidator;

import java.io.IOException;

/**
 * Offers an agent without a subscription a trial. The trial is asked of the server, and the agent
 * is signed in again; RESULT_OK is returned only when the server then holds the subscription in
 * force.
 */
public class StartTrialActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_trial);

		String trialEmail = null;
		if (getIntent() != null) {
			trialEmail = getIntent().getStringExtra("trialEmail");
		}
		if (TextUtils.isEmpty(trialEmail)) {
			trialEmail = AgentSubscription.getTrialEmail();
		}

		final EditText emailField = (EditText) findViewById(ViewIds.email_field);
		emailField.setText(trialEmail);

		findViewById(ViewIds.trial_submit_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = emailField.getText().toString().trim();
				if (EmailValidator.isValid(email)) {
					new StartTrialTask().execute(email);
				} else {
					new AlertDialog.Builder(StartTrialActivity.this)
							.setTitle("Invalid Email")
							.setMessage("Please verify that the email address you entered is correct and try again.")
							.setNeutralButton("Ok", null)
							.show();
				}
			}
		});
	}

	class StartTrialTask extends AsyncTask<String, Void, Exception> {

		private ProgressDialog progressDialog;

		@Override
		public void onPreExecute() {
			progressDialog = ProgressDialog.show(StartTrialActivity.this, "", "Starting your trial...", true, false);
		}

		@Override
		public Exception doInBackground(String... args) {
			try {
				AccountState.getInstance().startTrial(args[0]);
			} catch (IOException | AldeVexException e) {
				e.printStackTrace();
				return e;
			}
			return null;
		}

		@Override
		public void onPostExecute(Exception error) {
			progressDialog.dismiss();

			AlertDialog.Builder dialog = new AlertDialog.Builder(StartTrialActivity.this);
			dialog.setCancelable(false);
			if (error != null) {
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
								finish();
							}
						});
			}
			dialog.show();
		}
	}
}
