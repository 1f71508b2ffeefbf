/*
 * Binds a Playlist to RecyclerView rows and builds each row's context menu. Every bind reads the
 * playlist's item, current index and playerState, plus the track's entry in the cache map that
 * AudioCacheService returns for CACHE_FILE, so a row shows changes only when it is bound again. A
 * click passes the row's adapter position to ItemClickListener. A long press first lets
 * ContextMenuListener add its entries, then appends the track's cache and playback actions, whose
 * group ids tell the selection handler which action was chosen.
 */
package com.telderen.lagunellakharismaoffline2019;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

/**
 * Shows a playlist's tracks, one row each: the title, and a status line for the current track and
 * the track's cache state. A click plays the row; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /**
     * The index comes from getAdapterPosition(), so it can be RecyclerView.NO_POSITION (-1) when
     * the row is no longer bound.
     */
    public interface ItemClickListener {
        void onItemClick(int index);
    }

    /**
     * Called before the adapter appends its own track actions, so the listener's entries come
     * first in the menu.
     */
    public interface ContextMenuListener {
        void buildContextMenu(ContextMenu menu, int index);
    }

    /**
     * The cache map the screen's cache service works on.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null; getItemCount() then returns 0, so onBindViewHolder, which does not check for
     * null, is never reached.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist,
            int rowLayoutRes) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * The rows read the playlist only when they are bound, so the whole list is redrawn.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int index) {
        return this.playlist != null ? this.playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(this.context).inflate(this.rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = this.playlist.getItem(position);
        // A null item (an invalid position) or a null or empty title falls back to the
        // track_has_no_title string.
        String title = item != null && item.title != null && item.title.length() > 0 ? item.title
                : this.context.getString(R.string.track_has_no_title);
        boolean current = this.playlist.isCurrentTrack(position);
        holder.title.setText(title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String status = describe(item, current);
        holder.status.setText(status);
        // An empty status is hidden (GONE), so a row without one shows only its title.
        holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * "Playing" / "Paused" for the current track, then its cache state, joined by " · ".
     */
    private String describe(AudioItem item, boolean current) {
        String text = "";
        if (current) {
            // Preparing counts as playing, so a track still buffering already reads as playing;
            // any other state shows the "current" text.
            switch (this.playlist.playerState) {
            case Preparing:
            case Playing:
                text = this.context.getString(R.string.row_status_playing);
                break;
            case Paused:
                text = this.context.getString(R.string.row_status_paused);
                break;
            default:
                text = this.context.getString(R.string.row_status_current);
                break;
            }
        }
        // Android resource ids are never 0, so 0 means no cache text.
        int cacheText = 0;
        switch (cacheState(item)) {
        case QUEUED:
            cacheText = R.string.row_status_queued;
            break;
        case DOWNLOADING:
            cacheText = R.string.row_status_downloading;
            break;
        case ERROR:
            cacheText = R.string.row_status_download_failed;
            break;
        // NONE or any other state shows the cached text only when the map has a path for the url
        // and that file exists on disk.
        default:
            if (hasCachedFile(item)) {
                cacheText = R.string.row_status_cached;
            }
            break;
        }
        if (cacheText != 0) {
            // For example, a paused current track that is downloading reads "<paused> ·
            // <downloading>". A track that is not current gets the cache text alone.
            text = (text.length() > 0 ? text + " · " : "") + this.context.getString(cacheText);
        }
        return text;
    }

    private static CacheItem.CacheState cacheState(AudioItem item) {
        // A null item, a null map or a url missing from the map all count as NONE.
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
        if (item == null || map == null || !map.contains(item.url)) {
            return CacheItem.CacheState.NONE;
        }
        return map.getState(item.url);
    }

    private static boolean hasCachedFile(AudioItem item) {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
        if (item == null || map == null || !map.contains(item.url)) {
            return false;
        }
        String path = map.getPath(item.url);
        return path != null && path.length() > 0 && new File(path).exists();
    }

    /**
     * Adds the cache and playback entries that apply to the row, with the group ids
     * Audio604843.onContextItemSelected handles and the row index as item id.
     */
    private void addTrackActions(ContextMenu menu, int index) {
        AudioItem item = this.playlist != null ? this.playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        CacheItem.CacheState state = cacheState(item);
        // Queued and downloading count as loading. A loading track is offered a cancel entry
        // instead of the cache and download entries.
        boolean loading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
        boolean cached = hasCachedFile(item);
        // Cache entries appear only for downloadable tracks that are not live streams, not loading
        // and not already on disk.
        if (item.isDownloadable() && !item.source.isLiveStream() && !loading && !cached) {
            menu.add(11, index, 0, R.string.audio_context_menu_cache_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
        }
        if (loading) {
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        }
        AudioService.PlayerState playerState = this.playlist.playerState;
        boolean current = this.playlist.isCurrentTrack(index);
        boolean playing = current && (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing);
        boolean paused = current && playerState == AudioService.PlayerState.Paused;
        // Paused gives resume, playing gives pause, and any other state gives play. For example,
        // the current track in Preparing gets pause, stop and rewind, but no play entry.
        if (paused) {
            menu.add(15, index, 0, R.string.audio_context_menu_resume);
        } else if (!playing) {
            menu.add(14, index, 0, R.string.audio_context_menu_play);
        }
        if (playing) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
        }
        // Stop and rewind apply only to the current track while it is playing or paused.
        if (playing || paused) {
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
        }
        // Delete is offered only when the cached file exists, not merely when the map has an entry
        // for the track.
        if (cached) {
            menu.add(19, index, 0, R.string.audio_context_menu_delete_cached);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        RowHolder(View row) {
            super(row);
            // Both ids must be present in the row layout that was passed in as rowLayoutRes.
            this.title = row.findViewById(R.id.row_title);
            this.status = row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            // Setting this listener makes the row long-clickable; a long press opens the menu.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // A null listener makes the click do nothing.
            if (PlaylistAdapter.this.itemClickListener != null) {
                PlaylistAdapter.this.itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int index = getAdapterPosition();
            if (PlaylistAdapter.this.contextMenuListener != null) {
                PlaylistAdapter.this.contextMenuListener.buildContextMenu(menu, index);
            }
            // Runs even without a listener, and returns early when the index has no item, such as
            // NO_POSITION.
            addTrackActions(menu, index);
        }
    }
}
