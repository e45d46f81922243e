/*
 * Turns an API error response body into an exception by parsing a JSON object nested under "Error"
 * for its code, number and message. If parsing fails, the failure and the body are logged. The
 * numbers keep whatever was set before the failure, zero by default, and the message becomes a
 * generic text.
 */
package com.aldevex.apis.matrix;

import com.aldevex.exceptions.AldeVexException;

import org.json.JSONObject;

import logging.util.Logger;

public class MatrixApiException extends AldeVexException
{
	private static final long serialVersionUID = 304525861529790317L;
	private static final String TAG = MatrixApiException.class.getSimpleName();

	private static final int AUTH_FAILED_INVALID_APP_CREDS = 6000;
	private static final int AUTH_FAILED_INVALID_USER_CREDS = 6010;
	private static final int NOT_AUTHENTICATED = 6020;
	private static final int USAGE_LIMIT = 7000;
	private static final int AGENT_NOT_TEAM_MEMBER = 8000;
	private static final int CONTACT_NOT_FOUND = 8010;
	private static final int SAVED_SEARCH_NOT_FOUND = 8020;
	private static final int TABLE_NOT_FOUND = 8030;
	private static final int AUTO_EMAIL_NOT_FOUND = 8030;
	private static final int CROSS_CART_ERROR = 8120;


	//  properties
	private int errorCode;
	private int errorNumber;
	private String message;


	/**
	 * The raw body still goes to the superclass, but getMessage is overridden to return the parsed
	 * Message instead.
	 */
	public MatrixApiException (String details)
	{
		super (details);

		try
		{
			JSONObject obj = new JSONObject (details);
			obj = obj.getJSONObject ("Error");
			this.errorCode = obj.getInt ("ErrorCode");
			this.errorNumber = obj.getInt ("ErrorNumber");
			this.message = obj.getString ("Message");
		}
		catch (Exception err)
		{
			Logger.error ("Error converting JSON to Error", err);
			Logger.error ("Response = " + details);
			message = "Unknown error occurred";
		}
	}

	public int getErrorCode()
	{
		return this.errorCode;
	}

	public int getErrorNumber()
	{
		return this.errorNumber;
	}

	@Override
	public String getMessage()
	{
		return this.message;
	}

	/**
	 * Compares the parsed ErrorNumber, not ErrorCode, with 8120.
	 */
	public boolean isCrossCartException()
	{
		return (this.errorNumber == CROSS_CART_ERROR);
	}
}
