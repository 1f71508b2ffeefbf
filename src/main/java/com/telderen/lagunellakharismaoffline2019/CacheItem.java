package com.telderen.lagunellakharismaoffline2019;

/**
 * One entry of an AudioCacheMap: the cached copy of the file at {@link #key}.
 */
public class CacheItem {
    /**
     * NONE: not cached; READY: may be (re)downloaded; QUEUED and DOWNLOADING: a download is under
     * way; DOWNLOADED, CANCELLED, ERROR: how it ended. PLAYING, STREAMING, PAUSED and STOPPED
     * mirror the player for the track.
     */
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /** The URI the file is downloaded from; the key of the entry in its map. */
    public String key = "";
    /** Where the downloaded file is stored, "" before a path is allocated. */
    public String path = "";
    /** True while the downloaded file is kept in the cache. */
    public boolean kept;
    public CacheState state = CacheState.NONE;
    /** Progress through the track, reset to 0 by a rewind. */
    public int progress;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * A fresh item for URIs with no entry, so callers never see null and cannot alter a shared one.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
