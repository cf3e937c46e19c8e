/*
 * One-method contract through which a finished loader delivers its result.
 */
package com.ixvelia.suaraheromobilelegend;

/**
 * Receives the result of a TrackInfoLoader on the UI thread; null when the lookup failed.
 */
interface TrackInfoCallback {
	void onInfoLoaded(TrackInfo trackInfo);
}
