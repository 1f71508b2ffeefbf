package com.telderen.lagunellakharismaoffline2019;

/** A live stream's Shoutcast status, as its /7.html page gives it. */
final class ShoutcastInfo {
	/** The one "no info" value; callers compare against it by identity. */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	/** 1 when the stream is online. */
	int online;
	int currentListeners;
	int listenerLimit;
	int peakListeners;
	int maxListeners;
	int bitrate;
	String songTitle = "";

	static ShoutcastInfo empty() {
		return EMPTY;
	}

	String streamTitle() {
		return this.songTitle;
	}
}
