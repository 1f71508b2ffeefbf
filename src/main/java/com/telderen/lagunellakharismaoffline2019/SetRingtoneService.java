/*
 * onHandleIntent runs on the IntentService worker thread and takes one request at a time. It reads
 * the track, its asset folder and the sound type, then calls copyTrack, which writes a file in the
 * public folder. insertIntoMediaStore turns that file into a content Uri, and RingtoneManager
 * makes that Uri the default for the type. The result action is ERROR unless all three steps
 * finish, and it is sent locally either way with the type echoed back. copyTrack reads the cache
 * map that AudioCacheService registers under "audio_cache.dat", so a downloaded track is copied
 * from disk rather than fetched again.
 */
package com.telderen.lagunellakharismaoffline2019;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the ringtone, notification sound or alarm sound: copies it to the shared folder
 * of that type, adds it to MediaStore and sets it as the default. Reports RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and action name is PREFIX plus a suffix; for example, the error action ends in
     * ".SetRingtoneService.ERROR".
     */
    private static final String PREFIX = "com.telderen.lagunellakharismaoffline2019.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        // IntentService uses this name for its worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may hand over a null intent when the system restarts the service; nothing
        // is broadcast for it.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // When the extra is absent the request is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starting from ERROR means a missing item and any caught exception both report ERROR;
        // only a completed default change switches the action to RINGTONE_SET.
        String action = ACTION_ERROR;
        try {
            if (item != null) {
                File file = copyTrack(item, folder, type);
                Uri uri = insertIntoMediaStore(file, item, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = ACTION_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        // Receivers must list CATEGORY_DEFAULT in their filters to match this broadcast; the
        // echoed type tells them which sound was set or failed.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the asset, the cached download, or else the remote file into the type's public
     * folder, under the track's file name.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        // NOTIFICATION maps to Notifications and ALARM to Alarms; every other type value,
        // TYPE_RINGTONE included, maps to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is ignored; if the folder cannot be made, the FileOutputStream
        // below throws and the request ends in ERROR.
        dir.mkdirs();
        File target = new File(dir, Uri.parse(item.url).getLastPathSegment());
        InputStream in;
        // The map can be null when nothing is registered under that name; a cached path is used
        // only when the map knows the url.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        String cached = cache != null && cache.contains(item.url) ? cache.getPath(item.url) : null;
        // The source is chosen in this order: an asset, opened as folder + "/" + url when a folder
        // is given; then the cached download, if its file still exists; otherwise a stream from
        // the url.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        } else if (cached != null && new File(cached).exists()) {
            in = new FileInputStream(cached);
        } else {
            in = new URL(item.url).openStream();
        }
        // Both streams close on success and on failure; the copy runs in 8 KiB chunks until read
        // returns -1.
        try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
        }
        return target;
    }

    /**
     * A row left by an earlier copy of the same file is replaced, so MediaStore holds one entry
     * per path.
     */
    private Uri insertIntoMediaStore(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // At most one of the three flags is true, matching the type; a type outside the three sets
        // none.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // getContentUriForPath picks the internal or external audio table from the path.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        // The delete runs before the insert so it cannot remove the new row.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri uri = resolver.insert(table, values);
        // A null Uri becomes an exception, so no null default is set and the caller reports ERROR.
        if (uri == null) {
            throw new IllegalStateException("MediaStore refused " + path);
        }
        return uri;
    }
}
