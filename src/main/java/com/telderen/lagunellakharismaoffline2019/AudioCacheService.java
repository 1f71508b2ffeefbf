/*
 * Keeps the download state of audio files in a per-file cache map and drives four helper services:
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. It starts them with
 * intents and learns their results through four inner local-broadcast receivers. Those receivers
 * update the current map, the foreground notification and the pending-download set, then
 * re-broadcast events for the rest of the app. Maps are kept in a static registry keyed by cache
 * file name, so the saver can reach a map after the service has moved to another file or been
 * destroyed. onCreate must run first because it sets up the broadcast manager, the notification
 * channel and the receivers. A save is due whenever the last status change is newer than the last
 * completed save.
 */
package com.telderen.lagunellakharismaoffline2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheService manages files which have been downloaded to the cache.
 * <p>
 * The service maintains a cache map listing the state of these files.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Cache maps are saved in a static variable so they can be accessed by the
     * AudioCacheSaver service outside of the scope of AudioCacheService.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Adds or replaces the map for a cache file name in the shared registry, or removes the entry
     * when map is null. Null or empty names are ignored, and the ConcurrentHashMap is created on
     * first use, so the registry can be touched from other threads.
     */
    public static void registerCacheMap(String file, AudioCacheMap map)
    {
        if (file == null || file.length() == 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;
        if (map != null)
            cacheMaps.put(file, map);
        else
            cacheMaps.remove(file);
    }
    /**
     * Returns null for a null or empty name, for a name never registered, or before anything was
     * registered. Callers use null to mean that the file still has to be loaded.
     */
    public static AudioCacheMap getCacheMap(String file) {
        if (file == null || file.length() == 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(file);
    }

    /**
     * Remember if the status needs to be saved
     */
    private long lastChangeTime;
    /**
     * Both times are System.currentTimeMillis() values. The status listener and the loader
     * receiver set lastChangeTime, and only a SAVED result from the saver sets lastSaveTime, so
     * the pair records whether the map has unsaved edits.
     */
    private long lastSaveTime;
    /**
     * Starts a save of the current map under the current name only when hasChanged() reports edits
     * newer than the last completed save. It is called when the active download count drops to
     * zero and from onDestroy.
     */
    private void saveIfChanged()
    {
        if (hasChanged()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Records the file name as absent in the private "AudioCacheService" preferences, so loadFile
     * returns early for it on every later call, including after a restart. apply() writes
     * asynchronously, so the flag may reach storage after this method returns.
     */
    private static void putNotFound(Context context, String file) {
        if (file == null || file.length() == 0)
            return;
        // loadFile() reads the same preferences file and key prefix.
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putBoolean("notfound_" + file, true);
        editor.apply();
    }
    /**
     * Needs a non-empty name and a map. A second request for the file already being saved is
     * dropped until a saver result clears savingFile. The map is registered before the service is
     * started, because AudioCacheSaver receives only the file name and has to find the map through
     * the static registry.
     */
    private void startSaver(String saveFile, AudioCacheMap saveMap) {
        if (saveFile == null || saveFile.length() == 0 || saveMap == null)
            return;
        if (saveFile.equals(savingFile))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(saveFile, saveMap);
        intent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.FILENAME", saveFile);
        savingFile = saveFile;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Name of a load to start once the running save finishes. Each saver result handler starts a
     * loader for it and clears it, and startLoader clears it when it loads that same name
     * directly.
     */
    private String pendingLoad = "";
    /**
     * Change the current cache file.
     *
     * If a cache map is registered for newCacheFile it becomes the current map,
     * otherwise an empty map is created and the file is loaded into it.
     *
     * @param allowMergeTags true to merge the entries of the previous map into an
     *                       already registered map for the new file.
     */
    private void switchToFile(String newCacheFile, boolean allowMergeTags) {
        AudioCacheMap newMap = getCacheMap(newCacheFile);
        // Nothing is registered for this name yet, so a fresh map with this service's listeners
        // becomes current. It is registered before the loader starts, so later lookups of the name
        // return this same map.
        if (newMap == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = internalListener;
            registerCacheMap(newCacheFile, cacheMap);
            startLoader(newCacheFile);
        } else {
            // A map already in the registry may carry listeners from an earlier instance, so they
            // are rewired so that its events reach this service.
            newMap.deleteListener = deleteListener;
            newMap.statusListener = internalListener;
            // The merge runs only when the caller allows it and the two maps are different
            // objects, so a map is never merged into itself.
            if (allowMergeTags && cacheMap != null && newMap != cacheMap)
                newMap.mergeFrom(cacheMap);
            cacheMap = newMap;
        }
        // currentFile changes only after cacheMap, so the two always name the same file once this
        // method returns.
        currentFile = newCacheFile;
    }
    /**
     * The comparison is strict, so equal timestamps count as saved. For example, a change at 5000
     * and a save at 5000 give false, and a change at 5001 gives true.
     */
    private boolean hasChanged()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Take over the cache map loaded from a file that is being merged and deleted.
     *
     * The entries of the current map are merged into the loaded map, which then
     * becomes the current map. The loaded file is deleted and remembered as not found.
     *
     * @return true if a loaded map was found for the file.
     */
    private boolean mergeAndDelete(String deleteFile)
    {
        // The current file can never be the merge source, so the current map is never merged into
        // itself or deleted.
        if (deleteFile == null || deleteFile.length() == 0 || deleteFile.equals(currentFile))
            return false;
        AudioCacheMap mergeMap = getCacheMap(deleteFile);
        if (mergeMap != null) {
            if (mergeMap != null) {
                mergeMap.deleteListener = deleteListener;
                mergeMap.statusListener = internalListener;
                // Entries already in the current map are added into the loaded map, and the loaded
                // map then takes over as current.
                if (mergeMap != cacheMap && cacheMap != null)
                    mergeMap.mergeFrom(cacheMap);
                cacheMap = mergeMap;
                // The merged map is registered under the current file name rather than under
                // deleteFile, so the next save writes the combined entries to the current file.
                registerCacheMap(currentFile, cacheMap);
            }
            // Delete the file that was loaded.
            File delFile = getFileStreamPath(deleteFile);
            final String delFilePath = delFile.getAbsolutePath();
            if (delFile.exists())
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean deleted) { }
                }).execute(delFilePath);
            // Add an entry to the notfound_ table so later calls to loadFile() skip it.
            putNotFound(this, deleteFile);
            // Drop the registration of the merged file.
            if (deleteFile != null && deleteFile.length() > 0 && cacheMaps != null)
                cacheMaps.remove(deleteFile);
            // True tells the loader receiver to update lastChangeTime and broadcast LOADED. No
            // merge or broadcast happens when no map was registered for deleteFile.
            return true;
        }
        return false;
    }

    /**
     * Helper methods to broadcast all local events.
     */

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.telderen.lagunellakharismaoffline2019.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }
    /**
     * Sent when a cached file was removed from disk, with the same FROM_URI and TO_PATH extras as
     * the downloaded event.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.telderen.lagunellakharismaoffline2019.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }
    /**
     * ERROR event carrying both a readable message and the name or URI it concerns.
     */
    final void broadcastError(String errorFile, String errorMessage) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.telderen.lagunellakharismaoffline2019.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.ERROR_MESSAGE", errorMessage);
        localIntent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.FILE", errorFile);
        localBroadcastManager.sendBroadcast(localIntent);
    }
    /**
     * ERROR event with an empty FILE extra and no ERROR_MESSAGE extra. It is used for loader and
     * saver failures and for downloader errors that came without a message.
     */
    final void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.telderen.lagunellakharismaoffline2019.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.FILE", "");
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /** Broadcast changes to the status field of an item */
    private AudioCacheApi.StatusListener internalListener = new AudioCacheApi.StatusListener() {
        // Attached to every map this service makes current, so each item status change marks the
        // map dirty, notifies local listeners, and is forwarded to the external listener when one
        // is set. state must be non-null because state.name() supplies the STATUS extra.
        @Override
        public void onStatusChanged(String changeFile, CacheItem.CacheState state) {
            /* Set the lastChangeTime to ensure that when the currently
             * loading file or current downloads finish they get saved.
             */
            lastChangeTime = System.currentTimeMillis();

            Intent localIntent = new Intent();
            localIntent.setAction("com.telderen.lagunellakharismaoffline2019.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.STATUS", state.name());
            localIntent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.FILE", changeFile);
            localBroadcastManager.sendBroadcast(localIntent);

            if (externalListener != null)
                externalListener.onStatusChanged(changeFile, state);
        }
    };
    /**
     * Turns the map's delete result into a DELETED broadcast, or into an ERROR broadcast whose
     * message is the unable_to_delete_file string formatted with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(final String deleteFile, final String deletePath, boolean deleted) {
            if (deleted)
                broadcastDeleted(deleteFile, deletePath);
            else
                broadcastError(deleteFile, getString(R.string.unable_to_delete_file, deletePath));
        }
    };
    /**
     * The current audio cache map, which tracks the state of all the downloaded files.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Set in onCreate; every broadcast helper and receiver registration goes through it.
     */
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheApi.StatusListener externalListener;
    /**
     * URIs of downloads this service is waiting on. The set is null rather than empty when nothing
     * is pending, because removePending drops it once the last URI is removed.
     */
    private Set<String> pendingDownloads;
    /**
     * download() raises the count before startForeground, and decrementActive lowers it, clamps it
     * at zero and leaves the foreground when it reaches zero.
     */
    private int activeDownloads; // downloads that need the service to be placed in the foreground
    /**
     * An empty name means no file has been chosen yet; setCurrentFile then treats the first switch
     * as an initial one and merges entries.
     */
    private String currentFile = "";
    /**
     * File the loader was last started for by startLoader. It blocks a duplicate start for the
     * same name and is reset to "" when the loader reports loaded, cancelled, not found or error.
     */
    private String loadingFile;
    /**
     * File currently being saved, used the same way by startSaver and the saver receiver. onCreate
     * and onDestroy reset it to "".
     */
    private String savingFile;
    /**
     * A single builder is reused for the foreground notification and for progress updates, so any
     * setting applied earlier, such as progress, stays on it until it is overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Get the notification builder. Create it first if necessary.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The channel id "audio_cache" matches the channel created in onCreate on Android O and
        // later. The notification is ongoing, alerts only once and shows no timestamp.
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Removing a URI that is not in the set does nothing. Nulling the empty set lets isPending
     * rely on its null check alone.
     */
    private void removePending(String removeUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(removeUri);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }
    /**
     * For example, with two downloads running the count goes from 2 to 1 and the service stays in
     * the foreground; on the next call it reaches 0, any unsaved changes start a save, and
     * stopForeground(true) also removes the notification. Extra calls cannot push the count below
     * zero.
     */
    private void decrementActive() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /*
     * Get the trailing filename from a path. Returns an empty string for null.
     */
    private static String fileNameFromPath(String path) {
        if (path == null)
            return "";
        int slash = path.lastIndexOf('/');
        if (slash < 0)
            slash = path.lastIndexOf('\\');
        if (slash >= 0)
            path = path.substring(slash + 1);
        return path;
    }

    /**
     * Always saves the current map, even when saveFile differs from currentFile, as it can with a
     * SAVE_CACHE request that names a file.
     */
    private void saveCache(String saveFile) {
        startSaver(saveFile, cacheMap);
    }
    /**
     * The ArraySet is created on demand, and adding a URI that is already present leaves a single
     * entry.
     */
    private void addPending(String addUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(addUri);
    }
    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }
    final void startLoader(String loadName) {
        // Ignores an empty name and a repeat request for the load already under way. loadingFile
        // is set before the service starts, so a receiver result for this name is recognised.
        if (loadName == null || loadName.length() <= 0 || loadName.equals(loadingFile))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.FILENAME", loadName);
        loadingFile = loadName;
        startService(intent);
        if (loadName.equals(pendingLoad))
            pendingLoad = "";
    }
    /**
     * Asks AudioCacheUpdater to record a finished download under the cache file it was started
     * for, rather than the current one. It returns without doing anything unless the file, URI and
     * path are all non-empty.
     */
    void startUpdater(String updateFile, String updateUri, String updatePath, Intent downloadIntent) {
        if (updateFile == null || updateFile.isEmpty())
            return;
        if (updateUri == null || updateUri.isEmpty())
            return;
        if (updatePath == null || updatePath.isEmpty())
            return;
        Intent intent = new Intent(
                "com.telderen.lagunellakharismaoffline2019.AudioCacheUpdater.action.SET_DOWNLOADED",
                null,
                getApplicationContext(),
                AudioCacheUpdater.class);
        // All extras from the downloader's broadcast, such as AUTOPLAY and AUTOPLAY_INTENT, are
        // copied first. The three explicit extras are written afterwards, so they take precedence
        // over any copied value with the same key.
        if (downloadIntent != null)
            intent.putExtras(downloadIntent.getExtras());
        intent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.AUDIO_CACHE_FILENAME", updateFile);
        intent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.KEY", updateUri);
        intent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.PATH", updatePath);
        ContextCompat.startForegroundService(this, intent);
    }
    /**
     * External interface methods.
     */

    /**
     * Use when the cache is loaded to setup the map for a specific file
     */
    public final void setState(String uri, CacheItem.CacheState state) {
        // This setter and the next two forward to the current map and do nothing once onDestroy
        // has cleared it.
        if (cacheMap != null)
            cacheMap.setState(uri, state);
    }
    public final void setKept(String uri, boolean kept) {
        if (cacheMap != null)
            cacheMap.setKept(uri, kept);
    }
    public final void setProgress(String uri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(uri, progress);
    }
    /**
     * Loads another cache file with MERGE_AND_DELETE set, so when the loader reports LOADED,
     * mergeAndDelete folds the current entries into it and deletes that file. file must be
     * non-null. Names flagged by putNotFound and the current file are skipped. loadingFile is not
     * set here, so this load does not block startLoader.
     */
    public final void loadFile(String file) {
        if (file.length() <= 0)
            return;

        /* Files that were previously not found are not loaded again.
         */
        boolean notFound = false;
        if (file.length() > 0) {
            // Same preferences name and "notfound_" key prefix that putNotFound writes.
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + file, false);
        }
        if (notFound || file.equals(currentFile))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.FILENAME", file);
        intent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Download a file to the cache.
     *
     * @param uri Uri for the file to be downloaded.
     * @param overwrite Always download the file even if it is already downloaded.
     * @return True if the file is already in the cache or has been queued for download.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A URI already pending returns true before the active count is raised, so a repeated
        // request cannot hold the foreground twice.
        if (isPending(uri))
            return true;
        Notification currentNotification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The service enters the foreground before the cache lookup. decrementActive() releases it
        // when a finished, cancelled or error broadcast arrives for a counted download, or at once
        // when no download starts.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, currentNotification);

        // A null map or a null or empty URI skips both branches and ends in the decrement and a
        // false return.
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // Without overwrite, a tracked entry whose file still exists is reported as
            // ALREADY_IN_CACHE. If the file has gone from disk, the request falls through to a
            // fresh download.
            if (!overwrite && cacheMap.contains(uri)) {
                String path = cacheMap.getPath(uri);
                // The file was already downloaded.
                if (new File(path).exists()) {
                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.telderen.lagunellakharismaoffline2019.AudioCache.broadcast.ALREADY_IN_CACHE");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.FROM_URI", uri);
                    localIntent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(localIntent);
                    // Releases the foreground taken above, because no download was started.
                    decrementActive();
                    return true;
                }
            }
            // When CachePolicy forbids caching, the call ends in the decrement and false, with the
            // map unchanged.
            if (CachePolicy.isAllowed()) {
                cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
                (new File(cacheMap.getDirectory())).mkdirs();
                // A path is allocated and stored before the downloader starts, and the stored
                // value is read back for TO_PATH, so the map and the downloader agree on the
                // target.
                String path = cacheMap.allocatePath(uri);
                cacheMap.setPath(uri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.FROM_URI", uri);
                intent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.TO_PATH", cacheMap.getPath(uri));
                intent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.AUTOPLAY", autoplay);
                // The downloader reports this name back in its broadcasts, and
                // FileDownloaderReceiver compares it with currentFile to see whether the map
                // changed while the download ran.
                intent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null)
                    intent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.AUTOPLAY_INTENT", pendingIntent);
                // The downloader always receives false here; the overwrite argument only decides
                // whether the cache lookup above is skipped.
                intent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.telderen.lagunellakharismaoffline2019.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // The URI becomes pending only after the service is started, and the DOWNLOADED,
                // CANCELLED or ERROR broadcast for it later removes it and lowers the active
                // count.
                addPending(uri);
                return true;
            }
        }
        decrementActive();
        return false;
    }

    /**
     * Delete a file from the cache.
     *
     * The broadcastDeleted(), or broadcastError() event will be called indicating
     * whether the file was deleted.
     *
     * @param uri Uri for the file to be deleted, same as the uri that was used to download it.
     * @return True if request was initiated to delete the file. Subscribe to broadcastDeleted(),
     * or broadcastError() to find out if the file was actually deleted.
     */
    public final boolean deleteFile(final String uri) {
        // Returns false, with nothing changed, when there is no map, the URI is empty or
        // CachePolicy forbids caching.
        if (cacheMap == null || uri == null || uri.length() <= 0 || !CachePolicy.isAllowed())
            return false;
        if (!cacheMap.contains(uri))
            return false;
        final String path = cacheMap.getPath(uri);
        // A tracked item with no stored path counts as handled: the call returns true and no
        // broadcast is sent.
        if (path == null || path.length() <= 0)
            return true;
        // The file is deleted asynchronously. Only on success does the callback clear the kept
        // flag, set the item back to READY and broadcast DELETED; a failure broadcasts ERROR.
        if (new File(path).exists())
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean deleted) {
                    if (deleted) {
                        cacheMap.setKept(uri, false);
                        cacheMap.setState(uri, CacheItem.CacheState.READY);
                        broadcastDeleted(uri, path);
                    } else
                        broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                }
            }).execute(path);
        else {
            // If the file does not exist, clear the flag and mark the item ready immediately
            cacheMap.setKept(uri, false);
            cacheMap.setState(uri, CacheItem.CacheState.READY);
        }
        return true;
    }

    /**
     * Cancel a download in progress
     * @param uri String naming the URI to cancel the download of
     */
    public final void cancelDownload(String uri) {
        if (cacheMap == null || uri == null || uri.length() <= 0)
            return;
        CacheItem.CacheState state = cacheMap.getState(uri);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            // Notify the FileDownloader not to download this file.
            Intent intent = new Intent(
                    "com.telderen.lagunellakharismaoffline2019.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class);
            intent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.FROM_URI", uri);
            intent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }
    public final boolean isTracked(String itemUri) {
        if (cacheMap != null)
            return cacheMap.isTracked(itemUri);
        else
            return false;
    }
    public final boolean isCached(String itemUri) {
        if (cacheMap != null)
            return cacheMap.contains(itemUri);
        return false;
    }
    /**
     * Returns the map's stored path, or "" once the map has been cleared.
     */
    public final String getPath(String itemUri) {
        if (cacheMap != null)
            return cacheMap.getPath(itemUri);
        else
            return "";
    }
    /**
     * Shorthand for a download that keeps an existing file, does not autoplay and has no autoplay
     * intent.
     */
    public final boolean download(String uri) {
        return download(uri, false, false, null);
    }
    /**
     * newFile must be non-null, and an empty name or the current name does nothing. With no
     * current file, the entries gathered so far are merged into the new file's map. Otherwise the
     * old map is registered and saved under the old name, then the switch happens without a merge.
     * For example, going from "a" to "b" saves "a" and then makes b's registered map current, or
     * loads "b" into a fresh one.
     */
    public final void setCurrentFile(String newFile) {
        if (newFile.length() <= 0)
            return;
        if (cacheMap != null) {
            if (newFile.equals(currentFile))
                return;
            if (currentFile == null || currentFile.length() <= 0) {
                switchToFile(newFile, true);
                return;
            }
            // Register this now since switchToFile may replace it
            registerCacheMap(currentFile, cacheMap);
            saveCache(currentFile);
        }
        switchToFile(newFile, false);
    }
    /**
     * Returns CacheItem.empty() instead of null once the map has been cleared.
     */
    public final CacheItem getItem(String itemUri) {
        if (cacheMap != null)
            return cacheMap.getItem(itemUri);
        else
            return CacheItem.empty();
    }

    /*
     * Helper methods to broadcast all local events.
     */

    final void broadcastLoaded(String loadFile) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.telderen.lagunellakharismaoffline2019.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.FILENAME", loadFile);
        localBroadcastManager.sendBroadcast(localIntent);
    }
    /**
     * Shared by the loader and saver receivers, so a listener cannot tell from the action alone
     * which operation was cancelled.
     */
    final void broadcastCancelled(String saveFile) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.telderen.lagunellakharismaoffline2019.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.FILENAME", saveFile);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * A file is being actively downloaded for the current file context.
     * Send a notification of the download progress.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            /*
             * The current context is the cache_file that was specified when the
             * FileDownloader service was started. If it no longer is the current
             * cache file, then only handle the event for URIs that are tracked
             * in the current cache map.
             */
            String contextFile = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.AUDIO_CACHE_FILENAME");
            // For example, a download started while currentFile was "a" and finished after a
            // switch to "b" gives isCurrent false. Events for that URI are then applied only if
            // the map for "b" tracks it.
            boolean isCurrent = contextFile != null && contextFile.equals(currentFile);

            // This action is tested with its own if, so a DOWNLOADING intent also runs through the
            // else-if chain below without matching any branch.
            if ("com.telderen.lagunellakharismaoffline2019.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (isCurrent || cacheMap.isTracked(fromUri)) {
                    String toPath = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // The URI is marked pending here as well, so a download begun by another
                    // service instance still releases the active count when it finishes.
                    addPending(fromUri);

                    Intent localIntent = new Intent();
                    localIntent.setAction("com.telderen.lagunellakharismaoffline2019.AudioCache.broadcast.DOWNLOADING");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.FROM_URI", fromUri);
                    localIntent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(localIntent);
                }
            }
            if ("com.telderen.lagunellakharismaoffline2019.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (isCurrent || cacheMap.isTracked(fromUri)) {
                    String toPath = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.TO_PATH");
                    cacheMap.setKept(fromUri, true);
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                    // The autoplay intent is sent only when AUTOPLAY is true; a CanceledException,
                    // raised when its target is no longer available, is ignored.
                    if (intent.getBooleanExtra("com.telderen.lagunellakharismaoffline2019.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.telderen.lagunellakharismaoffline2019.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }

                    // Read before removePending, which would otherwise make isPending false; this
                    // decides whether the active count was held for this download.
                    boolean wasActive = isCurrent || isPending(fromUri);
                    removePending(fromUri);
                    broadcastDownloaded(fromUri, toPath);
                    if (wasActive)
                        decrementActive();
                }
                // This runs whether or not the current map tracked the URI, so the updater also
                // records the download under the file it was started for. startUpdater returns at
                // once when contextFile is null or empty.
                if (!isCurrent) {
                    /*
                     * The file was downloaded to the wrong file context. Start the updater
                     * service, passing it the downloaded parameter which includes the
                     * context this file should be saved to.
                     */
                    String toPath = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.TO_PATH");
                    startUpdater(contextFile, fromUri, toPath, intent);
                }
            } else if ("com.telderen.lagunellakharismaoffline2019.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (isCurrent || cacheMap.isTracked(fromUri)) {
                    long progressBytes = intent.getLongExtra("com.telderen.lagunellakharismaoffline2019.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.telderen.lagunellakharismaoffline2019.extra.TOTAL_BYTES", 0L);
                    String contentText = "";
                    String toPath = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.TO_PATH");
                    if (toPath != null)
                        contentText = fileNameFromPath(toPath);

                    Notification notification = getNotificationBuilder()
                            .setContentText(contentText)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Reusing the foreground notification's id replaces that notification instead
                    // of adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.telderen.lagunellakharismaoffline2019.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (isCurrent || cacheMap.isTracked(fromUri)) {
                    // The state changes for any handled URI, but the active count drops only for a
                    // current or pending download, the same rule as for DOWNLOADED.
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || isPending(fromUri)) {
                        removePending(fromUri);
                        decrementActive();
                    }
                }
            } else if ("com.telderen.lagunellakharismaoffline2019.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (isCurrent || cacheMap.isTracked(fromUri)) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.ERROR_MESSAGE");
                    // An empty or missing message falls back to the generic error, which carries
                    // an empty FILE extra instead of the URI.
                    if (message != null && message.length() > 0) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.telderen.lagunellakharismaoffline2019.AudioCache.broadcast.ERROR");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.ERROR_MESSAGE", message);
                        localIntent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(localIntent);
                    } else
                        broadcastError();
                    if (isCurrent || isPending(fromUri)) {
                        removePending(fromUri);
                        decrementActive();
                    }
                }
            }
        }
    }

    /**
     * AudioCacheLoader has completed loading a new file into the service.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String file;

            // With MERGE_AND_DELETE set, the result comes from loadFile. LOADED is broadcast only
            // when mergeAndDelete actually took over a registered map, and loadingFile is left as
            // it is because loadFile never set it.
            if ("com.telderen.lagunellakharismaoffline2019.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                file = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.FILENAME");
                if (file == null || file.length() <= 0)
                    return;
                if (intent.getBooleanExtra("com.telderen.lagunellakharismaoffline2019.extra.MERGE_AND_DELETE", false)) {
                    if (mergeAndDelete(file)) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                    }
                } else if (file.equals(currentFile)) {
                    // set allowMergeTags to true, since this is the initial file load.
                    switchToFile(file, true);
                    if (file.equals(pendingLoad))
                        pendingLoad = "";
                    // Marking the map changed means the merged entries are saved at the next
                    // saveIfChanged or ONLY_IF_CHANGED save.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(file);
                    loadingFile = "";
                }
            } else if ("com.telderen.lagunellakharismaoffline2019.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                file = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.FILENAME");
                // Only the load recorded in loadingFile is reported and cleared, so results from
                // an older load are dropped.
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.telderen.lagunellakharismaoffline2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                file = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.FILENAME");
                // For a merge request the missing file is flagged persistently, so loadFile will
                // not ask for it again, and nothing is broadcast. putNotFound ignores a null or
                // empty name.
                if (intent.getBooleanExtra("com.telderen.lagunellakharismaoffline2019.extra.MERGE_AND_DELETE", false)) {
                    // If Merge and Delete was requested
                    putNotFound(AudioCacheService.this, file);
                } else {
                    // Otherwise handle the file not found result normally.
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.telderen.lagunellakharismaoffline2019.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                file = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.FILENAME");
                // Loader errors during a merge request are ignored, so the name is not flagged and
                // a later loadFile can retry it.
                if (!intent.getBooleanExtra("com.telderen.lagunellakharismaoffline2019.extra.MERGE_AND_DELETE", false)) {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * AudioCacheSaver has completed writing the new cache to the filesystem
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String file;

            if ("com.telderen.lagunellakharismaoffline2019.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                file = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.FILENAME");
                // Results for any file other than savingFile are ignored, so an old save cannot
                // reset the state of a newer one.
                if (file == null || !file.equals(savingFile))
                    return;
                // Only a successful save advances lastSaveTime. After a cancel or an error,
                // hasChanged() stays true and the next saveIfChanged tries again.
                lastSaveTime = System.currentTimeMillis();
                Intent localIntent = new Intent();
                localIntent.setAction("com.telderen.lagunellakharismaoffline2019.AudioCache.broadcast.SAVED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.FILENAME", file);
                localBroadcastManager.sendBroadcast(localIntent);
                // Clearing savingFile lets startSaver accept the same name again. Any deferred
                // load starts only after this point, so it never overlaps the save.
                savingFile = "";
                if (pendingLoad != null && pendingLoad.length() > 0) {
                    startLoader(pendingLoad);
                    pendingLoad = "";
                }
            } else if ("com.telderen.lagunellakharismaoffline2019.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                file = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.telderen.lagunellakharismaoffline2019.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                file = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * AudioCacheUpdater has completed updating the cache map in a background activity.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;

            // A result of startUpdater for a download that finished under another cache file.
            // Autoplay and the DOWNLOADED broadcast happen here, and the active count drops only
            // if the URI was still pending.
            if ("com.telderen.lagunellakharismaoffline2019.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                String path = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.PATH");

                if (intent.getBooleanExtra("com.telderen.lagunellakharismaoffline2019.extra.AUTOPLAY", false)) {
                    PendingIntent pi = intent.getParcelableExtra("com.telderen.lagunellakharismaoffline2019.extra.AUTOPLAY_INTENT");
                    if (pi != null) {
                        try {
                            pi.send();
                        } catch (PendingIntent.CanceledException e) { }
                    }
                }

                boolean wasPending = isPending(key);

                removePending(key);
                broadcastDownloaded(key, path);
                if (wasPending)
                    decrementActive();
            } else if ("com.telderen.lagunellakharismaoffline2019.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                if (isPending(key)) {
                    removePending(key);
                    decrementActive();
                }
            } else if ("com.telderen.lagunellakharismaoffline2019.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                if (isPending(key)) {
                    removePending(key);
                    decrementActive();
                }
            }
        }
    }

    /*
     * The following methods implement the Service class
     */

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because every receiver registration below and every broadcast helper uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on. This one uses low importance, stays
        // hidden on the lock screen, shows no badge and has lights and vibration off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A cleared map or the shared EMPTY_MAP is replaced with a private map, so the status
        // listener attached next never ends up on the shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
            cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener = internalListener;
        // Each receiver is created and registered only while its field is null, so a second
        // onCreate on the same instance does not register it twice. onDestroy unregisters each one
        // and resets the field.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telderen.lagunellakharismaoffline2019.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.telderen.lagunellakharismaoffline2019.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.telderen.lagunellakharismaoffline2019.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.telderen.lagunellakharismaoffline2019.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.telderen.lagunellakharismaoffline2019.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telderen.lagunellakharismaoffline2019.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.telderen.lagunellakharismaoffline2019.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.telderen.lagunellakharismaoffline2019.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Resetting the name means a save recorded before registration cannot block
                // startSaver.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telderen.lagunellakharismaoffline2019.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.telderen.lagunellakharismaoffline2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.telderen.lagunellakharismaoffline2019.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.telderen.lagunellakharismaoffline2019.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telderen.lagunellakharismaoffline2019.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.telderen.lagunellakharismaoffline2019.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.telderen.lagunellakharismaoffline2019.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind rather than onBind when clients bind
        // again after all have unbound.
        return true;
    }
    @Override
    public void onDestroy() {
        // Receivers are removed first, so no late broadcast reaches this instance once its map is
        // detached below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save runs before the map is dropped. startSaver registers the map in the static
        // registry, so AudioCacheSaver can still reach it after this instance is gone.
        saveIfChanged();
        if (cacheMap != null) {
            // Detaching the listeners keeps a map left in the registry from calling back into the
            // destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent and its action must be non-null because equals is called on the action. Unknown
        // actions are ignored.
        String action = intent.getAction();
        String saveFile;

        if (action.equals("com.telderen.lagunellakharismaoffline2019.AudioCache.action.SAVE_CACHE")) {
            saveFile = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.FILENAME");
            // A SAVE_CACHE request without a name saves under the current file. When both are
            // empty, startSaver rejects the empty name. ONLY_IF_CHANGED limits the save to maps
            // with unsaved changes.
            if ((saveFile == null || saveFile.length() == 0) &&
                    currentFile != null && currentFile.length() > 0)
                saveFile = currentFile;
            if (!(intent.getBooleanExtra("com.telderen.lagunellakharismaoffline2019.extra.ONLY_IF_CHANGED", false)) || hasChanged())
                saveCache(saveFile);
        } else if (action.equals("com.telderen.lagunellakharismaoffline2019.AudioCache.action.LOAD_CACHE")) {
            // LOAD_CACHE uses the same fallback to the current file, and startLoader ignores an
            // empty name or the load already in progress.
            saveFile = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.FILENAME");
            if ((saveFile == null || saveFile.length() == 0) &&
                    currentFile != null && currentFile.length() > 0)
                saveFile = currentFile;
            startLoader(saveFile);
        } else if (action.equals("com.telderen.lagunellakharismaoffline2019.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.telderen.lagunellakharismaoffline2019.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.telderen.lagunellakharismaoffline2019.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.telderen.lagunellakharismaoffline2019.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.telderen.lagunellakharismaoffline2019.extra.AUTOPLAY_INTENT");
            // The result of download is not used, because outcomes reach callers through the local
            // broadcasts.
            download(uri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.telderen.lagunellakharismaoffline2019.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.FROM_URI");
            deleteFile(uri);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are waiting.
        return Service.START_NOT_STICKY;
    }
}
