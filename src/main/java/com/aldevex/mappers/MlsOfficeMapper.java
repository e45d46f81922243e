/*
 * Parses the offices answer into Office objects keyed by mls_id. While parsing, it also stores
 * each office on the shared MlsSwitchHelper singleton, for the MLSs the switcher already holds.
 * The returned map holds every office read, whether its MLS is known or not. Because the switcher
 * is updated entry by entry, a JSON error partway leaves the earlier offices set there even though
 * the call throws.
 */
package com.aldevex.mappers;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.HttpUtils;
import com.aldevex.models.ApiTypeResultMap;
import com.aldevex.models.Office;
import com.aldevex.util.MlsSwitchHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the offices of the MLSs the app switches between and hands each to the MLS switcher:
 * {"offices": [{"mls_id", "office_id", "office_name", "street", "city", "state", "zip", "phone",
 * "fax", "contact_name", "email", "website"}]}. Offices of MLSs the switcher does not know are left out.
 */
public class MlsOfficeMapper implements JsonStreamMapper<ApiTypeResultMap<Integer, Office>> {

	@Override
	public ApiTypeResultMap<Integer, Office> parse(InputStream input) throws AldeVexException {
		Map<Integer, Office> offices = new HashMap<Integer, Office>();
		try {
			JSONArray array = new JSONObject(HttpUtils.readStream(input)).getJSONArray("offices");
			MlsSwitchHelper switcher = MlsSwitchHelper.getInstance();
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				int mlsId = json.getInt("mls_id");
				Office office = new Office();
				// Every text field is optional and stays null when absent.
				office.setOfficeId(json.optString("office_id", null));
				office.setOfficeName(json.optString("office_name", null));
				office.setStreet(json.optString("street", null));
				office.setCity(json.optString("city", null));
				office.setState(json.optString("state", null));
				office.setZip(json.optString("zip", null));
				office.setPhone(json.optString("phone", null));
				office.setFax(json.optString("fax", null));
				office.setContactName(json.optString("contact_name", null));
				office.setWebsite(json.optString("website", null));
				office.setEmail(json.optString("email", null));
				// With a repeated mls_id the later office wins, both in the map and on the
				// switcher.
				offices.put(mlsId, office);
				if (switcher.getMls(mlsId) != null) {
					switcher.setOffice(mlsId, office);
				}
			}
		} catch (JSONException e) {
			throw new AldeVexException("Unreadable office data: " + e.getMessage());
		}
		return new ApiTypeResultMap<Integer, Office>(offices);
	}
}
