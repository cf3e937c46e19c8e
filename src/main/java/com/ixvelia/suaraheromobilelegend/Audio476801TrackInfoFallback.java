/*
 * Opens dialog 2 for an Audio476801 item when no TrackInfo is available, using only the item's
 * title and description and blanking artist, album, year and shoutcast.
 */
package com.ixvelia.suaraheromobilelegend;

final class Audio476801TrackInfoFallback implements Runnable {
    final Audio476801 activity;
    final AudioItem item;

    Audio476801TrackInfoFallback(Audio476801 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        // Blinking is stopped here just as on the callback path, so both outcomes end it.
        this.activity.stopBlinking();
        // Here the pending state is cleared before the fields are filled, not after them as in the callback
        // path.
        this.activity.pendingTask = null; this.activity.pendingItem = null;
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
