/*
 * Routes the outcome of an HtmlTask request for one AudioItem back to the Audio476795 activity. A
 * result goes to showTrackInfo paired with the stored item, and some errors record the failing URL
 * on the activity; nothing is returned to the task.
 */
package com.ixvelia.suaraheromobilelegend;

// Receives the result of loading a track's details
final class Audio476795StreamStatusListener implements HtmlTask.ResultListener
{
	
	final Audio476795 activity;
	/**
	 * The entry the request was made for, sent along with every result.
	 */
	final AudioItem item;
	
	Audio476795StreamStatusListener(
		final Audio476795 activity,
		final AudioItem item
	){
		super();
		
		this.activity = activity;
		this.item = item;
	}
	
	
	/**
	 * Forwards the loaded track to the outer activity; this listener keeps no state of its own.
	 */
	@Override
	public final void onResult(final TrackInfo info){
		
		this.activity.showTrackInfo(
			this.item,
			info
		);
	}
	
	
	/**
	 * Any other error code leaves lastFailedUrl unchanged.
	 */
	@Override
	public final void onError(
		final String url,
		final int code
	){
		
		// Only these two error codes remember the failed URL
		if
		(
			code == HtmlTask.ERROR_FORMAT ||
			code == HtmlTask.ERROR_NO_PAGE
		) this.activity.lastFailedUrl = url;
	}
}
