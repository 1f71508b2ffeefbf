package com.telderen.lagunellakharismaoffline2019;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map AudioCacheService registered under a file name to that file in the app's
 * files. CANCELLED when no map is registered for it.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started with startForegroundService, which Android 8 and later
     * answer with a crash unless the service enters the foreground.
     */
    static void startInForeground(Service service) {
        service.startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setOnlyAlertOnce(true)
                        .setShowWhen(false)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(file);
        String result = "CANCELLED";
        if (map != null) try {
            map.writeTo(getFileStreamPath(file));
            result = "SAVED";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent localIntent = new Intent("com.telderen.lagunellakharismaoffline2019.AudioCacheSaver.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.FILENAME", file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
