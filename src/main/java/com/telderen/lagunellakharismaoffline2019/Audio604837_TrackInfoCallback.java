/*
 * Shows metadata fetched for an item in the outer screen's track info dialog. The title and
 * description always come from the item. Artist, album and year come from the metadata, or become
 * empty strings when the callback receives null. The shoutcast field is always cleared.
 */
package com.telderen.lagunellakharismaoffline2019;

final class Audio604837_TrackInfoCallback implements InfoCallback {
    final Audio604843 outer;
    final AudioItem item;

    Audio604837_TrackInfoCallback(Audio604843 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onMetadata(TrackMetadata metadata) {
        // The progress dialog is removed before the track fields are rebuilt and the info dialog
        // is shown.
        outer.removeDialog(Audio604843.DIALOG_GETTING_TRACK_INFO);

        outer.resetTrackDetails();
        outer.trackTitle = item.title;
        if (metadata != null) {
            outer.trackArtist = metadata.artist;
            outer.trackAlbum = metadata.album;
            outer.trackYear = metadata.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.setPlayingStatus();
        outer.showingTrackInfo = true;
        // setTrackInfo runs after every track field has been assigned and just before the dialog
        // is shown.
        outer.setTrackInfo();
        outer.showDialog(Audio604843.DIALOG_TRACK_INFO);
    }
}
