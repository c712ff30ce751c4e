/*
 * Result of a prepare request that lists the PreparedFields entries, parsed from the unwrapped
 * result on first access.
 */
package ibox.pro.sdk.external.entities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIPrepareResult extends APIResult {
	private static final String PreparedFields = "PreparedFields";

	public APIPrepareResult(JSONObject json) throws JSONException {
		super(json);
	}

	private ArrayList<PreparedField> mFields;

	public List<PreparedField> getFields() {
		// Only JSONException is caught. A missing array gives null, and a later call parses again.
		if (mFields == null) {
			try {
				JSONArray preparedFields = getJSON().getJSONArray(PreparedFields);

				mFields = new ArrayList<PreparedField>(preparedFields.length());

				for (int i = 0; i < preparedFields.length(); i++) {
					mFields.add(new PreparedField(preparedFields.getJSONObject(i)));
				}
			} catch (JSONException ex) {
				mFields = null;
			}
		}
		return mFields;
	}

}
