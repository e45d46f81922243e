/*
 * Downloads amenity JSON from one URL on a background thread and groups it into a SparseArray of
 * AmenityData lists keyed by AmenityData.getGroupKey of each top-level member name. Back on the
 * main thread, a null result reaches the callback as onError and a built array as
 * onAmenitiesLoaded; a cancelled task reports nothing.
 */
package com.aldevex.listingdetails.tasks;

import android.os.AsyncTask;
import android.util.SparseArray;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtils;
import com.aldevex.listingdetails.models.AmenityData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class AmenityTask extends AsyncTask<Void, Void, SparseArray<ArrayList<AmenityData>>> {

    private String url;
    private AmenityCallback callback;

    public AmenityTask(String url, AmenityCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    protected SparseArray<ArrayList<AmenityData>> doInBackground(Void... v) {

        try {
            String jsonData = HttpUtils.readStream(BaseHttpService.createForm().get(url));
            JsonParser parser = new JsonParser();
            JsonElement json = parser.parse(jsonData);
            // A top-level value that is not an object yields null, and therefore onError, just as
            // a network or service failure does.
            if (json.isJsonObject()) {
                JsonObject lobObj = json.getAsJsonObject();

                SparseArray<ArrayList<AmenityData>> amenities = new SparseArray<>();

                Set<Map.Entry<String, JsonElement>> amenityGroups = lobObj.entrySet();
                for (Map.Entry<String, JsonElement> group : amenityGroups) {
                    // Only members whose value is an array become groups; other members are
                    // skipped without error.
                    if (group.getValue().isJsonArray()) {
                        ArrayList<AmenityData> datas = new ArrayList<>();
                        String groupName = group.getKey();
                        JsonArray items = group.getValue().getAsJsonArray();
                        for (JsonElement item : items) {
                            if (item.isJsonObject()) {
                                // An item the AmenityData constructor rejects with
                                // IllegalArgumentException is logged and dropped while the rest of
                                // the group still loads.
                                try {
                                    AmenityData data = new AmenityData(item.getAsJsonObject(), groupName);
                                    datas.add(data);
                                } catch (IllegalArgumentException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }

                        // The list is stored even if empty. Two member names with the same group
                        // key leave only the later-iterated list, as put replaces the earlier
                        // entry.
                        int groupKey = AmenityData.getGroupKey(groupName);
                        amenities.put(groupKey, datas);
                    }
                }

                return amenities;
            }
        } catch (IOException | AldeVexException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(SparseArray<ArrayList<AmenityData>> amenities) {
        if (!isCancelled()) {
            if (callback != null) {
                if (amenities == null) {
                    callback.onError(new Exception("Could not load amenity data"));
                } else {
                    callback.onAmenitiesLoaded(amenities);
                }
            }
        }
    }

    public interface AmenityCallback {
        void onError(Exception ex);
        void onAmenitiesLoaded(SparseArray<ArrayList<AmenityData>> amenities);
    }
}
