// Stand-in for the Facebook SDK's GraphResponse (sign-in service; not rebuilt). See README.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
	private final JSONObject json;
	private final FacebookRequestError error;

	GraphResponse(JSONObject json, FacebookRequestError error) {
		this.json = json;
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}

	public JSONObject getJSONObject() {
		return json;
	}
}
