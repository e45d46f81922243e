/*
 * Reuses the LoginFragment screen but hands the credentials to a LoginListener instead of logging
 * in. attemptLogin hides the keyboard and puts the login button into its checking state. It then
 * passes a JSON object with the username as email, plus the password unless the brand setting
 * mraPasswordNotRequired is true. The listener's owner later calls resetLoginStatus or showError;
 * with no listener the button stays in its loading state.
 */
package com.aldevex.fragments;

import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.aldevex.StringResources;
import com.aldevex.config.BrandConfig;
import com.aldevex.listingstate.SessionManager;
import com.aldevex.util.KeyboardUtils;

public class OnBoardingLoginFragment extends LoginFragment {

	private LoginListener onBoardingListener;

	@Override
	protected void attemptLogin(CharSequence username, CharSequence password) {
		KeyboardUtils.hideKeyboard(getView());
		getLoginButton().setLoadingState(true, getString(StringResources.checking_your_credentials));
        if (onBoardingListener != null) {
            JsonObject params = new JsonObject();
            params.add("email", new JsonPrimitive(username.toString()));
            // With the flag set, the typed password is not sent at all.
            if (!BrandConfig.getInstance().getBoolean("mraPasswordNotRequired")) {
                params.add("password", new JsonPrimitive(password.toString()));
            }
            onBoardingListener.onLoginRequested(params);
        }
    }

	/**
	 * Create a login fragment configured from the given JSON options.
	 */
	public static OnBoardingLoginFragment newInstanceFromJson(JsonElement jsonElement) {
		OnBoardingLoginFragment fragment = new OnBoardingLoginFragment();
		Bundle params = new Bundle();
		params.putBoolean("extra_showTitle", true);
		if (jsonElement instanceof JsonObject) {
			JsonObject jsonObject = (JsonObject) jsonElement;
			// Each flag is true only when its key exists and holds true; for example
			// {"hide-forgot-password": true} sets extra_hideForgotPassword true and
			// extra_showErrorMessage false. A non-object element sets neither flag and adds no
			// saved username.
			params.putBoolean("extra_hideForgotPassword", (jsonObject.has("hide-forgot-password")
					&& jsonObject.get("hide-forgot-password").getAsBoolean()));
			params.putBoolean("extra_showErrorMessage",
					(jsonObject.has("display-login-error") && jsonObject.get("display-login-error").getAsBoolean()));
			params.putString("username", SessionManager.getSavedUsername());
		}
		fragment.setArguments(params);
		return fragment;
	}

	public void resetLoginStatus() {
		// Take the login button out of its loading state
		getLoginButton().setLoadingState(false, getString(StringResources.login));
	}

	public void showError(String errorMessage) {
		showMessageDialog(getString(StringResources.error), errorMessage, false);
	}

	public void setListener(LoginListener listener) {
		this.onBoardingListener = listener;
	}

	public interface LoginListener {

		void onLoginRequested(JsonElement params);
	}

}
