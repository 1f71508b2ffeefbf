package com.telderen.lagunellakharismaoffline2019;

import android.app.PendingIntent;

/**
 * The calls a bound client makes on the audio cache; AudioCacheService implements them.
 */
public interface AudioCacheApi {
    /** Told about every status change of an item of the current cache map. */
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.CacheState state);
    }

    void setCurrentFile(String file);
    void loadFile(String file);
    boolean download(String uri);
    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);
    void cancelDownload(String uri);
    boolean deleteFile(String uri);
    boolean isCached(String uri);
    boolean isTracked(String uri);
    String getPath(String uri);
    CacheItem getItem(String uri);
    void setState(String uri, CacheItem.CacheState state);
    void setKept(String uri, boolean kept);
    void setProgress(String uri, int progress);
}
