package com.telderen.lagunellakharismaoffline2019;

// listener for track load.
final class TrackLoadListener implements MetadataFetcher.TrackListener {
	final AudioItem item;
	final Audio604843 owner;

	TrackLoadListener (Audio604843 theOwner, AudioItem theItem) {
		item = theItem;
		owner = theOwner;
	}
	
	@Override
	public final void onShoutcastInfo (ShoutcastInfo shoutcastInfo) {
		// use helper to process request.
		owner.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 keep the failing URL on the owner. Every other code is
		// ignored.
		switch (errorCode) {
			// fall-through deliberate
			case -3:
			case -1:
				owner.lastBadUrl = url;
				break;
			default:
				// do nothing
				break;
		}
	}
}
