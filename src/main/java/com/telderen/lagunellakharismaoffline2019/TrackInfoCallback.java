package com.telderen.lagunellakharismaoffline2019;

// callback used to attempt to fetch track info.
final class TrackInfoCallback implements InfoCallback {
	final AudioItem item;
	final Audio604843 owner;

	TrackInfoCallback (Audio604843 theOwner, AudioItem theItem) {
		item = theItem;
		owner = theOwner;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
	    // The progress dialog is removed before the info dialog is shown at the end.
	    owner.removeDialog(Audio604843.DIALOG_GETTING_TRACK_INFO);
	    owner.resetTrackDetails();

		owner.trackTitle = item.title;
		if (metadata != null) {
			owner.trackArtist = metadata.artist;
			owner.trackAlbum = metadata.album;
			owner.trackYear = metadata.year;
		}
		else {
			// With no metadata, artist, album and year are blank; title and description always
			// come from the item.
			owner.trackArtist = owner.trackAlbum = owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
	    
	    // set playing status
		owner.setPlayingStatus ();
	    
	    // All fields are filled before setTrackInfo and showDialog, so both see this track's
	    // details.
	    owner.showingTrackInfo = true;
	    owner.setTrackInfo();

	    // show the dialog
		owner.showDialog(Audio604843.DIALOG_TRACK_INFO);
	}

}
