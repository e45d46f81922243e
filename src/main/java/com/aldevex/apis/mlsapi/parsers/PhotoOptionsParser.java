/*
 * Builds the PhotoOptions for a photo editor from one JSON response: existing images, rules for
 * the title and description fields, action values and an optional upload dialog. parse reads the
 * body once and passes the same root object to each helper. The helpers that fill in the actions
 * and the dialog run after PhotoOptions is constructed and change it in place. Any exception is
 * logged; if it happens before construction the result is null, and if it happens after, the
 * partly filled options are returned.
 */
package com.aldevex.apis.mlsapi.parsers;

import android.text.TextUtils;
import android.util.Pair;

import com.aldevex.apis.MraApiRouter;
import com.aldevex.apis.mra.model.MraPhoto;
import com.aldevex.apis.mra.model.PhotoField;
import com.aldevex.apis.mra.model.PhotoOptions;
import com.aldevex.http.StreamParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import logging.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoOptionsParser implements StreamParser<PhotoOptions> {

    /**
     * Returns an empty list when "images" is absent; each image must have "id" and "url", or the
     * whole parse fails.
     */
    List<MraPhoto> parseImages(JSONObject rootJson) throws JSONException {
        List<MraPhoto> images = new ArrayList<MraPhoto>();

        // get the images from the results
        if (rootJson.has("images")) {
            JSONArray jsonImages = rootJson.getJSONArray("images");

            for (int i = 0; i < jsonImages.length(); i++) {
                JSONObject jsonImage = jsonImages.getJSONObject(i);

                String id = jsonImage.getString("id");
                String url = jsonImage.getString("url");

                // An absent title and one that reads as the text "null" both become empty, so
                // callers never see that text.
                String title = "";
                if (jsonImage.has("title")) {
                    title = jsonImage.getString("title");
                    if (title.equals("null")) {
                        title = "";
                    }
                }

                String description = "";
                if (jsonImage.has("description")) {
                    description = jsonImage.getString("description");
                    if (description.equals("null")) {
                        description = "";
                    }
                }

                // The same url is passed for both url arguments.
                images.add(new MraPhoto(id, url, url, title, description));
            }
        }

        return images;
    }

    /**
     * Returns null when "fields" has no "title", but a missing "fields" object throws. A title
     * that is present must have "name" and "picklist"; limit defaults to 0 and both flags default
     * to false.
     */
    PhotoField parseTitleField(JSONObject rootJson) throws JSONException {
        PhotoField titleField = null;
        JSONObject jsonFields = rootJson.getJSONObject("fields");

        if (jsonFields.has("title")) {
            JSONObject jsonFieldTitle = jsonFields.getJSONObject("title");

            String name = jsonFieldTitle.getString("name");
            int limit = jsonFieldTitle.optInt("limit");
            boolean required = jsonFieldTitle.optBoolean("required", false);
            boolean allowFreeform = jsonFieldTitle.optBoolean("allow-freeform", false);
            JSONArray jsonPicklist = jsonFieldTitle.getJSONArray("picklist");

            List<Pair<String, String>> picklist = new ArrayList<Pair<String, String>>();
            for (int i = 0; i < jsonPicklist.length(); i++) {
                JSONObject picklistItem = jsonPicklist.getJSONObject(i);
                if (picklistItem != null) {
                    // Every key of a picklist object becomes its own pair, and empty keys or
                    // values are skipped, e.g. {"front":"Front view"} adds ("front", "Front
                    // view").
                    Iterator<String> iter = picklistItem.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = picklistItem.optString(key);

                        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                            picklist.add(Pair.create(key, value));
                        }
                    }
                }
            }

            titleField = new PhotoField(name, allowFreeform, limit, required, picklist);
        }

        return titleField;
    }

    @Override
    public PhotoOptions parse(InputStream stream) {
        PhotoOptions options = null;

        try {
            String res = MraApiRouter.readStream(stream);
            JSONObject rootJson = new JSONObject(res);

            List<MraPhoto> images = parseImages(rootJson);

            // Both field parsers need a "fields" object, so a response without one gives a null
            // result.
            PhotoField title = parseTitleField(rootJson);
            PhotoField description = parseDescriptionField(rootJson);

            options = new PhotoOptions(images, title, description);

            // These run after construction because their setters write into the options object.
            parseActions(rootJson, options);
            parseUploadDialog(rootJson, options);
        } catch (Exception e) {
            Logger.error("Error converting JSON to IMraPhoto", e);
        }

        return options;
    }

    /**
     * Works like the title field but is always freeform and has no picklist; returns null when
     * "fields" lacks "description".
     */
    PhotoField parseDescriptionField(JSONObject rootJson) throws JSONException {
        PhotoField descriptionField = null;
        JSONObject jsonFields = rootJson.getJSONObject("fields");
        if (jsonFields.has("description")) {
            JSONObject jsonFieldTitle = jsonFields.getJSONObject("description");

            String name = jsonFieldTitle.getString("name");
            int limit = jsonFieldTitle.optInt("limit");
            boolean required = jsonFieldTitle.optBoolean("required", false);

            descriptionField = new PhotoField(name, true, limit, required, null);
        }

        return descriptionField;
    }

    /**
     * Once "upload-dialog" exists, its title, message, button1 and button2 are all required.
     * Returns the same options object it was given.
     */
    PhotoOptions parseUploadDialog(JSONObject rootJson, PhotoOptions options) throws JSONException {
        if (rootJson.has("upload-dialog")) {
            JSONObject uploadDialog = rootJson.getJSONObject("upload-dialog");
            options.setDialogTitle(uploadDialog.getString("title"));
            options.setDialogMessage(uploadDialog.getString("message"));

            JSONObject button1 = uploadDialog.getJSONObject("button1");
            Iterator<String> iter = button1.keys();
            // setDialogButton1 is called once for each non-empty key and value in button1, in key
            // iteration order; button2 is handled the same way below.
            while (iter.hasNext()) {
                String key = iter.next();
                String value = button1.optString(key);
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    options.setDialogButton1(key, value);
                }
            }

            JSONObject button2 = uploadDialog.getJSONObject("button2");
            iter = button2.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = button2.optString(key);
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    options.setDialogButton2(key, value);
                }
            }
        }
        return options;
    }

    /**
     * Missing "add", "edit" or "delete" entries are set as empty strings; without "actions",
     * nothing is set.
     */
    PhotoOptions parseActions(JSONObject rootJson, PhotoOptions options) throws JSONException {
        if (rootJson.has("actions")) {
            JSONObject actions = rootJson.getJSONObject("actions");

            options.setAddAction(actions.optString("add"));
            options.setEditAction(actions.optString("edit"));
            options.setDeleteAction(actions.optString("delete"));
        }

        return options;
    }
}
