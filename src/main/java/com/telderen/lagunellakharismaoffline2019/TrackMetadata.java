package com.telderen.lagunellakharismaoffline2019;

/** The tags an InfoCallback fills into the track-info dialog. */
final class TrackMetadata {
	String artist;
	String album;
	String year;
}
