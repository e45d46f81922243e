/*
 * Fills in the walk, transit, bike and drive minutes of one CommuteTime toward a fixed destination
 * on a background thread. The modes are handled in that order. A stored value of zero counts as
 * unknown and is fetched, from WalkScore for the first three modes and from Inrix for driving, and
 * the fetched value is written back into the CommuteTime. Each result is published as a (mode,
 * minutes) pair, which onProgressUpdate passes to the listener on the UI thread. Cancellation is
 * checked between modes, and the CommuteTime goes to CommuteTimeManager only if the task was not
 * cancelled.
 */
package com.aldevex.commute.tasks;

import android.os.AsyncTask;
import android.util.Pair;

import com.aldevex.agent.InrixUrls;
import com.aldevex.agent.WalkScoreUrls;
import com.aldevex.commute.constants.CommuteType;
import com.aldevex.commute.models.CommuteResult;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.commute.models.InrixRoute;
import com.aldevex.commute.models.PlaceInfo;
import com.aldevex.commute.models.WalkScoreResult;
import com.aldevex.commutetime.CommuteTaskListener;
import com.aldevex.commutetime.CommuteTimeManager;
import com.aldevex.commutetime.service.InrixService;
import com.aldevex.commutetime.service.WalkScoreService;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.search.Coordinate;

import java.io.IOException;

/**
 * Task for collecting the commute results in a background thread.
 * Before results are fetched from WalkScore and Inrix, the class checks to see if the CommuteTime
 * object being passed in has already been populated by a previous generation, in which case
 * it needn't fetch that data again.
 *
 * Notifications of results are sent immediately after they are retrieved.
 */
public class CommuteTimeTask extends AsyncTask<CommuteTime, Pair<CommuteType, Integer>, Void>
{
	/**
	 * authToken may be null; fetchDriveTime then fetches one and keeps it in this field.
	 */
	String inrixAppId, inrixAppKey, walkScoreKey, authToken;
	Coordinate destination;
	CommuteTaskListener listener;

	public CommuteTimeTask(String inrixAppId, String inrixAppKey, String authToken, String walkScoreKey, Coordinate destination, CommuteTaskListener listener)
	{
		this.destination = destination;
		this.inrixAppId = inrixAppId;
		this.inrixAppKey = inrixAppKey;
		this.authToken = authToken;
		this.walkScoreKey = walkScoreKey;
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(CommuteTime... params)
	{
		CommuteTime commuteTime = params[0];

		try
		{
			// Walk runs without a cancellation check before it.
			int time = commuteTime.getTravelMinutes(CommuteType.WALK);
			time = (0 == time) ? fetchWalkScoreTime(commuteTime, CommuteType.WALK) : time;
			publishProgress(Pair.create(CommuteType.WALK, time));

			if (!isCancelled())
			{
				time = commuteTime.getTravelMinutes(CommuteType.TRANSIT);
				time = (0 == time) ? fetchWalkScoreTime(commuteTime, CommuteType.TRANSIT) : time;
				publishProgress(Pair.create(CommuteType.TRANSIT, time));
			}

			if (!isCancelled())
			{
				time = commuteTime.getTravelMinutes(CommuteType.BIKE);
				time = (0 == time) ? fetchWalkScoreTime(commuteTime, CommuteType.BIKE) : time;
				publishProgress(Pair.create(CommuteType.BIKE, time));
			}

			if (!isCancelled())
			{
				time = commuteTime.getTravelMinutes(CommuteType.DRIVE);
				time = (0 == time) ? fetchDriveTime(commuteTime) : time;
				publishProgress(Pair.create(CommuteType.DRIVE, time));
			}

			// Skipped on cancellation, so a partly filled CommuteTime is not handed to the
			// manager.
			if (!isCancelled())
				CommuteTimeManager.getInstance().updateCommuteTime(commuteTime);
		}
		catch (IOException | AldeVexException e)
		{
			// An I/O or service error stops the remaining modes; values already published stay
			// delivered, and the manager is not updated.
			e.printStackTrace();
		}
		return null;
	}

	@Override
	@SafeVarargs
	protected final void onProgressUpdate(Pair<CommuteType, Integer>... values)
	{
		if (listener != null)
			listener.onLoadResult(values[0].second, values[0].first);
	}

	private int fetchWalkScoreTime(CommuteTime commuteTime, CommuteType type) throws IOException, AldeVexException
	{
		CommuteResult commuteResult = WalkScoreUrls.buildPolygonRequestWithType(commuteTime, type, destination.getLatitude(), destination.getLongitude());
		WalkScoreResult walkScoreResults = new WalkScoreService(walkScoreKey).fetchWalkScoreDetailed(commuteResult);
		// A null service result is stored as 0, which a later run treats as unknown and fetches
		// again.
		int time = (walkScoreResults != null) ? walkScoreResults.getTravelTime() : 0;

		commuteTime.setTravelMinutes(type, time);
		return time;
	}

	private int fetchDriveTime(CommuteTime commuteTime) throws IOException, AldeVexException
	{
		InrixService service = new InrixService(inrixAppId, inrixAppKey);
		// A token fetched here is kept for this task and also reported to CommuteTimeManager.
		if (authToken == null)
		{
			authToken = service.fetchToken().getAuthToken();
			CommuteTimeManager.getInstance().onTokenReceived(authToken);
		}
		PlaceInfo placeInfo = InrixUrls.buildRouteRequestTo(commuteTime, destination.getLatitude(), destination.getLongitude());
		InrixRoute inrixRoute = service.fetchRoute(authToken, placeInfo);
		// Same zero fallback as the WalkScore path when no route comes back.
		int time = (inrixRoute != null) ? inrixRoute.getTravelTimeMinutes() : 0;

		commuteTime.setTravelMinutes(CommuteType.DRIVE, time);
		return time;
	}
}
