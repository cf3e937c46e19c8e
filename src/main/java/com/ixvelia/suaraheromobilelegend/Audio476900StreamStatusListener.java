/*
 * Sends an HtmlTask result for one AudioItem to Audio476900.showTrackInfo together with that item.
 * Failures only update lastFailedUrl for two codes and show nothing to the user.
 */
package com.ixvelia.suaraheromobilelegend;

final class Audio476900StreamStatusListener implements HtmlTask.ResultListener {


  Audio476900StreamStatusListener(Audio476900 activity, AudioItem item) {
this.activity = activity;
this.item = item;
}

final Audio476900 activity;
final AudioItem item;

@Override
public final void onResult(TrackInfo info) {
activity.showTrackInfo(item, info);
}

@Override
public final void onError(String uri, int code) {
// The URI is kept only when the page is malformed or missing; other errors leave lastFailedUrl unchanged.
if(code == HtmlTask.ERROR_FORMAT ||
         code == HtmlTask.ERROR_NO_PAGE) {
activity.lastFailedUrl = uri;
}

}

}
