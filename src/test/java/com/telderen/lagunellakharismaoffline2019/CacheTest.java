/*
 * These tests drive the Audio604843 screen, AudioCacheService, FileDownloader and the AudioService
 * player under Robolectric. A local HttpServer returns the same 200000-byte body to every URL.
 * start writes a five-track playlist and opens the screen. run pumps the main looper and hands
 * each started service intent to the right instance. await repeats that until a condition holds. A
 * LocalBroadcastManager receiver turns each cache broadcast into a short string in events, and the
 * server records every request's Accept header in accepts, so tests can count requests and read
 * the broadcast sequence.
 */
package com.telderen.lagunellakharismaoffline2019;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import static com.telderen.lagunellakharismaoffline2019.CacheItem.CacheState.*;

/** The download cache: the track menu's cache actions, AudioCacheService and its helper services. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Action and extra names are built from this prefix, e.g. P + "AudioCache.action.DOWNLOAD".
     */
    static final String P = "com.telderen.lagunellakharismaoffline2019.";
    /**
     * The bytes run 0..255 and repeat, so a file that was copied wrongly fails assertArrayEquals.
     */
    final byte[] data = new byte[200000];
    /**
     * Server handlers run on pool threads while the test reads the list, hence a thread-safe list.
     */
    final List<String> accepts = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Each entry is the action's last segment plus any status, e.g. "STATUS_CHANGE DOWNLOADING".
     */
    final List<String> events = new ArrayList<>();
    /**
     * /slow responses wait here after their first half; tearDown opens the gate so no handler
     * stays blocked.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    HttpServer server;
    String song, slow, live, extra;
    AppHost host;
    FileDownloader downloader;
    ActivityController<Audio604843> screen;
    Audio604843 a;

    @Before
    public void setUp() throws Exception {
        // Downloads and deletes need mounted storage; the last test unmounts it to check that.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost.reset();
        // Static registrations outlive a test, so both file names are registered as null before
        // the screen or service looks them up.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio604843_cache.dat", null);
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        // /slow* stops half way until the gate opens; *.html is a web page; /missing* is a 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            accepts.add(x.getRequestHeaders().getFirst("Accept"));
            x.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Content-Length is always 200000, even for the 404 and the HTML page.
            x.sendResponseHeaders(path.contains("missing") ? 404 : 200, data.length);
            try (OutputStream out = x.getResponseBody()) {
                // The first half is flushed at once, so a /slow client sees progress while it
                // waits for the gate.
                out.write(data, 0, 100000);
                out.flush();
                // Exceptions are swallowed, e.g. when a cancelled download closes the connection
                // early.
                if (path.contains("slow")) gate.await();
                out.write(data, 100000, 100000);
            } catch (Exception e) { }
        });
        // Players here report a 60 s duration, which replaces the 1 s that AppHost.reset set.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // A cached pool keeps a stalled /slow response from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        song = base + "song.mp3";
        slow = base + "slow.mp3";
        live = base + "live";
        extra = base + "extra.mp3";
        host = new AppHost();
        IntentFilter f = new IntentFilter();
        for (String s : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "STATUS_CHANGE", "LOADED", "SAVED"})
            f.addAction(P + "AudioCache.broadcast." + s);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String status = i.getStringExtra(P + "extra.STATUS");
                // The regex drops everything up to the last dot:
                // "...AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED".
                events.add(i.getAction().replaceAll(".*\\.", "") + (status != null ? " " + status : ""));
            }
        }, f);
    }

    @After
    public void tearDown() throws Exception {
        gate.countDown();
        server.stop(0);
        // The downloader was built by run, not by the screen's lifecycle, so it is destroyed here.
        if (downloader != null)
            downloader.onDestroy();
        AppHost.reset();
    }

    /** The singleton outlives a test with the receivers of its services and screens: a new one per test. */
    /** The playlist file the screen loads (a live stream, song, slow, an asset, extra), then the screen. */
    void start() throws Exception {
        // t closes one track object and opens a REMOTE one. The rows are 0 live, 1 song, 2 slow, 3
        // "tone1.ogg" (no source given) and 4 extra.
        String t = "\"},{\"source\":\"REMOTE\",\"url\":\"";
        Files.write(host.app.getFileStreamPath("Audio604843_playlist.json").toPath(), ("{\"playlistId\":\"" + P + "Audio604843\","
                + "\"folder\":\"Audio604843/playlist_1044448_911592_604843\",\"tracks\":[{\"source\":\"LIVE_STREAM\",\"url\":\""
                + live + t + song + t + slow + "\"},{\"url\":\"tone1.ogg" + t + extra + "\"}]}").getBytes("UTF-8"));
        screen = Robolectric.buildActivity(Audio604843.class).setup();
        a = screen.get();
        // Processes what the screen started during setup, such as the cache load, before the row
        // count is checked.
        run(host.cacheService);
        assertEquals(5, a.recyclerView.getAdapter().getItemCount());
    }

    /** As AppHost.runServices, but one FileDownloader takes every start, so a CANCEL reaches the running download. */
    void run(AudioCacheService cache) throws Exception {
        for (Intent i; (i = next()) != null; ) {
            Class<?> type = Class.forName(i.getComponent().getClassName());
            if (type == FileDownloader.class) {
                // Every FileDownloader start goes to one instance, created on first use.
                if (downloader == null)
                    downloader = Robolectric.buildService(FileDownloader.class).create().get();
                downloader.onStartCommand(i, 0, 1);
            } else if (type == AudioCacheService.class) {
                // An action-less start is the bind intent Robolectric also lists as started; it is
                // skipped, as in AppHost.
                if (i.getAction() != null)
                    cache.onStartCommand(i, 0, 1);
            } else if (type == AudioService.class) {
                // The START intent is the audio bind, so it is skipped too.
                if (!i.getAction().endsWith("START"))
                    host.audioService.onStartCommand(i, 0, 1);
            } else {
                // Any other service is treated as an IntentService: onHandleIntent is invoked by
                // reflection, so its work finishes on the test thread.
                Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                m.setAccessible(true);
                m.invoke(Robolectric.buildService(type.asSubclass(Service.class), i).create().get(), i);
            }
        }
    }

    Intent next() {
        AppHost.idle();
        return shadowOf(host.app).getNextStartedService();
    }

    /** Runs services and idles until the condition holds, at most 5 s. */
    void await(AudioCacheService cache, Callable<Boolean> c) throws Exception {
        // Each round runs pending services and sleeps 10 ms; the final assert fails the test if
        // the deadline passed first.
        for (long end = System.nanoTime() + 5000000000L; !c.call() && System.nanoTime() < end; Thread.sleep(10))
            run(cache);
        assertTrue(c.call());
    }

    void await(Callable<Boolean> c) throws Exception {
        await(host.cacheService, c);
    }

    /**
     * Counts exact matches, so "DOWNLOADED" does not count "STATUS_CHANGE DOWNLOADED".
     */
    long count(String event) {
        return events.stream().filter(event::equals).count();
    }

    CacheItem.CacheState state(String url) {
        return host.cacheService.getItem(url).state;
    }

    /**
     * A String or Boolean value becomes the extra P + "extra." + name; a null value sends no
     * extra, as for the plain SAVE_CACHE below.
     */
    void send(AudioCacheService cache, String action, String extra, Object value) throws Exception {
        Intent i = new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        if (value instanceof String)
            i.putExtra(P + "extra." + extra, (String) value);
        else if (value != null)
            i.putExtra(P + "extra." + extra, (Boolean) value);
        host.app.startService(i);
        run(cache);
    }

    /** The row's context menu as a long press builds it. */
    ContextMenuBuilder menu(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        a.recyclerView.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    /** The cache and playback groups (11-19) of the row's menu. */
    String actions(int row) {
        ContextMenuBuilder menu = menu(row);
        StringBuilder s = new StringBuilder();
        // Only groups above 10 are kept, in menu order and joined by spaces, e.g. "11 12 14".
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() > 10)
                s.append(' ').append(menu.getItem(i).getGroupId());
        return s.toString().trim();
    }

    void select(int row, int group) throws Exception {
        ContextMenuBuilder menu = menu(row);
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                item = menu.getItem(i);
        // run afterwards processes whatever services the chosen action started.
        assertTrue(a.onContextItemSelected(item));
        run(host.cacheService);
    }

    /** Leaves the screen and comes back: the screen binds the cache again and syncs it. */
    void reopen() throws Exception {
        screen.pause().stop().restart().resume();
        run(host.cacheService);
    }

    @Test
    public void menuOffersTheActionsOfTheRowAndCancelStopsTheDownload() throws Exception {
        start();
        // From these tests: 11 is cache-then-play, 12 download, 13 cancel, 14 play and 19 delete.
        // The live row offers none of 11, 12, 13 or 19, and the asset row offers only 14.
        assertEquals("11 12 14", actions(1));
        assertFalse(actions(0).matches(".*1[1239].*"));
        assertEquals("14", actions(3));
        select(2, 12);
        // slow stalls at 100000 bytes, so it stays DOWNLOADING long enough to check the menu and
        // the notification.
        await(() -> state(slow) == DOWNLOADING);
        assertEquals("13 14", actions(2));
        // PROGRESS puts the download's share and file name on the notification.
        String path = host.cacheService.getPath(slow);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(nm).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
        // The maximum equals the server's Content-Length of 200000.
        assertEquals(data.length, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(new File(path).getName(), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The cancel is sent while the response is stalled; the gate then opens, so the server
        // handler can end.
        select(2, 13);
        gate.countDown();
        await(() -> state(slow) == CANCELLED);
        assertFalse(new File(path).exists());
        assertFalse(events.contains("DOWNLOADED"));
        assertEquals("11 12 14", actions(2));
    }

    @Test
    public void downloadCachesTheFileOnceAndDeleteRemovesIt() throws Exception {
        start();
        select(1, 12);
        await(() -> state(song) == DOWNLOADED);
        String path = host.cacheService.getPath(song);
        // A fresh map allocates the same path, so the path depends only on the url.
        assertEquals(new AudioCacheMap(null).allocatePath(song), path);
        assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));
        assertEquals("[audio/*]", accepts.toString());
        assertTrue(host.cacheService.getItem(song).kept);
        assertEquals("[STATUS_CHANGE QUEUED, STATUS_CHANGE DOWNLOADING, STATUS_CHANGE DOWNLOADED, DOWNLOADED]",
                events.stream().distinct().filter(e -> e.matches(".*(QUEUED|DOWNLOAD).*")).collect(Collectors.toList()).toString());
        assertEquals("14 19", actions(1));
        // A second download of the cached url broadcasts ALREADY_IN_CACHE and makes no request, so
        // accepts stays at 1.
        send(host.cacheService, "DOWNLOAD", "FROM_URI", song);
        assertTrue(events.contains("ALREADY_IN_CACHE"));
        assertEquals(1, accepts.size());
        // No download runs, so the download notification goes.
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());
        // A web page instead of the file, or no file at all, ends in ERROR.
        for (String url : new String[]{song.replace("song.mp3", "page.html"), song.replace("song", "missing")}) {
            send(host.cacheService, "DOWNLOAD", "FROM_URI", url);
            await(() -> state(url) == ERROR);
            assertFalse(new File(host.cacheService.getPath(url)).exists());
        }
        select(1, 19);
        await(() -> events.contains("DELETED"));
        assertFalse(new File(path).exists());
        assertEquals(READY, state(song));
        assertFalse(host.cacheService.getItem(song).kept);
        assertEquals("11 12 14", actions(1));
    }

    @Test
    public void cacheThenPlayPlaysTheCachedFileAndRewindRestartsIt() throws Exception {
        start();
        // Group 11 downloads and then plays; isStreaming false shows the cached file is what
        // plays.
        select(1, 11);
        AudioService player = host.audioService;
        await(() -> player.isPlaying() && song.equals(player.getCurrentItem().url));
        assertFalse(player.isStreaming());
        assertEquals("16 17 18 19", actions(1));
        // Stored progress 30000 is set, then the looper runs 3 s; group 18 then puts both the
        // position and the stored progress back to 0.
        host.cacheService.setProgress(song, 30000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(player.getPosition() >= 3000);
        select(1, 18);
        assertTrue(player.getPosition() < 1000);
        assertEquals(0, host.cacheService.getItem(song).progress);
        select(1, 16);
        assertTrue(player.isPaused());
        // While paused, 15 takes the place of 16; after stop (17) the menu shows 14 and 19.
        assertEquals("15 17 18 19", actions(1));
        select(1, 17);
        assertEquals(AudioService.PlayerState.Stopped, player.getPlayerState());
        assertEquals("14 19", actions(1));
    }

    @Test
    public void screenMergesTheOldCacheFileAndSyncsTheEntries() throws Exception {
        // old is saved under the screen's own file name and current under audio_cache.dat; only
        // current gets a real file, for extra.
        AudioCacheMap old = new AudioCacheMap(null), current = new AudioCacheMap(null);
        old.setState(song, QUEUED);
        old.setState(slow, DOWNLOADED);
        old.setPath(slow, old.allocatePath(slow));
        old.setKept(slow, true);
        // "tone1.ogg" is marked PLAYING although nothing plays.
        old.setState("tone1.ogg", PLAYING);
        old.writeTo(host.app.getFileStreamPath("Audio604843_cache.dat"));
        current.setState(extra, DOWNLOADED);
        current.setPath(extra, current.allocatePath(extra));
        new File(current.getDirectory()).mkdirs();
        Files.write(new File(current.getPath(extra)).toPath(), data);
        current.writeTo(host.app.getFileStreamPath("audio_cache.dat"));
        start();
        // Both files are loaded into the map of audio_cache.dat; the old one goes and is not loaded again.
        assertSame(host.cacheService.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
        assertNull(AudioCacheService.getCacheMap("Audio604843_cache.dat"));
        assertEquals(DOWNLOADED, state(slow));
        assertEquals(DOWNLOADED, state(extra));
        // The old file is removed asynchronously, and a notfound_ preference for its name is set.
        await(() -> !host.app.getFileStreamPath("Audio604843_cache.dat").exists());
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Audio604843_cache.dat", false));
        // The sync: the queued download restarts, a kept entry without its file is no longer kept, a
        // downloaded one with its file is kept, and a track shown playing that is not playing is stopped.
        reopen();
        // song was QUEUED and now downloads; the PLAYING tone becomes STOPPED; extra, which has
        // its file, becomes kept.
        await(() -> state(song) == DOWNLOADED && state("tone1.ogg") == STOPPED && host.cacheService.getItem(extra).kept);
        // slow got a path but no file was ever written, so it loses kept.
        assertFalse(host.cacheService.getItem(slow).kept);
        // The track that plays is PLAYING; a downloaded entry without its file drops back to NONE.
        select(1, 14);
        await(() -> host.audioService.isPlaying() && song.equals(host.audioService.getCurrentItem().url));
        reopen();
        await(() -> state(song) == PLAYING && state(slow) == NONE);
    }

    @Test
    public void serviceSavesLoadsDownloadsAndDeletesByIntent() throws Exception {
        AudioCacheService cache = host.cacheService;
        // An unreadable map file ends its load with ERROR; the first save replaces it.
        File file = host.app.getFileStreamPath("audio_cache.dat");
        // "{" cannot be parsed as a map file.
        Files.write(file.toPath(), "{".getBytes());
        cache.setCurrentFile("audio_cache.dat");
        run(cache);
        assertEquals("[ERROR]", events.toString());
        send(cache, "DOWNLOAD", "FROM_URI", song);
        await(() -> cache.getItem(song).kept);
        // The end of the downloads saved the map.
        await(() -> events.contains("SAVED"));
        assertTrue(file.exists());
        // Nothing changed since the last save, so ONLY_IF_CHANGED saves nothing and the count
        // stays at 1; after the progress change, the conditional save and the plain save each
        // save, giving 3.
        send(cache, "SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertEquals(1, count("SAVED"));
        Thread.sleep(5);
        cache.setProgress(song, 20);
        send(cache, "SAVE_CACHE", "ONLY_IF_CHANGED", true);
        send(cache, "SAVE_CACHE", null, null);
        assertEquals(3, count("SAVED"));
        // A download that ends after the switch to another file is recorded in its own file by the updater.
        String songPath = cache.getPath(song);
        send(cache, "DOWNLOAD", "FROM_URI", slow);
        await(() -> cache.getItem(slow).state == DOWNLOADING);
        // The file switches while slow is stalled; opening the gate lets that download finish.
        cache.setCurrentFile("other.dat");
        gate.countDown();
        await(() -> count("DOWNLOADED") == 2);
        // Another service (a new process) loads the saved file with every entry.
        cache.onDestroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setCurrentFile("audio_cache.dat");
        run(fresh);
        send(fresh, "LOAD_CACHE", "FILENAME", "audio_cache.dat");
        assertEquals(2, count("LOADED"));
        CacheItem s = fresh.getItem(song), w = fresh.getItem(slow);
        // One concatenation checks four fields at once: path, kept true, DOWNLOADED and progress
        // 20.
        assertEquals(songPath + true + DOWNLOADED + 20, s.path + s.kept + s.state + s.progress);
        assertEquals(DOWNLOADED, w.state);
        assertTrue(w.kept && new File(w.path).exists());
        send(fresh, "DELETE", "FROM_URI", slow);
        await(fresh, () -> events.contains("DELETED"));
        assertFalse(new File(w.path).exists());
        assertEquals(READY, fresh.getItem(slow).state);
        // Without writable storage nothing is downloaded or deleted, and no download notification stays.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        send(fresh, "DOWNLOAD", "FROM_URI", slow);
        send(fresh, "DELETE", "FROM_URI", song);
        assertEquals(READY, fresh.getItem(slow).state);
        assertTrue(new File(songPath).exists());
        assertEquals(2, accepts.size());
        assertTrue(shadowOf(fresh).isForegroundStopped());
    }
}
