/*
 * Passes an HtmlTask result for one AudioItem to Audio476820.showTrackInfo along with that item.
 * Errors are only recorded, never shown to the user here.
 */
package com.ixvelia.suaraheromobilelegend;

final class Audio476820StreamStatusListener implements HtmlTask.ResultListener {
    final Audio476820 activity;
    /**
     * The entry the request was made for.
     */
    final AudioItem item;

    Audio476820StreamStatusListener(Audio476820 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onResult(TrackInfo result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public void onError(String uri, int code) {
        // Only a page that is missing or malformed stores the failing URI in lastFailedUrl. Any
        // other code leaves the earlier value in place.
        if (code == HtmlTask.ERROR_FORMAT || code == HtmlTask.ERROR_NO_PAGE) {
            this.activity.lastFailedUrl = uri;
        }
    }
}
