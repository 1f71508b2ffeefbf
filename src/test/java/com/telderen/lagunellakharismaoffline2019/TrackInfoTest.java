/*
 * Tests the screen's "Track info" flow. Choosing the menu item runs MetadataTask under a progress
 * dialog and ends in an info dialog whose sections show or hide according to the tags found. Tags
 * come from ShadowMediaMetadataRetriever, keyed by data source. Live stream status comes from a
 * local HttpServer page, whose status code and timing the tests control through failing and gate.
 * ManagedDialogs sends showDialog and removeDialog to Activity's real code, so managed dialogs are
 * prepared, dismissed and restored across recreate. The tests also cover cancel, failed reads, the
 * remembered bad url, and the callbacks called directly.
 */
package com.telderen.lagunellakharismaoffline2019;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The context menu's "Track info": progress dialog 3, then info dialog 2. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
    /**
     * Android's own managed dialogs: Robolectric's showDialog prepares a dialog only when it
     * creates it, and its removeDialog neither dismisses it nor drops it from the saved state.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The activity this shadow belongs to, whose real methods the overrides call.
         */
        @RealObject private Activity real;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // The @Direct call runs Activity's own code and bypasses this shadow, so the call does
            // not come back into the override.
            return reflector(Real.class, real).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Real.class, real).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }
    }

    /**
     * Expected dialog text joins its lines with the platform separator.
     */
    private static final String NL = System.getProperty("line.separator");
    private HttpServer server;
    private String base;
    /** Requests for the status page, which answers 500 while failing and waits for the gate. */
    private final AtomicInteger pages = new AtomicInteger();
    /**
     * volatile because the server thread reads these fields while the test thread changes them.
     */
    private volatile boolean failing;
    /**
     * A count of 0 lets the handler pass at once. Tests swap in a latch of 1 to hold the response
     * until they call countDown.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private ActivityController<Audio604843> controller;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        // Drops any playlist shared by a previous test.
        Audio604843_PlaylistManager.setSharedPlaylist(null);
        // The screen's start plays the first track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The status page is requested at /7.html, and its body gives the expected text. Listeners
        // "5 of 100", peak 9, most 100 and bitrate 128 kbps come from the fields, and the song
        // title is the rest after the sixth comma, "Song &amp; Band, live" with its entity decoded
        // to "Song & Band, live".
        server.createContext("/7.html", x -> {
            pages.incrementAndGet();
            // The count rises before the wait, so tests can see that a request arrived while it is
            // held.
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = "<html><body>5,1,9,100,7,128,Song &amp; Band, live</body></html>".getBytes("UTF-8");
            // The status is read after the gate opens, so failing can still change while a request
            // waits.
            x.sendResponseHeaders(failing ? 500 : 200, body.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Writes the saved playlist file, starts the screen and lets it load the file. */
    private Audio604843 start(String tracks) throws Exception {
        AppHost host = new AppHost();
        // getFileStreamPath names the same private file that openFileOutput would write.
        try (FileOutputStream out = new FileOutputStream(host.app.getFileStreamPath("Audio604843_playlist.json"))) {
            out.write(("{\"playlistId\":\"" + Audio604843.class.getName()
                    + "\",\"folder\":\"Audio604843/playlist_1044448_911592_604843\",\"tracks\":[" + tracks + "]}").getBytes("UTF-8"));
        }
        controller = Robolectric.buildActivity(Audio604843.class).setup();
        // Running services lets the screen load the saved file.
        host.runServices();
        return controller.get();
    }

    private static String track(String url, String source, String title, String description) {
        // Values are inserted without JSON escaping, so an escape sequence written into them, such
        // as the backslash-n pairs of the recreate test, passes into the JSON unchanged.
        return "{\"url\":\"" + url + "\",\"source\":\"" + source + "\",\"title\":\"" + title + "\",\"description\":\"" + description + "\"}";
    }

    /** Long-press menu item "Track info" of row index, chosen. */
    private static void trackInfo(Audio604843 a, int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        // buildContextMenu is called directly with the row index, which needs no layout pass.
        // Group 6 is the Track info entry.
        a.buildContextMenu(menu, index);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == 6) {
                assertTrue(a.onContextItemSelected(item));
                return;
            }
        }
        fail("no track info item");
    }

    /** Waits up to 5 s, idling the main looper, until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 100 rounds of 50 ms make the 5 s limit. On timeout it returns silently, and callers
        // assert afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            AppHost.idle();
        }
    }

    /** Waits (up to 5 s) for the info dialog to show; null if it did not. */
    private static AlertDialog infoDialog() throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when the latest dialog is not a showing AlertDialog, for example when a failed read
        // left only the closed progress dialog.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    private static String text(Dialog d, int id) {
        TextView v = d.findViewById(id);
        // A hidden view yields null, so comparing the text also checks that the view is visible.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    /** Section shown: heading, line and text all visible; hidden: all three gone. */
    private static void assertSection(Dialog d, boolean shown, int... ids) {
        for (int id : ids) {
            assertEquals(shown ? View.VISIBLE : View.GONE, d.findViewById(id).getVisibility());
        }
    }

    @Test
    public void assetTrackShowsTagsAndHidesEmptySections() throws Exception {
        // The fd of each openFd differs; key the asset by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Audio604843 a = start(track("tone1.ogg", "ASSET", "Tone", "A tone"));
        android.content.res.AssetFileDescriptor fd = a.getAssets().openFd("Audio604843/playlist_1044448_911592_604843/tone1.ogg");
        // Built from the same asset offset, so the transform gives the key the screen's retriever
        // will look up.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");

        trackInfo(a, 0);
        // The progress dialog is already showing right after the item is chosen.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        AlertDialog d = infoDialog();
        assertNotNull(d);
        assertEquals("Tagged", text(d, R.id.title_text));
        assertEquals("Band", text(d, R.id.artist_text));
        assertEquals("1999", text(d, R.id.year_text));
        assertEquals("A tone", text(d, R.id.description_text));
        assertSection(d, true, R.id.artist_heading, R.id.artist_line, R.id.year_heading, R.id.year_line);
        // Album and the status section stay hidden: there is no album tag and the track is not a
        // stream.
        assertSection(d, false, R.id.album_heading, R.id.album_line, R.id.album_text,
                R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
    }

    @Test
    public void remoteFileShowsItsTagsUnderTheItemTitle() throws Exception {
        String url = base + "/song.mp3";
        Audio604843 a = start(track(url, "REMOTE", "Remote", ""));
        // This key must match the data source the screen's retriever opens for the url, or the
        // tags are not found.
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");

        trackInfo(a, 0);
        AlertDialog d = infoDialog();
        assertNotNull(d);
        // No title tag: the item's title.
        assertEquals("Remote", text(d, R.id.title_text));
        // The title falls back to the item title "Remote".
        assertEquals("Band", text(d, R.id.artist_text));
        assertEquals("Album", text(d, R.id.album_text));
        // The empty description counts as absent, like the missing year tag.
        assertSection(d, false, R.id.year_heading, R.id.year_line, R.id.year_text,
                R.id.description_heading, R.id.description_line, R.id.description_text);
    }

    @Test
    public void liveStreamShowsStatusAndSkipsAUrlThatFailed() throws Exception {
        String url = base + "/stream";
        Audio604843 a = start(track(url, "LIVE_STREAM", "Radio", ""));
        trackInfo(a, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        AlertDialog d = infoDialog();
        assertNotNull(d);
        // The progress dialog is closed once the info dialog shows.
        assertFalse(progress.isShowing());
        // Title, a blank line, then the song title from the status page.
        assertEquals("Radio" + NL + NL + "Song & Band, live", text(d, R.id.title_text));
        assertEquals("Stream is online" + NL + "Listeners: 5 of 100" + NL + "Peak listeners: 9" + NL
                + "Most listeners: 100" + NL + "Bitrate: 128 kbps", text(d, R.id.shoutcast_text));
        assertSection(d, true, R.id.shoutcast_heading, R.id.shoutcast_line);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(1, pages.get());

        // The page fails: the title alone, and the URL is remembered.
        failing = true;
        // Round 2 fetches, gets 500 and records the url, so pages becomes 2. Round 3 finds
        // lastBadUrl equal to the url and skips the fetch, so pages stays 2.
        for (int i = 2; i <= 3; i++) {
            trackInfo(a, 0);
            d = infoDialog();
            assertNotNull(d);
            assertEquals("Radio", text(d, R.id.title_text));
            assertSection(d, false, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
            assertEquals(url, a.lastBadUrl);
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The second time there is no fetch.
            assertEquals(2, pages.get());
        }
    }

    @Test
    public void cancelOrFailedReadClosesTheProgressDialog() throws Exception {
        String bad = base + "/bad.mp3";
        // Rows: 0 a missing asset, 1 a remote file whose read throws, 2 a live stream.
        Audio604843 a = start(track("missing.ogg", "ASSET", "Missing", "") + ","
                + track(bad, "REMOTE", "Bad", "") + "," + track(base + "/live", "LIVE_STREAM", "Radio", ""));
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        // For rows 0 and 1 the progress dialog closes with no info dialog after it, and
        // trackInfoTask is cleared.
        for (int i = 0; i < 2; i++) {
            trackInfo(a, i);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            await(() -> !progress.isShowing());
            assertFalse(progress.isShowing());
            assertSame(progress, ShadowDialog.getLatestDialog());
            assertNull(a.trackInfoTask);
        }
        // The remote file's failed read says why.
        assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // Cancel while the status page is on its way.
        gate = new CountDownLatch(1);
        // The gate holds the page, so the cancel comes while the fetch is still running.
        trackInfo(a, 2);
        Dialog progress = ShadowDialog.getLatestDialog();
        final MetadataTask task = a.trackInfoTask;
        await(() -> pages.get() > 0);
        // Cancelling the progress dialog clears trackInfoTask at once. After the gate opens, the
        // task finishes as cancelled and shows no info dialog.
        progress.cancel();
        AppHost.idle();
        assertFalse(progress.isShowing());
        assertNull(a.trackInfoTask);
        gate.countDown();
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(task.isCancelled());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void fetchAndDialogComeBackAfterRecreate() throws Exception {
        StringBuilder description = new StringBuilder();
        // 80 lines make the text tall enough that the scroll view can move to 30.
        for (int i = 0; i < 80; i++) {
            description.append("line ").append(i).append("\\n");
        }
        Audio604843 a = start(track(base + "/live", "LIVE_STREAM", "Radio", description.toString()));
        // Recreated while the fetch runs: the new screen fetches again and shows the info.
        gate = new CountDownLatch(1);
        trackInfo(a, 0);
        await(() -> pages.get() > 0);
        // The screen is recreated while the server holds the first request.
        controller.recreate();
        gate.countDown();
        AlertDialog d = infoDialog();
        assertNotNull(d);
        // The dialog belongs to the new activity, which made its own fetch, so pages is 2.
        assertSame(controller.get(), d.getOwnerActivity());
        assertEquals(2, pages.get());
        String title = text(d, R.id.title_text);
        assertEquals("Radio" + NL + NL + "Song & Band, live", title);
        ScrollView scroll = d.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 30);
        assertEquals(30, scroll.getScrollY());

        // Recreated while the info shows: the same info at the same place, no fetch.
        controller.recreate();
        // The dialog is rebuilt from saved state with the same text and scroll offset, and pages
        // stays at 2.
        AlertDialog again = infoDialog();
        assertNotSame(d, again);
        assertSame(controller.get(), again.getOwnerActivity());
        assertEquals(title, text(again, R.id.title_text));
        assertEquals(30, ((ScrollView) again.findViewById(R.id.scrollview)).getScrollY());
        assertEquals(2, pages.get());
    }

    @Test
    public void keptCallbacksFillTheDialog() throws Exception {
        Audio604843 a = start(track(base + "/song.mp3", "REMOTE", "Song", ""));
        TrackMetadata tags = new TrackMetadata();
        tags.artist = "Band";
        tags.year = "2001";
        AudioItem item = new AudioItem("tone1.ogg", "Tone", "A tone", AudioItem.Source.ASSET);
        // The callback is used directly, with an item that is not in the playlist. With no title
        // tag the dialog shows the item's title, "Tone", and the remote row's tags never appear.
        new TrackInfoCallback(a, item).onMetadata(tags);
        AlertDialog d = infoDialog();
        assertNotNull(d);
        assertEquals("Tone", text(d, R.id.title_text));
        assertEquals("Band", text(d, R.id.artist_text));
        assertEquals("2001", text(d, R.id.year_text));
        assertEquals("A tone", text(d, R.id.description_text));
        assertSection(d, false, R.id.album_heading, R.id.album_line, R.id.album_text);

        TrackLoadListener listener = new TrackLoadListener(a, item);
        // The test expects error code -2 to leave lastBadUrl unset and -3 to record the url.
        listener.onError("x", -2);
        assertNull(a.lastBadUrl);
        listener.onError("x", -3);
        assertEquals("x", a.lastBadUrl);
    }
}
