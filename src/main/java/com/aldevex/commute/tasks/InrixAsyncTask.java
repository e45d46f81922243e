package com.aldevex.commute.tasks;

import android.os.AsyncTask;

import com.aldevex.commute.models.InrixTokenResult;
import com.aldevex.commutetime.CommuteTimeCallback;
import com.aldevex.commutetime.service.InrixService;
import com.aldevex.exceptions.AldeVexException;

import java.io.IOException;

/**
 * Base task for Inrix requests that can refresh the auth token and report the new token
 * through its progress updates.
 */
public abstract class InrixAsyncTask<Params, Progress, Result> extends AsyncTask<Params, String, Result>
{
	/**
	 * Progress is always a String holding a new auth token, whatever the Progress type parameter
	 * says.
	 */
	protected CommuteTimeCallback listener;
	protected String authToken;
	protected final InrixService inrixClient;

	protected InrixAsyncTask(InrixService inrixClient, String authToken, CommuteTimeCallback listener)
	{
		this.inrixClient = inrixClient;
		this.authToken = authToken;
		this.listener = listener;
	}

	/**
	 * Attempts to grab a new AuthToken and sets the internal authToken within the super class.
	 * @return the new inrixToken
	 */
	protected InrixTokenResult refreshAuthToken() throws IOException, AldeVexException
	{
		InrixTokenResult inrixToken = inrixClient.fetchToken();
		// Replaces the token held by this task so later requests use it; it is not reported until
		// published.
		authToken = inrixToken.getAuthToken();
		return inrixToken;
	}

	/**
	 * Callback method for notification that the authorization token has been updated
	 */
	@Override
	protected void onProgressUpdate(String... newToken)
	{
		// Only the first published token is passed on.
		if (listener != null)
			listener.onTokenReceived(newToken[0]);
	}
}
