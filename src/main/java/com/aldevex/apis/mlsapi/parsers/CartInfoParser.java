/*
 * Reads a list of cart summaries, each with a table id, a display name and an item count, from
 * either a {"Carts":[...]} wrapper or a bare JSON array. Known table names are replaced with
 * readable labels from the shared static map. Any failure is logged and the carts parsed so far
 * are still returned, so an empty list means nothing could be read.
 */
package com.aldevex.apis.mlsapi.parsers;

import com.aldevex.apis.MraApiRouter;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.http.StreamParser;
import com.aldevex.models.ApiTypeResultList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import logging.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartInfoParser implements StreamParser<ApiTypeResultList<MraCartInfo>> {

	/**
	 * Maps raw table names to display labels, e.g. "RES" becomes "Single-Family"; names not in the
	 * map pass through unchanged.
	 */
	public static final HashMap<String, String> tableLabels = new HashMap<String, String>();
	static {
		tableLabels.put("RES", "Single-Family");
		tableLabels.put("MUL", "Multi-Family");
		tableLabels.put("LND", "Lots & Land");
		tableLabels.put("COM", "Commercial");
		tableLabels.put("listing_rmls_crossproperty", "Cross Property");
	}
	
	@Override
	public ApiTypeResultList<MraCartInfo> parse(java.io.InputStream stream) {
		
		List<MraCartInfo> carts = new ArrayList<MraCartInfo>();
		
		try {
			
			String res = MraApiRouter.readStream(stream);
            JSONArray jsonCarts = null;

            try {
                JSONObject cartInfo = new JSONObject(res);
                jsonCarts = cartInfo.getJSONArray("Carts");
            } catch (JSONException e) {
                // Reached when the body is not an object or has no "Carts" array; if it is not an
                // array either, the outer catch ends parsing.
                jsonCarts = new JSONArray(res);
            }

			int numCarts = jsonCarts.length();
			
			for (int i = 0; i < numCarts; i++) {
				JSONObject jsonCart = jsonCarts.getJSONObject(i);
				String tableId   = jsonCart.getString("TableID");
				String tableName = jsonCart.getString("TableName");
				
				if (tableLabels.containsKey(tableName)) {
					tableName = tableLabels.get(tableName);
				}
				
				// A cart with no "TotalInCart" counts as 0.
				int totalInCart = jsonCart.optInt("TotalInCart", 0);
				
				carts.add(new MraCartInfo(tableId, tableName, totalInCart));
			}
			
		} catch (Exception e) {
			Logger.error("Error converting JSON to CartInfo", e);
		}
		
		return new ApiTypeResultList<MraCartInfo>(carts);
	}

}
