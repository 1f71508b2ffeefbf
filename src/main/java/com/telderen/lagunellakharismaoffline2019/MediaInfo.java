package com.telderen.lagunellakharismaoffline2019;

/** Tags read from a track's file; a missing tag is null. */
final class MediaInfo {
	String title;
	String artist;
	String album;
	String year;
}
