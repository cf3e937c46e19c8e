package com.ixvelia.suaraheromobilelegend;

final class Audio476801$18 implements Runnable {
    final /* synthetic */ Audio476801 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio476801$18(Audio476801 audio476801, AudioItem audioItem) {
        this.this$0 = audio476801;
        this.val$item = audioItem;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopBlinking();
        // Here the pending state is cleared before the fields are filled, not after them as in the callback
        // path.
        this.this$0.pendingTask = null; this.this$0.pendingItem = null;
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
