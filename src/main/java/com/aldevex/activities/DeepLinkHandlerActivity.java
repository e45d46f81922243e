package com.aldevex.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.aldevex.BaseApplication;
import com.aldevex.LayoutRes;
import com.aldevex.StartupService;
import com.aldevex.analytics.AnalyticEvent;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.analytics.SegmentEvent;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.DeepLink;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.DeepLinkHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import logging.util.Logger;

public class DeepLinkHandlerActivity extends BaseActivity
{

	/**
	 * The link after the %26 replacement, kept so the error dialog can hand it to other apps.
	 */
	String deepLinkUrl;
	DeepLinkTask deepLinkTask;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.activity_deep_link_handler);
		// Clears the translucent-status flag and lets the window draw a transparent status bar;
		// setStatusBarColor exists only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
		}

		String intentUri = getIntent().getDataString();
		// With null or empty data nothing is started, and the activity stays on its layout.
		if ((intentUri != null) && (!intentUri.isEmpty()))
		{
			// Turns encoded ampersands into real separators before matching or resolving, e.g.
			// "?a=1%26b=2" becomes "?a=1&b=2".
			intentUri = intentUri.replace("%26", "&");
			deepLinkUrl = intentUri;
        	
        	if(intentUri.contains("listingviewer://"))
        	{
        		// Posted sticky so the launcher activity can still read the link after it starts;
        		// CLEAR_TASK drops this task's activities before the launcher is shown.
        		PushEventBus.postSticky(new DeepLink(intentUri));

                Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (intent != null)
                {
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }

                finish();

        		return;
        	}

			deepLinkTask = new DeepLinkTask();
			deepLinkTask.execute(deepLinkUrl);
		}

	}

	/**
	 * Acts only on DeepLink-type events. With an annotation it opens the details screen, records
	 * one analytics event and one segment event, then finishes; without one it shows the error
	 * dialog.
	 */
	public void onEvent(AnnotationEvent event)
	{
		final HomeAnnotation ann = event.getAnnotation();

		if (event.getType() == AnnotationEvent.Type.DeepLink)
		{
			if (ann != null)
			{
				Intent intent = new Intent(this, ListingDetailsActivity.class);
				intent.putExtra("com.aldevex.URL", ann.getPropertyUrl());
				intent.putExtra("com.aldevex.ANNOTATION", ann);

				startActivity(intent);

				HashMap<String, String> params = new HashMap<>();
				params.put("URL", ann.getPropertyUrl());
				HsAnalytics.trackEvent(AnalyticEvent.LDP___OPEN_LDP, "from deep link", null, params);

				// A fresh map, because the segment event uses different keys than the analytics
				// event above.
				params = new HashMap<>();
				params.put("listing_number", ann.getMls());
				params.put("source", "deeplink");
				HsAnalytics.trackSegmentEvent(SegmentEvent.createWithProperties("Connect LDP Opened", params));

				finish();
			}
			else
			{
				showLoadErrorDialog();
			}
		}
	}


	@Override
	public void onStop()
	{
		super.onStop();

		// Cancels the resolution task with interruption, so its result is not delivered to an
		// activity that is no longer visible.
		TaskUtils.cancelIfRunning(deepLinkTask, true);
	}

	/**
	 * Offers to open the deep link in another app after it could not be loaded.
	 */
	void showLoadErrorDialog()
	{
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Load Error");
		builder.setMessage("There was an error while trying to load the data. Would you like to attempt to open the data in a different app?");
		builder.setPositiveButton("Choose App", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// An empty link skips the chooser, but the activity still finishes.
				if (!TextUtils.isEmpty(deepLinkUrl))
				{
					Intent chooser = createExternalAppsIntent(DeepLinkHandlerActivity.this, deepLinkUrl);
					// Null means no other app handles the link, so a plain chooser over every
					// handler, this app included, is shown instead.
					if (chooser == null)
					{
						chooser = Intent.createChooser(createViewIntent(deepLinkUrl), "Choose App");
					}

					startActivity(chooser);
				}

				finish();
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				finish();
			}
		});

		builder.show();
	}

	/**
	 * Builds a chooser that lists only other apps able to view the link, or returns null when
	 * there are none. One view intent is made for each resolved activity whose package differs
	 * from ours, ignoring case. The first becomes the chooser's target and the rest go into
	 * EXTRA_INITIAL_INTENTS. For example, with three handlers, one of them ours, there are two
	 * intents: one target and one initial intent.
	 */
	Intent createExternalAppsIntent(Context aContext, String deepLinkUrl)
	{
		String ourPackage = getApplicationContext().getPackageName();
		List<Intent> externalOnly = new ArrayList<>();
		PackageManager manager = aContext.getPackageManager();
		List<ResolveInfo> infoList = manager.queryIntentActivities(createViewIntent(deepLinkUrl), 0);
		if (!infoList.isEmpty())
		{
			for (ResolveInfo next : infoList)
			{
				// A new intent for each match, since each one is pinned to its own package.
				Intent current = createViewIntent(deepLinkUrl);
				if (!next.activityInfo.packageName.equalsIgnoreCase(ourPackage))
				{
					current.setPackage(next.activityInfo.packageName);
					externalOnly.add(current);
				}
			}

			if (externalOnly.size() > 0)
			{
				Intent chooserIntent = Intent.createChooser(externalOnly.remove(0), "Choose App");
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, externalOnly.toArray(new Parcelable[0]));
				return chooserIntent;
			}
		}

		return null;
	}

	Intent createViewIntent(String deepLinkUrl)
	{
		Intent view = new Intent(Intent.ACTION_VIEW);
		view.setData(Uri.parse(deepLinkUrl));
		return view;
	}

    public class DeepLinkTask extends AsyncTask<String, Void, DeepLink>
    {

        @Override
        protected DeepLink doInBackground(String... params)
        {

            try
            {
                // A login failure is only logged, and the link is still resolved without a
                // session.
                StartupService.loginSavedUser(BaseApplication.getPreferences());
            }
            catch (AldeVexException | IOException e)
            {
                Logger.error("DeepLinkTask", "Unable to authenticate the user due to an exception", e);
            }

            return DeepLinkHandler.resolveDeepLink(params[0]);
        }

        @Override
        protected void onPostExecute(DeepLink result)
        {
            // A null result means the link could not be resolved, so the user is offered other
            // apps.
            if (result != null)
            {
                DeepLinkHandler.openDeepLink(result);
            }
            else
            {
                showLoadErrorDialog();
            }
        }

    }

}
