/*
 * Read-only answer: nothing in the class assigns a field, so each getter returns whatever filled
 * the object, or null, false or 0 by default. An errorType left unset reads 0, which is not the
 * password case. favorites or hiddenListings may come back null rather than empty, so callers
 * check them before iterating.
 */
package com.aldevex.models;

import java.util.List;

/**
 * The login server's answer to a sign-in: its status ("success" or "error"), the error and its
 * type (1: a password is needed), the user's names and VOW registration, the user's agent, and
 * the user's favourite and hidden listings.
 */
public class Login extends BaseResponse {

	private String status;
	private String error;
	private int errorType;
	private String name;
	private String firstName;
	private String lastName;
	private boolean vowRegistered;
	private String agentId;
	private List<String> favorites;
	private List<String> hiddenListings;

	public String getStatus() {
		return status;
	}

	public String getError() {
		return error;
	}

	public int getErrorType() {
		return errorType;
	}

	public String getName() {
		return name;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public boolean isVowRegistered() {
		return vowRegistered;
	}

	public String getAgentId() {
		return agentId;
	}

	public List<String> getFavorites() {
		return favorites;
	}

	public List<String> getHiddenListings() {
		return hiddenListings;
	}
}
