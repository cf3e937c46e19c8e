package com.ixvelia.suaraheromobilelegend;

final class Audio476900$18 implements Runnable {


  Audio476900$18(Audio476900 this$0, AudioItem p_aItem) {
this.this$0 = this$0;
this.p_aItem = p_aItem;

}

final Audio476900 this$0;
final AudioItem p_aItem;

@Override
public final void run() {

// This is the fallback when no track info is available: it shows the item's own title and
// description, with the other fields empty.
this$0.removeDialog(3);
this$0.stopTitleBlink();
this$0.clearTrackInfoState();
this$0.trackInfoTitle = p_aItem.title;
this$0.trackInfoArtist = "";
this$0.trackInfoAlbum = "";
this$0.trackInfoYear = "";
this$0.trackInfoShoutcast = "";
this$0.trackInfoDescription = p_aItem.description;
this$0.updateTrackInfoViews();
this$0.showingTrackInfo = true;
this$0.showDialog(2);
}

}
