package com.telderen.lagunellakharismaoffline2019;

/**
 * Updates the track info.
 */
final class Audio604837_TrackLoadListener implements MetadataFetcher.TrackListener {
    /**
     * The {@link Audio604843} screen that shows the track info.
     */
    final Audio604843 outer;

    /** The {@link AudioItem} associated with this listener. */
    final AudioItem item;

    Audio604837_TrackLoadListener(Audio604843 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onShoutcastInfo(ShoutcastInfo info) {
        // Passes the stored item along so the outer activity knows which entry the info belongs
        // to.
        outer.showTrackInfo(item, info);
    }

    @Override
    public void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the URL. Any other code leaves lastBadUrl
        // unchanged.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        outer.lastBadUrl = url;
    }
}
