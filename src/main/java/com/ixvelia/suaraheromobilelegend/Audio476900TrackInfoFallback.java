/*
 * Shows dialog 2 for an Audio476900 item using only its title and description. It stops the time
 * blink and calls clearTrackInfoState before setting any fields, then resets the scroll and sets
 * showingTrackInfo ahead of showDialog(2).
 */
package com.ixvelia.suaraheromobilelegend;

final class Audio476900TrackInfoFallback implements Runnable {


  Audio476900TrackInfoFallback(Audio476900 activity, AudioItem item) {
this.activity = activity;
this.item = item;

}

final Audio476900 activity;
final AudioItem item;

@Override
public final void run() {

// This is the fallback when no track info is available: it shows the item's own title and
// description, with the other fields empty.
activity.removeDialog(3);
activity.stopTimeBlink();
activity.clearTrackInfoState();
activity.trackInfoTitle = item.title;
activity.trackInfoArtist = "";
activity.trackInfoAlbum = "";
activity.trackInfoYear = "";
activity.trackInfoShoutcast = "";
activity.trackInfoDescription = item.description;
activity.resetTrackInfoScroll();
activity.showingTrackInfo = true;
activity.showDialog(2);
}

}
