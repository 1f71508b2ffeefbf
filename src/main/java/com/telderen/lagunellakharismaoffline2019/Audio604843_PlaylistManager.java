package com.telderen.lagunellakharismaoffline2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Carga/vuelca a/desde disco las listas de reproducción, y expande
 * las listas de reproducción que lo necesiten.
 */
public class Audio604843_PlaylistManager extends IntentService {

    /**
     * @return el prefijo de todos los intentos aceptados por
     * el gestor. Se puede usar este prefijo para añadir
     * nuevas acciones sin entrar en conflicto con las ya
     * existentes.
     */
    public static String getActionPrefix() {
        // This value is also used as the base for broadcast names, so changing it renames every
        // action and broadcast.
        return "com.telderen.lagunellakharismaoffline2019.Audio604843.PlaylistManager.";
    }
    

    private static final String ACTION_PREFIX = getActionPrefix();

    private static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_LOAD =
        ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";

    /**
     * Nombre del fichero de configuración con el estado de este gestor.
     */
    private static final String PREFS_FNAME =
        "com.telderen.lagunellakharismaoffline2019.Audio604843.PlaylistManager";
    
    /**
     * Clave correspondiente al estado en el fichero de configuración
     */
    private static final String KEY_STATUS = "STATUS";



    /**
     * Identificador de este gestor en el broadcast.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    
    /**
     * Indica que la lista de reproducción ha sido cargada.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * Indica que la lista de reproducción ha sido expandida.
     * (No indica que haya sido guardado en disco.)
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    
    /**
     * Carries EXTRA_STATUS and EXTRA_FILENAME. It is sent when the file is missing, stale or
     * unreadable.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Indica que ha habido un error o una cancelación al cargar,
     * expandir o guardar la lista de reproducción.
     */
    public static final String BROADCAST_ERROR =
        BROADCAST_PREFIX + "ERROR";

    /**
     * Carries EXTRA_FILENAME of the file that was written.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";


    /**
     * Prefijo de los extras, distinto del prefijo de las acciones.
     */
    private static final String EXTRA_PREFIX =
        "com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.";

    /**
     * Contiene el nombre del fichero a cargar o guardar,
     * aplicable a los intentos LOAD, EXPAND y SAVE.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Sent with LOADED and EXPANDED, and with ERROR when the list is known.
     */
    public static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Holds the name() of a PlaylistStatus constant.
     */
    public static final String EXTRA_STATUS =
        EXTRA_PREFIX + "STATUS";


    // un día
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    
    /**
     * These fields are written from the main thread (onStartCommand, onDestroy) and read on the
     * worker thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    

    /**
     * This is static, so the loaded list outlives each service instance and is shared by all
     * callers.
     */
    private static Playlist sharedPlaylist;


    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // -----------------------------------------------------------------------
    public Audio604843_PlaylistManager() {
        super("Audio604843_PlaylistManager");
    }

    // -----------------------------------------------------------------------
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These read the status stored on disk, so they can be called without a reference to the
        // running service.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    // -----------------------------------------------------------------------
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    // -----------------------------------------------------------------------
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }


    // -----------------------------------------------------------------------
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }
    

    // -----------------------------------------------------------------------
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }



    // -----------------------------------------------------------------------
    /**
     * Crea un nuevo Intent para cargar un Playlist desde disco.
     * @param filename Nombre del Playlist.
     * @return Un nuevo Intent para cargar un Playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio604843_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts a list of any age, so a load started here never reports STALE.
        // The one-day default only applies when the extra is missing altogether.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }


    // -----------------------------------------------------------------------
    /**
     * Carga el Playlist indicado comprobanto que no ha expirado
     * con respecto a {@code maxAge}.
     * @param filename Nombre del fichero a cargar.
     * @param maxAge Antigüedad en milisegundos de la lista de reproducción.
     * Use 0 para aceptar cualquier antigüedad. Si la antigüedad es mayor
     * que {@code maxAge}, entonces se devolverá null.
     * @return La lista de reproducción cargada o null si la carga se ha
     * cancelado, la lista está corrompida, ilegible, o es más antigua de
     * {@code maxAge} milisegundos.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // A new loader is created for each load so that onStartCommand() and onDestroy() act on
        // the load that is currently running.
        this.store = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.store == null) {
            return playlist;
        }
        
        try {
            // The time is taken before load() runs, so the age is measured from the start of the
            // load, not from its end.
            long timestamp = System.currentTimeMillis();
            this.store.load(this, filename);
            if (store.isCancelled() || store.isFailed()) {
                if (store.isFailed()) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // deserializar playlist descartando las expiradas
            long age = timestamp - store.lastModified;
            // The list counts as stale when its file is newer than the start of the load (negative
            // age) or older than maxAge. For example, with maxAge 86400000 and a file modified
            // 90000000 ms before the load began, the status is STALE and null is returned before
            // build() is called.
            if (maxAge > 0L && (age < 0L || age > maxAge)) {
                writeStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = store.build(this);
            writeStatus(PlaylistStatus.FRESH);
            // AudioService is notified before onHandleIntent() sends LOADED.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // A missing file is not logged. It only sets NOT_FOUND, which the caller sends with
            // NOT_LOADED.
            writeStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            writeStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }


    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is rejected with an ERROR broadcast and
        // nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        writeStatus(PlaylistStatus.SAVING);
        // The store is replaced for the save, so a cancel now targets the save and not an earlier
        // load.
        this.store = new Playlist.PlaylistLoader(playlist);
        if (this.store == null) {
            return;
        }
        try {
            this.store.save(this, filename);
            writeStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }



    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A store is left unmarked while the status is SAVING, so a save that is in progress is
        // not flagged as cancelled when the service is destroyed.
        if (this.status != PlaylistStatus.SAVING &&
            this.store != null &&
            (this.store.isLoading() || this.store.isSaving())) {
            this.store.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.expander != null &&
            (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }


    /**
     * The status is kept in two places. The field feeds the broadcasts, and the preferences file
     * feeds the static readers, which have no service instance.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_FNAME,
            MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(KEY_STATUS, status.name());
        // commit() writes synchronously, so a readStatus() call made right after sees the new
        // value.
        editor.commit();
    }

    
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FNAME,
            MODE_PRIVATE);
        if (prefs == null) {
            return status;
        }
        if (prefs.contains(KEY_STATUS)) {
            // valueOf() throws IllegalArgumentException for a name that is not a constant.
            // Renaming a PlaylistStatus constant therefore breaks reading a status that was stored
            // earlier.
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is the current field value, so callers must call writeStatus() before
        // broadcastError().
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // ------ LOAD : cargar y construir Playlist desde disco
            // - - - - Parámetros de entrada:
            // EXTRA_FILENAME : nombre del fichero a cargar
            // EXTRA_MAX_AGE_MILLISECS : antigüedad máxima

            writeStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                           DEFAULT_MAX_AGE_MILLISECS);
            // A null or empty filename is rejected before any disk access.
            if (filename == null || "".equals(filename)) {
                writeStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);

            // - - - - Una vez cargado, resultado de la operación:
            // BROADCAST_PLAYLIST_LOADED : la lista de reproducción ha sido cargada
            // BROADCAST_PLAYLIST_NOT_LOADED : la lista de reproducción no ha podido
            // ser cargada

            if (cancelled ||
                (this.store != null && this.store.isCancelled()) ||
                (this.expander != null && this.expander.isCancelled())) {

                writeStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);

            } else if (playlist == null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                broadcast.putExtra(EXTRA_STATUS, this.status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared list is set before the broadcast, so receivers calling
                // getSharedPlaylist() see the loaded list.
                sharedPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // ------ EXPAND : expande una Playlist anterior y actualiza la instáncia
            // singleton del servicio
            // - - - - Parámetros de entrada:
            // EXTRA_FILES_RES_ID : ID del array de recursos con los nombres de
            // ficheros a cargar
            // EXTRA_TITLES_RES_ID : ID del array de recursos con los títulos a cargar
            // EXTRA_DESCRIPTIONS_RES_ID : ID del array de recursos con las descripciones
            // a cargar
            // EXTRA_TRACK_TYPES_RES_ID : ID del array de recursos con los tipos de
            // pistas a cargar
            // EXTRA_FILENAME : nombre del fichero donde guardar la Playlist expandida.
            // Sólo es necesario si se indica además EXTRA_SAVE_AFTER_EXPANDING
            // EXTRA_SAVE_AFTER_EXPANDING : indica que se debe salvar en disco una
            // vez que ha concluído el proceso de expansión.

            writeStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the list loaded earlier. Without one, it ends with ERROR_EXPANDING.
            Playlist playlistToExpand = sharedPlaylist;
            if (playlistToExpand == null) {
                writeStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlistToExpand.playlistId;
            // Each resource ID is 0 when its extra is absent.
            int files_resid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titles_resid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descs_resid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int track_types_resid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename still allows it, and
            // savePlaylist() then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist = null;
            if (cancelled) {
                writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.playlistId);
                return;
            } else {
                playlist = null;
                if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // instanciar PlaylistExpander
                        expander = new Playlist.PlaylistExpander(
                            playlistToExpand.playlistId,
                            playlistToExpand.folder);
                        if (expander != null) {
                            // expandir manteniendo el Playlist original intacto
                            String[] files = resources.getStringArray(files_resid);
                            String[] titles = resources.getStringArray(titles_resid);
                            String[] descriptions = resources.getStringArray(descs_resid);
                            String[] track_types = resources.getStringArray(track_types_resid);
                            expander.mediaPath = playlistToExpand.mediaPath;
                            expander.sourceUrl = playlistToExpand.sourceUrl;
                            expander.coverPath = playlistToExpand.coverPath;
                            expander.extra = playlistToExpand.extra;
                            playlist = expander
                                .setResources(files, titles, descriptions, track_types)
                                .build();
                        }
                    }
                }
            }

            // - - - - Una vez expandido, resultado de la operación:
            // BROADCAST_PLAYLIST_EXPANDED : la lista de reproducción ha sido expandida
            // - - - - Acción a tomar:
            // Guardar la lista de reproducción expandida si así se ha indicado
            // con el intento

            if ((this.expander != null && this.expander.isCancelled())) {
                writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                writeStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded list, which also replaces the shared list below.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared list is replaced before the broadcast so receivers read the
                    // expanded list.
                    sharedPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    broadcastManager.sendBroadcast(broadcast);
                }
                if (saveAfterExpanding) {
                    // The save runs only after the EXPANDED broadcast has been sent.
                    savePlaylist(playlist, filename);
                }
            } else {
                writeStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // ------ SAVE : volcar Playlist a un fichero
            // - - - - Nombre del fichero a escribir
            // - - - - Acción a tomar:
            // Guardar la lista de reproducción

            writeStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(sharedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // la cancelación se atiende en onStartCommand()
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread rather than in onHandleIntent().
        // onHandleIntent() runs queued intents one at a time, so a CANCEL placed there would only
        // be seen after the work it is meant to stop had finished.
        if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Either one is null when no load, save or expansion has started yet.
            if (store != null) {
                store.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued. When it reaches onHandleIntent() it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
