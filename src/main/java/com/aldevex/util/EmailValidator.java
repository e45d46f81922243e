/*
 * Validates addresses by delegating to ViewUtils and opens mail apps through intents. Every send
 * goes through start, which adds the new-task flag for non-activity contexts and shows an error
 * toast when no app can handle the intent. sendEmail offers a chooser, composeEmail goes straight
 * to the default handler, and shareFile attaches a file through the app's FileProvider.
 */
package com.aldevex.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.aldevex.StringResources;

import java.io.File;

/**
 * Checks e-mail addresses and opens the user's mail app on a new message.
 */
public class EmailValidator {

	public static boolean isValid(String email) {
		return isValidEmail(email);
	}

	/**
	 * The same check as ViewUtils.isValidEmail; an empty address is not valid.
	 */
	public static boolean isValidEmail(CharSequence email) {
		return !TextUtils.isEmpty(email) && ViewUtils.isValidEmail(email);
	}

	public static void sendEmail(Context context, String to) {
		// The cast picks the overload that takes the chooser title as a String.
		sendEmail(context, (String) null, to, null);
	}

	public static void sendEmail(Context context, String to, String subject) {
		sendEmail(context, (String) null, to, subject);
	}

	public static void sendEmail(Context context, int chooserTitleId, String to, String subject) {
		sendEmail(context, context.getString(chooserTitleId), to, subject);
	}

	/**
	 * Lets the user pick a mail app for a new message to the address, with the subject when given.
	 */
	public static void sendEmail(Context context, String chooserTitle, String to, String subject) {
		// A mailto URI with ACTION_SENDTO limits the handlers to mail apps, and fromParts encodes
		// the address for the URI.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
		if (!TextUtils.isEmpty(subject)) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		start(context, Intent.createChooser(intent, chooserTitle));
	}

	/**
	 * Opens the default mail app on a new message to the address.
	 */
	public static void composeEmail(Context context, String to) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
		start(context, intent);
	}

	/**
	 * Lets the user send the file as an attachment, through the app's file provider.
	 */
	public static void shareFile(Context context, File file) {
		// The authority, the package name plus ".provider", must match the one the app's
		// FileProvider is declared with, or getUriForFile throws.
		Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The type is always application/pdf, whatever the file.
		intent.setType("application/pdf");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
		// The read grant lets the chosen app open the content URI, which it could not otherwise
		// read.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		start(context, Intent.createChooser(intent, null));
	}

	private static void start(Context context, Intent intent) {
		// Starting an activity from a non-activity context needs a new task.
		if (!(context instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, StringResources.error_sending_email, Toast.LENGTH_LONG).show();
		}
	}
}
