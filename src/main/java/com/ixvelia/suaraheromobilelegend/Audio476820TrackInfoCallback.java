/*
 * Fills the Audio476820 activity's trackInfo fields after a lookup for one AudioItem and opens
 * dialog 2. Title and description always come from the item, while artist, album and year come
 * from the TrackInfo only when one arrives.
 */
package com.ixvelia.suaraheromobilelegend;

final class Audio476820TrackInfoCallback implements TrackInfoCallback {
    final Audio476820 activity;
    final AudioItem item;

    Audio476820TrackInfoCallback(Audio476820 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before the track-info fields are filled and dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.stopBlink();
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo still opens dialog 2. Artist, album and year are blanked so no values
        // from an earlier track stay visible.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll position is reset to 0 for every track.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // Cleared only after showingTrackInfo is set; the fallback clears trackInfoTask and
        // trackInfoItem first.
        this.activity.trackInfoTask = null; this.activity.trackInfoItem = null;
        // Shown last, once every trackInfo field and the flag hold values for this item.
        this.activity.showDialog(2);
    }
}
