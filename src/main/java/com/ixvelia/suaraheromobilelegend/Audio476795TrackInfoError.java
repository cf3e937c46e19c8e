/*
 * Runnable for a failed track-info lookup; unlike the fallback, it neither stops blinking nor
 * clears the activity's pending task and item.
 */
package com.ixvelia.suaraheromobilelegend;

import android.widget.Toast;

// Reports that the track info could not be obtained
final class Audio476795TrackInfoError implements Runnable{
	
	final Audio476795 activity;
	
	
	Audio476795TrackInfoError(final Audio476795 activity){
		super();
		
		this.activity = activity;
	}
	
	
	@Override
	public final void run(){
		
		// Only dialog 3 is closed and a message shown; no track info fields are touched.
		this.activity.removeDialog(3);
		
		Toast.makeText(
			activity,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}
}
