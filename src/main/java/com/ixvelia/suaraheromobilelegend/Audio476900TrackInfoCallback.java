package com.ixvelia.suaraheromobilelegend;

/**
 * Fills the Audio476900 trackInfo fields after a lookup and opens dialog 2. Both branches take
 * title and description from the item and clear shoutcast, so only artist, album and year depend
 * on whether a TrackInfo arrived.
 */
final class Audio476900TrackInfoCallback implements TrackInfoCallback {


  Audio476900TrackInfoCallback(Audio476900 activity, AudioItem item) {
this.activity = activity;
this.item = item;
}

final Audio476900 activity;
final AudioItem item;

@Override
public final void onInfoLoaded(TrackInfo info) {

// Dialog 3 is dismissed and the blinking stops before the results are shown.
activity.removeDialog(3);
activity.stopTimeBlink();


if(info != null) {
activity.trackInfoTitle = item.title;
activity.trackInfoArtist = info.artist;
activity.trackInfoAlbum = info.album;
activity.trackInfoYear = info.year;
// With no track info, the artist, album and year become empty strings, not null. The title and
// description always come from the item.
activity.trackInfoShoutcast = "";
activity.trackInfoDescription = item.description;
}
else {
activity.trackInfoTitle = item.title;
activity.trackInfoArtist = "";
activity.trackInfoAlbum = "";
activity.trackInfoYear = "";
activity.trackInfoShoutcast = "";
activity.trackInfoDescription = item.description;
}

// The scroll reset is delegated to the activity, unlike the sibling callbacks that set the scroll
// field directly.
activity.resetTrackInfoScroll();
activity.showingTrackInfo = true;
// Called after showingTrackInfo is set, whereas the fallback calls it before filling the fields.
activity.clearTrackInfoState();
// Dialog 2 is shown only after the fields above are set and the scroll is reset.
activity.showDialog(2);
}

}
