/*
 * Wraps three HTTP calls: a security token request built from the vendor and consumer ids, and
 * drive-time polygon and route requests for a destination that take a token. Each call builds its
 * URL, reads the stream through the inherited get, and hands it to a matching parser. The parser's
 * result is cast to the expected model.
 */
package com.aldevex.commutetime.service;

import com.aldevex.agent.InrixUrls;
import com.aldevex.commute.models.InrixPolygon;
import com.aldevex.commute.models.InrixRoute;
import com.aldevex.commute.models.InrixTokenResult;
import com.aldevex.commute.models.PlaceInfo;
import com.aldevex.commute.parsers.InrixPolygonParser;
import com.aldevex.commute.parsers.InrixRouteParser;
import com.aldevex.commute.parsers.InrixTokenParser;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;

import java.io.IOException;
import java.io.InputStream;

public class InrixService extends BaseHttpService {

    /**
     * Read only by the token request, since the polygon and route calls take a token in place of
     * these ids.
     */
    private final String vendorId;
    private final String consumerId;

    public InrixService(String vendorId, String consumerId) {
        this.vendorId = vendorId;
        this.consumerId = consumerId;
    }

    public InrixPolygon fetchPolygon(String token, PlaceInfo destination) throws IOException, AldeVexException {
        String url = InrixUrls.buildDriveTimePolygonsUrl(token, destination);
        // Connection and parse failures reach the caller as IOException or AldeVexException,
        // because no call here catches them.
        InputStream in = get(url);
        InrixPolygonParser p = new InrixPolygonParser();
        return (InrixPolygon) p.parse(in);
    }

    public InrixTokenResult fetchToken() throws IOException, AldeVexException {
        String url = InrixUrls.buildSecurityTokenUrl(vendorId, consumerId);
        InputStream in = get(url);
        InrixTokenParser p = new InrixTokenParser();
        return (InrixTokenResult) p.parse(in);
    }

    public InrixRoute fetchRoute(String token, PlaceInfo destination) throws IOException, AldeVexException {
        String url = InrixUrls.buildFindRouteUrl(token, destination);
        InputStream in = get(url);
        InrixRouteParser p = new InrixRouteParser();
        return (InrixRoute) p.parse(in);
    }
}
