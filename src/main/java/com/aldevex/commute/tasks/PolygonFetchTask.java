/*
 * Fetches WalkScore polygons for a CommuteTime on a background thread and delivers them to a
 * CommuteTimeCallback. The request is built from the CommuteTime alone, and polygons are kept only
 * when a response exists and reports an okay status. doInBackground always returns a
 * CommuteTimeWithPolygons, with null polygons after any failure. onPostExecute turns those null
 * polygons into onCancelled for the same CommuteTime.
 */
package com.aldevex.commute.tasks;

import android.os.AsyncTask;

import com.aldevex.agent.WalkScoreUrls;
import com.aldevex.commute.models.CommuteResult;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.commute.models.WalkScoreResult;
import com.aldevex.commutetime.CommuteTimeCallback;
import com.aldevex.commutetime.CommuteTimeWithPolygons;
import com.aldevex.commutetime.service.WalkScoreService;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.search.CoordinateRegionPolygon;

import java.io.IOException;
import java.util.List;

import logging.util.Logger;

/**
 * Fetches WalkScore polygons for a CommuteTime and passes them to the callback.
 */
public class PolygonFetchTask extends AsyncTask<CommuteTime, Void, CommuteTimeWithPolygons>
{
	private String walkScoreKey;
	private CommuteTimeCallback listener;

	public PolygonFetchTask(String walkScoreKey, CommuteTimeCallback listener)
	{
		this.walkScoreKey = walkScoreKey;
		this.listener = listener;
	}

	@Override
	protected CommuteTimeWithPolygons doInBackground(CommuteTime... params)
	{
		CommuteTime commuteTime = params[0];
		List<CoordinateRegionPolygon> polygon = null;

		try
		{
			CommuteResult commuteResult = WalkScoreUrls.buildTravelTimeRequest(commuteTime);
			WalkScoreResult walkScoreResults = new WalkScoreService(walkScoreKey).fetchWalkScore(commuteResult);
			// A response that exists but is not okay is treated the same as no response.
			if (walkScoreResults != null && walkScoreResults.isResponseOkay())
			{
				polygon = walkScoreResults.getCoordinates();
			}
		}
		catch (IOException| AldeVexException e)
		{
			Logger.error("Result error", e);
		}

		// Never null, so onPostExecute can call result's methods without a check.
		return new CommuteTimeWithPolygons(commuteTime, polygon);
	}

	@Override
	protected void onPostExecute(CommuteTimeWithPolygons result)
	{
		if (listener != null)
		{
			CommuteTime ct = result.getCommuteTime();
			// Null polygons signal a failed or rejected fetch.
			if (result.getPolygons() != null)
			{
				listener.onPolygonsLoaded(ct, result.getPolygons());
			}
			else
			{
				listener.onCancelled(ct);
			}
		}
	}
}
