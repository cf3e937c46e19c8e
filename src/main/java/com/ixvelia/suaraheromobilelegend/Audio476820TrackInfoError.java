/*
 * Failure handler for the Audio476820 lookup; it opens no dialog and leaves blinking, the
 * trackInfo fields and trackInfoTask and trackInfoItem as they are.
 */
package com.ixvelia.suaraheromobilelegend;

import android.widget.Toast;

final class Audio476820TrackInfoError implements Runnable {
    final Audio476820 activity;

    Audio476820TrackInfoError(Audio476820 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Removes dialog 3, then shows a long toast saying the track info could not be fetched.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
