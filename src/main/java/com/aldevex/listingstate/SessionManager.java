/*
 * Keeps login state and account details in the application's shared preferences and keeps the
 * in-memory favorite and hidden sets in step with them. saveSession writes the account and seeds
 * both sets from the Login, and logout removes the keys and empties both sets. The managers check
 * isLoggedIn before sending any request.
 */
package com.aldevex.listingstate;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.agent.AgentBranding;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.listingdetails.views.RequestInfoView;
import com.aldevex.models.Agent;
import com.aldevex.models.Login;

import java.io.IOException;
import java.util.HashMap;

public abstract class SessionManager {

	public static void setLoggedIn(boolean loggedIn) {
		SharedPreferences.Editor edit = BaseApplication.getPreferences().edit();
		edit.putBoolean("loggedIn", loggedIn);
		edit.apply();
	}

	/**
	 * Defaults to false, so a fresh install or a completed logout counts as logged out.
	 */
	public static boolean isLoggedIn() {
		SharedPreferences prefs = BaseApplication.getPreferences();
		boolean loggedIn = prefs.getBoolean("loggedIn", false);
		return loggedIn;
	}
	
	/**
	 * Returns true once the preference edits and cache clearing finish, and false if any step
	 * threw; apply writes the preferences asynchronously.
	 */
	public static boolean logout() {
		try {
			SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
			editor.remove("username");
			editor.remove("email");
			editor.remove("password");
			editor.remove("fullName");
			editor.remove("firstName");
			editor.remove("lastName");
			editor.remove("vowRegistration");
			editor.remove("loggedIn");
			editor.apply();

			FavoritesManager.getInstance().clearLocalFavorites();
			HiddenListingsManager.getInstance().clearLocalHidden();
			RequestInfoView.clearFormPreferences();
			return true;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The username is also stored as email, and the favorite set is rebuilt from the Login; a null
	 * favorites list leaves the set empty.
	 */
	public static void saveSession(final String username, 
			final String password, final Login login, final boolean restoreBranding) 
	{
		final SharedPreferences prefs = BaseApplication.getPreferences();
		SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
		editor.putString("username", username);
		editor.putString("email", username);
		editor.putString("password", password);
		editor.putString("fullName", login.getName());
		editor.putString("firstName", login.getFirstName());
		editor.putString("lastName", login.getLastName());
		editor.putBoolean("vowRegistration", login.isVowRegistered());
		editor.putBoolean("loggedIn", true);
		editor.apply();
		
		String agentId = login.getAgentId();
		// When the Login has no agent id, a previously stored agentId preference is used; a value
		// of 0 is treated like none and fetches no agent.
		if(agentId==null) {
			agentId = prefs.getString("agentId", null);
		}
		
		if(agentId!=null && !"0".equals(agentId)) {
			try {
				AgentBranding.fetchAgent(agentId, false, new AgentBranding.AgentCallback() {
					@Override
					public void onAgentReceived(Agent agent) {
						// Analytics are recorded only when restoreBranding is set and an agent
						// came back.
						if (restoreBranding && agent != null) {
							HashMap<String, String> parameter = new HashMap<String, String>();
							parameter.put("Agent Id", agent.getAgentId());
							HsAnalytics.trackWithParams("agent branding", "set branded agent from sign in",
									AgentBranding.describeAgent(agent), "AgentBrandingViaLogin", parameter);
						}
					}
				});
			} catch (IOException | AldeVexException e) {
				e.printStackTrace();
			}
		}

		FavoritesManager manager = FavoritesManager.getInstance();
		manager.clearLocalFavorites();
		if(login.getFavorites()!=null) {
			for(String favoriteId: login.getFavorites()) {
				manager.addLocalFavorite(favoriteId);
			}
		}
		
		restoreHiddenListings(login);
		
		HsAnalytics.updateSegmentIdentity();
	}
	
	public static void restoreHiddenListings(Login login) {

		HiddenListingsManager manager = HiddenListingsManager.getInstance();
		manager.clearLocalHidden();
		
		if(login.getHiddenListings()!=null) {
			for(String hiddenId: login.getHiddenListings()) {
				manager.addLocalHidden(hiddenId);
			}
		}
	}

	/**
	 * Prefers username, falls back to email, and returns null when both are missing or empty.
	 */
	public static String getSavedUsername() {
		SharedPreferences prefs = BaseApplication.getPreferences();
		String username = prefs.getString("username", null);
		if(!TextUtils.isEmpty(username)) {
			return username;
		}
		else {
			username = prefs.getString("email", null);
			if(!TextUtils.isEmpty(username)) {
				return username;
			}
		}
		return null;
	}

	/**
	 * Same rebuild as in saveSession: clears the set, then adds each id, leaving the set empty
	 * when the list is null.
	 */
	public static void restoreFavorites(Login user) {
		FavoritesManager manager = FavoritesManager.getInstance();
		manager.clearLocalFavorites();
		if(user.getFavorites()!=null) {
			for(String favoriteId: user.getFavorites()) {
				manager.addLocalFavorite(favoriteId);
			}
		}
	}
}
