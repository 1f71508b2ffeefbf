/*
 * Replaces the owner's progress dialog with a long toast saying track info could not be fetched;
 * the owner also serves as the toast's context.
 */
package com.telderen.lagunellakharismaoffline2019;

import android.widget.Toast;

// runnable to indicate track info fetch failure.
final  class TrackInfoFailureRunnable implements 
	Runnable  {
	final Audio604843 owner;
	
	TrackInfoFailureRunnable (Audio604843 theOwner) {
		owner = theOwner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio604843.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
