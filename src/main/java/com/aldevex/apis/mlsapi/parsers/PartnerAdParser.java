/*
 * Builds a PartnerAd from the "id", "link", "banner" and "pri" fields of a JSON object. Missing
 * strings become empty and a missing priority becomes 0, while a body that is not a JSON object
 * gives null.
 */
package com.aldevex.apis.mlsapi.parsers;

import com.aldevex.apis.MraApiRouter;
import com.aldevex.apis.mra.model.PartnerAd;
import com.aldevex.http.StreamParser;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PartnerAdParser implements StreamParser<PartnerAd> {

    @Override
    public PartnerAd parse(InputStream stream) {
        try {
            JSONObject object = new JSONObject(MraApiRouter.readStream(stream));
            String id = object.optString("id");
            String link = object.optString("link");
            String banner = object.optString("banner");
            int priority = object.optInt("pri");
            return new PartnerAd(id, link, banner, priority);
        } catch (JSONException e) {
            return null;
        }
    }
}
