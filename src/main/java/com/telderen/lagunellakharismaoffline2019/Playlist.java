package com.telderen.lagunellakharismaoffline2019;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of one playlist, its play modes and its current track. PlaylistExpander builds it
 * from the resource arrays, PlaylistLoader saves it to and loads it from a JSON file in the app's
 * files dir.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC, MANUAL }

    /** END_OF_TRACK is the service moving on after a track ended; only it obeys ONE_TRACK. */
    public enum PlaylistTrigger { MANUAL, END_OF_TRACK }

    /**
     * The manager's expander is built without a Context, so the application context that the
     * screen's expander received is kept here to open the asset folder.
     */
    private static Context appContext;

    /** The generator behind every shuffle order. */
    private static Random random;

    /** folder: the asset folder of the tracks, assets/&lt;folder&gt;/&lt;item.url&gt;. */
    public String playlistId, folder, mediaPath, sourceUrl, coverPath, extra;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;
    /** The play order while shuffling: track indexes, the current track first when shuffled. */
    private List<Integer> order;

    public int size() {
        return this.items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < this.items.size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? this.items.get(i) : null;
    }

    public String getUrl(int i) {
        return isValidIndex(i) ? this.items.get(i).url : null;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int i) {
        this.currentIndex = isValidIndex(i) ? i : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    public boolean isCurrentTrack(int i) {
        return isValidIndex(i) && i == this.currentIndex;
    }

    /**
     * Moves to the next track in play order. ONE_TRACK keeps the track when it ended by itself,
     * ALL_TRACKS wraps round, OFF stops after the last one.
     * @return false when there is no next track; the current index is then unchanged.
     */
    public boolean advance(PlaylistTrigger trigger) {
        if (this.items.isEmpty()) {
            return false;
        }
        if (trigger == PlaylistTrigger.END_OF_TRACK && this.repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(this.currentIndex)) {
            return true;
        }
        return step(1);
    }

    public boolean previous() {
        return !this.items.isEmpty() && step(-1);
    }

    private boolean step(int delta) {
        List<Integer> playOrder = null;
        if (this.shuffleMode == ShuffleMode.SHUFFLE) {
            if (this.order == null || this.order.size() != this.items.size()) {
                shuffle();
            }
            playOrder = this.order;
        }
        int position = !isValidIndex(this.currentIndex) ? -1
                : playOrder != null ? playOrder.indexOf(this.currentIndex) : this.currentIndex;
        int next = position + delta;
        if (next < 0 || next >= this.items.size()) {
            if (this.repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = next < 0 ? this.items.size() - 1 : 0;
        }
        this.currentIndex = playOrder != null ? playOrder.get(next) : next;
        return true;
    }

    /**
     * Draws a new play order. The current track leads it, so advance() goes on to the tracks
     * not yet heard.
     */
    public void shuffle() {
        prepare();
        List<Integer> newOrder = new ArrayList<>();
        for (int i = 0; i < this.items.size(); i++) {
            newOrder.add(i);
        }
        Collections.shuffle(newOrder, random);
        if (isValidIndex(this.currentIndex)) {
            newOrder.remove(Integer.valueOf(this.currentIndex));
            newOrder.add(0, this.currentIndex);
        }
        this.order = newOrder;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).matchesTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < this.items.size(); i++) {
            if (url != null && url.equals(this.items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** Same playlist, whatever its tracks: the playlistId decides. */
    public boolean isSame(Playlist other) {
        return other != null && (this.playlistId == null ? other.playlistId == null : this.playlistId.equals(other.playlistId));
    }

    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < this.items.size(); i++) {
            if (!this.items.get(i).matchesTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same playlist, same tracks and same current track: nothing to carry over between the two.
     */
    public boolean isEqualTo(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        return isSame(playlist) && hasSameTracks(playlist) && this.currentIndex == playlist.currentIndex;
    }

    /**
     * Readies the shared shuffle generator before a playlist is handed to the service, which
     * shuffles it as it plays. shuffle() calls it as well.
     */
    public static synchronized void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the arrays hold a track that expands into others: type "m3u" or an .m3u file.
     */
    public static boolean isExpandable(Context c, int typesResId, int filesResId) {
        String[] types = c.getResources().getStringArray(typesResId);
        String[] files = c.getResources().getStringArray(filesResId);
        for (int i = 0; i < Math.max(types.length, files.length); i++) {
            if (isPlaylistFile(at(types, i), at(files, i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistFile(String type, String file) {
        return AudioItem.Source.fromType(type) == AudioItem.Source.PLAYLIST
                || file.toLowerCase(Locale.US).endsWith(".m3u");
    }

    private static String at(String[] array, int i) {
        return array != null && i < array.length ? array[i] : "";
    }

    private static void keepContext(Context c) {
        appContext = c.getApplicationContext();
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** A missing or null value reads as null (optString would give "null"). */
    private static String optText(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("playlistId", this.playlistId).put("folder", this.folder).put("mediaPath", this.mediaPath)
                .put("sourceUrl", this.sourceUrl).put("coverPath", this.coverPath).put("extra", this.extra)
                .put("loadMode", this.loadMode.name()).put("shuffleMode", this.shuffleMode.name())
                .put("repeatMode", this.repeatMode.name()).put("currentIndex", this.currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : this.items) {
            tracks.put(new JSONObject().put("url", item.url).put("title", item.title).put("description", item.description)
                    .put("source", item.source.name()).put("album", item.album).put("artist", item.artist)
                    .put("year", item.year));
        }
        return json.put("tracks", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.playlistId = optText(json, "playlistId");
        playlist.folder = optText(json, "folder");
        playlist.mediaPath = optText(json, "mediaPath");
        playlist.sourceUrl = optText(json, "sourceUrl");
        playlist.coverPath = optText(json, "coverPath");
        playlist.extra = optText(json, "extra");
        playlist.loadMode = LoadMode.valueOf(json.optString("loadMode", LoadMode.AUTOMATIC.name()));
        playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.getString("url"), optText(track, "title"), optText(track, "description"),
                    AudioItem.Source.valueOf(track.optString("source", AudioItem.Source.ASSET.name())));
            item.album = optText(track, "album");
            item.artist = optText(track, "artist");
            item.year = optText(track, "year");
            playlist.items.add(item);
        }
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's files dir. The manager
     * cancels it from the main thread through the volatile state.
     */
    public static class PlaylistLoader {

        public enum State { IDLE, LOADING, SAVING, DONE, CANCELLED, FAILED }

        public volatile State state = State.IDLE;
        /** The time of the file, as File.lastModified(). */
        public long lastModified;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws FileNotFoundException when the file does not exist.
         */
        public void load(Context context, String filename) throws IOException {
            this.state = State.LOADING;
            try {
                String text = readText(context.openFileInput(filename));
                this.lastModified = context.getFileStreamPath(filename).lastModified();
                if (isCancelled()) {
                    return;
                }
                this.playlist = fromJson(new JSONObject(text));
            } catch (IOException | JSONException | IllegalArgumentException e) {
                this.state = State.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finish();
        }

        public void save(Context context, String filename) throws IOException {
            this.state = State.SAVING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(this.playlist.toJson().toString(2).getBytes("UTF-8"));
            } catch (IOException | JSONException e) {
                this.state = State.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            this.lastModified = context.getFileStreamPath(filename).lastModified();
            finish();
        }

        /** The loaded playlist; the context is kept for a later expansion. */
        public Playlist build(Context context) {
            keepContext(context);
            return this.playlist;
        }

        private void finish() {
            if (this.state != State.CANCELLED) {
                this.state = State.DONE;
            }
        }

        public boolean isLoading() {
            return this.state == State.LOADING;
        }

        public boolean isSaving() {
            return this.state == State.SAVING;
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        public boolean isFailed() {
            return this.state == State.FAILED;
        }
    }

    /**
     * Builds a playlist from the track arrays. A playlist file (an .m3u in the asset folder
     * or at an http(s) URL) is replaced by the entries it lists; other tracks stay as given.
     */
    public static class PlaylistExpander {

        private enum Step { PENDING, RUNNING, DONE, CANCELLED }

        /** The asset folder, which becomes the playlist's folder. */
        public String folder;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String playlistId, mediaPath, sourceUrl, coverPath, extra;
        private String[] files, titles, descriptions, types;
        private volatile Step step = Step.PENDING;

        public PlaylistExpander(Context context) {
            keepContext(context);
        }

        public PlaylistExpander(String playlistId, String folder) {
            this.playlistId = playlistId;
            this.folder = folder;
        }

        public PlaylistExpander withTracks(Context context, int filesRes, int titlesRes, int descsRes, int typesRes) {
            keepContext(context);
            return setResources(context.getResources().getStringArray(filesRes), context.getResources().getStringArray(titlesRes),
                    context.getResources().getStringArray(descsRes), context.getResources().getStringArray(typesRes));
        }

        public PlaylistExpander setResources(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * Reads each playlist file on the calling thread (the manager's worker thread).
         * @return null when cancelled or when a playlist file cannot be read.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            this.step = Step.RUNNING;
            Playlist playlist = new Playlist();
            playlist.playlistId = this.playlistId;
            playlist.folder = this.folder;
            playlist.loadMode = this.loadMode;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.mediaPath = this.mediaPath;
            playlist.sourceUrl = this.sourceUrl;
            playlist.coverPath = this.coverPath;
            playlist.extra = this.extra;
            try {
                for (int i = 0; this.files != null && i < this.files.length && !isCancelled(); i++) {
                    AudioItem track = new AudioItem(this.files[i], at(this.titles, i), at(this.descriptions, i),
                            AudioItem.Source.fromType(at(this.types, i)));
                    if (isPlaylistFile(at(this.types, i), this.files[i])) {
                        playlist.items.addAll(readEntries(track));
                    } else {
                        playlist.items.add(track);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            if (isCancelled()) {
                return null;
            }
            this.step = Step.DONE;
            return playlist;
        }

        /**
         * The entries of an .m3u: "#EXTINF:-1,Title" names the entry after it, a relative entry
         * is an asset file of the same folder, an http(s) one a remote file (a stream when the
         * list itself is one).
         */
        private List<AudioItem> readEntries(AudioItem list) throws IOException {
            InputStream in;
            if (list.hasUrl()) {
                in = new URL(list.url).openStream();
            } else {
                String path = this.folder == null || this.folder.isEmpty() ? list.url : this.folder + "/" + list.url;
                if (appContext == null) {
                    throw new FileNotFoundException(path);
                }
                in = appContext.getAssets().open(path);
            }
            AudioItem.Source remote = list.source == AudioItem.Source.LIVE_STREAM ? AudioItem.Source.LIVE_STREAM
                    : AudioItem.Source.REMOTE;
            List<AudioItem> entries = new ArrayList<>();
            String title = null;
            for (String line : readText(in).split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    title = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    AudioItem entry = new AudioItem(line, title != null ? title : line, list.description, AudioItem.Source.ASSET);
                    if (entry.hasUrl()) {
                        entry.source = remote;
                    }
                    entries.add(entry);
                    title = null;
                }
            }
            return entries;
        }

        public void cancel() {
            this.step = Step.CANCELLED;
        }

        public boolean isCancelled() {
            return this.step == Step.CANCELLED;
        }

        public boolean isPending() {
            return this.step == Step.PENDING;
        }

        public boolean isRunning() {
            return this.step == Step.RUNNING;
        }
    }
}
