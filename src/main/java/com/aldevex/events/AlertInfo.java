/*
 * Holds a title, message and type code for an alert, and turns one into an AlertDialog.Builder
 * that uses the app's alert dialog theme.
 */
package com.aldevex.events;

import android.app.AlertDialog;
import android.content.Context;

import com.aldevex.AppStyleIds;

public class AlertInfo {
	private String title;
	private String message;
	private int type;

	public String getMessage() {
		return message;
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public AlertInfo(int type, String title, String message) {
		this.type = type;
		this.title = title;
		this.message = message;
	}

	/**
	 * Only the title and message are applied, and type plays no part here; the builder is returned
	 * so the caller can add buttons and show it.
	 */
	public static AlertDialog.Builder createDialog(Context context, AlertInfo alert) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, AppStyleIds.Theme_AlertDialog);

		alertDialog.setTitle(alert.getTitle());
		alertDialog.setMessage(alert.getMessage());

		return alertDialog;
	}

}
