/*
 * Maps a form post's answer onto ResponseStatus with one shared Gson. Its underscore naming policy
 * maps keys such as error_title onto fields such as errorTitle.
 */
package com.aldevex.mappers;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.HttpUtils;
import com.aldevex.models.ResponseStatus;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.InputStream;

/**
 * Reads a form post's answer: {"status", "message", "error", "error_title", "agent_id",
 * "success_message", "skip_auto_sign_in"}.
 */
public class FormResponseMapper implements JsonStreamMapper<ResponseStatus> {

	private static final Gson GSON = new GsonBuilder()
			.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
			.create();

	@Override
	public ResponseStatus parse(InputStream input) throws AldeVexException {
		try {
			ResponseStatus status = GSON.fromJson(HttpUtils.readStream(input), ResponseStatus.class);
			// Gson returns null for an empty body. A blank ResponseStatus is returned in that
			// case, so callers never receive null from this method.
			return status != null ? status : new ResponseStatus();
		} catch (JsonParseException e) {
			throw new AldeVexException("Unreadable server answer: " + e.getMessage());
		}
	}
}
