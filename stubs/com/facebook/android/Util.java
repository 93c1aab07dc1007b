/*
 * Stand-in for the Facebook SDK's utilities: only the parsing of a service response.
 */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
	private Util() {
	}

	/**
	 * The response as a JSON object; a response that holds an "error" throws it as a
	 * FacebookError with the service's message.
	 */
	public static JSONObject parseJson(String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			throw new FacebookError(json.getJSONObject("error").getString("message"));
		}
		return json;
	}
}
