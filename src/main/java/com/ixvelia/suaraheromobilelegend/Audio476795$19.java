package com.ixvelia.suaraheromobilelegend;

import android.widget.Toast;

// Reports that the track info could not be obtained
final class Audio476795$19 implements Runnable{
	
	final Audio476795 audio;
	
	
	Audio476795$19(final Audio476795 audio){
		super();
		
		this.audio = audio;
	}
	
	
	@Override
	public final void run(){
		
		// Only dialog 3 is closed and a message shown; no download fields are touched.
		this.audio.removeDialog(3);
		
		Toast.makeText(
			audio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}
}
