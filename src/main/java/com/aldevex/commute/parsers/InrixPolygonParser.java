/*
 * Reads an XML drive-time polygon response with a pull parser and turns it into an InrixPolygon.
 * parse walks every event: a DriveTime start tag stores its duration attribute, and a DriveTime or
 * posList start tag sets a flag so that the following text event is split into coordinate pairs by
 * parsePosList. Any end tag clears the flag. Any exception marks the result as expired, and the
 * same object is still returned, so parse never returns null.
 */
package com.aldevex.commute.parsers;

import com.aldevex.commute.models.InrixPolygon;
import com.aldevex.mappers.StreamMapper;
import com.aldevex.models.BaseResponse;
import com.aldevex.search.CoordinateRegionPolygon;

import java.io.InputStream;

import logging.util.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parser for the results from Inrix pertaining to the generation of Drive Time Polygon data.
 * This accepts XML responses back from Inrix and returns coordinates
 * representing drive times.
 */
public class InrixPolygonParser implements StreamMapper<BaseResponse>
{
	@Override
	public BaseResponse parse(InputStream is)
	{
		InrixPolygon poly = new InrixPolygon();
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(is, null);

			int eventType;
			// Set by a DriveTime or posList start tag and cleared by the next end tag of any kind,
			// so only text read while it is set is treated as coordinates.
			boolean bGrabPolygon = false;
			while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
						String tag = parser.getName();

						if ("DriveTime".equalsIgnoreCase(tag))
						{
							bGrabPolygon = true;
							// Integer.parseInt throws on a missing or non-numeric duration; the
							// catch below then marks the result expired.
							poly.setDuration(Integer.parseInt(parser.getAttributeValue(null, "duration")));
						}
						if ("posList".equalsIgnoreCase(tag))
							bGrabPolygon = true;

						break;

					case XmlPullParser.TEXT:
						if (bGrabPolygon)
							poly.setDriveTimePolygons(parsePosList(parser.getText()));
						break;

					case XmlPullParser.END_TAG:
						bGrabPolygon = false;
						break;

					default:
						Logger.debug("Parsing XML type: " + eventType);
						break;
				}

			}
		}
		catch (Exception e)
		{
			Logger.error("Error parsing Inrix response", e);
			// A parse failure is reported through the expired flag, not through a null return.
			poly.setExpired(true);
		}

		return poly;
	}

	private CoordinateRegionPolygon parsePosList(String polyList)
	{
		String[] items = polyList.split("\\s+");

		// Values are taken two at a time and an odd trailing value is dropped, e.g. "1 2 3 4 5"
		// gives count 2 and the points (1,2) and (3,4).
		int count = items.length / 2;

		CoordinateRegionPolygon superPoly = new CoordinateRegionPolygon();
		for (int i = 0; i < count; i++)
		{
			superPoly.addPoint(Double.parseDouble(items[i * 2]), Double.parseDouble(items[i * 2 + 1]));
		}
		return superPoly;
	}
}
