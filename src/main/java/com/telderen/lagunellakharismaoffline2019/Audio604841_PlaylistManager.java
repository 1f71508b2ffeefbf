package com.telderen.lagunellakharismaoffline2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio604841_PlaylistManager extends IntentService {
    /**
     * Shared-prefs file name for the stored status, and also the base of getPrefix(). Renaming it
     * changes where status is kept and the prefix callers get.
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.telderen.lagunellakharismaoffline2019.Audio604841.PlaylistManager";

    // broadcast message fired when playlist is loaded.
    private static final String PLAYLIST_LOADED =
        "com.telderen.lagunellakharismaoffline2019.Audio604841.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // broadcast message fired when playlist is not loaded.
    private static final String PLAYLIST_NOT_LOADED =
        "com.telderen.lagunellakharismaoffline2019.Audio604841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // broadcast message fired when playlist is expanded.
    private static final String PLAYLIST_EXPANDED =
        "com.telderen.lagunellakharismaoffline2019.Audio604841.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // broadcast message fired when playlist saved.
    private static final String PLAYLIST_SAVED =
        "com.telderen.lagunellakharismaoffline2019.Audio604841.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // broadcast message fired when operation fails.
    private static final String ERROR =
        "com.telderen.lagunellakharismaoffline2019.Audio604841.PlaylistManager.broadcast.ERROR";
 
    // action to load playlist. Intent must include
    // PlaylistManager.extra.FILENAME, and can contain
    // PlaylistManager.extra.MAX_AGE_MILLISECS (otherwise one day assumed)
    // Responds with PLAYLIST_LOADED broadcast when done.
    private static final String LOAD =
        "com.telderen.lagunellakharismaoffline2019.Audio604841.PlaylistManager.action.LOAD";
    // action to save the loaded playlist. Intent must include
    // PlaylistManager.extra.FILENAME.
    // Responds with PLAYLIST_SAVED broadcast when done.
    private static final String SAVE =
		"com.telderen.lagunellakharismaoffline2019.Audio604841.PlaylistManager.action.SAVE";
    // action to expand last playlist loaded. Intent must
    // contain PlaylistManager.extra.FILES_RES_ID,
    // PlaylistManager.extra.TITLES_RES_ID,
    // PlaylistManager.extra.DESCRIPTIONS_RES_ID,
    // PlaylistManager.extra.TRACK_TYPES_RES_ID, and
    // optionally PlaylistManager.extra.SAVE_AFTER_EXPANDING.
    // Broadcasts PLAYLIST_EXPANDED when done.
    private static final String EXPAND =
		"com.telderen.lagunellakharismaoffline2019.Audio604841.PlaylistManager.action.EXPAND";
    private static final String CANCEL =
		"com.telderen.lagunellakharismaoffline2019.Audio604841.PlaylistManager.action.CANCEL";

	// file name to load/save playlist to/from
    private static final String EXTRA_FILENAME =
        "com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.FILENAME";
    // maximum age of a stored playlist in milliseconds;
    // 0 means any age is accepted.
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // ID of string array of files
    private static final String EXTRA_FILES_RES_ID =
		"com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.FILES_RES_ID";
    // ID of array of titles
    private static final String EXTRA_TITLES_RES_ID =
		"com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.TITLES_RES_ID";
    // ID of array of descriptions
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // ID of array of track types
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // playlist ID
    private static final String EXTRA_PLAYLIST_ID =
        "com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.PLAYLIST_ID";
    // playlist status
    private static final String EXTRA_STATUS =
        "com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.STATUS";
    // whether playlist should be saved after expanding
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms. Used only when a LOAD intent has no max-age extra;
     * createLoadIntent always sets 0 instead.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L; // 1 day
 
	// playlist that's been loaded or expanded.
	private static Playlist loadedPlaylist;


	// set to true when service cancelled.
	private volatile boolean cancelled;
	// helpers to load and expand playlists
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// use local broadcast manager to broadcast messages
	// within this application.
	private LocalBroadcastManager broadcastManager;

    // default constructor
	public Audio604841_PlaylistManager() {
        super("Audio604841_PlaylistManager");
	}
	
    // playlist status stored in prefs to persist
    // in a static kinda way.
    private static final String PREF_STATUS = "STATUS";
    /**
     * Kept equal to the value setStatus writes to prefs. The static helpers read prefs because
     * they have no service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	/**
	 * Returns stored playlist status, read from shared prefs.
	 * 
	 * @param contextWrapper context wrapper
	 * 
	 * @return playlist status
	 */
	static PlaylistStatus getStoredStatus(
			ContextWrapper contextWrapper) {
		
		// Returned when prefs are unavailable or no status has been stored yet.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
				MODE_PRIVATE);
		
		if ((sp != null) && sp.contains(PREF_STATUS)) {
			// get stored playlist status
			String statusValue = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant, e.g. after a constant is renamed.
			ret = PlaylistStatus.valueOf(statusValue);
		}
		
		return ret;
	}
	
	public static String getPrefix() {
		// The trailing dot lets callers append a key name under the same namespace.
		return PLAYLIST_MANAGER_PREFS_NAME + ".";
	}

	/**
	 * loadedPlaylist is static, so it outlives this service instance and is shared between LOAD,
	 * EXPAND and SAVE requests.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (Audio604841_PlaylistManager.getStoredStatus(context) == 
			PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio604841_PlaylistManager.getStoredStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio604841_PlaylistManager.getStoredStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent ret = new Intent(LOAD, null,
				context,
				Audio604841_PlaylistManager.class);
		ret.putExtra(Audio604841_PlaylistManager.EXTRA_FILENAME, fileName);
		// A max age of 0 disables the age check, so loads started this way never end as STALE.
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;
	}

    @Override
	public void onCreate() {
		super.onCreate();
        
		// Must be set before any intent is handled; every broadcast below goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
	        // A loader that is saving is left alone, so a save in progress is not cut short when
	        // the service is destroyed.
	        if (status != PlaylistStatus.SAVING) {
	        	if (loader != null) {
	        		if (loader.isLoading() ||
	        				loader.isSaving()) {
	        			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	        		}
	        	}
	        }
        
		// The expander is cancelled whatever the status.
		if (expander != null) {
			if (expander.isRunning () ||
					expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
 	/**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
	@Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and no status is written.
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD.equals(action)) {
            	setStatus (PlaylistStatus.LOADING);
            	
            	final String fileName = intent.getStringExtra(Audio604841_PlaylistManager.EXTRA_FILENAME);
            	// A missing extra falls back to one day; an explicit 0 means any age (see
            	// loadPlaylist).
            	final long maxAgeMillisecs = intent.getLongExtra(Audio604841_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
            			DEFAULT_MAX_AGE_MILLISECS);
            	
    			Playlist playlist = null;
    			// A null or empty name is reported as ERROR_LOADING without creating a loader.
    			if (fileName != null && !"".equals(fileName)) {
	    			// load playlist
	            	playlist = loadPlaylist (fileName, maxAgeMillisecs);
    			}
    			else {
    				setStatus (PlaylistStatus.ERROR_LOADING);
    				// broadcast error
    				broadcastError (fileName, null);
    				return;
    			}

            	// if cancelled, save as cancelled.
            	if (cancelled ||
            			(((loader != null) && loader.isCancelled()) ||
            					((expander != null) && expander.isCancelled()))) {
            		
        			// Checked after loading, so a CANCEL that arrived during the load discards
        			// even a successful result.
        			setStatus (PlaylistStatus.CANCELLED_LOADING);
        			 // broadcast error
    				broadcastError (fileName, null);
    				return;
            	}

        		// The status sent here carries the reason loadPlaylist left, e.g. NOT_FOUND, STALE
        		// or ERROR_LOADING.
        		if (playlist == null) {
        			// couldn't parse file to get playlist, broadcast failure message
        			Intent notLoadedIntent = new Intent();
        			notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
        			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        			notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
        			broadcastManager.sendBroadcast(notLoadedIntent);
        		}
        		else {
        			// broadcast success message
        			if (playlist != null) {
        				// broadcast success message.
        				final Intent loadedIntent = new Intent();
        				loadedIntent.setAction(PLAYLIST_LOADED);
        				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				// set loaded playlist
        				loadedPlaylist = playlist;
        				// add filename, playlist ID
        				loadedIntent.putExtra(EXTRA_FILENAME, fileName);
        				// Receivers get only the ID; the playlist itself is read through
        				// getLoadedPlaylist().
        				loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
        						playlist.playlistId);
        				broadcastManager.sendBroadcast(loadedIntent);
        			}
        		}
            } 
            else if (EXPAND.equals(action)) {
            	setStatus (PlaylistStatus.EXPANDING);
            	
            	// expand playlist
            	Playlist playlist = null;
            	
            	// EXPAND works only on what an earlier LOAD or EXPAND left in the static field.
            	// With none it ends as ERROR_EXPANDING with no ID.
            	Playlist originalPlaylist = getLoadedPlaylist();
            	
            	if (originalPlaylist != null) {
            		// keep the ID for error broadcasts
	            	String playlistID = originalPlaylist.playlistId;
            		
	            	// All four resource IDs are required. A missing extra gives 0, and
	            	// getStringArray throws Resources.NotFoundException for it.
	            	int filesResID = intent.getIntExtra(
	            			Audio604841_PlaylistManager.EXTRA_FILES_RES_ID, 0);
	            	int titlesResID = intent.getIntExtra(
	            			Audio604841_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResID = intent.getIntExtra(
	            			Audio604841_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResID = intent.getIntExtra(
	            			Audio604841_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
	        		final String fileName = intent.getStringExtra(
	        				Audio604841_PlaylistManager.EXTRA_FILENAME);
	        		// Saves only when asked and the name is not empty. A null name passes this
	        		// test, but savePlaylist then reports ERROR_SAVING.
	        		final boolean save = 
	        			!("".equals(fileName)) &&
	        				intent.getBooleanExtra(
	        				Audio604841_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
	        				
	        		if (cancelled) {
	        			// cancelled.
	        			setStatus (PlaylistStatus.CANCELLED_EXPANDING);
	        			// broadcast error
	    				broadcastError (null, originalPlaylist.playlistId);
	    				return;
	        		}
                	else if (originalPlaylist != null) {
                		Resources resources = getResources();
                		if (resources != null) {
		            		// Built from the original's ID and name, plus the fields copied below,
		            		// so the expanded playlist keeps the original's identity.
		            		expander = new Playlist.PlaylistExpander (originalPlaylist.playlistId, originalPlaylist.folder);
		            		if (expander != null) {
		            			String [] files = resources.getStringArray(filesResID);
		            			String [] titles = resources.getStringArray(titlesResID);
		            			String [] descriptions = resources.getStringArray(descriptionsResID);
		            			String [] trackTypes = resources.getStringArray(trackTypesResID);
		            			
		                    	expander.mediaPath = originalPlaylist.mediaPath;
		                    	expander.sourceUrl = originalPlaylist.sourceUrl;
		                    	expander.coverPath = originalPlaylist.coverPath;
		                    	expander.extra = originalPlaylist.extra;
				            	playlist = expander.
				            		setResources(files, titles, descriptions, trackTypes).
				            		build();
		            		}
                		}
                	}

            		// Checked after build, so a CANCEL received during expansion discards the
            		// result.
            		if ((expander != null) && expander.isCancelled()) {
            			setStatus (PlaylistStatus.CANCELLED_EXPANDING);
            			// broadcast error
        				broadcastError (null, playlistID);
        				return;
            		}
            		
            		if (playlist != null) {
            			// expanded OK
            			setStatus (PlaylistStatus.EXPANDED);

            			AudioService.onPlaylistExpanded(playlist);

            			if (playlist != null) {
            				// broadcast success message.
            				final Intent expandedIntent = new Intent();
            				expandedIntent.setAction(PLAYLIST_EXPANDED);
            				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				// set loaded playlist
            				loadedPlaylist = playlist;
            				// add playlist ID
            				expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
            						playlist.playlistId);
            				broadcastManager.sendBroadcast(expandedIntent);
            			}
            	
            			// Runs after the EXPANDED broadcast. Status then moves from EXPANDED to
            			// SAVING and on to SAVED or ERROR_SAVING.
            			if (save) {
		            		// save new playlist
		                    savePlaylist(playlist, fileName);
            			}
            		}
            		else {
            			setStatus (PlaylistStatus.ERROR_EXPANDING);
            			// broadcast error
        				broadcastError (null, playlistID);
            		}
            	}
            	else {
        			setStatus (PlaylistStatus.ERROR_EXPANDING);
        			// broadcast error
    				broadcastError (null, null);
            	}
            } else if (SAVE.equals(action)) {
            	// If nothing has been loaded or the name is missing, savePlaylist reports
            	// ERROR_SAVING.
            	setStatus (PlaylistStatus.SAVING);

            	savePlaylist(
            			Audio604841_PlaylistManager.getLoadedPlaylist(), 
            			intent.getStringExtra(
            					Audio604841_PlaylistManager.EXTRA_FILENAME));
            }
            else if (CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
   @Override
   public int onStartCommand(android.content.Intent intent,
           int flags,
           int startId) {
        // Handled here, on the main thread, because onHandleIntent sees queued intents only after
        // the current one finishes. Flagging the loader and expander lets running work stop.
        if ((intent != null) && (CANCEL.equals(intent.getAction()))) {
           	cancelled = true;
        	if (loader != null) {
        		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        	}
        	if (expander != null) {
        		expander.cancel();
        	}

            // The CANCEL intent is still passed to super and queued, and onHandleIntent ignores it
            // there.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
   
   /**
    * Save playlist.
    * 
    * @param playlist - playlist to save
    * @param fileName - file name to save to
    */
private void savePlaylist(Playlist playlist, String fileName) {
       	// A null playlist, or a null or empty file name, falls through to ERROR_SAVING.
       	if (playlist != null && fileName != null && !"".equals(fileName)) {
       		setStatus (PlaylistStatus.SAVING);
       		// save playlist    			
		   	loader = new Playlist.PlaylistLoader(playlist);
	    
		   	if (loader != null) {
			  	try {
			  		// On IOException control falls through to ERROR_SAVING below. The return after
			  		// the broadcast keeps a success from reaching it.
			  		loader.save (this, fileName);
			  		setStatus (PlaylistStatus.SAVED);
			  		
			  		// broadcast success message.
    				Intent intent = new Intent ();
    				intent.setAction(PLAYLIST_SAVED);
    				intent.addCategory(Intent.CATEGORY_DEFAULT);
    				// set playlist output file name
    				intent.putExtra(EXTRA_FILENAME, fileName);
    				broadcastManager.sendBroadcast(intent);
    				return;
			  	} catch (IOException e) {
					e.printStackTrace();
				}
		   	}
		   	else {
		   		return;
		   	}
       	}

    	// broadcast error
    	setStatus (PlaylistStatus.ERROR_SAVING);
    	broadcastError (fileName, null);
   }

   /**
    * sets status in shared prefs and also tracks it as object
    * member
    * @param newStatus
    */
	private void setStatus(PlaylistStatus newStatus) {
		// Field and prefs are updated together. Prefs let the static helpers read the status from
		// any context.
		status = newStatus;
		
        SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
				MODE_PRIVATE);
        
        if (sp != null) {
        	SharedPreferences.Editor editor = sp.edit();
	        if (editor != null) {
	        	editor.putString(PREF_STATUS, status.name());
	        	// commit writes synchronously, so a status check made right after sees the new
	        	// value.
	        	editor.commit();
	        }
        }
	}

	/**
	 * broadcast generic error message.
	 * 
	 * @param fileName - file name 
	 * @param playlistID - playlist ID
	 */
	private void broadcastError(String fileName, String playlistID) {
		// EXTRA_STATUS is always present; file name and playlist ID are added only when non-null.
		Intent intent = new Intent ();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// set status
		intent.putExtra(EXTRA_STATUS, status.name());
		// set file name
		if (fileName != null) 
			intent.putExtra(EXTRA_FILENAME, fileName);
		// set playlist ID
		if (playlistID != null) 
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		
		broadcastManager.sendBroadcast(intent);
	}

	/**
    * Load playlist.
    * 
    * @param fileName - file name to load
    * @param maxAgeMillisecs - maximum age of file in milliseconds
    * 
    * @return - loaded playlist
    */
private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
   	// Returns null on not found, stale, I/O error, loader failure or cancellation; the stored
   	// status tells which.
   	Playlist ret = null;
   	
	   	loader = new Playlist.PlaylistLoader();
	    
	   	if (loader != null) {
		  	try {
		  		// Taken before the load, so the time spent loading does not count toward the
		  		// playlist's age.
		  		final long now = System.currentTimeMillis();
		  		
		  		loader.load(this, fileName);
	
		  		if (loader.isCancelled() ||
		  				loader.isFailed()) {
		  			// cancelled or failed, done
		  			if (loader.isFailed()) {
		  				setStatus (PlaylistStatus.ERROR_LOADING);
		  			}
		  			return ret;
		  		}
		  		
		  		// if max age of 0, means unlimited
		  		// (i.e., playlist can be any age).
		  		boolean acceptPlaylist = !(maxAgeMillisecs > 0);
	
		  		// A negative diff means a timestamp in the future, which counts as stale. Example:
		  		// max age 86,400,000 and saved 90,000,000 ms ago gives diff > max age, so STALE.
		  		if (!acceptPlaylist) {
			  		final long diff = now - loader.lastModified;
			  		
			  		// only accept playlists saved in the past and
			  		// at most max age milliseconds old.
		  			acceptPlaylist = (diff >= 0) &&
		  				(diff <= maxAgeMillisecs);
		  		}
	
		  		// True means the playlist is accepted; it also becomes AudioService's current
		  		// playlist.
		  		if (acceptPlaylist) {
			  		// playlist is up to date
				  	ret = loader.build(this); 
	
		  			// succeeded in loading playlist
		  			setStatus (PlaylistStatus.FRESH);
		  			
		  			AudioService.onPlaylistLoaded(ret);
		  		}
		  		else {
		  			// playlist is too old
		  			setStatus (PlaylistStatus.STALE);
		  		}
		  		
			} catch (FileNotFoundException e) {
		  		// FileNotFoundException must be caught before its superclass IOException, or this
		  		// would not compile.
		  		setStatus (PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				
		  		setStatus (PlaylistStatus.ERROR_LOADING);
			}
	   	}
   	
   	return ret;
   }
}
