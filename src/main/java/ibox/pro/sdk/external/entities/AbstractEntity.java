/*
 * Base class for entities backed by a JSONObject. Serialization writes the JSON as text and parses
 * it back when reading. The typed getters return the caller's default instead of throwing when a
 * key is missing, null or unreadable.
 */
package ibox.pro.sdk.external.entities;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractEntity implements Serializable {
	private static final long serialVersionUID = 3780267147362035822L;

	public AbstractEntity(JSONObject json) {
		mJSON = json;
	}
	
	private JSONObject mJSON;
	
	public JSONObject getJSON() {
		return mJSON;
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Only the JSON text is written. A null mJSON makes this throw a NullPointerException.
		out.writeObject(mJSON.toString());
	}
	
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		try {
			// Malformed text is printed and leaves mJSON null. After that, every typed getter
			// returns its default, because the NullPointerException is caught.
			mJSON = new JSONObject(in.readObject().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString() {
		return (mJSON == null) ? "null" : mJSON.toString();
	}
	
	protected final String getString(String key, String def) {
		String ret = def;
		try {
			// For example, getString("Name", "") on {"Name": null} returns "".
			ret = (getJSON().has(key) && !getJSON().isNull(key)) ? getJSON().getString(key) : def;
		} catch (Exception ignored) {
		}
		return ret;
	}

	protected final double getDouble(String key, double def) {
		double ret = def;
		try {
			ret = (getJSON().has(key) && !getJSON().isNull(key)) ? getJSON().getDouble(key) : def;
		} catch (Exception ignored) {
		}
		return ret;
	}

	protected final int getInt(String key, int def) {
		int ret = def;
		try {
			ret = (getJSON().has(key) && !getJSON().isNull(key)) ? getJSON().getInt(key) : def;
		} catch (Exception ignored) {
		}
		return ret;
	}

	protected final boolean getBoolean(String key, boolean def) {
		boolean ret = def;
		try {
			ret = (getJSON().has(key) && !getJSON().isNull(key)) ? getJSON().getBoolean(key) : def;
		} catch (Exception ignored) {
		}
		return ret;
	}

	/**
	 * Builds each element through the type's constructor that takes a JSONObject, found by
	 * reflection. A missing or null key, a type without that constructor, or any bad element
	 * returns null rather than a partial list.
	 */
	protected final <T extends AbstractEntity> List<T> getEntityList(String key, Class<T> c) {
		try {
			if (getJSON().has(key) && !getJSON().isNull(key)) {
				JSONArray jArray = getJSON().getJSONArray(key);
				if (jArray != null) {
					List<T> list = new ArrayList<T>(jArray.length());
					for (int i = 0; i < jArray.length(); i++) {
						T next = c.getConstructor(JSONObject.class).newInstance(jArray.getJSONObject(i));
						list.add(next);
					}
					return list;
				}
			}
		}catch (Exception e) {
			return null;
		}
		
		return null;
	}
}
