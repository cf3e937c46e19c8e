package com.ixvelia.suaraheromobilelegend;

final class Audio476801$16 implements HtmlTask.ResultListener {
    final /* synthetic */ Audio476801 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio476801$16(Audio476801 audio476801, AudioItem audioItem) {
        this.this$0 = audio476801;
        this.val$item = audioItem;
    }

    @Override // com.ixvelia.suaraheromobilelegend.HtmlTask.ResultListener
    public void onResult(TrackInfo result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override // com.ixvelia.suaraheromobilelegend.HtmlTask.ResultListener
    public void onError(String str, int i) {
        // Only error codes -3 and -1 store the failing HTML in lastBadHtml. Any other code leaves
        // the earlier value in place.
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = str;
        }
    }
}
