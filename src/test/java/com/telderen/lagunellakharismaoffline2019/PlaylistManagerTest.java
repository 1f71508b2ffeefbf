/*
 * Tests the three playlist managers and the playlist screen that uses Audio604843_PlaylistManager.
 * Manager jobs are run by calling onHandleIntent by reflection, while a local receiver turns each
 * broadcast into "NAME" or "NAME/STATUS" in heard, which heard() drains. Results are checked in
 * the static shared playlist, in the stored status and in the JSON file; Probe also snapshots the
 * status readers whenever the manager opens a file or reads resources. The screen tests build the
 * activity, call AppHost.runServices to run the jobs it started, and compare the broadcast
 * sequence, the visible rows and the refresh spinner.
 */
package com.telderen.lagunellakharismaoffline2019;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.io.*;
import java.lang.reflect.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.function.*;

/** The playlist managers, and the playlist screen as it joins Audio604843_PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String PKG = "com.telderen.lagunellakharismaoffline2019.";
    /**
     * P843 is the manager's action and broadcast prefix; X prefixes the manager's extras.
     */
    static final String P843 = Audio604843_PlaylistManager.getActionPrefix(), X = PKG + "PlaylistManager.extra.";
    static final String FILE = "Audio604843_playlist.json", FOLDER = "Audio604843/playlist_1044448_911592_604843";
    static final Class<Audio604843_PlaylistManager> M = Audio604843_PlaylistManager.class;
    /**
     * The titles of the shipped track arrays, in order, which every expansion must produce.
     */
    static final List<String> TONES = L("Tone One", "Tone Two", "Tone Three", "Tone Four", "Tone Five");
    static final java.nio.charset.Charset UTF8 = StandardCharsets.UTF_8;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written by the receiver from listen and emptied by heard().
     */
    final List<String> heard = new ArrayList<>();

    @Before
    public void reset() throws Exception {
        // The shared playlists and Probe.seen are static, so they are cleared before every test.
        AppHost.reset();
        Audio604843_PlaylistManager.setSharedPlaylist(null);
        Audio604837_PlaylistManager.setCurrentPlaylist(null);
        Audio604841_PlaylistManager.setLoadedPlaylist(null);
        Probe.seen.clear();
    }

    /** Records each broadcast of the manager with this prefix as "NAME" or "NAME/STATUS". */
    void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // Each action is prefix + "broadcast." + name, so a receiver for one manager ignores
            // the others' broadcasts.
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String status = i.getStringExtra(X + "STATUS");
                // The text after the last dot of the action, plus any STATUS: for example
                // "...broadcast.PLAYLIST_NOT_LOADED" with STALE becomes
                // "PLAYLIST_NOT_LOADED/STALE".
                heard.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + (status == null ? "" : "/" + status));
            }
        }, filter);
    }

    /** What was heard since the last call. */
    List<String> heard() {
        // Broadcasts sent with LocalBroadcastManager are delivered from the main looper, so it
        // runs first or recent ones would be missing.
        AppHost.idle();
        List<String> h = new ArrayList<>(heard);
        heard.clear();
        return h;
    }

    /** A playlist file in the README's format, with the given file time. */
    File writeFile(String name, long ageMs, String... titles) throws Exception {
        JSONArray tracks = new JSONArray();
        for (String t : titles) {
            tracks.put(new JSONObject().put("url", "http://127.0.0.1:9/" + t + ".mp3").put("source", "REMOTE").put("title", t));
        }
        tracks.put(new JSONObject().put("url", "tone2.ogg").put("title", "Asset"));
        File f = app.getFileStreamPath(name);
        Files.write(f.toPath(), new JSONObject().put("playlistId", Audio604843.class.getName()).put("folder", FOLDER)
                .put("repeatMode", "ALL_TRACKS").put("tracks", tracks).toString().getBytes(UTF8));
        f.setLastModified(System.currentTimeMillis() - ageMs);
        return f;
    }

    static JSONArray tracksOf(File f) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), UTF8)).getJSONArray("tracks");
    }

    static Intent intent(String prefix, Class<?> type, String action, String file) {
        // A null file leaves FILENAME unset, as CANCEL needs; an empty string is still put, so
        // tests can send an empty name.
        Intent i = new Intent(prefix + "action." + action, null, RuntimeEnvironment.getApplication(), type);
        return file == null ? i : i.putExtra(X + "FILENAME", file);
    }

    /** The EXPAND the screen sends, over the shipped arrays. */
    static Intent expand(String prefix, Class<?> type, boolean save) {
        // Points at the four shipped resource arrays the expansion reads; save sets
        // SAVE_AFTER_EXPANDING.
        return intent(prefix, type, "EXPAND", FILE).putExtra(X + "FILES_RES_ID", R.array.Audio604843_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio604843_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio604843_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio604843_track_types).putExtra(X + "SAVE_AFTER_EXPANDING", save);
    }

    /** The seed playlist the screen hands over before EXPAND. */
    Playlist seed() {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(app);
        e.folder = FOLDER;
        e.playlistId = Audio604843.class.getName();
        // mediaPath is set so that its survival through expansion can be checked.
        e.mediaPath = "media";
        return e.build();
    }

    static void handle(Object service, Intent intent) throws Exception {
        if (service instanceof Class) {
            // A class is built with the intent and created anew; an instance is used as given, so
            // state from its earlier commands, such as a cancel, is kept.
            service = Robolectric.buildService((Class<? extends Service>) service, intent).create().get();
        }
        // onHandleIntent is protected; calling it runs the job on the test thread and returns only
        // when the job is done.
        Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(service, intent);
    }

    static List<String> L(String... s) {
        return Arrays.asList(s);
    }

    PlaylistStatus status() {
        return Audio604843_PlaylistManager.readStatus(app);
    }

    static List<String> titles(Playlist p) {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            t.add(p.getItem(i).title);
        }
        return t;
    }

    /** Notes the stored status and what the three status readers say whenever the manager touches a file or the arrays. */
    static class Probe extends Audio604843_PlaylistManager {
        static final List<String> seen = new ArrayList<>();

        private void see() {
            seen.add(readStatus(this) + ":" + isLoadingOrExpanding(this) + isSavingOrExpanding(this) + isExpanding(this));
        }

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            see();
            return super.openFileInput(name);
        }

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            see();
            return super.openFileOutput(name, mode);
        }

        @Override
        public Resources getResources() {
            see();
            return super.getResources();
        }
    }

    @Test
    public void loadReportsFreshStaleMissingAndBadFiles() throws Exception {
        listen(P843);
        File f = writeFile(FILE, 0, "Saved A");
        // Probe is used so the status during the load is snapshotted.
        handle(Probe.class, intent(P843, Probe.class, "LOAD", FILE));
        assertEquals(L("PLAYLIST_LOADED"), heard());
        Playlist p = Audio604843_PlaylistManager.getSharedPlaylist();
        assertEquals(Audio604843.class.getName(), p.playlistId);
        assertEquals(FOLDER, p.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
        assertEquals(L("Saved A", "Asset"), titles(p));
        assertEquals(AudioItem.Source.REMOTE, p.getItem(0).source);
        assertEquals(AudioItem.Source.ASSET, p.getItem(1).source);
        assertEquals(PlaylistStatus.FRESH, status());
        // While loading, only isLoadingOrExpanding is true.
        assertTrue(Probe.seen.contains("LOADING:truefalsefalse"));

        // 90,000,000 ms is 25 hours.
        f.setLastModified(System.currentTimeMillis() - 90000000L);   // over the one-day default
        handle(M, intent(P843, M, "LOAD", FILE));
        assertEquals(L("PLAYLIST_NOT_LOADED/STALE"), heard());
        // The load intent from createLoadIntent accepts a file of any age.
        handle(M, Audio604843_PlaylistManager.createLoadIntent(app, FILE));  // any age
        assertEquals(L("PLAYLIST_LOADED"), heard());

        assertTrue(f.delete());
        handle(M, intent(P843, M, "LOAD", FILE));
        // A track without a url makes the file unreadable as a playlist.
        Files.write(f.toPath(), "{\"tracks\": [{\"title\": \"no url\"}]}".getBytes(UTF8));
        handle(M, intent(P843, M, "LOAD", FILE));
        handle(M, intent(P843, M, "LOAD", ""));
        // A missing file and a bad one are reported as not loaded; an empty file name is reported
        // as ERROR instead.
        assertEquals(L("PLAYLIST_NOT_LOADED/NOT_FOUND", "PLAYLIST_NOT_LOADED/ERROR_LOADING", "ERROR/ERROR_LOADING"), heard());
    }

    @Test
    public void expandSaveAndCancel() throws Exception {
        listen(P843);
        handle(Probe.class, expand(P843, Probe.class, true));
        // The seed playlist is still null after reset, so expansion has nothing to expand.
        assertEquals(L("ERROR/ERROR_EXPANDING"), heard());   // no seed playlist

        Audio604843_PlaylistManager.setSharedPlaylist(seed());
        // A created AudioService shows whether the expanded playlist is handed over to it.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        handle(Probe.class, expand(P843, Probe.class, false));
        assertEquals(L("PLAYLIST_EXPANDED"), heard());
        assertEquals(TONES, titles(player.getPlaylist()));
        assertEquals(PlaylistStatus.EXPANDED, status());
        // Expansion without SAVE_AFTER_EXPANDING writes no file.
        assertFalse(app.getFileStreamPath(FILE).exists());
        Playlist p = Audio604843_PlaylistManager.getSharedPlaylist();
        assertEquals(TONES, titles(p));
        assertEquals("tone4.ogg", p.getItem(3).url);
        assertEquals("media", p.mediaPath);

        handle(Probe.class, expand(P843, Probe.class, true));
        // With saving on, the save follows the expansion in one job.
        assertEquals(L("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
        assertEquals(5, tracksOf(app.getFileStreamPath(FILE)).length());
        assertEquals("Tone Five", tracksOf(app.getFileStreamPath(FILE)).getJSONObject(4).getString("title"));
        assertEquals(PlaylistStatus.SAVED, status());

        handle(Probe.class, intent(P843, Probe.class, "SAVE", "copy.json"));
        // An empty file name and, after it, a null shared playlist both fail to save, and the
        // second writes no file.
        handle(Probe.class, intent(P843, Probe.class, "SAVE", ""));
        Audio604843_PlaylistManager.setSharedPlaylist(null);
        handle(Probe.class, intent(P843, Probe.class, "SAVE", "other.json"));
        assertEquals(L("PLAYLIST_SAVED", "ERROR/ERROR_SAVING", "ERROR/ERROR_SAVING"), heard());
        // Tracks from the shipped arrays are saved with source ASSET.
        assertEquals("ASSET", tracksOf(app.getFileStreamPath("copy.json")).getJSONObject(0).getString("source"));
        assertFalse(app.getFileStreamPath("other.json").exists());
        // While expanding all three readers are true; while saving only isSavingOrExpanding is.
        assertTrue(Probe.seen.toString(), Probe.seen.containsAll(L("EXPANDING:truetruetrue", "SAVING:falsetruefalse")));

        Playlist s = seed();
        Audio604843_PlaylistManager.setSharedPlaylist(s);
        Audio604843_PlaylistManager m = Robolectric.buildService(M).create().get();
        // The cancel goes through onStartCommand on the same instance that then handles the jobs,
        // so both see it.
        m.onStartCommand(intent(P843, M, "CANCEL", null), 0, 1);
        handle(m, expand(P843, M, true));
        assertEquals(L("ERROR/CANCELLED_EXPANDING"), heard());
        handle(m, intent(P843, M, "LOAD", FILE));
        assertEquals(L("ERROR/CANCELLED_LOADING"), heard());
        // The cancelled expansion left the shared playlist untouched.
        assertSame(s, Audio604843_PlaylistManager.getSharedPlaylist());   // not expanded
    }

    /** The variants do the same jobs under their own actions, broadcasts, status file and shared playlist. */
    @Test
    public void variantsWorkUnderTheirOwnNames() throws Exception {
        // The 604837 prefix is written out, whereas 604841's comes from getPrefix.
        variant(Audio604837_PlaylistManager.class, PKG + "Audio604837.PlaylistManager.",
                Audio604837_PlaylistManager::getCurrentPlaylist, Audio604837_PlaylistManager::setCurrentPlaylist,
                () -> Audio604837_PlaylistManager.readStatus(app), Audio604837_PlaylistManager.createLoadIntent(app, FILE));
        variant(Audio604841_PlaylistManager.class, Audio604841_PlaylistManager.getPrefix(),
                Audio604841_PlaylistManager::getLoadedPlaylist, Audio604841_PlaylistManager::setLoadedPlaylist,
                () -> Audio604841_PlaylistManager.getStoredStatus(app), Audio604841_PlaylistManager.createLoadIntent(app, FILE));
        // Running the variants changed neither the 604843 status nor its shared playlist.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        assertNull(Audio604843_PlaylistManager.getSharedPlaylist());
    }

    private void variant(Class<? extends IntentService> type, String prefix, Supplier<Playlist> shared, Consumer<Playlist> share,
                         Supplier<PlaylistStatus> status, Intent anyAge) throws Exception {
        // heard is not drained until the end, so the whole sequence of this variant builds up in
        // the list.
        listen(prefix);
        File f = writeFile(FILE, 0, "V");
        handle(type, intent(prefix, type, "LOAD", FILE));
        assertEquals(L("V", "Asset"), titles(shared.get()));
        // Backdated 25 hours, so the plain LOAD reports STALE and only the any-age intent loads.
        f.setLastModified(System.currentTimeMillis() - 90000000L);
        handle(type, intent(prefix, type, "LOAD", FILE));
        handle(type, anyAge);
        share.accept(seed());
        // Delivers the broadcasts queued so far before the AudioService is created.
        AppHost.idle();
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        handle(type, expand(prefix, type, true));
        assertEquals(TONES, titles(shared.get()));
        // The expanded list reaches the service through the main looper, so it is run before the
        // service is checked.
        AppHost.idle();
        assertEquals(TONES, titles(player.getPlaylist()));   // the service is handed the expanded list
        assertEquals(5, tracksOf(f).length());
        assertEquals(PlaylistStatus.SAVED, status.get());
        share.accept(null);
        // With the shared playlist set to null, both SAVE and EXPAND have nothing to work on and
        // report errors.
        handle(type, intent(prefix, type, "SAVE", FILE));
        handle(type, intent(prefix, type, "EXPAND", FILE));
        assertEquals(L("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED/STALE", "PLAYLIST_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR/ERROR_SAVING", "ERROR/ERROR_EXPANDING"), heard());
    }

    // ---- the playlist screen ----

    static List<String> rows(Audio604843 a) {
        View root = a.getWindow().getDecorView();
        // Lays out the decor view at its current size so that the RecyclerView creates its child
        // rows.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        List<String> t = new ArrayList<>();
        // Only rows laid out as children are read, not the whole adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            t.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return t;
    }

    static boolean spinning(Audio604843 a) {
        // The refresh item's action view is expanded while a job runs, so its state stands for the
        // spinner.
        return shadowOf(a).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded();
    }

    @Test
    public void firstStartExpandsTheShippedPlaylistAndSavesIt() throws Exception {
        listen(P843);
        AppHost host = new AppHost();
        Audio604843 a = Robolectric.buildActivity(Audio604843.class).setup().get();
        host.runServices();
        // With no file, the load fails as NOT_FOUND, and the screen then expands the shipped
        // arrays and saves them.
        assertEquals(L("PLAYLIST_NOT_LOADED/NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
        assertEquals(TONES, rows(a));
        JSONArray saved = tracksOf(app.getFileStreamPath(FILE));
        assertEquals(5, saved.length());
        assertEquals("tone4.ogg", saved.getJSONObject(3).getString("url"));
        assertFalse(spinning(a));
    }

    @Test
    public void savedFileIsShownAndRefreshExpandsAgain() throws Exception {
        listen(P843);
        writeFile(FILE, 60000L, "Saved A");
        AppHost host = new AppHost();
        Audio604843 a = Robolectric.buildActivity(Audio604843.class).setup().get();
        host.runServices();
        // The file loads, and a save follows.
        assertEquals(L("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard());
        assertEquals(L("Saved A", "Asset"), rows(a));

        // The spinner shows as soon as the item is clicked, before the services run.
        assertTrue(shadowOf(a).clickMenuItem(R.id.refresh));
        assertTrue(spinning(a));
        host.runServices();
        assertEquals(L("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
        assertEquals(TONES, rows(a));
        assertFalse(spinning(a));

        shadowOf(a).clickMenuItem(R.id.refresh);
        // Cleared after the click but before the services run, so the queued EXPAND finds no seed.
        Audio604843_PlaylistManager.setSharedPlaylist(null);   // the seed is lost: the expansion fails
        host.runServices();
        assertEquals(L("ERROR/ERROR_EXPANDING"), heard());
        assertFalse(spinning(a));
        // A failed expansion stops the spinner and leaves the rows as they were.
        assertEquals(TONES, rows(a));
    }

    @Test
    public void restartPicksUpSavedOrExpandedStatus() throws Exception {
        listen(P843);
        writeFile(FILE, 0, "Saved A");
        AppHost host = new AppHost();
        ActivityController<Audio604843> c = Robolectric.buildActivity(Audio604843.class).setup();
        host.runServices();
        // Stopping the screen with a loaded playlist leaves the status SAVED.
        c.pause().stop();
        host.runServices();
        heard();
        assertEquals(PlaylistStatus.SAVED, status());
        // Backdated 25 hours so that the reload on restart is stale.
        app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 90000000L);
        c.restart().resume();
        host.runServices();
        // SAVED: the file is loaded again with the one-day limit; too old, so it is expanded
        assertEquals(L("PLAYLIST_NOT_LOADED/STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
        assertEquals(TONES, rows(c.get()));

        c.pause().stop();
        host.runServices();
        Audio604843_PlaylistManager.setSharedPlaylist(seed());
        // Started while the screen is stopped, so the screen does not hear its broadcasts.
        app.startService(expand(P843, M, false));
        host.runServices();   // unheard by the stopped screen
        heard();
        c.restart().resume();
        // On restart after this expansion the spinner shows at once; when the services run, a new
        // expansion and a save are heard.
        assertTrue(spinning(c.get()));
        host.runServices();
        assertEquals(L("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
        assertFalse(spinning(c.get()));
    }
}
