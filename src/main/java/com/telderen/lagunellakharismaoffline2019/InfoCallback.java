package com.telderen.lagunellakharismaoffline2019;

/** Receives a track's tags, or null when there are none. */
interface InfoCallback {
	void onMetadata(TrackMetadata metadata);
}
