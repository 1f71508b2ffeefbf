/*
 * Tests Playlist navigation, its identity and lookup checks, AudioItem parceling, and the expander
 * that turns asset, m3u, stream and remote resources into tracks. The first two tests build
 * playlists through the playlist helper. The expansion test serves m3u text from a local
 * HttpServer and checks the titles, sources, urls and settings of the flattened result.
 * Robolectric supplies Bundle, Parcel and the application context.
 */
package com.telderen.lagunellakharismaoffline2019;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;

/** The playlist rules the screen and the service rely on, and the expansion of .m3u tracks. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds a playlist of asset tracks in folder "f". Each url is passed as url, title and
     * description alike. With no urls the playlist is empty, and the last assertion of the first
     * test relies on that.
     */
    static Playlist playlist(String id, String... urls) {
        String[] types = new String[urls.length];
        Arrays.fill(types, "asset");
        return new Playlist.PlaylistExpander(id, "f").setResources(urls, urls, urls, types).build();
    }

    @Test
    public void advanceAndPreviousFollowShuffleAndRepeat() {
        Playlist p = playlist("id", "a", "b", "c");
        assertTrue(p.advance(Playlist.PlaylistTrigger.MANUAL));   // none yet: the first
        assertEquals(0, p.getCurrentIndex());
        // With repeat off, previous from the first track returns false.
        assertFalse(p.previous());
        p.setCurrentIndex(2);
        assertFalse(p.advance(Playlist.PlaylistTrigger.END_OF_TRACK));   // OFF ends after the last
        assertEquals(2, p.getCurrentIndex());
        // With ALL_TRACKS, advancing past the last index 2 wraps to 0, and previous from 0 wraps
        // back to 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.PlaylistTrigger.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;   // holds only when the track ended by itself
        assertTrue(p.advance(Playlist.PlaylistTrigger.END_OF_TRACK));
        assertEquals(2, p.getCurrentIndex());
        // Under ONE_TRACK a MANUAL advance from the last track returns false, as with repeat off.
        // A MANUAL advance from index 1 still moves on to 2.
        assertFalse(p.advance(Playlist.PlaylistTrigger.MANUAL));
        p.setCurrentIndex(1);
        assertTrue(p.advance(Playlist.PlaylistTrigger.MANUAL));
        assertEquals(2, p.getCurrentIndex());

        // Eight tracks, current index 5, shuffled after the index is set; the loop and the check
        // at the end expect 5 to open the shuffled order.
        Playlist s = playlist("id", "0", "1", "2", "3", "4", "5", "6", "7");
        s.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        s.setCurrentIndex(5);
        s.shuffle();
        // The current track counts as already heard, and last keeps the index that a previous step
        // must return to.
        Set<Integer> heard = new HashSet<>(Arrays.asList(5));
        int last = 5;
        while (s.advance(Playlist.PlaylistTrigger.END_OF_TRACK)) {   // each track once, then the end
            assertTrue(heard.add(s.getCurrentIndex()));
            // Each step checks that previous goes back to the track just left and that a MANUAL
            // advance returns to the same track, so last ends up as the index just added.
            assertTrue(s.previous());
            assertEquals(last, s.getCurrentIndex());
            s.advance(Playlist.PlaylistTrigger.MANUAL);
            last = s.getCurrentIndex();
        }
        // All eight distinct indices were reached before END_OF_TRACK returned false under repeat
        // off.
        assertEquals(8, heard.size());
        s.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(s.advance(Playlist.PlaylistTrigger.MANUAL));
        assertEquals(5, s.getCurrentIndex());   // the order starts again
        assertFalse(playlist("e").advance(Playlist.PlaylistTrigger.MANUAL));
    }

    @Test
    public void identityLookupsAndParcel() {
        // p and q share id and urls; r differs only in its id.
        Playlist p = playlist("id", "a", "b"), q = playlist("id", "a", "b"), r = playlist("other", "a", "b");
        assertTrue(p.isSame(q) && p.hasSameTracks(q) && p.isEqualTo(q));
        // isSame and isEqualTo are false for a null argument and for a String argument.
        assertFalse(p.isSame(r) || p.isEqualTo(r) || p.isSame(null) || p.isEqualTo("id"));
        assertTrue(p.hasSameTracks(r));
        assertFalse(p.hasSameTracks(playlist("id", "a")) || p.hasSameTracks(playlist("id", "a", "c")));
        // Moving q's current index makes isEqualTo false, so isEqualTo also compares the current
        // position.
        q.setCurrentIndex(1);
        assertFalse(p.isEqualTo(q));
        assertTrue(q.isCurrentTrack(1) && !q.isCurrentTrack(0) && !p.isCurrentTrack(-1));
        assertTrue(p.isValidIndex(1) && !p.isValidIndex(2) && !p.isValidIndex(-1));

        // The item comes from q yet is found at 1 in p, so indexOf matches the track and not the
        // instance.
        AudioItem b = q.getCurrentItem();
        assertEquals(1, p.indexOf(b));
        assertEquals(1, p.indexOf("b"));
        assertEquals(-1, p.indexOf("c"));
        assertEquals(-1, p.indexOf(new AudioItem("b", "b", "", AudioItem.Source.REMOTE)));   // same url, other source
        // The empty item matches no index.
        assertEquals(-1, p.indexOf(AudioItem.empty()));

        AudioItem item = new AudioItem("http://127.0.0.1/x.mp3", "T", "D", AudioItem.Source.LIVE_STREAM);
        item.album = "Al";
        item.year = "1999";
        // Round trip as Android performs it: the Bundle is written to a Parcel, the position is
        // rewound to 0, and the Bundle is read back with AudioItem's class loader.
        Bundle out = new Bundle();
        out.putParcelable("item", item);
        Parcel parcel = Parcel.obtain();
        out.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle in = parcel.readBundle(AudioItem.class.getClassLoader());
        AudioItem back = in.getParcelable("item");
        assertNotSame(item, back);
        assertTrue(back.matchesTrack(item));
        // artist was never set and comes back null; every other field keeps its value.
        assertEquals(Arrays.asList("T", "D", "Al", null, "1999"), Arrays.asList(back.title, back.description, back.album, back.artist, back.year));
    }

    @Test
    public void expandsM3uFromAssetsAndUrls() throws Exception {
        // Port 0 lets the system pick a free port. The handler returns the same m3u body for every
        // path, with status 404 for paths starting with /missing.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // The body uses CRLF line ends and has an EXTINF title, a blank line and a "# note"
            // comment. The expected titles show that the EXTINF title goes to the next url and
            // that the bare local.ogg uses its name as title.
            byte[] body = ("#EXTM3U\r\n#EXTINF:-1,Remote One\r\nhttp://127.0.0.1/one.mp3\r\n\r\n# note\r\nlocal.ogg\r\n")
                    .getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(x.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
            e.folder = PlaylistManagerTest.FOLDER;
            e.playlistId = "id";
            e.repeatMode = Playlist.RepeatMode.ONE_TRACK;
            // Five resources expand to eight tracks. tone1.ogg stays one, more_tones.m3u gives
            // Tone Four and Tone Five, base+"list" and base+"radio.m3u" give two each from the
            // served body, and song.mp3 stays one.
            Playlist p = e.setResources(new String[]{"tone1.ogg", "more_tones.m3u", base + "list", base + "radio.m3u", base + "song.mp3"},
                    new String[]{"T1", "More", "List", "Radio", "Song"}, new String[]{"d1", "d2", "d3", "d4", "d5"},
                    new String[]{"asset", "asset", "m3u", "stream", "remote"}).build();
            assertEquals(Arrays.asList("T1", "Tone Four", "Tone Five", "Remote One", "local.ogg", "Remote One", "local.ogg", "Song"),
                    PlaylistManagerTest.titles(p));
            // For the url in the body, the "m3u" type yields REMOTE and the "stream" type yields
            // LIVE_STREAM. local.ogg stays ASSET in both.
            List<AudioItem.Source> sources = Arrays.asList(AudioItem.Source.ASSET, AudioItem.Source.ASSET, AudioItem.Source.ASSET,
                    AudioItem.Source.REMOTE, AudioItem.Source.ASSET, AudioItem.Source.LIVE_STREAM, AudioItem.Source.ASSET,
                    AudioItem.Source.REMOTE);
            for (int i = 0; i < p.size(); i++) {
                assertEquals("track " + i, sources.get(i), p.getItem(i).source);
            }
            assertEquals("tone5.ogg", p.getUrl(2));
            // Index 3 is the first entry of the fetched list and carries that resource's
            // description, d3.
            assertEquals("d3", p.getItem(3).description);
            assertEquals(base + "song.mp3", p.getUrl(7));
            // Folder and repeat mode set on the expander carry over to the built playlist.
            assertEquals(PlaylistManagerTest.FOLDER, p.folder);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, p.repeatMode);
            // A 404 fetch makes build return null, even with null title and description arrays.
            assertNull(e.setResources(new String[]{base + "missing.m3u"}, null, null, new String[]{"m3u"}).build());
        } finally {
            server.stop(0);
        }
    }
}
