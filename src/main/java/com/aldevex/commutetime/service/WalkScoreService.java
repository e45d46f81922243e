/*
 * Fetches walk score data over HTTP with one fixed API key. Each call builds a URL from a commute
 * result and that key, reads the response through the inherited get, and parses it into a
 * WalkScoreResult.
 */
package com.aldevex.commutetime.service;

import com.aldevex.agent.WalkScoreUrls;
import com.aldevex.commute.models.CommuteResult;
import com.aldevex.commute.models.WalkScoreResult;
import com.aldevex.commute.parsers.WalkScoreParser;
import com.aldevex.commute.parsers.WalkScoreTravelTimeParser;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;

import java.io.IOException;
import java.io.InputStream;

/**
 * Service layer for fetching walkscore data
 */
public class WalkScoreService extends BaseHttpService {
    private final String apiKey;

    public WalkScoreService(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Uses the polygon URL together with the plain parser.
     */
    public WalkScoreResult fetchWalkScore(CommuteResult commuteResult) throws IOException, AldeVexException {
        String url = WalkScoreUrls.buildPolygonUrl(commuteResult, apiKey);
        InputStream in = get(url);
        WalkScoreParser parser = new WalkScoreParser();
        return (WalkScoreResult) parser.parse(in);
    }

    /**
     * Uses the travel-time URL and its own parser, while casting the result to the same
     * WalkScoreResult type.
     */
    public WalkScoreResult fetchWalkScoreDetailed(CommuteResult commuteResult) throws IOException, AldeVexException {
        String url = WalkScoreUrls.buildTravelTimeUrl(commuteResult, apiKey);
        InputStream in = get(url);
        WalkScoreTravelTimeParser parser = new WalkScoreTravelTimeParser();
        return (WalkScoreResult) parser.parse(in);
    }
}
