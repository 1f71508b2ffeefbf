/*
 * Fills the owner's track fields from the playlist item alone, leaving metadata fields empty, then
 * swaps the progress dialog for the track info dialog.
 */
package com.telderen.lagunellakharismaoffline2019;

// runnable to show track info without fetched metadata.
final  class ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio604843 owner;
	
	ShowTrackInfoRunnable (Audio604843 theOwner, AudioItem theItem) {
		item = theItem;
		owner = theOwner;
	}
	
	@Override
	public final void run() {
	    owner.removeDialog(Audio604843.DIALOG_GETTING_TRACK_INFO);
	    owner.resetTrackDetails();
	    owner.setTrackInfo();

	    owner.trackTitle = item.title;
	    // No metadata was fetched, so the chained assignment sets all four fields to the empty
	    // string.
	    owner.trackArtist = owner.trackAlbum = owner.trackYear = owner.trackShoutcast = "";
		owner.trackDescription = item.description;

	    // set playing status
	    owner.setPlayingStatus ();
	    
	    owner.showingTrackInfo = true;

	    // show the dialog
		owner.showDialog(Audio604843.DIALOG_TRACK_INFO);
	}
}
