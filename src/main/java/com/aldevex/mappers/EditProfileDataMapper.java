/*
 * Maps the profile update answer directly onto EditProfileData with one shared Gson. A parse error
 * becomes an AldeVexException carrying Gson's message.
 */
package com.aldevex.mappers;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.HttpUtils;
import com.aldevex.models.EditProfileData;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.InputStream;

/**
 * Reads a profile update's answer: {"success", "first_name", "last_name", "office_name",
 * "phone_number", "email_address", "photo_url", "update_local_values", "show_success_dialog",
 * "success_message", "show_error_dialog", "error_message"}.
 */
public class EditProfileDataMapper implements JsonStreamMapper<EditProfileData> {

	/**
	 * LOWER_CASE_WITH_UNDERSCORES maps a field named firstName to the key first_name, so the
	 * model's fields must be the camel-case forms of the JSON keys. Gson instances are
	 * thread-safe, so one instance can serve every call.
	 */
	private static final Gson GSON = new GsonBuilder()
			.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
			.create();

	@Override
	public EditProfileData parse(InputStream input) throws AldeVexException {
		try {
			return GSON.fromJson(HttpUtils.readStream(input), EditProfileData.class);
		} catch (JsonParseException e) {
			throw new AldeVexException("Unreadable profile answer: " + e.getMessage());
		}
	}
}
