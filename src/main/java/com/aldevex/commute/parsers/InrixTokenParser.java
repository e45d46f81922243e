/*
 * Parses an XML auth-token response into an InrixTokenResult that holds the token text and its
 * expiry as epoch milliseconds. Text inside an AuthToken element becomes the token, with every '|'
 * rewritten as '%7C'. The element's expiry attribute is converted by parseExpiry. An I/O or XML
 * error gives null.
 */
package com.aldevex.commute.parsers;

import com.aldevex.commute.models.InrixTokenResult;
import com.aldevex.mappers.StreamMapper;
import com.aldevex.models.BaseResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;

import logging.util.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parser for the results from Inrix pertaining to the generation a token. Indicate when the token
 * expires so the token can be re-generated on time.
 */
public class InrixTokenParser implements StreamMapper<BaseResponse>
{
	@Override
	public BaseResponse parse(InputStream is)
	{
		InrixTokenResult tokenResult = new InrixTokenResult();

		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(is, null);

			int eventType;
			// True from an AuthToken start tag until the matching AuthToken end tag; end tags of
			// other elements leave it set.
			boolean bGrabToken = false;
			while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
						if ("AuthToken".equalsIgnoreCase(parser.getName()))
						{
							bGrabToken = true;
							String expiry = parser.getAttributeValue(null, "expiry");
							tokenResult.setExpiry(parseExpiry(expiry));
						}
						break;

					case XmlPullParser.TEXT:
						if (bGrabToken)
							tokenResult.setAuthToken(parser.getText().replace("|", "%7C"));
						break;

					case XmlPullParser.END_TAG:
						if ("AuthToken".equalsIgnoreCase(parser.getName()))
							bGrabToken = false;
						break;

					default:
						Logger.debug("PARSING XML TYPE: " + eventType);
						break;
				}
			}
			return tokenResult;
		}
		catch (IOException | XmlPullParserException e)
		{
			Logger.error("Error parsing Inrix AuthToken response", e);
			return null;
		}
	}

	// perhaps this should reside in an XmlUtils class ???
	private long parseExpiry(String expiry)
	{
		// the expiry is given in UTC (trailing 'Z')
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		// An expiry such as YYYY-MM-DDThh:mm:ssZ becomes YYYY,MM,DD,hh,mm,ss, so one split yields
		// the six numeric fields read below.
		expiry = expiry.replaceAll("-",",").replaceAll("T",",").replaceAll(":",",").replaceAll("Z","");
		String[] expDetails = expiry.split(",");
		// Calendar months are zero-based, hence the minus one on the month; set leaves the
		// millisecond field as it was taken from the current time.
		c.set(Integer.parseInt(expDetails[0]),    // year
				Integer.parseInt(expDetails[1]) -1,    // month
				Integer.parseInt(expDetails[2]),    // day
				Integer.parseInt(expDetails[3]),    // hour
				Integer.parseInt(expDetails[4]),    // min
				Integer.parseInt(expDetails[5]));    // sec

		// Epoch milliseconds of the expiry, read in UTC because of the calendar's time zone.
		return c.getTimeInMillis();
	}
}
