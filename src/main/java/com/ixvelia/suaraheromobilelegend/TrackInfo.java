/*
 * Plain holder that loaders fill in and callbacks read, with all string fields starting empty
 * instead of null.
 */
package com.ixvelia.suaraheromobilelegend;

/**
 * The result of a track-info lookup: file tags (AssetTask, StreamTask) or the status of a live
 * stream (HtmlTask).
 */
final class TrackInfo {

	/**
	 * A single instance, so identity with empty() tells "no info" apart from a lookup that found
	 * nothing.
	 */
	private static final TrackInfo EMPTY = new TrackInfo();

	// File tags; a missing tag is an empty string
	String artist = "";
	String album = "";
	String year = "";
	String genre = "";

	// Stream status
	int status;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	String text = "";

	/**
	 * The shared marker for "no info"; callers compare it with ==.
	 */
	static TrackInfo empty() {
		return EMPTY;
	}

	String getText() {
		// The field is package-visible and can be set to null, so readers get an empty string
		// instead.
		return text == null ? "" : text;
	}
}
