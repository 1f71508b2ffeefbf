package com.telderen.lagunellakharismaoffline2019;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The state of every cached file, keyed by the URI it was downloaded from. A map is written to and
 * read from a file as JSON: {"items":[{"key","path","kept","state","progress"}, ...]}.
 */
public class AudioCacheMap {
    /** Told when the map deleted a cached file. */
    public interface DeleteListener {
        void onDeleted(String file, String path, boolean deleted);
    }

    /** Stands for "no map"; AudioCacheService never works on it. */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;
    // The cache sync task changes items from a background thread while the service reads them.
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** True when the map has an entry for the URI. */
    public boolean contains(String uri) {
        return uri != null && this.items.containsKey(uri);
    }

    /** True when a download was set up for the URI, i.e. its entry has a path. */
    public boolean isTracked(String uri) {
        return getPath(uri).length() > 0;
    }

    /** The path of the cached file, "" when there is none. */
    public String getPath(String uri) {
        CacheItem item = find(uri);
        return item != null ? item.path : "";
    }

    public CacheItem.CacheState getState(String uri) {
        CacheItem item = find(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public CacheItem getItem(String uri) {
        CacheItem item = find(uri);
        return item != null ? item : CacheItem.empty();
    }

    /** Where downloaded files go: the app's folder on the shared storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    /**
     * The URI's own path if it has one, so a new download replaces its file. Otherwise a file name
     * made of the URI's hash, which keeps names of different URIs apart, and its last segment.
     */
    public String allocatePath(String uri) {
        String path = getPath(uri);
        if (path.length() > 0)
            return path;
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int end = name.indexOf('?');
        name = (end >= 0 ? name.substring(0, end) : name).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /** A file left behind at the entry's previous path is deleted, so it does not fill the storage. */
    public void setPath(final String uri, String path) {
        CacheItem item = obtain(uri);
        final String oldPath = item.path;
        item.path = path != null ? path : "";
        if (oldPath.length() > 0 && !oldPath.equals(item.path) && new File(oldPath).exists())
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean deleted) {
                    if (AudioCacheMap.this.deleteListener != null)
                        AudioCacheMap.this.deleteListener.onDeleted(uri, oldPath, deleted);
                }
            }).execute(oldPath);
    }

    /** Creates the entry when needed: a state is how a URI enters the map. */
    public void setState(String uri, CacheItem.CacheState state) {
        if (uri == null || uri.length() == 0)
            return;
        CacheItem item = obtain(uri);
        if (item.state != state) {
            item.state = state;
            changed(item);
        }
    }

    public void setKept(String uri, boolean kept) {
        CacheItem item = find(uri);
        if (item != null && item.kept != kept) {
            item.kept = kept;
            changed(item);
        }
    }

    public void setProgress(String uri, int progress) {
        CacheItem item = find(uri);
        if (item != null && item.progress != progress) {
            item.progress = progress;
            changed(item);
        }
    }

    /** Copies in the entries of another map; they replace entries here with the same URI. */
    public void mergeFrom(AudioCacheMap other) {
        this.items.putAll(other.items);
    }

    private CacheItem find(String uri) {
        return uri != null ? this.items.get(uri) : null;
    }

    private CacheItem obtain(String uri) {
        CacheItem item = this.items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            this.items.put(uri, item);
        }
        return item;
    }

    // Every change is reported, so the service knows the map needs saving.
    private void changed(CacheItem item) {
        if (this.statusListener != null)
            this.statusListener.onStatusChanged(item.key, item.state);
    }

    /** Writes a temporary file first and renames it, so a failed write keeps the old file. */
    public void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : this.items.values())
                array.put(new JSONObject().put("key", item.key).put("path", item.path).put("kept", item.kept)
                        .put("state", item.state.name()).put("progress", item.progress));
            byte[] bytes = new JSONObject().put("items", array).toString().getBytes("UTF-8");
            synchronized (AudioCacheMap.class) {
                File temp = new File(file.getPath() + ".tmp");
                OutputStream out = new FileOutputStream(temp);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                if (!temp.renameTo(file))
                    throw new IOException("Cannot rename " + temp + " to " + file);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads a map written by writeTo. A download the end of the process cut off is QUEUED again,
     * so the cache sync restarts it.
     */
    public static AudioCacheMap readFrom(File file) throws IOException {
        byte[] bytes;
        synchronized (AudioCacheMap.class) {
            bytes = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(bytes);
            } finally {
                in.close();
            }
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONArray array = new JSONObject(new String(bytes, "UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem(o.getString("key"));
                item.path = o.optString("path", "");
                item.kept = o.optBoolean("kept");
                item.progress = o.optInt("progress");
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                if (item.state == CacheItem.CacheState.DOWNLOADING)
                    item.state = CacheItem.CacheState.QUEUED;
                map.items.put(item.key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
