/*
 * Builds and shows a rate-this-app alert whose two buttons record the answer in the "APP_PREFS"
 * shared preferences; the positive button also opens the app's store page and logs an analytics
 * event. The dialog never reads those flags, so the caller alone decides whether to show it.
 */
package com.aldevex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.aldevex.StringResources;
import com.aldevex.analytics.HsAnalytics;

public class RateAppDialog
{
    /**
     * The two buttons set separate flags in APP_PREFS: "askInMoreDays" on decline and
     * "askForReview_DontShowAgain" (the ask-for-review prompt's) on rate; cancelling sets neither.
     */
    public static void showRateAppDialog(final Context context)
    {
        // The dialog is created before any buttons exist; they are added on the dialog itself with
        // setButton.
        final AlertDialog alert = new AlertDialog.Builder(context).create();

        alert.setTitle(context.getString(StringResources.rate_app_title));
        alert.setMessage(context.getString(StringResources.rate_app_message));

        alert.setCancelable(true);
        // Touching outside the dialog dismisses it just as the Back key does.
        alert.setCanceledOnTouchOutside(true);

        alert.setButton(AlertDialog.BUTTON_NEGATIVE,
                context.getString(StringResources.rate_app_no_thanks), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        SharedPreferences settings =
                                context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("askInMoreDays", true);
                        // apply writes in the background, so the click handler does not wait on
                        // disk.
                        editor.apply();
                    }
                });

        alert.setButton(AlertDialog.BUTTON_POSITIVE,
                context.getString(StringResources.rate_app_button), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        SharedPreferences settings =
                                context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        // Saved before the store launch is tried, so the flag stays set even when
                        // the launch fails and only the toast appears.
                        editor.putBoolean("askForReview_DontShowAgain", true);
                        editor.apply();

                        try
                        {
                            // The market URI needs an installed app that handles it; when none
                            // does, startActivity throws and the catch below shows a toast
                            // instead.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("market://details?id=" + context.getPackageName())));
                        }
                        catch (Exception e)
                        {
                            Toast.makeText(context, "Please install Android Market on your device",
                                    Toast.LENGTH_SHORT).show();
                        }

                        // Sent whether or not the store page opened.
                        HsAnalytics.trackCategoryAction("menu", "rate our app");
                    }
                });

        alert.show();
    }
}
