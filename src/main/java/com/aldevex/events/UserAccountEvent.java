/*
 * Immutable event holding the account action, its result, and whether automatic login should be
 * skipped; the two-argument constructor never skips it.
 */
package com.aldevex.events;

/**
 * Posted when the user has signed in or registered; the screen that asked for it reacts.
 */
public class UserAccountEvent {

	public enum UserAccountAction {
		LOGIN, LOGOUT, REGISTER
	}

	public enum UserAccountResult {
		/**
		 * SUCCESSFUL is the only result, so every event of this type reports a success.
		 */
		SUCCESSFUL
	}

	private final UserAccountAction action;
	private final UserAccountResult result;
	/**
	 * True only when passed as true to the three-argument constructor.
	 */
	private final boolean skipAutoLogin;

	public UserAccountEvent(UserAccountAction action, UserAccountResult result) {
		this(action, result, false);
	}

	/**
	 * @param skipAutoLogin a registration whose user must sign in later (e.g. after activating
	 *                      the account)
	 */
	public UserAccountEvent(UserAccountAction action, UserAccountResult result, boolean skipAutoLogin) {
		this.action = action;
		this.result = result;
		this.skipAutoLogin = skipAutoLogin;
	}

	public UserAccountAction getAction() {
		return action;
	}

	public UserAccountResult getResult() {
		return result;
	}

	public boolean isSkipAutoLogin() {
		return skipAutoLogin;
	}
}
