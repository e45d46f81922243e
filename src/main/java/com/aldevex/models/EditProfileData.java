/*
 * Read-only answer: nothing in the class assigns a field, so each getter returns whatever filled
 * the object, or null or false by default. The flags are separate values. wasSuccessful alone
 * doesn't say whether to store the values or which dialog, if any, to show, so each flag and its
 * message are checked on their own.
 */
package com.aldevex.models;

/**
 * The server's answer to an agent profile update or photo upload: the profile as stored, whether
 * the app is to store it too, the dialog to show, and for a photo the new photo's address.
 */
public class EditProfileData extends BaseResponse {

	private boolean success;
	private String firstName;
	private String lastName;
	private String officeName;
	private String phoneNumber;
	private String emailAddress;
	private String photoUrl;
	private boolean updateLocalValues;
	private boolean showSuccessDialog;
	private String successMessage;
	private boolean showErrorDialog;
	private String errorMessage;

	public boolean wasSuccessful() {
		return success;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getOfficeName() {
		return officeName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public boolean shouldUpdateLocalValues() {
		return updateLocalValues;
	}

	public boolean showSuccessDialog() {
		return showSuccessDialog;
	}

	public String getSuccessMessage() {
		return successMessage;
	}

	public boolean showErrorDialog() {
		return showErrorDialog;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
