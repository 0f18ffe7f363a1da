/*
 * Reads a required string member; a missing key throws JSONException rather than returning null.
 */
package io.dcloud.common.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

	public static String getString(JSONObject obj, String key) throws JSONException {
		return obj.getString(key);
	}
}
