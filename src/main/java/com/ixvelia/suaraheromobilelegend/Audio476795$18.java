package com.ixvelia.suaraheromobilelegend;

// Shows the download dialog without any track info
final class Audio476795$18 implements Runnable{
	
	final Audio476795 audio;
	final AudioItem item;
	
	Audio476795$18(
		final Audio476795 audio,
		final AudioItem item
	){
		super();
		
		this.audio = audio;
		this.item = item;
	}
	
	
	@Override
	public final void run(){
		
		this.audio.removeDialog(3);
		
		this.audio.stopBlinking();
		
		this.audio.pendingTask = null; this.audio.pendingItem = null;
		
		this.audio.downloadTitle = this.item.title;
		this.audio.downloadArtist = "";
		this.audio.downloadAlbum = "";
		this.audio.downloadGenre = "";
		this.audio.downloadComment = "";
		this.audio.downloadUrl = this.item.uri;
		
		this.audio.trackInfoScrollY = 0;
		
		this.audio.downloadConfirmPending = true;
		
		this.audio.showDialog(2);
	}
}
