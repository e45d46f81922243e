/*
 * Enum pairing each parameter encoding with its MIME string, exposed through the public final type
 * field.
 */
package com.aldevex.http;

/**
 * How a service encodes its parameters, with the MIME type sent as the request's Content-Type.
 */
public enum ContentType {
	FORM_URL_ENCODED("application/x-www-form-urlencoded"),
	JSON("application/json");

	public final String type;

	ContentType(String type) {
		this.type = type;
	}
}
