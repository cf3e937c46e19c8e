package com.ixvelia.suaraheromobilelegend;

final class Audio476820$16 implements HtmlTask.ResultListener {
    final /* synthetic */ Audio476820 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio476820$16(Audio476820 audio476820, AudioItem audioItem) {
        this.this$0 = audio476820;
        this.val$item = audioItem;
    }

    @Override // com.ixvelia.suaraheromobilelegend.HtmlTask.ResultListener
    public void onResult(TrackInfo result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override // com.ixvelia.suaraheromobilelegend.HtmlTask.ResultListener
    public void onError(String str, int i) {
        // Only error codes -3 and -1 store the failing HTML in lastHtml. Any other code leaves
        // the earlier value in place.
        if (i == -3 || i == -1) {
            this.this$0.lastHtml = str;
        }
    }
}
