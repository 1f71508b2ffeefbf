package com.telderen.lagunellakharismaoffline2019;

final class Audio604841_TrackInfoCallback implements InfoCallback {
    final Audio604843 outer;
    final AudioItem item;

    Audio604841_TrackInfoCallback(Audio604843 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before the track fields are rebuilt and dialog 2 is shown.
        outer.removeDialog(3);

        outer.resetTrackDetails();
        outer.trackTitle = item.title;
        // Without metadata, artist, album and year become empty strings, so no field keeps a value
        // from a previous track.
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
        // The flag is set and the view prepared only after the fields are filled, and showDialog
        // comes last.
        outer.showingTrackInfo = true;
        outer.setTrackInfo();
        outer.showDialog(2);
    }
}
