/*
 * This class collects the photo service's result. Errors are added one by one and joined for
 * display by getErrorMessage, while the success flag is set separately, so a failed update may
 * carry no messages.
 */
package com.aldevex.apis.mra.model;

import com.aldevex.models.BaseResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The MLS photo service's answer to a photo change: whether it succeeded, and its error messages.
 */
public class ImageUpdate extends BaseResponse {
	private final List<String> errorMessages = new ArrayList<>();
	private boolean success;

	public void addErrorMessage(String message) {
		errorMessages.add(message);
	}

	public List<String> getErrorMessages() {
		// This returns the live list, not a copy, so changes made through it show up in
		// getErrorMessage.
		return errorMessages;
	}

	/**
	 * The error messages one per line, or a general message when there are none.
	 */
	public String getErrorMessage() {
		if (errorMessages.isEmpty()) {
			return "The photo could not be updated.";
		}
		StringBuilder sb = new StringBuilder();
		for (String message : errorMessages) {
			// A newline goes only between messages, so "a" and "b" give "a", a newline, then "b",
			// with no trailing newline.
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(message);
		}
		return sb.toString();
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}
}
