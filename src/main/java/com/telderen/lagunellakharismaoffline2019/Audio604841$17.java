package com.telderen.lagunellakharismaoffline2019;

final class Audio604841$17 implements InfoCallback {
    final Audio604841 outer;
    final AudioItem item;

    Audio604841$17(Audio604841 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before the track fields are rebuilt and dialog 2 is shown.
        outer.removeDialog(3);

        Audio604841.clearTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // Without metadata, artist, album and year become empty strings, so no field keeps a value
        // from a previous track.
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio604841.updateTrackInfoFields(outer);
        // The flag is set and the view prepared only after the fields are filled, and showDialog
        // comes last.
        outer.showingTrackInfo = true;
        Audio604841.prepareTrackInfoView(outer);
        outer.showDialog(2);
    }
}
