/*
 * Pulls the travelTimeMinutes attribute of each Route start tag in an XML route response into an
 * InrixRoute and ignores all other events. An I/O or XML error makes parse return null instead of
 * a route.
 */
package com.aldevex.commute.parsers;

import com.aldevex.commute.models.InrixRoute;
import com.aldevex.mappers.StreamMapper;
import com.aldevex.models.BaseResponse;

import java.io.IOException;
import java.io.InputStream;

import logging.util.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parser for the results from Inrix pertaining to the generation of Route Results.
 * This accepts XML responses back from Inrix and returns XML parsed results.
 */
public class InrixRouteParser implements StreamMapper<BaseResponse>
{
	@Override
	public BaseResponse parse(InputStream is)
	{
		InrixRoute route = new InrixRoute();

		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(is, null);

			int eventType;
			while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
						if ("Route".equalsIgnoreCase(parser.getName()))
						{
							Logger.debug(parser.getAttributeValue(null, "travelTimeMinutes"));
							// A missing or non-numeric attribute throws NumberFormatException,
							// which is not one of the caught types, so it propagates out of parse.
							route.setTravelTimeMinutes(Integer.parseInt(parser.getAttributeValue(null, "travelTimeMinutes")));
						}
						break;

					default:
						break;
				}
			}
		}
		catch (IOException | XmlPullParserException e)
		{
			Logger.error("Error parsing Inrix Route data", e);
			// Null tells the caller that the response could not be read.
			route = null;
		}

		return route;
	}
}
