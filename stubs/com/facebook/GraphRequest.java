// Stand-in for the Facebook SDK's GraphRequest (sign-in service; not rebuilt). See README.
// No request leaves the machine: every request answers with an error, unless a test's own call
// to answerWith gives the JSON object it answers with. The request sent last is kept for a test
// to look at (getLastRequest, with its getGraphPath and getParameters).
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

public class GraphRequest {
	private static JSONObject answer;
	private static GraphRequest last;

	String graphPath;
	Bundle parameters;
	Callback callback;

	public static void answerWith(JSONObject json) {
		answer = json;
	}

	public static GraphRequest getLastRequest() {
		return last;
	}

	public void setAccessToken(AccessToken accessToken) {
	}

	public void setGraphPath(String graphPath) {
		this.graphPath = graphPath;
	}

	public String getGraphPath() {
		return graphPath;
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public Bundle getParameters() {
		return parameters;
	}

	public void setHttpMethod(HttpMethod httpMethod) {
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	GraphResponse executeAndWait() {
		last = this;
		if (answer == null)
			return new GraphResponse(null, new FacebookRequestError("Facebook is not reachable from this build"));
		return new GraphResponse(answer, null);
	}

	public interface Callback {
		void onCompleted(GraphResponse response);
	}
}
