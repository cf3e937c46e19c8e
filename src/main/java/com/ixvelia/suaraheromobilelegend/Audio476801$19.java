package com.ixvelia.suaraheromobilelegend;

import android.widget.Toast;

final class Audio476801$19 implements Runnable {
    final /* synthetic */ Audio476801 this$0;

    Audio476801$19(Audio476801 audio476801) {
        this.this$0 = audio476801;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Removes dialog 3, then shows a long toast saying the track info could not be fetched.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
