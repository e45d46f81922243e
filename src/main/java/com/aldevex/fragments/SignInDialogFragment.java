/*
 * Presents an email and password sign-in form, prefilled from the "APP_PREFS" preferences and
 * shaped by BrandConfig flags, and runs the login or password-reset request in a background
 * AsyncTask. LoginTask returns an exception rather than throwing one: null means success, a
 * NotAuthenticatedException means the account needs a password and reveals that field, and any
 * other exception is shown as an error message. On success the password field is cleared and
 * either the AccountListener or, when there is none, the PushEventBus is told. While either task
 * runs, its own button shows a loading state and the other button is disabled, and onStop cancels
 * both tasks.
 */
package com.aldevex.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.push.PushPreferences;
import com.aldevex.chat.tasks.FcmRegisterDeviceTask;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.PushEventBus;
import com.aldevex.events.UserAccountEvent;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ForgotPasswordWebService;
import com.aldevex.http.LoginWebService;
import com.aldevex.listingstate.SessionManager;
import com.aldevex.models.Login;
import com.aldevex.security.exceptions.NotAuthenticatedException;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.AccountUtils.AccountListener;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.ProgressButton;

import java.io.IOException;
import timber.log.Timber;

/**
 * Present the sign in form, allowing a user to sign in, sign up, etc
 */
public class SignInDialogFragment extends BaseDialogFragment
{
	public static final String TAG =
		SignInDialogFragment.class.getSimpleName();

	protected View rootView;
	protected TextInputLayout emailLayout, passwordLayout;
	protected ForgotPasswordTask forgotPasswordTask;
	protected LoginTask loginTask;
	protected ProgressButton loginButton, forgotPasswordButton;
	protected AccountListener listener;
	/**
	 * Starts true; a brand flag may turn it off in createDialogView, and a login answer of error
	 * type 1 turns it back on.
	 */
	protected boolean passwordRequired = true;

	/**
	 * Creates a new SignInDialogFragment (use this instead of new <classname>)
	 * @return SignInDialogFragment
	 */
	public static SignInDialogFragment newInstance()
	{
		return newInstanceWithListener(null);
	}

	/**
	 * Creates a new SignInDialogFragment using an account listener instance.
	 * @param listener Account listener for listening when a user logs in/ out
	 * @return SignInDialogFragment
	 */
	public static SignInDialogFragment newInstanceWithListener(AccountListener listener)
	{
		// With a listener the fragment is retained across recreation, resizes for the keyboard and
		// later hides the register button; without one, login results go out as events.
		SignInDialogFragment fragment = new SignInDialogFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		if (listener != null)
		{
			fragment.setListener(listener);
			fragment.setRetainInstance(true);
			fragment.setAdjustResize(true);
		}
		return fragment;
	}

	@Override
	public int getDefaultThemeId()
	{
		return ViewIds.user_account_fragment_container;
	}

	@Override
	public int getTitleResId()
	{
		return StringResources.sign_in_title;
	}

	protected void onLoginSuccess()
	{
		KeyboardUtils.hideKeyboard(rootView);

		// Clears the password so it is not left in the form after a successful sign-in.
		if (passwordLayout.getEditText() != null)
		{
			passwordLayout.getEditText().setText("");
		}

		// The listener takes precedence; the LOGIN SUCCESSFUL event is posted only when no
		// listener is set.
		if (listener != null)
		{
			listener.onLoginResult(false, false);
		}
		else
		{
			PushEventBus.post(new UserAccountEvent(UserAccountEvent.UserAccountAction.LOGIN, UserAccountEvent.UserAccountResult.SUCCESSFUL));
		}
		if (isAlertDialog())
		{
			onErrorDismissed();
		}
	}

	/**
	 * Called after the server reports that this login needs a password, undoing the hiding done
	 * when the brand does not require one.
	 */
	protected void showPasswordField()
	{
		if (passwordLayout != null)
		{
			passwordLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Set the listener for notifying when an account saved (logs in or out)
	 * @param listener
	 */
	public void setListener(AccountListener listener)
	{
		this.listener = listener;
	}

	protected void onRegisterClicked(View view)
	{
		PushEventBus.post(UserAccountEvent.UserAccountAction.REGISTER);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Both tasks are stopped with the fragment; a cancelled AsyncTask skips onPostExecute, so
		// a stopped fragment gets no login or reset result.
		TaskUtils.cancelIfRunning(loginTask, true);
		TaskUtils.cancelIfRunning(forgotPasswordTask, true);
	}

	@Override
	public String getDialogTag()
	{
		return TAG;
	}

	@Override
	public View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(LayoutRes.fragment_signin, container, false);

		// Trouble inflating the layout, cut our losses
		if (rootView == null)
		{
			return rootView;
		}

		BrandConfig brand = BrandConfig.getInstance();
		// The saved email, username and password are all read from this private preferences file.
		SharedPreferences prefs = getActivity().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
		boolean alertDialog = isAlertDialog();

		// In alert dialog mode, hide the header to reduce the size of the view
		if (alertDialog)
		{
			View headerView = rootView.findViewById(ViewIds.view_header);
			if (headerView != null)
			{
				headerView.setVisibility(View.GONE);
			}
		}

		// Bind up the email
		emailLayout = rootView.findViewById(ViewIds.input_layout_email_address);
		TextView emailView = rootView.findViewById(ViewIds.email_address);
		if (emailView != null)
		{
			String email = getSavedEmail(prefs);
			emailView.setText(email);
		}

		// Bind up the password
		passwordLayout = rootView.findViewById(ViewIds.input_layout_password);
		TextView passwordView = rootView.findViewById(ViewIds.password);
		if (passwordView != null)
		{
			// When the brand flag mraPasswordNotRequired is set the field is hidden and blanked,
			// so an empty password is sent; otherwise a stored password is prefilled.
			passwordRequired = !brand.getBoolean("mraPasswordNotRequired");
			if (!passwordRequired)
			{
				passwordLayout.setVisibility(View.GONE);
				passwordView.setText("");
			}
			else
			{
				String password = prefs.getString("password", "");
				passwordView.setText(password);
			}
		}

		// Wire up the login button
		loginButton = rootView.findViewById(ViewIds.btn_login);
		if (loginButton != null)
		{
			loginButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					onLoginClicked(view);
				}
			});
		}

		// Register button wiring
		View registerButton = rootView.findViewById(ViewIds.btn_register);
		if (registerButton != null)
		{
			// Hidden when a listener is set; otherwise shown, and a click posts a REGISTER event.
			registerButton.setVisibility(listener != null ? View.GONE : View.VISIBLE);
			registerButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					onRegisterClicked(view);
				}
			});
		}

		String forgotPasswordUrl = brand.getString("mraForgotPasswordUrl");
		forgotPasswordButton = rootView.findViewById(ViewIds.btn_forgot_password);
		if (forgotPasswordButton != null)
		{
			// Only a null URL hides the button; an empty string still shows it.
			forgotPasswordButton.setVisibility(forgotPasswordUrl == null ? View.GONE : View.VISIBLE);
			forgotPasswordButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					onForgotPasswordClicked(view);
				}
			});
		}

		return rootView;
	}

	protected void onLoginClicked(View view)
	{
		// Only the password is checked before login; the email is sent as typed.
		String email = getTextValue(emailLayout.getEditText());
		String password = getTextValue(passwordLayout.getEditText());

		if (validatePassword(password))
		{
			loginTask = new LoginTask();
			loginTask.execute(email, password);
		}
	}

	private boolean validatePassword(String password)
	{
		if (passwordLayout != null)
		{
			// Passes when passwords are not required or one was typed; for example required with
			// "" shows the error and returns false. It also returns false whenever passwordLayout
			// is missing.
			if (!passwordRequired || !TextUtils.isEmpty(password))
			{
				passwordLayout.setErrorEnabled(false);
				return true;
			}
			else
			{
				passwordLayout.setError("Invalid password entered");
				ViewUtils.attachInputLayoutWatcher(ViewUtils.ErrorType.Generic, passwordLayout);
			}
		}
		return false;
	}

	private boolean validateEmail(String email, String errorMessage)
	{
		if (emailLayout != null)
		{
			if (EmailValidator.isValid(email))
			{
				emailLayout.setErrorEnabled(false);
				return true;
			}
			else
			{
				emailLayout.setError(errorMessage);
				ViewUtils.attachInputLayoutWatcher(ViewUtils.ErrorType.Generic, emailLayout);
			}
		}
		return false;
	}

	protected String getSavedEmail(SharedPreferences prefs)
	{
		// Falls back to the "username" key when no email is stored, and yields "" if neither is
		// set.
		String email = prefs.getString("email", "");
		if (TextUtils.isEmpty(email))
		{
			email = prefs.getString("username", "");
		}
		return email;
	}

	protected void onForgotPasswordClicked(View view)
	{
		KeyboardUtils.hideKeyboard(view);
		String email = getTextValue(emailLayout.getEditText());
		// Unlike login, a reset needs a valid email first; an invalid one shows this message under
		// the email field.
		if (validateEmail(email, "Enter the email associated with your account"))
		{
			forgotPasswordTask = new ForgotPasswordTask();
			forgotPasswordTask.execute(email);
		}
	}

	protected String getTextValue(TextView textView)
	{
		// Returns "" rather than null for a missing view or text, so validators and tasks always
		// get a string.
		String ret = "";
		if (textView != null)
		{
			CharSequence cs = textView.getText();
			if (cs != null)
			{
				ret = cs.toString();
			}
		}

		return ret;
	}

	class ForgotPasswordTask extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... arg0)
		{
			boolean ret = false;
			try
			{
				// Any exception, not only network ones, is logged and reported as a failed reset.
				ret = new ForgotPasswordWebService().requestPasswordReset(arg0[0]);
			}
			catch (Exception e)
			{
				Timber.e(e, "Exception in sending forgotten password: ");
			}
			return ret;
		}

		@Override
		protected void onPreExecute()
		{
			setLoading(true);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			setLoading(false);
			int messageResId = Boolean.TRUE.equals(result) ?
				StringResources.forgot_password_succeeded :
				StringResources.forgot_password_failed;
			// The dialog title is the password_sent string in both outcomes; only the message
			// differs.
			showMessageDialog(getResourceString(StringResources.password_sent), getResourceString(messageResId), false);
		}

		private void setLoading(boolean isLoading)
		{
			if (forgotPasswordButton != null)
			{
				if (isLoading)
				{
					// Disabling the login button during a reset keeps the two requests from
					// running together.
					forgotPasswordButton.setLoadingState(true, "Checking account...");
				}
				else
				{
					forgotPasswordButton.setIsLoading(false);
				}
			}
			if (loginButton!=null)
			{
				loginButton.setEnabled(!isLoading);
			}
		}
	}

	/**
	 * Every failure is carried back as a returned exception, so onPostExecute on the main thread
	 * decides what the user sees.
	 */
	class LoginTask extends AsyncTask<String, Void, Exception>
	{
		@Override
		protected Exception doInBackground(String... arg0)
		{
			LoginWebService lws = new LoginWebService();
			try
			{
				String email = arg0[0];
				String password = arg0[1];
				Login login = lws.loginWithOptionalPassword(email, password, passwordRequired);
				String status = login.getStatus();
				// A missing status is reported as a network problem and marks the session as
				// logged out.
				if (status == null)
				{
					SessionManager.setLoggedIn(false);
					return new AldeVexException(getResourceString(StringResources.network_problem));
				}
				if ("error".equals(status))
				{
					// Error type 1 means a password is needed: passwordRequired is set so the next
					// click's validation demands one, and the NotAuthenticatedException makes
					// onPostExecute reveal the field instead of showing an error.
					if (login.getErrorType() == 1)
					{
						// Make sure we know to require a password for this login session
						passwordRequired = true;

						return new NotAuthenticatedException("Password needed");
					}

					// Any other error is reported as a wrong username or password.
					SessionManager.setLoggedIn(false);
					return new AldeVexException(getResourceString(StringResources.wrong_username_or_password));
				}
				else if ("success".equals(status))
				{
					// Saves the credentials and login result; the task then returns null, which
					// onPostExecute treats as success.
					SessionManager.saveSession(email, password, login, true);

					// Register the device for chat push messages when chat is enabled
					BrandConfig brandConfig = BrandConfig.getInstance();
					if (brandConfig.getBoolean("mraEnableChat"))
					{
						// Runs only when chat is enabled; a successful registration records its
						// time and an error clears the stored registration.
						FcmRegisterDeviceTask.register(new FcmRegisterDeviceTask.RegisterDeviceCallback() {
							@Override
							public void onResult(FcmRegisterDeviceTask.Result result, String message) {
								switch (result)
								{
									case SUCCESS:
										PushPreferences.saveDeviceRegistrationTime();
										break;
									case ERROR:
										PushPreferences.clearDeviceRegistration();
								}
							}
						}, true);
					}

					// Track it
					HsAnalytics.trackCategoryAction("account", "login");
				}
			}
			catch (IOException | AldeVexException e)
			{
				// Both I/O and app exceptions map to the network problem message; other exceptions
				// are not caught here.
				return new AldeVexException(getResourceString(StringResources.network_problem));
			}
			return null;
		}

		@Override
		protected void onPreExecute()
		{
			setLoading(true);
		}

		@Override
		protected void onPostExecute(Exception result)
		{
			setLoading(false);
			if (result != null)
			{
				// A password-needed result is not shown as an error; it only reveals the password
				// field so the user can try again.
				if (result instanceof NotAuthenticatedException)
				{
					showPasswordField();
				}
				else
				{
					showErrorMessage(result.getMessage(), false);
				}
			}
			else
			{
				onLoginSuccess();
			}
		}

		private void setLoading(boolean isLoading)
		{
			if (loginButton != null)
			{
				if (isLoading)
				{
					loginButton.setLoadingState(true, "Checking Credentials...");
				}
				else
				{
					loginButton.setIsLoading(false);
				}
			}
			if (forgotPasswordButton != null)
			{
				forgotPasswordButton.setEnabled(!isLoading);
			}
		}
	}
}
