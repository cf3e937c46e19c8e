/*
 * Names the stages of loading, expanding and saving the playlist file, each with its failed or
 * cancelled outcome.
 */
package com.ixvelia.suaraheromobilelegend;

// Status of the playlist file, kept by the playlist managers under the preference key "STATUS"
public enum PlaylistStatus
{
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
