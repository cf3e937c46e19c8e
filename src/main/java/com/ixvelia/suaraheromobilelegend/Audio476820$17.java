package com.ixvelia.suaraheromobilelegend;

final class Audio476820$17 implements TrackInfoCallback {
    final /* synthetic */ Audio476820 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio476820$17(Audio476820 audio476820, AudioItem audioItem) {
        this.this$0 = audio476820;
        this.val$item = audioItem;
    }

    @Override // com.ixvelia.suaraheromobilelegend.TrackInfoCallback
    public void onInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before the track-info fields are filled and dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.stopBlink();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null trackInfo still opens dialog 2. Artist, album and year are blanked so no values
        // from an earlier track stay visible.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoTask = null; this.this$0.trackInfoItem = null;
        this.this$0.showDialog(2);
    }
}
