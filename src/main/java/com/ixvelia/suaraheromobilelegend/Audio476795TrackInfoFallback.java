/*
 * Opens the track info dialog for an AudioItem with no looked-up metadata: title and url come from
 * the item, and artist, album, genre and comment are blanked.
 */
package com.ixvelia.suaraheromobilelegend;

// Shows the track info dialog without any track info
final class Audio476795TrackInfoFallback implements Runnable{
	
	final Audio476795 activity;
	final AudioItem item;
	
	Audio476795TrackInfoFallback(
		final Audio476795 activity,
		final AudioItem item
	){
		super();
		
		this.activity = activity;
		this.item = item;
	}
	
	
	@Override
	public final void run(){
		
		this.activity.removeDialog(3);
		
		this.activity.stopBlinking();
		
		// The pending task and item are cleared before the fields are filled, the reverse of the
		// callback's order.
		this.activity.pendingTask = null; this.activity.pendingItem = null;
		
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoGenre = "";
		this.activity.trackInfoComment = "";
		this.activity.trackInfoUrl = this.item.uri;
		
		this.activity.trackInfoScrollY = 0;
		
		// Set before showDialog(2), matching the callback path.
		this.activity.showingTrackInfo = true;
		
		this.activity.showDialog(2);
	}
}
