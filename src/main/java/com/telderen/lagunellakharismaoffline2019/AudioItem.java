package com.telderen.lagunellakharismaoffline2019;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. It is Parcelable so it can travel in intents (SetRingtoneService) and
 * in the saved instance state of the playlist screen.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names of R.array.*_track_types map onto these.
     */
    public enum Source {
        ASSET, REMOTE, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * "asset", "remote", "stream" and "m3u" (a playlist file to expand). Anything else is
         * taken as a remote file.
         */
        public static Source fromType(String type) {
            if ("asset".equalsIgnoreCase(type)) {
                return ASSET;
            } else if ("stream".equalsIgnoreCase(type)) {
                return LIVE_STREAM;
            } else if ("m3u".equalsIgnoreCase(type)) {
                return PLAYLIST;
            }
            return REMOTE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.REMOTE);

    /** An asset file name relative to the playlist folder, or an http(s) URL. */
    public String url;
    public String title, description, album, artist, year;
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * The one shared empty item, which matches no real track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return this.source == Source.ASSET;
    }

    public boolean hasUrl() {
        String lower = this.url == null ? "" : this.url.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Only a remote file can be downloaded into the cache; assets are local and streams endless.
     */
    public boolean isDownloadable() {
        return this.source == Source.REMOTE && hasUrl();
    }

    public boolean matchesTrack(AudioItem other) {
        return other != null && this.source == other.source
                && (this.url == null ? other.url == null : this.url.equals(other.url));
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.matchesTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.url);
        out.writeString(this.title);
        out.writeString(this.description);
        out.writeString(this.album);
        out.writeString(this.artist);
        out.writeString(this.year);
        out.writeString(this.source == null ? null : this.source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String source = in.readString();
            item.source = source == null ? null : Source.valueOf(source);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
