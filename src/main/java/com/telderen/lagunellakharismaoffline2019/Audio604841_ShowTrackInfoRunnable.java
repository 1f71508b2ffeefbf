/*
 * Once run, removes the progress dialog and opens the track info dialog for this item. Only the
 * item's title and description are filled in, and the artist, album, year and shoutcast fields
 * become empty strings.
 */
package com.telderen.lagunellakharismaoffline2019;

final class Audio604841_ShowTrackInfoRunnable implements Runnable {
    final Audio604843 outer;

    final AudioItem item;

    Audio604841_ShowTrackInfoRunnable(Audio604843 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void run() {
        outer.removeDialog(Audio604843.DIALOG_GETTING_TRACK_INFO);
        outer.resetTrackDetails();
        outer.setTrackInfo();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.setPlayingStatus();
        outer.showingTrackInfo = true;
        // The showing flag is set before this call.
        outer.showDialog(Audio604843.DIALOG_TRACK_INFO);
    }
}
