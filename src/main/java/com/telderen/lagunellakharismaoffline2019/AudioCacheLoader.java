package com.telderen.lagunellakharismaoffline2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache map from the app's files and registers it under the file's name with
 * AudioCacheService, which takes it up when LOADED arrives.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.FILENAME");
        File source = getFileStreamPath(file);
        String result = "LOADED";
        if (!source.exists())
            result = "FILE_NOT_FOUND";
        else try {
            AudioCacheService.registerCacheMap(file, AudioCacheMap.readFrom(source));
        } catch (IOException e) {
            result = "ERROR";
        }
        // MERGE_AND_DELETE goes back with the result, since it decides how the service uses it.
        Intent localIntent = new Intent("com.telderen.lagunellakharismaoffline2019.AudioCacheLoader.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.FILENAME", file);
        localIntent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.telderen.lagunellakharismaoffline2019.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
