/*
 * Converts an image-update JSON response into an ImageUpdate with its error messages and success
 * flag; the stream overload reads the body and passes it to the string overload.
 */
package com.aldevex.apis.mlsapi.parsers;

import com.aldevex.apis.MraApiRouter;
import com.aldevex.apis.mra.model.ImageUpdate;
import com.aldevex.mappers.JsonStreamMapper;

import java.io.InputStream;

import logging.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageUpdateParser implements JsonStreamMapper<ImageUpdate> {

    public ImageUpdate parse(String data) {

        Logger.debug("Response: " + data);

        ImageUpdate imageUpdate = new ImageUpdate();

        try {
            JSONObject obj = new JSONObject(data);
            // Both "error-messages" and "success" are required; if either is missing, the error is
            // logged and the object is returned with only the messages read so far.
            JSONArray errorMessages = obj.getJSONArray("error-messages");
            for(int i = 0; i < errorMessages.length(); i++) {
                imageUpdate.addErrorMessage(errorMessages.getString(i));
            }
            imageUpdate.setSuccess(obj.getBoolean("success"));
        }
        catch(Exception e) {
            Logger.error("Unable to convert JSON to error message");
        }
        return imageUpdate;
    }

	@Override
	public ImageUpdate parse(InputStream stream) {
        return parse(MraApiRouter.readStream(stream));
	}

}
