/*
 * Only a reader of the list. It stays null when nothing filled it, so callers check it before
 * iterating.
 */
package com.aldevex.models;

import java.util.List;

/**
 * The servers the development tool can switch to: each a title (the server's address) and a
 * subtitle (its name).
 */
public class EnvironmentResult extends BaseResponse {

	private List<TextPair> results;

	public List<TextPair> getResults() {
		return results;
	}
}
