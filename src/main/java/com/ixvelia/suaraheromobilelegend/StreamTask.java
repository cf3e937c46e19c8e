/*
 * Reads the tags of a track on the AsyncTask worker thread by pointing a MediaMetadataRetriever at
 * it, letting AssetTask build the TrackInfo and releasing the retriever in every case.
 */
package com.ixvelia.suaraheromobilelegend;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote (or local path) track.
 */
final class StreamTask extends TrackInfoLoader<String> {

	StreamTask(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A leading slash marks a local file path; anything else goes in as a URI with an
			// empty header map.
			if (uris[0].startsWith("/")) {
				retriever.setDataSource(uris[0]);
			} else {
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			}
			return AssetTask.readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			AssetTask.release(retriever);
		}
	}
}
