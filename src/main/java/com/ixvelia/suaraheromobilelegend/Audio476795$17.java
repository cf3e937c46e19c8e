package com.ixvelia.suaraheromobilelegend;

// Shows the download dialog once the track info has been looked up
final class Audio476795$17 implements TrackInfoCallback
{
	
	final Audio476795 audio;
	final AudioItem item;
	
	Audio476795$17(
		final Audio476795 audio,
		final AudioItem item
	){
		super();
		
		this.audio = audio;
		this.item = item;
	}
	
	
	/**
	 * Dialog 3 is closed before dialog 2 is shown.
	 */
	@Override
	public final void onInfoLoaded(final TrackInfo info){
		
		this.audio.removeDialog(3);
		
		this.audio.stopBlinking();
		
		this.audio.downloadTitle = this.item.title;
		
		// A null result still leads to the download dialog, with the metadata set to empty strings
		// rather than null.
		if(info != null){
			
			this.audio.downloadArtist = info.artist;
			this.audio.downloadAlbum = info.album;
			this.audio.downloadGenre = info.genre;
			
		}else{
			
			this.audio.downloadArtist = "";
			this.audio.downloadAlbum = "";
			this.audio.downloadGenre = "";
		}
		
		// The comment field is always cleared, even when track info is present.
		this.audio.downloadComment = "";
		this.audio.downloadUrl = this.item.uri;
		
		this.audio.trackInfoScrollY = 0;
		
		// The flag is set before showDialog(2) is called.
		this.audio.downloadConfirmPending = true;
		
		this.audio.pendingTask = null; this.audio.pendingItem = null;
		this.audio.showDialog(2);
	}
}
