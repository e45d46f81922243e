/*
 * Answers whether the user is signed in and has VOW access, and opens the sign-in or VOW dialogs
 * when a search needs them. Sign-in state comes from SessionManager, the VOW registration flag
 * comes from the app's preferences, and VOW access needs both. The default status list is read
 * from the brand's status search field each time it is asked for. It is returned either as a list
 * of options or as a suggestion-query prefix.
 */
package com.aldevex.util;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.AccountEvent;
import com.aldevex.events.VowAccountEvent;
import com.aldevex.fragments.AccountDialogFragment;
import com.aldevex.fragments.FragmentNavigator;
import com.aldevex.fragments.VowDialogFragment;
import com.aldevex.listingstate.SessionManager;
import com.aldevex.search.OptionItem;
import com.aldevex.search.PropertyField;

import java.util.ArrayList;

/**
 * The consumer account's gates: signed in, and VOW (virtual office website) access, which a
 * signed-in user has once the login server reports their VOW registration. Users without VOW
 * access search only the statuses the brand's status filter shows by default.
 */
public class AccountUtils {

	/**
	 * Told when a sign-in or a registration that a screen asked for has ended.
	 */
	public interface AccountListener {
		void onLoginResult(boolean receivedLogin, boolean wasSignIn);

		/**
		 * A registration has ended; by default it counts as a login unless the user is to sign in
		 * later.
		 */
		default void ensureAccount(boolean skipAutoLogin, boolean termsAccepted) {
			// wasSignIn is false because this path follows a registration; with skipAutoLogin
			// true, no login is reported.
			onLoginResult(!skipAutoLogin, false);
		}
	}

	/**
	 * The same listener, under the name the login prompt implements.
	 */
	public interface LoginListener extends AccountListener {
	}

	public static boolean isLoggedIn() {
		return SessionManager.isLoggedIn();
	}

	/**
	 * Asks the user to sign in or register before using a filter that needs an account.
	 */
	public static void showLoginRequired(FragmentManager fragmentManager, FilterCriteria criteria) {
		FragmentNavigator.showDialog(fragmentManager, AccountDialogFragment.newInstance(new AccountEvent(3, 0)));
	}

	public static boolean isVowAccountValid() {
		// The login check comes first, so a registration flag left set after signing out still
		// gives false.
		return isLoggedIn() && BaseApplication.getPreferences().getBoolean("vowRegistration", false);
	}

	public static boolean hasVowAccess() {
		return isVowAccountValid();
	}

	/**
	 * Opens the VOW sign-up for criteria that need VOW access.
	 */
	public static void requestVowAccess(FragmentManager fragmentManager, FilterCriteria criteria) {
		FragmentNavigator.showDialog(fragmentManager, VowDialogFragment.newInstance(new VowAccountEvent(criteria)));
	}

	public static boolean hasDefaultStatuses() {
		// True only for users without VOW access whose brand gives the status field a default,
		// which then limits their searches.
		return !hasVowAccess() && !getDefaultStatusValues().isEmpty();
	}

	public static ArrayList<OptionItem> getDefaultStatuses() {
		ArrayList<OptionItem> statuses = new ArrayList<OptionItem>();
		for (String value : getDefaultStatusValues()) {
			// Each status value is passed as both arguments of the option.
			statuses.add(new OptionItem(value, value));
		}
		return statuses;
	}

	/**
	 * The default statuses as a query prefix for the suggestion search, e.g. "status=Active&".
	 */
	public static String getDefaultStatusQuery() {
		// Commas stay literal while other characters are encoded: "Active" and "Pending Sale" give
		// "status=Active,Pending%20Sale&", and no default gives "status=&".
		return "status=" + Uri.encode(TextUtils.join(",", getDefaultStatusValues()), ",") + "&";
	}

	/**
	 * The "defaultValueList" or "defaultValue" of the brand's status search field.
	 */
	private static ArrayList<String> getDefaultStatusValues() {
		ArrayList<String> values = new ArrayList<String>();
		Bundle field = BrandConfig.getInstance().getFieldBundle(PropertyField.PROPERTY_STATUS.getName());
		if (field != null) {
			// A default list, when present, is used instead of a single default value; an empty
			// single value adds nothing.
			if (field.containsKey("defaultValueList")) {
				values.addAll(field.getStringArrayList("defaultValueList"));
			} else if (!TextUtils.isEmpty(field.getString("defaultValue"))) {
				values.add(field.getString("defaultValue"));
			}
		}
		return values;
	}
}
