/*
 * Maps the server list body onto EnvironmentResult with a default Gson, so the JSON keys must
 * match its field names exactly. A parse failure becomes an AldeVexException.
 */
package com.aldevex.mappers;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.HttpUtils;
import com.aldevex.models.EnvironmentResult;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.InputStream;

/**
 * Reads the list of servers: {"results": [{"title": address, "subtitle": name}]}.
 */
public class EnvironmentResultMapper implements JsonStreamMapper<EnvironmentResult> {

	@Override
	public EnvironmentResult parse(InputStream input) throws AldeVexException {
		try {
			return new Gson().fromJson(HttpUtils.readStream(input), EnvironmentResult.class);
		} catch (JsonParseException e) {
			throw new AldeVexException("Unreadable server list: " + e.getMessage());
		}
	}
}
