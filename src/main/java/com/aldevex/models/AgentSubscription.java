/*
 * Reads the subscription answer from JSON into a result whose fields only parse can set. It also
 * keeps the address of the last trial notice in the app's shared preferences.
 */
package com.aldevex.models;

import android.content.SharedPreferences;

import com.aldevex.BaseApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's word on an agent's app subscription: whether it is in force and, when it is not,
 * what the agent may do (error code 0 start a trial, 1 the trial has expired, 2 the subscription
 * has expired) and the e-mail address the notices go to. An answer that cannot be read counts as
 * not in force.
 */
public class AgentSubscription extends BaseResponse {

	private boolean active;
	/**
	 * -1 means no code was given or the answer could not be read; 0, 1 and 2 carry the meanings in
	 * the class comment.
	 */
	private int errorCode = -1;
	private String emailAddress;
	private String message;

	/**
	 * Reads {"active": true|false, "error_code": n, "email_address": "...", "message": "..."}.
	 */
	public static AgentSubscription parse(String json) {
		AgentSubscription subscription = new AgentSubscription();
		try {
			JSONObject root = new JSONObject(json);
			subscription.active = root.optBoolean("active", false);
			subscription.errorCode = root.optInt("error_code", -1);
			subscription.emailAddress = root.optString("email_address", null);
			subscription.message = root.optString("message", null);
		} catch (JSONException | NullPointerException e) {
			subscription.active = false;
		}
		return subscription;
	}

	public boolean isActive() {
		return active;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * The address of the last trial or subscription notice, or "" when there was none.
	 */
	public static String getTrialEmail() {
		return BaseApplication.getPreferences().getString("trialEmail", "");
	}

	public static void setTrialEmail(String emailAddress) {
		SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
		editor.putString("trialEmail", emailAddress);
		// apply writes the preference in the background; a read right after still sees the new
		// value in memory.
		editor.apply();
	}
}
