/*
 * Base for the background track-info lookups, which keeps the callback and delivers the result of
 * doInBackground to it.
 */
package com.ixvelia.suaraheromobilelegend;

import android.os.AsyncTask;

/**
 * Looks up a track's info in the background and hands it to its callback. A cancelled task calls
 * back nothing.
 */
abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, TrackInfo> {

	private final TrackInfoCallback callback;

	TrackInfoLoader(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(TrackInfo result) {
		// With no callback the result is dropped; AsyncTask skips onPostExecute for a cancelled
		// task.
		if (callback != null) {
			callback.onInfoLoaded(result);
		}
	}
}
