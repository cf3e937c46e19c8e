package com.ixvelia.suaraheromobilelegend;

final class Audio476900$16 implements HtmlTask.ResultListener {


  Audio476900$16(Audio476900 this$0, AudioItem p_aItem) {
this.this$0 = this$0;
this.p_aItem = p_aItem;
}

final Audio476900 this$0;
final AudioItem p_aItem;

@Override
public final void onResult(TrackInfo p_item) {
this$0.showTrackInfo(p_aItem, p_item);
}

@Override
public final void onError(String p_lastHtml, int p_error) {
// The last HTML is kept only for error codes -3 and -1; other errors leave lastBadHtml unchanged.
if(p_error == -3 ||
         p_error == -1) {
this$0.lastBadHtml = p_lastHtml;
}

}

}
