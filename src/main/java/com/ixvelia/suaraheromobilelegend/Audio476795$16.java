package com.ixvelia.suaraheromobilelegend;

// Receives the result of loading a track's details
final class Audio476795$16 implements HtmlTask.ResultListener
{
	
	final Audio476795 audio;
	final AudioItem item;
	
	Audio476795$16(
		final Audio476795 audio,
		final AudioItem item
	){
		super();
		
		this.audio = audio;
		this.item = item;
	}
	
	
	/**
	 * Forwards the loaded track to the outer activity; this listener keeps no state of its own.
	 */
	@Override
	public final void onResult(final TrackInfo info){
		
		this.audio.showTrackInfo(
			this.item,
			info
		);
	}
	
	
	/**
	 * Any other response code leaves lastFailedUrl unchanged.
	 */
	@Override
	public final void onError(
		final String url,
		final int responseCode
	){
		
		// Only these two error codes remember the failed URL
		if
		(
			responseCode == -3 ||
			responseCode == -1
		) this.audio.lastFailedUrl = url;
	}
}
