/*
 * Posts free-text app feedback to the brand's configured feedback URL. It returns true only when
 * the reply status is "success" in any letter case.
 */
package com.aldevex.http;

import android.text.TextUtils;

import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.mappers.FormResponseMapper;
import com.aldevex.models.ResponseStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import timber.log.Timber;

public class FeedbackWebService extends BaseHttpService
{
	private BrandConfig config = BrandConfig.getInstance();

	public boolean sendAppFeedback(String aFeedback) throws IOException, AldeVexException
	{
		boolean feedbackWasSubmitted = false;

		String url = this.config.getString("mraAppFeedbackUrl");
		// TextUtils.isEmpty treats null and "" alike, so either logs an error and returns false
		// with no request sent.
		if (!TextUtils.isEmpty(url))
		{
			Map<String,String> params = new HashMap<String,String>();
			params.put("feedback", aFeedback);
			ResponseStatus response = this.requestParsed(url, params, HttpMethod.POST, new FormResponseMapper());
			// A null mapped reply also leaves the result false.
			if (response != null && "success".equalsIgnoreCase(response.getStatus()))
			{
				feedbackWasSubmitted = true;
			}
		}
		else
		{
			Timber.e("App feedback URL is not defined in the configuration file");
		}

		return feedbackWasSubmitted;
	}
}
