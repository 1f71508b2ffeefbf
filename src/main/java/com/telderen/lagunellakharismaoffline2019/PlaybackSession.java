package com.telderen.lagunellakharismaoffline2019;

/**
 * The playlist screen's infoHelper. The screen only holds this reference and drops it when the
 * cache service disconnects; it reads nothing from it, so the class has no members.
 */
public final class PlaybackSession {
}
