// Stand-in for the Facebook SDK's GraphRequestAsyncTask (sign-in service; not rebuilt). See README.
package com.facebook;

import android.os.AsyncTask;

public class GraphRequestAsyncTask extends AsyncTask<Void, Void, GraphResponse> {
	private final GraphRequest request;

	public GraphRequestAsyncTask(GraphRequest request) {
		this.request = request;
	}

	@Override
	protected GraphResponse doInBackground(Void... params) {
		return request.executeAndWait();
	}

	@Override
	protected void onPostExecute(GraphResponse response) {
		if (request.callback != null)
			request.callback.onCompleted(response);
	}
}
