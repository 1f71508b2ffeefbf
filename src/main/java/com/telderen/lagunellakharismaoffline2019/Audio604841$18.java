package com.telderen.lagunellakharismaoffline2019;

final class Audio604841$18 implements Runnable {
    final Audio604841 outer;

    final AudioItem item;

    Audio604841$18(Audio604841 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void run() {
        // No metadata is used here, so artist, album and year are always empty.
        outer.removeDialog(3);
        Audio604841.clearTrackInfo(outer);
        // Unlike the metadata callback, the view is prepared here before the fields are filled.
        Audio604841.prepareTrackInfoView(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio604841.updateTrackInfoFields(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
