/*
 * Handles a finished track-info lookup for one AudioItem by closing dialog 3, stopping the blink,
 * filling the activity's trackInfo fields and opening dialog 2. Title and url always come from the
 * item, while artist, album and genre come from the TrackInfo when one arrives.
 */
package com.ixvelia.suaraheromobilelegend;

// Shows the track info dialog once the track info has been looked up
final class Audio476795TrackInfoCallback implements TrackInfoCallback
{
	
	final Audio476795 activity;
	final AudioItem item;
	
	Audio476795TrackInfoCallback(
		final Audio476795 activity,
		final AudioItem item
	){
		super();
		
		this.activity = activity;
		this.item = item;
	}
	
	
	/**
	 * Dialog 3 is closed before dialog 2 is shown.
	 */
	@Override
	public final void onInfoLoaded(final TrackInfo info){
		
		this.activity.removeDialog(3);
		
		this.activity.stopBlinking();
		
		this.activity.trackInfoTitle = this.item.title;
		
		// A null result still leads to the track info dialog, with the metadata set to empty strings
		// rather than null.
		if(info != null){
			
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoGenre = info.genre;
			
		}else{
			
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoGenre = "";
		}
		
		// The comment field is always cleared, even when track info is present.
		this.activity.trackInfoComment = "";
		this.activity.trackInfoUrl = this.item.uri;
		
		// Every trackInfo field, scroll included, is assigned on both branches, so none keeps a
		// value from an earlier track.
		this.activity.trackInfoScrollY = 0;
		
		// The flag is set before showDialog(2) is called.
		this.activity.showingTrackInfo = true;
		
		// Drops the activity's pending task and item now that the lookup has been handled.
		this.activity.pendingTask = null; this.activity.pendingItem = null;
		this.activity.showDialog(2);
	}
}
