package com.telderen.lagunellakharismaoffline2019;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Commands arrive as started intents (the
 * get...Action() strings), bound clients read the state directly, and every change is reported
 * through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.telderen.lagunellakharismaoffline2019.audio.action.";
    private static final String EXTRA_PREFIX = "com.telderen.lagunellakharismaoffline2019.extra.";
    private static final String BROADCAST_PREFIX = "com.telderen.lagunellakharismaoffline2019.broadcast.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, so the playlist manager's static callbacks can reach it. Set in
     * onCreate and cleared in onDestroy, both on the main thread.
     */
    private static AudioService instance;

    /**
     * The index autoPlay starts from when a playlist arrives. The screen sets it to 0 and turns
     * autoPlay off each time it hands over its own playlist, so a later load does not restart play.
     */
    public int startIndex;
    // On until the screen turns it off: the first playlist a new service gets starts playing, and
    // the screen's fresh-launch auto-play (AutoPlayTrack or track 0) waits for that Preparing.
    private boolean autoPlay = true;

    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean streaming;
    private int playerType;
    private LocalBroadcastManager broadcastManager;

    /**
     * A PLAY for a playlist the service does not hold waits here until the playlist manager has
     * loaded it (onPlaylistLoaded) or reports that it could not (loadFailedReceiver).
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private BroadcastReceiver loadFailedReceiver;

    public static void onPlaylistLoaded(Playlist p) {
        offer(p);
    }

    public static void onPlaylistExpanded(Playlist p) {
        offer(p);
    }

    /**
     * The manager calls from its worker thread, so the hand-over runs on the main thread. The
     * service takes the list when it waits for it or holds none.
     */
    private static void offer(final Playlist p) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && p != null && p.size() > 0
                        && (service.playlist == null || p.playlistId != null && p.playlistId.equals(service.pendingPlaylistId))) {
                    service.setPlaylist(p);
                }
            }
        });
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /**
     * A waiting PLAY for this playlist, or autoPlay, starts it at once.
     */
    public void setPlaylist(Playlist p) {
        this.playlist = p;
        if (p == null) {
            return;
        }
        p.playerState = this.state;
        if (p.playlistId != null && p.playlistId.equals(this.pendingPlaylistId) && p.isValidIndex(this.pendingIndex)) {
            int index = this.pendingIndex;
            clearPending();
            play(index);
        } else {
            startAutoPlay();
        }
    }

    private void startAutoPlay() {
        if (this.autoPlay && this.state == PlayerState.Stopped && this.playlist != null && this.playlist.isValidIndex(this.startIndex)) {
            this.autoPlay = false;
            play(this.startIndex);
        }
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode m) {
        if (this.playlist != null) {
            this.playlist.repeatMode = m;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setAutoPlay(boolean b) {
        this.autoPlay = b;
    }

    public void seekTo(int ms) {
        if (hasPosition()) {
            this.player.seekTo(ms);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    public PlayerState getPlayerState() {
        return this.state;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public boolean isPlaying() {
        return this.state == PlayerState.Playing;
    }

    /**
     * True when the track plays from its URL rather than from the cache or the assets.
     */
    public boolean isStreaming() {
        return this.player != null && this.streaming;
    }

    public boolean isPaused() {
        return this.state == PlayerState.Paused;
    }

    public boolean isPreparing() {
        return this.state == PlayerState.Preparing;
    }

    /**
     * A track is loaded in the player: preparing, playing or paused.
     */
    public boolean hasTrack() {
        return this.player != null;
    }

    /**
     * MediaPlayer knows duration and position only once prepared.
     */
    private boolean hasPosition() {
        return this.player != null && (this.state == PlayerState.Playing || this.state == PlayerState.Paused);
    }

    public int getDuration() {
        return hasPosition() ? this.player.getDuration() : -1;
    }

    public int getPosition() {
        return hasPosition() ? this.player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        return this.nowPlayingText;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        this.playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", this.playerType);
        if (action.equals(ACTION_PREFIX + "START")) {
            startAutoPlay();
        } else if (action.equals(getPlayAction())) {
            handlePlay(intent);
        } else if (action.equals(getPauseAction())) {
            if (this.state == PlayerState.Playing) {
                this.player.pause();
                stopForeground(true);
                setState(PlayerState.Paused);
            }
        } else if (action.equals(getStopAction())) {
            clearPending();
            stopPlayer();
            stopSelf();
        } else if (action.equals(getPreviousAction())) {
            if (this.playlist != null && this.playlist.previous()) {
                play(this.playlist.getCurrentIndex());
            }
        } else if (action.equals(getNextAction())) {
            if (this.playlist != null && this.playlist.advance(Playlist.PlaylistTrigger.MANUAL)) {
                play(this.playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming another playlist (the cache's play-after-download intent) sends its load
     * intent and waits. Otherwise a paused current track resumes, and any other index starts.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        if (playlistId != null && loadIntent != null && (this.playlist == null || !playlistId.equals(this.playlist.playlistId))) {
            clearPending();
            stopPlayer();
            this.pendingPlaylistId = playlistId;
            this.pendingIndex = index;
            String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
            setNowPlayingText(title != null ? title : "");
            String prefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
            if (prefix != null) {
                this.loadFailedReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent broadcast) {
                        clearPending();
                        setState(PlayerState.Stopped);
                        broadcastError(getString(R.string.playback_playlist_not_loaded));
                    }
                };
                IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction(prefix + "broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                this.broadcastManager.registerReceiver(this.loadFailedReceiver, filter);
            }
            setState(PlayerState.Preparing);
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                clearPending();
                setState(PlayerState.Stopped);
                broadcastError(getString(R.string.playback_playlist_not_loaded));
            }
            return;
        }
        if (this.playlist == null) {
            return;
        }
        if (this.state == PlayerState.Paused && (index < 0 || index == this.playlist.getCurrentIndex())) {
            this.player.start();
            setState(PlayerState.Playing);
            startForeground(NOTIFICATION_ID, buildNotification());
            return;
        }
        if (index < 0) {
            index = Math.max(this.playlist.getCurrentIndex(), 0);
        }
        play(index);
    }

    private void clearPending() {
        this.pendingPlaylistId = null;
        if (this.loadFailedReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loadFailedReceiver);
            this.loadFailedReceiver = null;
        }
    }

    /**
     * Prepares the track asynchronously. The source is the cached file when the cache holds one
     * on disk, else the asset in the playlist folder, else the item's URL.
     */
    private void play(int index) {
        if (this.playlist == null || !this.playlist.isValidIndex(index)) {
            stopPlayer();
            return;
        }
        // The old player goes without a Stopped broadcast: the next track's Preparing follows.
        releasePlayer();
        this.playlist.setCurrentIndex(index);
        AudioItem item = this.playlist.getItem(index);
        this.currentItem = item;
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        this.broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        this.player = new MediaPlayer();
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        this.streaming = false;
        try {
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            String path = cache != null && cache.contains(item.url) ? cache.getPath(item.url) : null;
            if (path != null && new File(path).exists()) {
                this.player.setDataSource(path);
            } else if (item.isAsset()) {
                String folder = this.playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
                this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                this.streaming = true;
                this.player.setDataSource(item.url);
            }
            setState(PlayerState.Preparing);
            this.player.prepareAsync();
        } catch (IOException e) {
            stopPlayer();
            broadcastError(getString(R.string.playback_error, this.nowPlayingText));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != this.player) {
            return;
        }
        mp.start();
        setState(PlayerState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    /**
     * The playlist decides what follows: the same track under ONE_TRACK, the next in shuffle or
     * list order, or nothing at the end when repeat is off.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (this.playlist != null && this.playlist.advance(Playlist.PlaylistTrigger.END_OF_TRACK)) {
            play(this.playlist.getCurrentIndex());
        } else {
            stopPlayer();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopPlayer();
        broadcastError(getString(R.string.playback_error, this.nowPlayingText));
        // true: the error is handled, so onCompletion is not called as well.
        return true;
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    private void stopPlayer() {
        releasePlayer();
        stopForeground(true);
        if (this.state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
    }

    @Override
    public void onDestroy() {
        clearPending();
        stopPlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * The playlist keeps the state too, since the screen saves it with the list.
     */
    private void setState(PlayerState newState) {
        this.state = newState;
        if (this.playlist != null) {
            this.playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", this.playerType);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        this.nowPlayingText = text;
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        this.broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Tapping the notification reopens the playlist screen, flagged so it does not auto-play.
     */
    private android.app.Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.playback_channel_name),
                    NotificationManager.IMPORTANCE_LOW));
        }
        Intent intent = new Intent(this, Audio604843.class);
        intent.putExtra("fromNotification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.playback_now_playing))
                .setContentText(this.nowPlayingText)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
