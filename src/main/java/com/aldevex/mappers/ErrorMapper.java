/*
 * Builds a ServerException whose title is the generic error string and whose message is the
 * "server unavailable" text with the raw body appended.
 */
package com.aldevex.mappers;

import android.content.res.Resources;

import com.aldevex.BaseApplication;
import com.aldevex.StringResources;
import com.aldevex.http.HttpUtils;
import com.aldevex.http.exceptions.ServerException;

import java.io.InputStream;

/**
 * Turns the body of a failed request (HTTP 500 or 503) into the exception to throw. Its message is
 * the "server unavailable" text followed by the body, which callers that expect a JSON error body
 * take apart again.
 */
public class ErrorMapper {

	public ServerException map(InputStream errorStream) {
		Resources resources = BaseApplication.getAppResources();
		// A null stream gives an empty body, so the message is then only the unavailable text. The
		// body is appended with no separator in between.
		String body = errorStream != null ? HttpUtils.readStream(errorStream) : "";
		return new ServerException(resources.getString(StringResources.error),
				resources.getString(StringResources.server_unavailable) + body);
	}
}
