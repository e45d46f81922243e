/*
 * Gives a developer dialog that, after the right password, lets the user pick the server the app
 * talks to. A matching password starts EnvironmentLoadTask, which fetches the environment list in
 * the background; on success showEnvironmentPicker lists the entries plus an "Other..." choice.
 * Whichever choice is made is written to the developmentToolUrl key of the APP_PREFS preferences,
 * and then the dialog closes. The environmentLoadTask field is shared by the OK handler, onStop
 * and the task itself: a new start cancels the old task, onStop cancels the current one, and a
 * finished task clears the field.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import com.aldevex.AppStyleIds;
import com.aldevex.BaseApplication;
import com.aldevex.LayoutRes;
import com.aldevex.ViewIds;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.mappers.EnvironmentResultMapper;
import com.aldevex.models.EnvironmentResult;
import com.aldevex.models.TextPair;

import java.io.IOException;
import java.util.List;

public class DevToolDialogFragment extends BaseDialogFragment {

	public static final String TAG = DevToolDialogFragment.class.getSimpleName();

	/**
	 * Holds at most one load at a time; a correct password replaces it, and onPostExecute sets it
	 * back to null.
	 */
	private EnvironmentLoadTask environmentLoadTask;

	@Override
	public int getTitleResId() {
		return 0;
	}

	@Override
	public void onStop() {
		super.onStop();

		// cancel task if they're closing dialog
		if (environmentLoadTask != null) {
			// A cancelled AsyncTask skips onPostExecute, so the field keeps the cancelled task
			// until the next start replaces it.
			environmentLoadTask.cancel(true);
		}
	}

	/**
	 * Get unique fragment tag representing this dialog
	 */
	@Override
	public String getDialogTag() {
		return TAG;
	}

	/**
	 * Create the custom view which contains the password fields
	 */
	@Override
	protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// inflate dialog view
		View v = inflater.inflate(LayoutRes.fragment_dev_tool, container, false);
		if (v != null) {
			// bind close button
			View close = v.findViewById(android.R.id.closeButton);
			if (close != null) {
				close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						closeDialog();
					}
				});
			}

			// bind OK button
			View ok = v.findViewById(android.R.id.button1);
			final EditText password = (EditText) v.findViewById(android.R.id.input);
			if (ok != null && password != null) {
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only an exact text match starts a load; any other text, empty included,
						// shows a toast and leaves a running task alone.
						if ("<dev-tool-password>".equals(password.getText().toString())) {
							// Cancelling first keeps repeated taps from opening more than one
							// picker.
							if (environmentLoadTask != null) {
								environmentLoadTask.cancel(true);
							}
							environmentLoadTask = new EnvironmentLoadTask();
							environmentLoadTask.execute();
						} else {
							Toast.makeText(getActivity(), "Password incorrect, please try again.", Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}

		// return inflated view
		return v;
	}

	private void showEnvironmentPicker(final EnvironmentResult res) {
		final Context context = getActivity();
		// If the fragment has no activity, nothing is shown.
		if (context != null) {
			// get list of environments
			final List<TextPair> results = res.getResults();

			// build list
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, AppStyleIds.FragmentDialog_Alert));
			// One extra slot holds "Other..."; for example, 3 results give 4 names, where indexes
			// 0 to 2 map to results and index 3 is Other.
			final String[] environmentNames = new String[results.size() + 1];
			for (int i = 0; i < results.size(); i++) {
				environmentNames[i] = results.get(i).getSubtitle();
			}
			environmentNames[environmentNames.length - 1] = "Other...";

			// setup and show environment picker
			builder.setTitle("Server");
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, LayoutRes.list_generic_item, environmentNames);
			final SharedPreferences.Editor editor = context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE).edit();
			builder.setAdapter(adapter, new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The single-element array lets the anonymous listeners write the chosen
					// server.
					final String[] server = new String[] { "" };
					if (which == environmentNames.length - 1) {
						// other environment selected - show sub-dialog to prompt manually typed server
						AlertDialog.Builder otherBuilder = new AlertDialog.Builder(context);
						final View otherView = LayoutInflater.from(context).inflate(LayoutRes.view_dev_tool_environment_other, null);
						otherBuilder.setView(otherView);
						otherBuilder.setPositiveButton("Done", new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface otherBuilder, int which) {
								EditText textbox = (EditText) otherView.findViewById(ViewIds.dev_other);
								// The typed text is saved as it is, even if it is empty.
								server[0] = textbox.getText().toString();

								// save and apply environment
								editor.putString("developmentToolUrl", server[0]);
								editor.apply();

								// notify user
								Toast.makeText(context, "Environment set to use \"" + server[0] + "\"", Toast.LENGTH_LONG).show();

								// Closes the sub-dialog and then the developer dialog itself.
								otherBuilder.dismiss();
								closeDialog();
							}
						});
						otherBuilder.show();
					} else {
						// listed environment selected - apply it
						server[0] = results.get(which).getTitle();

						// save and apply environment
						editor.putString("developmentToolUrl", server[0]);
						editor.apply();

						// notify user
						Toast.makeText(context, "Environment set to use \"" + adapter.getItem(which) + "\"", Toast.LENGTH_LONG).show();
						closeDialog();
					}
				}
			}).setPositiveButton("Done", new AlertDialog.OnClickListener() {
				// Done on the list closes the dialog and leaves the saved server unchanged.
				public void onClick(DialogInterface dialog, int which) {
					closeDialog();
				}
			});
			builder.show();
		}
	}

	public class EnvironmentLoadTask extends AsyncTask<Void, Void, EnvironmentResult> {

		@Override
		protected EnvironmentResult doInBackground(Void... params) {
			try {
				// get environments list
				return BaseHttpService.createForm().getParsed(BaseApplication.getBaseMraUrl() + "/info/environments", new EnvironmentResultMapper());
			} catch (IOException | AldeVexException ex) {
				// Any network or parse failure becomes null, which onPostExecute reports with a
				// toast.
				return null;
			}
		}

		@Override
		protected void onPostExecute(EnvironmentResult data) {
			if (data != null) {
				// show environment picker menu
				showEnvironmentPicker(data);
			} else {
				// problem loading environments - display a toast
				Toast.makeText(getActivity(), "Having trouble finding results, please try again.", Toast.LENGTH_LONG).show();
			}

			// cleanup task
			environmentLoadTask = null;
		}
	}
}
