package com.telderen.lagunellakharismaoffline2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class is responsible for all access to playlist objects, including saving, loading and expanding.
 */
public class Audio604837_PlaylistManager extends IntentService {

    /** The currently set playlist. */
    private static Playlist currentPlaylist;

    /** The loader/saver of the playlist.  This object will be null until a playlist is first loaded or saved. */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /** The expander of the playlist.  This object will be null until a playlist is expanded. */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** The status of the playlist loader. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Whether we've been asked to cancel the current operation. */
    private volatile boolean cancelled;

    /** The broadcast manager used to report results. */
    private LocalBroadcastManager broadcastManager;

    /** Creates a new instance of this service. */
    public Audio604837_PlaylistManager() {
        // The name is given to the IntentService worker thread. Intents are handled one at a time
        // on that thread, while onStartCommand and onDestroy run on the main thread, which is why
        // the shared fields are volatile.
        super("Audio604837_PlaylistManager");
    }

    /**
     * Loads the playlist found in the provided file, returning it directly.
     *
     * @return the playlist or null if it couldn't be loaded.
     */
    private Playlist loadPlaylist(String filename, long ageToleranceMilliseconds) {
        // Each call replaces playlistLoader, so a later CANCEL reaches the loader of the current
        // operation.
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // began.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);
                // When the loader reports cancelled or failed, null is returned. A cancel leaves the
                // status for the caller to set; a failure sets ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.lastModified;
                    // A tolerance of zero or less disables the age check. A negative age, with
                    // loadedAt later than now, counts as stale. Example: with a tolerance of
                    // 86400000 ms, a file loaded 25 hours earlier is STALE.
                    if (ageToleranceMilliseconds > 0 && (age < 0 || age > ageToleranceMilliseconds)) {
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Creates an intent to start the current service in load playlist mode, specifying the full path of the file to be loaded.  Then
     * use the returned intent in a call to startService.
     *
     * @param caller   a non-null parent context.
     * @param fullPath the full path to the playlist to be loaded.
     * @return an intent that can be used to start the playlist manager service in load playlist mode.
     */
    static Intent createLoadIntent(Context caller, String fullPath) {
        // A max age of 0 turns off the staleness check, so the file loads whatever its age. The
        // 24-hour default in onHandleIntent applies only when this extra is absent.
        Intent intent = new Intent("com.telderen.lagunellakharismaoffline2019.Audio604837.PlaylistManager.action.LOAD", null,
                caller, Audio604837_PlaylistManager.class);
        intent.putExtra("com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.FILENAME", fullPath);
        intent.putExtra("com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the current status recorded in the preferences.
     *
     * @param caller a non-null context.
     * @return the current playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper caller) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // The status is kept in preferences so that other components can read it through their own
        // context. The status field belongs to a single service instance.
        SharedPreferences prefs = caller.getSharedPreferences("com.telderen.lagunellakharismaoffline2019.Audio604837.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            if (prefs != null && prefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored name matches no
                // PlaylistStatus constant.
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            } else {
                result = PlaylistStatus.UNKNOWN;
            }
        }
        return result;
    }

    /**
     * Gets the prefix used for this service's actions and broadcasts.
     *
     * @return a string containing the current action prefix.
     */
    public static String getActionPrefix() {
        // Every action and broadcast string in this class starts with this prefix, including the
        // trailing dot.
        return "com.telderen.lagunellakharismaoffline2019.Audio604837.PlaylistManager.";
    }

    /**
     * Sets the current playlist to the specified value.
     *
     * @param playlist the playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the provided playlist in the file at the location specified by the filename.  If either is missing, an error is
     * broadcast instead.
     *
     * @param playlist the playlist to be saved.
     * @param filename the full path name of the file to receive the playlist.
     */
    @SuppressWarnings("ConstantConditions")
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename or a null playlist reports ERROR_SAVING. The error broadcast
        // then carries no FILENAME extra when filename is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The new loader replaces the field, so a CANCEL during saving targets this loader.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.telderen.lagunellakharismaoffline2019.Audio604837.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets and persists the current status to the specified value.
     *
     * @param status the new status to set.
     */
    private void setStatus(PlaylistStatus status) {
        // The in-memory field is updated first, so broadcastError, which reads it, always reports
        // the latest status.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.telderen.lagunellakharismaoffline2019.Audio604837.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus elsewhere sees the new status as soon
                // as this returns. This runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error message using the current status along with any provided details.
     *
     * @param filename   the name of the file or null if there isn't one.
     * @param playlistId the playlist id or null if there isn't one.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.telderen.lagunellakharismaoffline2019.Audio604837.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra comes from the last setStatus, so callers must set the status before
        // broadcasting.
        broadcastIntent.putExtra("com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Gets the current playlist if there is one.
     *
     * @return the current playlist or null if one hasn't been set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Finds whether the current playlist is being expanded.
     *
     * @return true if the current playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper caller) {
        return readStatus(caller) == PlaylistStatus.EXPANDING;
    }

    /**
     * Finds whether the current playlist is being loaded or expanded.
     *
     * @return true if the current playlist is being loaded or expanded.
     */
    static boolean isLoading(ContextWrapper caller) {
        PlaylistStatus status = readStatus(caller);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Finds whether the current playlist is being saved or expanded.
     *
     * @return true if the current playlist is being saved or expanded.
     */
    static boolean isSaving(ContextWrapper caller) {
        PlaylistStatus status = readStatus(caller);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we're loading or expanding then ask the loader/expander object to cancel itself. A save
        // in progress is left to finish.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // The expander is cancelled through its own method, while the loader is cancelled by
        // setting its state directly.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @SuppressWarnings({"ConstantConditions", "boxing"})
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.telderen.lagunellakharismaoffline2019.Audio604837.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.FILENAME");
                // When the extra is absent the default is one day.
                long oldestUnacceptablePlaylistFileAge = intent.getLongExtra(
                        "com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Intent broadcastIntent;

                    Playlist playlist = loadPlaylist(filename, oldestUnacceptablePlaylistFileAge);
                    // Cancellation is checked before the result is used, so a playlist loaded just
                    // before a cancel is discarded and CANCELLED_LOADING is reported.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.telderen.lagunellakharismaoffline2019.Audio604837.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is static and shared by every instance. It is set
                            // before the broadcast, so receivers can fetch it with
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.telderen.lagunellakharismaoffline2019.Audio604837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist set: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra("com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.telderen.lagunellakharismaoffline2019.Audio604837.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Intent broadcastIntent;
                Playlist playlist;
                // This local copy shadows the static field, so the expansion works on one playlist
                // even if setCurrentPlaylist runs meanwhile.
                Playlist currentPlaylist = Audio604837_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = currentPlaylist.playlistId;
                    // Each id defaults to 0, and getStringArray throws Resources.NotFoundException
                    // for 0, so all four array ids must be supplied.
                    int filesResId = intent.getIntExtra("com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.FILENAME");
                    // A save needs both the flag and a non-empty filename. A null filename passes
                    // this test, but savePlaylist rejects it with ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(
                            "com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.playlistId);
                        playlist = null;
                        return;
                    } else if (currentPlaylist == null) {
                        playlist = null;
                    } else {
                        Resources resources = getResources();
                        playlist = null;
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.playlistId, currentPlaylist.folder);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist inherits its location, suffix and flags
                                // from the current playlist.
                                playlistExpander.mediaPath = currentPlaylist.mediaPath;
                                playlistExpander.sourceUrl = currentPlaylist.sourceUrl;
                                playlistExpander.coverPath = currentPlaylist.coverPath;
                                playlistExpander.extra = currentPlaylist.extra;
                                playlist = playlistExpander.setResources(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked after expand returns, so a cancelled expansion
                    // reports CANCELLED_EXPANDING even if a playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.telderen.lagunellakharismaoffline2019.Audio604837.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The qualified name is needed because the local variable shadows the
                            // static field.
                            Audio604837_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, and savePlaylist then moves
                        // the status on to SAVING and SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.telderen.lagunellakharismaoffline2019.Audio604837.PlaylistManager.action.SAVE".equals(action)) {
                // With no current playlist, savePlaylist immediately changes this status to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.telderen.lagunellakharismaoffline2019.Audio604837.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing - the cancellation will be handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread because onHandleIntent would only see it after
        // the running intent finished.
        if (intent != null && "com.telderen.lagunellakharismaoffline2019.Audio604837.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            // Nothing in this class clears the flag, so it stays set for the rest of this
            // instance's life.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf() without a start id stops the service even while intents are still queued.
            stopSelf();
        }
        // The CANCEL intent is still passed to super, so it is queued and later reaches
        // onHandleIntent, where it is a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
