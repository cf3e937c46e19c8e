/*
 * Handles a failed Audio476900 lookup by closing dialog 3 and showing a long toast, leaving
 * blinking and the pending state as they are.
 */
package com.ixvelia.suaraheromobilelegend;

import android.widget.Toast;

final class Audio476900TrackInfoError implements Runnable {


  Audio476900TrackInfoError(Audio476900 activity) {

this.activity = activity;
}

final Audio476900 activity;

@Override
public final void run() {

activity.removeDialog(3);

// Dialog 3 is closed and a message is shown; no track info dialog opens.
Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}



}
