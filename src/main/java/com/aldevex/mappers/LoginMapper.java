/*
 * Maps the login answer onto Login with a Gson that uses underscore naming. Parse errors never
 * reach the caller.
 */
package com.aldevex.mappers;

import com.aldevex.http.HttpUtils;
import com.aldevex.models.Login;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.InputStream;

import timber.log.Timber;

/**
 * Reads the login server's answer: {"status", "error", "error_type", "name", "first_name",
 * "last_name", "vow_registered", "agent_id", "favorites": [ids], "hidden_listings": [ids]}. An
 * answer that cannot be read gives a Login without a status.
 */
public class LoginMapper implements JsonStreamMapper<Login> {

	private static final Gson GSON = new GsonBuilder()
			.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
			.create();

	@Override
	public Login parse(InputStream input) {
		// Reads the body into a string and passes it to the string overload, so both entry points
		// share one path.
		return parse(HttpUtils.readStream(input));
	}

	public Login parse(String json) {
		Login login = null;
		try {
			login = GSON.fromJson(json, Login.class);
		} catch (JsonParseException e) {
			Timber.e(e, "Unreadable login answer");
		}
		return login != null ? login : new Login();
	}
}
