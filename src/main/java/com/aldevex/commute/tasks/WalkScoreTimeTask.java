/*
 * Requests a detailed WalkScore result for a CommuteTime and an origin coordinate on a background
 * thread and reports its travel time to a CommuteTaskListener. The CommuteTime's mode is captured
 * in doInBackground so that onPostExecute can tag the minutes with it. An I/O or service error is
 * logged and leads to a null result, which the listener receives as onLoadFinished instead of a
 * time.
 */
package com.aldevex.commute.tasks;

import android.os.AsyncTask;

import com.aldevex.agent.WalkScoreUrls;
import com.aldevex.commute.constants.CommuteType;
import com.aldevex.commute.models.CommuteResult;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.commute.models.WalkScoreResult;
import com.aldevex.commutetime.CommuteTaskListener;
import com.aldevex.commutetime.service.WalkScoreService;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.search.Coordinate;

import java.io.IOException;

import logging.util.Logger;

/**
 * Fetches the WalkScore travel time for a CommuteTime and passes it to the listener.
 */
public class WalkScoreTimeTask extends AsyncTask<CommuteTime, Void, WalkScoreResult>
{
	private String walkScoreKey;
	private Coordinate origin;
	private CommuteTaskListener listener;
	/**
	 * Written on the background thread and read afterwards in onPostExecute.
	 */
	private CommuteType commuteType;

	public WalkScoreTimeTask(String walkScoreKey, Coordinate origin, CommuteTaskListener listener)
	{
		this.walkScoreKey = walkScoreKey;
		this.origin = origin;
		this.listener = listener;
	}

	@Override
	protected WalkScoreResult doInBackground(CommuteTime... params)
	{
		CommuteTime commuteTime = params[0];
		commuteType = commuteTime.getMode();

		try
		{
			CommuteResult commuteResult = WalkScoreUrls.buildPolygonRequest(commuteTime, origin.getLatitude(), origin.getLongitude());
			return new WalkScoreService(walkScoreKey).fetchWalkScoreDetailed(commuteResult);
		}
		catch (IOException| AldeVexException e)
		{
			// Falls through to the null return below.
			Logger.error("Result error", e);
		}

		return null;
	}

	@Override
	protected void onPostExecute(WalkScoreResult walkScoreResults)
	{
		if (listener != null)
		{
			if (walkScoreResults != null)
				listener.onLoadResult(walkScoreResults.getTravelTime(), commuteType);
			else
				listener.onLoadFinished();
		}
	}
}
