package com.midara.pushNotification;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Turns a notification's data bundle into JSON: strings, numbers and booleans as they are, nested
 * bundles as objects, string arrays and lists as arrays.
 */
public class BundleJSONConverter {

	/**
	 * Returns null for a null bundle; a value of another type throws JSONException.
	 */
	public static JSONObject convertToJSON(Bundle bundle) throws JSONException {
		if (bundle == null) {
			return null;
		}
		JSONObject json = new JSONObject();
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			if (value == null) {
				json.put(key, JSONObject.NULL);
			} else if (value instanceof String || value instanceof Number || value instanceof Boolean) {
				json.put(key, value);
			} else if (value instanceof Bundle) {
				json.put(key, convertToJSON((Bundle) value));
			} else if (value instanceof String[]) {
				JSONArray array = new JSONArray();
				for (String item : (String[]) value) {
					array.put(item);
				}
				json.put(key, array);
			} else if (value instanceof List) {
				json.put(key, new JSONArray((List<?>) value));
			} else {
				throw new JSONException("Unsupported type for key " + key + ": " + value.getClass().getName());
			}
		}
		return json;
	}
}
