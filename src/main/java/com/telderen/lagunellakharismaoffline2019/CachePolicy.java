package com.telderen.lagunellakharismaoffline2019;

import android.os.Environment;

/**
 * Decides from the state of the shared storage, where AudioCacheMap keeps the downloaded files,
 * what the cache may do.
 */
public final class CachePolicy {
    private CachePolicy() {
    }

    /** Downloading and deleting need the storage mounted writable. */
    public static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Cached files stay usable while the storage can at least be read. */
    public static boolean allowsCaching() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Restarting a queued download writes a file, so it needs what a download needs. */
    public static boolean allowsQueueing() {
        return isAllowed();
    }
}
