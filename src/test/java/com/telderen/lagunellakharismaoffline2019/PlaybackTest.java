/*
 * Robolectric tests drive the playlist screen and the AudioService it binds, from taps, bar
 * buttons, menu items and launch intents through to the MediaPlayer shadows the service creates.
 * setUp clears the static cache map and shared playlist, gives every data source a duration (the
 * remote URL a long one), records each shadow player as it is created, and names asset descriptors
 * by their offset. Each helper that clicks something then calls host.runServices, so the service
 * commands the screen sent are handled before the test reads service or view state. Time moves
 * only through idle, which runs the main looper's timers for progress updates, the pause blink and
 * track completion.
 */
package com.telderen.lagunellakharismaoffline2019;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

/**
 * Playback from the playlist screen through the AudioService it binds; Robolectric's
 * MediaPlayer plays every source for LENGTH ms.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * 125000 ms is shown as "2:05" in time_total, and endTrack idles exactly this long so that a
     * track started at zero completes.
     */
    private static final int LENGTH = 125000;
    /**
     * Prefix for the extras AudioService reads from its start intents.
     */
    private static final String X = "com.telderen.lagunellakharismaoffline2019.extra.";
    private static final String FOLDER = "Audio604843/playlist_1044448_911592_604843";
    /**
     * REMOTE is the URL the media-info provider gives the long duration; CACHED is the URL a test
     * may register a downloaded file for in the cache map.
     */
    private static final String REMOTE = "http://127.0.0.1:9/song.mp3", CACHED = "http://127.0.0.1:9/cached.mp3";
    /**
     * Filled in creation order by the create listener, so a change in its size shows whether a new
     * player was made, and player() is its last entry.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Read by the provider lambda each time media info is asked for, so a value set mid-test
     * applies only to players prepared after it; it starts at zero.
     */
    private int prepareDelay;
    private AppHost host;
    private Audio604843 a;

    @Before
    public void setUp() {
        // The cache map and shared playlist are static, so they are cleared here to keep one
        // test's registrations out of the next.
        AppHost.reset();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        Audio604843_PlaylistManager.setSharedPlaylist(null);
        // The remote track lasts over an hour.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(
                ds.equals(DataSource.toDataSource(REMOTE)) ? 3723000 : LENGTH, prepareDelay));
        // Records every shadow player as it is created, including ones made by a repeat or a track
        // change, not only the first.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        // Each openFd has its own fd: an asset is told by its offset in the resources.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The host is built after the shadows are configured.
        host = new AppHost();
    }

    private ActivityController<Audio604843> start(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume before the services run.
        ActivityController<Audio604843> c = Robolectric.buildActivity(Audio604843.class, intent).setup();
        a = c.get();
        // Runs the commands the screen sent while starting, so host.audioService reflects the
        // launch when the caller asserts.
        host.runServices();
        return c;
    }

    /** The saved playlist the screen loads: an asset, a remote track, one the cache may hold, a missing asset. */
    private void savedPlaylist() throws Exception {
        // Track template with url, title and source; the four tracks that follow fill indexes 0 to
        // 3 in the order the tap indexes of the tests rely on.
        String t = "{\"url\":\"%s\",\"title\":\"%s\",\"source\":\"%s\"}";
        String json = "{\"playlistId\":\"" + Audio604843.class.getName() + "\",\"folder\":\"" + FOLDER + "\",\"tracks\":["
                + String.format(t, "tone3.ogg", "Tone Three", "ASSET") + "," + String.format(t, REMOTE, "Remote Song", "REMOTE")
                + "," + String.format(t, CACHED, "Cached Song", "REMOTE") + "," + String.format(t, "missing.ogg", "Missing", "ASSET") + "]}";
        // Written under the same file name that the playlist manager's load intent uses in the
        // other test file.
        File file = host.app.getFileStreamPath("Audio604843_playlist.json");
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        // Backdated one minute, which is inside the age limit the loader applies.
        file.setLastModified(System.currentTimeMillis() - 60000);
    }

    private View row(int i) {
        RecyclerView list = a.findViewById(R.id.recycler);
        // A 480 by 2000 pixel exact layout makes the RecyclerView bind holders for the rows that
        // fit; without a layout pass findViewHolderForAdapterPosition has nothing to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // A position not laid out yields a null holder, so this throws for such a row.
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private String status(int i) {
        TextView v = row(i).findViewById(R.id.row_status);
        // A hidden status counts as "", so tests compare a row with no status and an empty one
        // alike.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
    }

    private void tap(int i) throws Exception {
        row(i).performClick();
        // The click only sends commands; running the services applies them before the next
        // assertion.
        host.runServices();
    }

    private void press(int id) throws Exception {
        a.findViewById(id).performClick();
        host.runServices();
    }

    private void menu(int id) throws Exception {
        shadowOf(a).clickMenuItem(id);
        host.runServices();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return a.findViewById(id).getVisibility();
    }

    private static void idle(long ms) {
        // Advances the main looper's clock, which fires the progress timer and the shadow player's
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void endTrack() throws Exception {
        idle(LENGTH);
        // Completion may send further commands to the service, such as the start of the next
        // track, and these run here.
        host.runServices();
    }

    private ShadowMediaPlayer player() {
        // The newest player, which is the one the service is using after a track change.
        return players.get(players.size() - 1);
    }

    private String playing() {
        // Goes to the service rather than the bar, so it still works when the bar text has been
        // blanked or replaced.
        return host.audioService.getCurrentItem().title;
    }

    private DataSource asset(String name) throws Exception {
        // Each openFd gives a new descriptor, and the transform in setUp names the source by start
        // offset, so this matches what the service set whenever both opened the same asset.
        try (AssetFileDescriptor fd = a.getAssets().openFd(FOLDER + "/" + name)) {
            return DataSource.toDataSource(null, fd.getStartOffset(), 0);
        }
    }

    private String pref(String key) {
        // The screen's preference file, where repeat and playlist modes are stored by name.
        return a.getSharedPreferences("com.telderen.lagunellakharismaoffline2019.AudioActivity", 0).getString(key, null);
    }

    /** A tapped row plays from the asset folder and fills the bar; the row is current. */
    @Test
    public void tappedRowPlaysAndShowsInTheBar() throws Exception {
        start(null);
        // A fresh launch plays the first track; the service's own start of it is not begun again.
        assertEquals("Tone One", playing());
        // One player after launch: the service's own start of the first track is not followed by a
        // second.
        assertEquals(1, players.size());
        // Row 1 of the shipped list is Tone Two.
        tap(1);
        assertTrue(host.audioService.isPlaying());
        assertEquals(asset("tone2.ogg"), player().getDataSource());
        assertEquals("Tone Two", text(R.id.track_title));
        // LENGTH 125000 ms is 125 s, shown as 2:05.
        assertEquals("2:05", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        idle(2500);
        // 2500 ms shows as 0:02: seconds are truncated, not rounded.
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(View.GONE, shown(R.id.play));
        assertEquals(View.VISIBLE, shown(R.id.pause));
        assertEquals("Playing", status(1));
        assertEquals("", status(0));
    }

    /** Pause blinks the time, play resumes, previous/next move, a drag seeks, an error shows. */
    @Test
    public void barButtonsSeekBarAndErrors() throws Exception {
        start(null);
        tap(1);
        // Kept so that after resume it can be checked that the same player was used.
        ShadowMediaPlayer first = player();
        press(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, shown(R.id.play));
        assertEquals(View.GONE, shown(R.id.pause));
        assertEquals("Paused", status(1));
        // The blink toggles visibility every 500 ms, so the value changes after one step and
        // returns after a second one.
        int visibility = shown(R.id.time_current);
        idle(500);
        assertNotEquals(visibility, shown(R.id.time_current));
        idle(500);
        assertEquals(visibility, shown(R.id.time_current));
        press(R.id.play);
        // Play resumes the existing player rather than creating a new one.
        assertSame(first, player());
        assertTrue(host.audioService.isPlaying());
        assertEquals(View.VISIBLE, shown(R.id.time_current));
        // Next from Tone Two goes to Tone Three; two presses of prev then step back to Tone One.
        press(R.id.next);
        assertEquals("Tone Three", text(R.id.track_title));
        press(R.id.prev);
        press(R.id.prev);
        assertEquals("Tone One", text(R.id.track_title));
        // The track change loaded tone1.ogg into a new player.
        assertEquals(asset("tone1.ogg"), player().getDataSource());
        SeekBar bar = a.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 30000 ms is then
        // expected as both the service position and "0:30".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        AppHost.idle();
        assertEquals(30000, host.audioService.getPosition());
        assertEquals("0:30", text(R.id.time_current));
        // Error what=1, extra=0 reported by the current player.
        player().invokeErrorListener(1, 0);
        AppHost.idle();
        assertEquals("Unable to play Tone One", text(R.id.track_title));
        assertEquals(View.VISIBLE, shown(R.id.play));
    }

    /**
     * Checks the three places a repeat mode shows: the saved preference, the service and the
     * toast.
     */
    private void assertRepeat(String mode, String toast) {
        assertEquals(mode, pref("REPEAT_MODE"));
        assertEquals(mode, host.audioService.getRepeatMode().name());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** The repeat button steps OFF, ONE_TRACK, ALL_TRACKS, and the end of a track obeys it. */
    @Test
    public void repeatButtonStepsTheModesThatTrackEndsObey() throws Exception {
        start(null);
        // Row 4 is Tone Five, the last track, so each end of track tests what follows the end of
        // the list.
        tap(4);
        press(R.id.indicator_repeat);
        assertRepeat("ONE_TRACK", "Repeating the current song");
        int count = players.size();
        endTrack();
        // ONE_TRACK replays the same asset in one new player.
        assertEquals(count + 1, players.size());
        assertEquals(asset("tone5.ogg"), player().getDataSource());
        assertTrue(host.audioService.isPlaying());
        press(R.id.indicator_repeat);
        assertRepeat("ALL_TRACKS", "Repeating all songs");
        endTrack();
        // ALL_TRACKS wraps from the last track to the first.
        assertEquals("Tone One", text(R.id.track_title));
        press(R.id.indicator_repeat);
        assertRepeat("OFF", "Repeat is off");
        // With repeat OFF the last track is started again so that its end can stop playback.
        tap(4);
        endTrack();
        // Stopped at the end blanks the title.
        assertEquals(AudioService.PlayerState.Stopped, host.audioService.getPlayerState());
        assertEquals("", text(R.id.track_title));
        // A stopped track's row still reads "Current track".
        assertEquals("Current track", status(4));
    }

    /** Shuffle plays every track once in its shuffled order; the menu's radio items set the modes. */
    @Test
    public void shuffleOrderAndMenuModes() throws Exception {
        // Seeded, the shuffled order is one that differs from the list's.
        Field random = Playlist.class.getDeclaredField("random");
        random.setAccessible(true);
        // The field is static, so the seed persists for the rest of this test.
        random.set(null, new Random(7));
        start(null);
        tap(0);
        press(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Tone One, the track tapped before shuffle was turned on, is the first of the five titles
        // collected.
        List<String> heard = new ArrayList<>(Arrays.asList(playing()));
        for (int i = 0; i < 4; i++) {
            endTrack();
            heard.add(playing());
        }
        // Four ends after the first give five titles; five distinct ones means no track was
        // repeated.
        assertEquals(5, new HashSet<>(heard).size());
        assertNotEquals(Arrays.asList("Tone One", "Tone Two", "Tone Three", "Tone Four", "Tone Five"), heard);
        endTrack();
        // After every track has played once, the next end leaves no track.
        assertFalse(host.audioService.hasTrack());

        // Parallel to modes: the first three items set REPEAT_MODE and the last two PLAYLIST_MODE,
        // hence the i < 3 choice below.
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off, R.id.shuffle_mode_off, R.id.shuffle_mode_on};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF", "SEQUENTIAL", "SHUFFLE"};
        for (int i = 0; i < items.length; i++) {
            menu(items[i]);
            assertEquals(modes[i], i < 3 ? pref("REPEAT_MODE") : pref("PLAYLIST_MODE"));
            assertEquals(modes[i], i < 3 ? host.audioService.getRepeatMode().name() : host.audioService.getShuffleMode().name());
            // A fresh Menu from a PopupMenu, built and prepared by the activity, shows which radio
            // item the current mode checks.
            Menu options = new PopupMenu(a, row(0)).getMenu();
            a.onCreateOptionsMenu(options);
            a.onPrepareOptionsMenu(options);
            assertTrue(options.findItem(items[i]).isChecked());
        }
    }

    /** Share sends the now-playing text and (for a remote track) URL, Stop stops, Go to current track scrolls to it. */
    @Test
    public void optionsMenuSharesStopsAndGoesToTheCurrentTrack() throws Exception {
        savedPlaylist();
        // Before the playlist has loaded there is no current track.
        a = Robolectric.buildActivity(Audio604843.class).setup().get();
        // menu() runs the services after the toast, which loads the saved playlist before the tap.
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        // Row 1 of the saved playlist is the remote track.
        tap(1);
        assertEquals(DataSource.toDataSource(REMOTE), player().getDataSource());
        assertTrue(host.audioService.isStreaming());
        // The provider's 3723000 ms is 3723 s, shown as 1:02:03.
        assertEquals("1:02:03", text(R.id.time_total));
        menu(R.id.share);
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text is "Listening to", the title, then the URL for a remote track.
        assertEquals("Listening to Remote Song " + REMOTE, send.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, host.audioService.getPlayerState());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, shown(R.id.play));
        // Laid out one row high before the next layout pass: the current row stands at its top, and no toast is added.
        shadowOf(a).clickMenuItem(R.id.goto_current_track);
        RecyclerView list = a.findViewById(R.id.recycler);
        // Measured exactly one row high, so only the row scrolled to the top is visible.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getChildAt(0).getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        assertEquals(1, a.layoutManager.findFirstVisibleItemPosition());
        // The one toast is "No current track" from earlier: going to a track adds none.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** AutoPlayTrack plays its track; the notification reopens the screen without a restart. */
    @Test
    public void autoPlayTrackAndTheNotification() throws Exception {
        // AutoPlayTrack is an index from zero, so 3 is Tone Four.
        ActivityController<Audio604843> first = start(new Intent(host.app, Audio604843.class).putExtra("AutoPlayTrack", 3));
        assertTrue(host.audioService.isPlaying());
        assertEquals("Tone Four", playing());
        assertEquals("Tone Four", text(R.id.track_title));
        ShadowService service = shadowOf(host.audioService);
        assertFalse(service.isForegroundStopped());
        Notification n = service.getLastForegroundNotification();
        assertEquals("Tone Four", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent is the one the notification's PendingIntent would send when tapped.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Audio604843.class.getName(), tap.getComponent().getClassName());
        // The next track is still preparing when the notification is tapped.
        prepareDelay = 600000;
        endTrack();
        assertTrue(host.audioService.isPreparing());
        // A recreation (rotation) does not play AutoPlayTrack again.
        first.recreate();
        host.runServices();
        assertEquals("Tone Five", playing());
        first.pause().stop().destroy();
        host.runServices();
        int count = players.size();
        // Started with the notification's intent; an unchanged player count shows no track was
        // started again.
        ActivityController<Audio604843> second = start(tap);
        assertEquals(count, players.size());
        assertEquals("Tone Five", playing());
        assertEquals("Tone Five", text(R.id.track_title));
        // A fresh launch while the service is stopped plays the first track.
        menu(R.id.stop);
        second.pause().stop().destroy();
        ActivityController<Audio604843> third = start(null);
        assertTrue(host.audioService.hasTrack());
        assertEquals("Tone One", playing());
        // So does one with AutoPlayTrack, with its track.
        menu(R.id.stop);
        third.pause().stop().destroy();
        // Index 2 is Tone Three.
        start(new Intent(host.app, Audio604843.class).putExtra("AutoPlayTrack", 2));
        assertEquals("Tone Three", playing());
    }

    /** The cache's file is played when it holds one; an asset that is not there fails. */
    @Test
    public void cachedTrackPlaysItsFileAndAMissingAssetFails() throws Exception {
        // The cache is used only when external storage reads as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheMap map = new AudioCacheMap(null);
        // allocatePath chooses where the map would store CACHED; its parent folders are created
        // here before writing.
        File file = new File(map.allocatePath(CACHED));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        map.setState(CACHED, CacheItem.CacheState.DOWNLOADED);
        map.setPath(CACHED, file.getPath());
        // Registered under the name setUp clears, so the service sees this map.
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        savedPlaylist();
        start(null);
        tap(2);
        // The registered file is played in place of the URL, so the track is not streamed.
        assertEquals(DataSource.toDataSource(file.getPath()), player().getDataSource());
        assertFalse(host.audioService.isStreaming());
        assertTrue(host.audioService.isPlaying());
        // Row 3 is the missing asset; opening it fails and the service stops.
        tap(3);
        assertEquals(AudioService.PlayerState.Stopped, host.audioService.getPlayerState());
        assertEquals("Unable to play Missing", text(R.id.track_title));
    }

    /** A PLAY naming a playlist the service lacks loads it first, then plays TRACK_INDEX. */
    @Test
    public void playOfAnotherPlaylistLoadsItFirst() throws Exception {
        Context c = host.app;
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.telderen.lagunellakharismaoffline2019.broadcast.ERROR");
        // Adding the default category lets error broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(c).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(X + "ERROR_MESSAGE"));
            }
        }, filter);
        // Asks the service to play index 1 of a playlist named by id, with a PendingIntent to the
        // playlist manager's load intent for when the service does not hold it.
        Intent play = new Intent(host.audioService.getPlayAction(), null, c, AudioService.class).putExtra(X + "TRACK_INDEX", 1)
                .putExtra(X + "PLAYLIST_ID", Audio604843.class.getName()).putExtra(X + "TITLE", "Remote Song")
                .putExtra(X + "PLAYLIST_MANAGER_PREFIX", Audio604843_PlaylistManager.getActionPrefix())
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(c, 1,
                        Audio604843_PlaylistManager.createLoadIntent(c, "Audio604843_playlist.json"), 0));
        // No saved playlist: the load fails and so does the play.
        c.startService(play);
        host.runServices();
        // One error, and no track, because the load failed.
        assertEquals(Arrays.asList("The playlist could not be loaded"), errors);
        assertFalse(host.audioService.hasTrack());
        // With the file present, the same intent loads it and then plays.
        savedPlaylist();
        c.startService(play);
        host.runServices();
        assertTrue(host.audioService.isPlaying());
        assertEquals(Audio604843.class.getName(), host.audioService.getPlaylist().playlistId);
        // Index 1 of the saved playlist is Remote Song.
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
        assertEquals("Remote Song", host.audioService.getNowPlayingText());
        // Still one: the second play adds no error.
        assertEquals(1, errors.size());
    }
}
