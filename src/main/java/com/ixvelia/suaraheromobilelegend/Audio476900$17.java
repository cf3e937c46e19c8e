package com.ixvelia.suaraheromobilelegend;

final class Audio476900$17 implements TrackInfoCallback {


  Audio476900$17(Audio476900 this$0, AudioItem p_aItem) {
this.this$0 = this$0;
this.p_aItem = p_aItem;
}

final Audio476900 this$0;
final AudioItem p_aItem;

@Override
public final void onInfoLoaded(TrackInfo p_aTrackInfo) {

// Dialog 3 is dismissed and the blinking stops before the results are shown.
this$0.removeDialog(3);
this$0.stopTitleBlink();


if(p_aTrackInfo != null) {
this$0.trackInfoTitle = p_aItem.title;
this$0.trackInfoArtist = p_aTrackInfo.artist;
this$0.trackInfoAlbum = p_aTrackInfo.album;
this$0.trackInfoYear = p_aTrackInfo.year;
// With no track info, the artist, album and year become empty strings, not null. The title and
// description always come from the item.
this$0.trackInfoShoutcast = "";
this$0.trackInfoDescription = p_aItem.description;
}
else {
this$0.trackInfoTitle = p_aItem.title;
this$0.trackInfoArtist = "";
this$0.trackInfoAlbum = "";
this$0.trackInfoYear = "";
this$0.trackInfoShoutcast = "";
this$0.trackInfoDescription = p_aItem.description;
}

this$0.updateTrackInfoViews();
this$0.showingTrackInfo = true;
this$0.clearTrackInfoState();
// Dialog 2 is shown only after the views are updated from the fields set above.
this$0.showDialog(2);
}

}
