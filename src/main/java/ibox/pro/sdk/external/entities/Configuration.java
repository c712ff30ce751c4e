package ibox.pro.sdk.external.entities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reader configuration names by phone make and model: {"Devices":[{"Manufacturer", "Model",
 * "Config"}]}. The built-in table names no phone yet.
 */
public class Configuration extends AbstractEntity {
	private static final long serialVersionUID = -4471305669283620945L;

	private static final String DEFAULT = "{\"Devices\":[]}";

	public Configuration(JSONObject json) {
		super(json);
	}

	public static Configuration getDefault() throws JSONException {
		return new Configuration(new JSONObject(DEFAULT));
	}

	/**
	 * The config of the first entry whose make and model match, ignoring case; null when none does.
	 */
	public String getConfiguration(String manufacturer, String model) {
		JSONArray devices = getJSON().optJSONArray("Devices");
		for (int i = 0; devices != null && i < devices.length(); i++) {
			JSONObject device = devices.optJSONObject(i);
			if (device != null && device.optString("Manufacturer").equalsIgnoreCase(manufacturer)
					&& device.optString("Model").equalsIgnoreCase(model)) {
				return device.optString("Config", null);
			}
		}
		return null;
	}
}
