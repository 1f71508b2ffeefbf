package com.telderen.lagunellakharismaoffline2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished after AudioCacheService switched away from the cache file it
 * was started for: the entry is marked kept and DOWNLOADED in that file's map, which is saved.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.telderen.lagunellakharismaoffline2019.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String file = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.KEY");
        String path = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.PATH");
        // A file deleted before its entry could be recorded is not recorded.
        String result = "CANCELLED";
        if (new File(path).exists()) try {
            // The registered map is the file's latest state; otherwise the file is read, if any.
            File target = getFileStreamPath(file);
            AudioCacheMap map = AudioCacheService.getCacheMap(file);
            if (map == null)
                map = target.exists() ? AudioCacheMap.readFrom(target) : new AudioCacheMap(null);
            map.setPath(key, path);
            map.setKept(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.writeTo(target);
            result = "SAVED";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The downloader's extras go back too: AUTOPLAY and AUTOPLAY_INTENT start the playback.
        Intent localIntent = new Intent("com.telderen.lagunellakharismaoffline2019.AudioCacheUpdater.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
