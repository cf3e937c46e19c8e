package com.ixvelia.suaraheromobilelegend;

final class Audio476820$18 implements Runnable {
    final /* synthetic */ Audio476820 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio476820$18(Audio476820 audio476820, AudioItem audioItem) {
        this.this$0 = audio476820;
        this.val$item = audioItem;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopBlink();
        // Here the pending state is cleared before the fields are filled, not after them as in the callback
        // path.
        this.this$0.trackInfoTask = null; this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
