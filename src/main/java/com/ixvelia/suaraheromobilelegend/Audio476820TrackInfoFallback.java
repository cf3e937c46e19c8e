/*
 * Opens dialog 2 for an Audio476820 item when no TrackInfo is available, using only the item's
 * title and description and blanking artist, album, year and shoutcast.
 */
package com.ixvelia.suaraheromobilelegend;

final class Audio476820TrackInfoFallback implements Runnable {
    final Audio476820 activity;
    final AudioItem item;

    Audio476820TrackInfoFallback(Audio476820 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        // Blinking is stopped here just as on the callback path, so both outcomes end it.
        this.activity.stopBlink();
        // Here the pending state is cleared before the fields are filled, not after them as in the callback
        // path.
        this.activity.trackInfoTask = null; this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // Set before showDialog(2) is called.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
