/*
 * Shows the agent sign-in screen, checks the typed username and password, and runs the sign-in on
 * a background AsyncTask while a progress dialog is shown. On success it may store the password,
 * sets RESULT_OK and finishes. On a subscription error it opens one of three trial or subscription
 * screens, chosen by the exception's error code. Request codes 6 and 7 link those launches back to
 * onActivityResult, which resets AccountState when the user returns without having started a
 * trial. Back and Cancel both leave with RESULT_CANCELED, and back may also jump to the home
 * screen, depending on the saved role or the brand's interface version.
 */
package com.aldevex.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.account.AccountState;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.ExpiredSubscriptionException;
import com.aldevex.exceptions.AldeVexException;

import java.io.IOException;

public class AgentLoginActivity extends BaseActivity {

    /**
     * Filled from the text fields in the login click handler just before LoginTask starts; the
     * task reads these fields, not execute arguments.
     */
    private String username;
    private String password;
    private ProgressDialog progressDialog;
    /**
     * Set in onCreate: true when the saved role is "agent", in which case the Cancel button is
     * hidden. On layouts without a Cancel button it is true when the brand's interface version is
     * not 2.
     */
    private boolean goHomeOnBack = true;
    /**
     * Mirrors the save-password checkbox and stays false when the brand does not enable saving, so
     * a successful login then clears any stored password.
     */
    private boolean savePassword;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 6 and 7 are the ones LoginTask's onPostExecute passes to startActivityForResult
        // for the expired-trial and start-trial screens.
        switch (requestCode) {
            case 6:
                // Returning from expired trial
                AccountState.getInstance().reset();
                break;
            case 7:
                // Returning from start trial
                if (resultCode == RESULT_OK) {
                    // A trial was started, so the login counts as done and the caller gets
                    // RESULT_OK, just as after a direct sign-in.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    AccountState.getInstance().reset();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // NEW_TASK with CLEAR_TASK brings the launcher to the front and clears its task, so the
        // user lands on the home screen rather than the screen that opened this one.
        if (goHomeOnBack) {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(home);
        }

        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_agent_login);

        // show the correct login graphic
        ImageView loginImageView = (ImageView) findViewById(ViewIds.logo);
        if (loginImageView != null) {
            int loginResId = BrandConfig.getInstance().getIntegerValue("mraLoginLogo");
            // A value of 0 means the brand supplies no logo, so the layout's own image stays.
            if (loginResId != 0)
                loginImageView.setImageResource(loginResId);
        }
        // if the trial has expired on login open up the expiredTrialActivity
        SharedPreferences preferences = getSharedPreferences("APP_PREFS", MODE_PRIVATE);
        if (getIntent() != null) {
            Intent intent = getIntent();
            if (intent.getBooleanExtra("expiredTrial", false)) {
                Intent expiredTrialIntent = new Intent(this, ExpiredTrialActivity.class);
                expiredTrialIntent.putExtra("trialEmail", preferences.getString("trialEmail", ""));
                // Started with plain startActivity, so returning from it never reaches the reset
                // in onActivityResult.
                startActivity(expiredTrialIntent);
            }
        }
        final TextView usernameView = (TextView) findViewById(ViewIds.username);
        final TextView passwordView = (TextView) findViewById(ViewIds.password);

        // Restore the username
        usernameView.setText(preferences.getString("username", ""));

        if (BrandConfig.getInstance().getBoolean("mraSavePassword")) {
            View v = findViewById(ViewIds.save_password_layout);
            if (v != null)
                v.setVisibility(View.VISIBLE);

            // Restore the password
            String savedPassword = preferences.getString("savedPassword", "");
            passwordView.setText(savedPassword);

            CheckBox savePasswordCheckBox = (CheckBox) findViewById(ViewIds.save_password_checkbox);
            if (savePasswordCheckBox != null) {
                // The listener is attached before the setChecked call below so the restored
                // checked state also flows into savePassword. With no saved password the box stays
                // unchecked, no change event fires and the field keeps false.
                savePasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        savePassword = b;
                    }
                });

                savePasswordCheckBox.setChecked(!TextUtils.isEmpty(savedPassword));
            }
        }

        Button btnLogin = (Button) findViewById(ViewIds.btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismiss keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                // Only the username is trimmed; the password is sent exactly as typed, spaces
                // included.
                username = usernameView.getText().toString().trim();
                password = passwordView.getText().toString();

                // The username is checked first, so with both fields empty only the username
                // message appears and no task starts.
                if (TextUtils.isEmpty(username)) {
                    showErrorDialog("Please enter your username", false);
                } else if (TextUtils.isEmpty(password)) {
                    showErrorDialog("Please enter your password", false);
                } else
                    new LoginTask().execute();
            }
        });

        Button btnCancel = (Button) findViewById(ViewIds.btn_cancel);
        if (btnCancel != null) {
            // The role comes from the shared "APP_PREFS" file. Any other value, including no
            // stored role, shows Cancel and turns off the home jump.
            goHomeOnBack = "agent".equals(preferences.getString("role", ""));
            btnCancel.setVisibility(goHomeOnBack ? View.GONE : View.VISIBLE);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns the launching intent as the result data along with RESULT_CANCELED.
                    setResult(RESULT_CANCELED, getIntent());
                    finish();
                }
            });

        } else {
            goHomeOnBack = BrandConfig.getInstance().getIntegerValue("mraAppInterfaceVersion") != 2;
        }
    }

    @Override
    public void dismissDialog() {
        // Null until the first LoginTask shows a dialog, so this check covers calls made before
        // any login.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    class LoginTask extends AsyncTask<String, Void, Exception> {
        @Override
        protected Exception doInBackground(String... args) {
            try {

                // Runs off the UI thread. Only IOException and AldeVexException are turned into a
                // result; any other exception propagates out of the task.
                AccountState.getInstance().login(username, password);
            } catch (IOException | AldeVexException e) {
                return e;
            }

            return null;
        }

        @Override
        public void onPreExecute() {
            progressDialog = ProgressDialog.show(AgentLoginActivity.this, "", getString(StringResources.authenticating));
        }

        @Override
        protected void onPostExecute(Exception e) {
            dismissDialog();

            if (e == null) {
                // Writing "" when the box is unchecked removes a previously saved password, so the
                // next onCreate restores an empty field and an unchecked box.
                getSharedPreferences("APP_PREFS", MODE_PRIVATE).edit().putString("savedPassword", savePassword ? password : "").apply();
                setResult(RESULT_OK);
                finish();
            } else {
                if (e instanceof ExpiredSubscriptionException) {
                    ExpiredSubscriptionException ex = (ExpiredSubscriptionException) e;
                    // Error code 0 opens the start-trial screen and 1 the expired-trial screen,
                    // both for a result. Code 2 opens the expired-subscription screen without a
                    // request code, so nothing comes back to onActivityResult from it. Each launch
                    // passes the exception's email address as "trialEmail".
                    if (ex.getErrorCode() == 0) {
                        Intent startTrialIntent = new Intent(AgentLoginActivity.this, StartTrialActivity.class);
                        startTrialIntent.putExtra("trialEmail", ex.getEmailAddress());
                        AgentLoginActivity.this.startActivityForResult(startTrialIntent, 7);
                    } else if (ex.getErrorCode() == 1) {
                        Intent expiredTrialIntent = new Intent(AgentLoginActivity.this, ExpiredTrialActivity.class);
                        expiredTrialIntent.putExtra("trialEmail", ex.getEmailAddress());
                        AgentLoginActivity.this.startActivityForResult(expiredTrialIntent, 6);
                    } else if (ex.getErrorCode() == 2) {
                        Intent expiredTrialIntent = new Intent(AgentLoginActivity.this, ExpiredSubscriptionActivity.class);
                        expiredTrialIntent.putExtra("trialEmail", ex.getEmailAddress());
                        AgentLoginActivity.this.startActivity(expiredTrialIntent);
                    }
                } else {
                    // Any other failure, including a network IOException, shows the exception's
                    // own message.
                    showErrorDialog(e.getMessage(), false);
                }
            }
        }

    }

}
