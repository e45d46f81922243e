/*
 * Looks up the Inrix route time for a CommuteTime and a given origin coordinate on a background
 * thread and reports it to a CommuteTaskListener. When no auth token was supplied, one is fetched
 * first and passed to CommuteTimeManager before the route request. The mode is read from the
 * CommuteTime in doInBackground and kept in a field. onPostExecute then reports the minutes for
 * that mode, or calls onLoadFinished when no route came back.
 */
package com.aldevex.commute.tasks;

import android.os.AsyncTask;

import com.aldevex.agent.InrixUrls;
import com.aldevex.commute.constants.CommuteType;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.commute.models.InrixRoute;
import com.aldevex.commute.models.PlaceInfo;
import com.aldevex.commutetime.CommuteTaskListener;
import com.aldevex.commutetime.CommuteTimeManager;
import com.aldevex.commutetime.service.InrixService;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.search.Coordinate;

import java.io.IOException;

import logging.util.Logger;

/**
 * Fetches the Inrix drive time for a CommuteTime, requesting an auth token first if none is known.
 */
public class DriveTimeTask extends AsyncTask<CommuteTime, Void, InrixRoute>
{
	private String inrixAppId, inrixAppKey, authToken;
	private Coordinate origin;
	private CommuteTaskListener listener;
	/**
	 * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards.
	 */
	private CommuteType commuteType;

	public DriveTimeTask(String inrixAppId, String inrixAppKey, String authToken, Coordinate origin, CommuteTaskListener listener)
	{
		this.inrixAppId = inrixAppId;
		this.inrixAppKey = inrixAppKey;
		this.authToken = authToken;
		this.origin = origin;
		this.listener = listener;
	}


	@Override
	protected InrixRoute doInBackground(CommuteTime... params)
	{
		CommuteTime commuteTime = params[0];
		commuteType = commuteTime.getMode();

		try
		{
			InrixService service = new InrixService(inrixAppId, inrixAppKey);
			if (null == authToken)
			{
				authToken = service.fetchToken().getAuthToken();
				CommuteTimeManager.getInstance().onTokenReceived(authToken);
			}
			PlaceInfo placeInfo = InrixUrls.buildRouteRequestTo(commuteTime, origin.getLatitude(), origin.getLongitude());
			return service.fetchRoute(authToken, placeInfo);
		}
		catch (IOException | AldeVexException e)
		{
			// The error is logged and control falls through to a null result, which onPostExecute
			// reports as onLoadFinished.
			Logger.error("Result error", e);
		}

		return null;
	}

	@Override
	protected void onPostExecute(InrixRoute inrixRoute)
	{
		if (listener != null)
		{
			if (inrixRoute != null)
				listener.onLoadResult(inrixRoute.getTravelTimeMinutes(), commuteType);
			else
				listener.onLoadFinished();
		}
	}
}
