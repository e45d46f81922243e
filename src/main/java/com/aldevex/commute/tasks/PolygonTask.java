package com.aldevex.commute.tasks;

import com.aldevex.agent.InrixUrls;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.commute.models.InrixPolygon;
import com.aldevex.commute.models.PlaceInfo;
import com.aldevex.commutetime.CommuteTimeCallback;
import com.aldevex.commutetime.CommuteTimeWithPolygons;
import com.aldevex.commutetime.service.InrixService;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.search.CoordinateRegionPolygon;

import java.io.IOException;
import java.util.List;

import logging.util.Logger;

/**
 * AsyncTask implementation to provide drive time polygon coordinates and notify the
 * CommuteTimeCallback listener (if not null) of the new coordinates.
 *
 * The fetched polygons are paired with the supplied CommuteTime object.
 *
 * This class has the ability to reset the Inrix authToken after it expires by making a second attempt at
 * connection (if the first one fails) and then publishing that progress back through an event listener.
 */
public class PolygonTask extends InrixAsyncTask<CommuteTime, String, CommuteTimeWithPolygons>
{
	private CommuteTime commuteTime;

	public PolygonTask(String appId, String appKey, String token, CommuteTimeCallback listener)
	{
		super(new InrixService(appId, appKey), token, listener);
	}

	/**
	 * The new token is published so the listener can keep it for later tasks.
	 */
	private boolean updateAuthToken()
	{
		try
		{
			refreshAuthToken();
			publishProgress(authToken);
			return true;
		}
		catch (IOException|AldeVexException e)
		{
			Logger.error("Unable to update Inrix Auth Token", e);
			return false;
		}
	}

	@Override
	protected CommuteTimeWithPolygons doInBackground(CommuteTime... params)
	{
		commuteTime = params[0];
		// An existing token is tried first; any failure, including an expired token, leads to one
		// refresh and one retry.
		if (authToken != null)
		{
			CommuteTimeWithPolygons polyTime = fetchPolygon(commuteTime);
			if (polyTime != null)
				return polyTime;
		}

		// Either null authToken or we failed the first time, attempt update...
		if (updateAuthToken())
		{
			// The retry result is returned as is; a second failure gives null.
			return fetchPolygon(commuteTime);
		}

		return null;
	}

	private CommuteTimeWithPolygons fetchPolygon(CommuteTime commuteTime) {
		try
		{
			PlaceInfo placeInfo = InrixUrls.buildRouteRequest(commuteTime);
			InrixPolygon polygonResult = inrixClient.fetchPolygon(authToken, placeInfo);
			// Exceptions outside IOException and AldeVexException are not caught here.
			return new CommuteTimeWithPolygons(commuteTime, InrixUrls.toRegionPolygons(polygonResult));
		}
		catch (IOException|AldeVexException e)
		{
			Logger.error("Failed to retrieve the PolygonResult", e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(CommuteTimeWithPolygons result)
	{
		if (listener == null)
			return;

		if (result != null)
		{
			List<CoordinateRegionPolygon> polygons = result.getPolygons();
			if (polygons != null)
			{
				listener.onPolygonsLoaded(result.getCommuteTime(), polygons);
				return;
			}
		}

		Logger.error("Failed to get polygons for CommuteTime object");
		// Uses the field saved in doInBackground because result may be null here.
		listener.onCancelled(commuteTime);
	}
}
