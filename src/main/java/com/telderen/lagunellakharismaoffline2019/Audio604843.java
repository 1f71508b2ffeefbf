/*
 * Shows a playlist of audio tracks, plays it through a bound AudioService and caches tracks
 * through a bound AudioCacheService. The playlist comes straight from resource arrays or, when
 * Playlist.isExpandable says so, from Audio604843_PlaylistManager, which answers by local
 * broadcast and passes the result through its shared-playlist slot. onStart binds both services
 * and registers three receivers, and onStop undoes each of those steps. Shuffle and repeat modes
 * are kept in shared preferences and pushed to both the local and the service playlist. Context
 * menu actions go through permission steps to SetRingtoneService, to cache downloads, or to a
 * track-info dialog fed by an asynchronous metadata fetch.
 */
package com.telderen.lagunellakharismaoffline2019;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so row taps arrive in onItemClick and the adapter's
 * context-menu requests arrive in buildContextMenu.
 */
public class Audio604843 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Playlist file name given to the manager for LOAD, SAVE and EXPAND, and used by the reload
	 * intent attached to download-and-play, so all of them read and write the same saved playlist.
	 */
	private static final String PLAYLIST_FILE = "Audio604843_playlist.json";
	/**
	 * Age limit for the saved playlist file on LOAD: 86400000 ms is 24 hours. onCreate passes 0
	 * instead while track info is showing or being fetched, and onRestart reuses this value.
	 */
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;
	/**
	 * Dialog ids for showDialog. A track-info request first shows DIALOG_GETTING_TRACK_INFO while
	 * metadata is fetched; the fetch result removes it and shows DIALOG_TRACK_INFO. onCreateDialog
	 * and onPrepareDialog handle both.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the write-settings screen, matched in onActivityResult. Menu.FIRST is 1, so
	 * this is 50, apart from the codes 1 to 3 used for the storage permission.
	 */
	private static final int REQUEST_CODE_MODIFY_WRITE_SETTINGS = Menu.FIRST + 49;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Toast toast = null;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * serviceBound turns true only in onServiceConnected, while bindRequested is set as soon as
	 * bindService is called. onStart binds only when both are false, and onStop unbinds when
	 * either is true, so a bind still waiting for its connection is neither repeated nor left
	 * bound.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is forced into the action bar or
	 * removed.
	 */
	private boolean shareActionVisible = true;
	/**
	 * Per-action switches for the track context menu; buildContextMenu checks them before adding
	 * an entry and onContextItemSelected checks them again before acting. All start as true and
	 * nothing in this class changes them.
	 */
	private boolean alarmMenuEnabled = true;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Display rotation, read once in onCreate; -1 until then.
	 */
	private int rotation = -1;
	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

	/**
	 * The list shown on screen. It can be replaced by the service's own playlist when isSame
	 * matches, or by a loaded or expanded one from the manager; for an expandable playlist it
	 * stays null until the manager answers, so most users check it for null.
	 */
	private Playlist playlist;
	private boolean configChanging;
	/**
	 * autoPlayPending is true for a fresh start that did not come from a notification;
	 * autoPlayTrack holds the "AutoPlayTrack" extra of a fresh start, -1 when absent. They are
	 * consumed by whichever of onServiceConnected and refreshPlaylistAdapter first finds both a
	 * playlist and a service.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * Set when cacheConnection connects; cleared on disconnect and in onStop after unbinding.
	 */
	private boolean cacheBound;
	/**
	 * Title resource for the "listening to" share text used when nothing better is known; onCreate
	 * fills it from AppTitles.defaultTitleId when still -1.
	 */
	int listenToTextId = -1;

	/**
	 * These views are looked up lazily by the setters; onStop drops titleView and seekBar so the
	 * next refresh finds them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Both services come from the binders in the two connections; uses guard against null, since
	 * they are absent until a connection arrives.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Started on each cache connection, cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * showingTrackInfo says the info dialog is open, and the six strings are what onPrepareDialog
	 * puts into it. All are saved in onSaveInstanceState and read back in onCreate, so the content
	 * survives recreation.
	 */
	boolean showingTrackInfo;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog; saved from the live scroll view, reapplied in
	 * onPrepareDialog, and reset to 0 whenever new info arrives.
	 */
	int scrollY;
	/**
	 * The item whose info is being fetched. It is saved as a parcelable, and a non-null value
	 * after recreation tells onCreate that a fetch was under way.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running metadata task; the progress dialog's cancel listener cancels it and the result paths
	 * clear it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * URL of the last live stream whose fetch failed; hasNewUrl makes the next info request for
	 * that URL show empty info without fetching. It is written from the fetch listener's onError,
	 * hence volatile.
	 */
	volatile String lastBadUrl;
	/**
	 * Last text given to setTrackTitle, kept even when no title view exists. Several paths compare
	 * it with the no_track string to decide whether a new title may overwrite it.
	 */
	private String statusText;
	/**
	 * refreshMenuItem exists only when the options menu kept the refresh item.
	 * startProgressWhenReady records a refresh animation asked for before that, and
	 * onCreateOptionsMenu starts it once the item exists.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * needRefreshAction keeps the refresh item in the menu; playlistExpandable marks a
	 * manager-built playlist, which onStop saves and onRestart reloads. Both are saved across
	 * recreation.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Reloaded from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private PlaybackSession infoHelper;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Control-bar colors: textColor for buttons, labels and active indicators, tintColor for
	 * inactive shuffle and repeat indicators. applyThemeColors derives both, and
	 * onToolbarSwatchReady can replace them.
	 */
	private int toolbarColor;
	private int textColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * The visibility the blinker gives the time label on its next tick; it flips on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from the metadata
	 * listeners do their dialog work there.
	 */
	private final Handler handler = new Handler();
	/**
	 * The context action (1 ringtone, 2 notification, 3 alarm) and row waiting for a permission
	 * answer, kept across the rationale dialog, the permission request and the settings screen. -1
	 * means nothing is pending; the end paths of the flow reset both.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio604843_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Group ids name the action (1 ringtone, 2 notification sound, 3 alarm, 4 share, 6 track info)
	 * and each item id carries the row index, which onContextItemSelected reads back. An invalid
	 * index adds nothing; a null item still gets the sound and share entries but no info entry.
	 * The ringtone entry also needs a phone radio.
	 */
	@Override
	public final void buildContextMenu(ContextMenu menu, int index) {
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneMenuEnabled && hasPhoneRadio()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * A negative index, such as RecyclerView.NO_POSITION, is ignored; otherwise the row plays
	 * through playTrackAt.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The control buttons wired in onCreate route here by view id. Prev and next go to the service
	 * only when it holds this playlist; otherwise they move the local playlist's cursor and redraw
	 * the list. Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF, each step with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
		case R.id.play:
			if (this.audioService != null) {
				// The playlist is handed to the service before the PLAY intent, so TRACK_INDEX
				// refers to it; the index is the local current index, or 0 without a playlist.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.TRACK_INDEX",
						this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				return;
			}
			return;
		case R.id.pause:
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				return;
			}
			return;
		case R.id.stop:
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				return;
			}
			return;
		case R.id.prev:
			// isPlayingThisPlaylist includes the null check on audioService that the intent below
			// relies on.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				return;
			} else if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					return;
				}
				return;
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		case R.id.next:
			if (isPlayingThisPlaylist()) {
				startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				return;
			} else if (this.playlist != null) {
				this.playlist.advance(Playlist.PlaylistTrigger.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					return;
				}
				return;
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		case R.id.indicator_shuffle:
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				return;
			}
		case R.id.indicator_repeat:
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				return;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				return;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				return;
			default:
				return;
			}
		default:
		}
	}

	/**
	 * The stored name wins whenever preferences are available, because getString falls back to OFF
	 * rather than null; the playlist and service fallbacks are used only when getPrefs returns
	 * null. In this class only setRepeatMode writes the key, with mode.name(), so valueOf gets a
	 * constant name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (this.playlist != null) {
				return this.playlist.repeatMode;
			}
			if (this.audioService != null) {
				return this.audioService.getRepeatMode();
			}
			return Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same scheme for shuffle: the stored name first, defaulting to SEQUENTIAL; in this class only
	 * setPlaylistMode writes the key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			return Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * The mode goes to the service, to the local playlist (possibly the same object after
	 * onServiceConnected adopted the service's playlist), to the indicator and to preferences,
	 * with commit writing synchronously. Options-menu callers pass null text, so only the
	 * indicator tap shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * OFF draws the plain repeat icon in tintColor; ONE_TRACK uses the repeat-one icon and
	 * ALL_TRACKS the plain icon, both ending in textColor. Any other value gets the inactive look
	 * and returns before the common color filter below.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		int color;
		ImageView indicator = findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = this.tintColor;
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = this.textColor;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
				color = this.textColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The local playlist is shuffled when SHUFFLE is chosen. The service's playlist gets the same
	 * mode and is shuffled only when hasSameTracks returns false, otherwise it keeps its order.
	 * Indicator, preferences and the optional toast follow as in setRepeatMode.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {
		Playlist servicePlaylist = null;
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean sameTracks = false;
				if (this.playlist != null) {
					sameTracks = servicePlaylist.hasSameTracks(this.playlist);
				}
				if (!sameTracks) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * SEQUENTIAL resets the icon and dims it with tintColor; SHUFFLE keeps the current icon and
	 * only recolors it with textColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		int color;
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = this.tintColor;
				break;
			case SHUFFLE:
				color = this.textColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * One Toast is created lazily with empty text and reused, so each new message replaces that
	 * toast's text instead of making another toast. Empty or null text shows nothing.
	 */
	private void showToast(String text) {
		if (text == null || text.length() <= 0) {
			return;
		}
		if (this.toast == null) {
			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (this.toast != null) {
			this.toast.setText(text);
			this.toast.show();
		}
	}

	/**
	 * Holds REPEAT_MODE and PLAYLIST_MODE. Scroll and player state go to
	 * getPreferences, a separate file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.telderen.lagunellakharismaoffline2019.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Yields "audio_event": "Audio" lowercased plus the suffix.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid non-null item, not a live
	 * stream, and for TYPE_RINGTONE a phone radio; each failure ends with a long toast. On success
	 * the item, the playlist folder and the type go to SetRingtoneService, whose RINGTONE_SET and
	 * ERROR broadcasts SetRingtoneReceiver is registered for.
	 */
	private void setItemAsType(int index, int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, describeRingtoneType(type)), Toast.LENGTH_LONG)
								.show();
						return;
					} else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.telderen.lagunellakharismaoffline2019.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.telderen.lagunellakharismaoffline2019.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.telderen.lagunellakharismaoffline2019.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, describeRingtoneType(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types used by the context menu map to a name; any other type
	 * throws IllegalArgumentException. The name is inserted into the "unable to set" messages.
	 */
	private String describeRingtoneType(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: {
			return getString(R.string.ringtone);
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			return getString(R.string.notification_sound);
		}
		case RingtoneManager.TYPE_ALARM: {
			return getString(R.string.alarm_sound);
		}
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Settings.System.canWrite exists from API 23 on; earlier versions answer true here.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * The pending code and row are stored first, because the answer may come later through the
	 * rationale dialog or onRequestPermissionsResult. With the storage permission already held,
	 * the action runs at once and the pending values are cleared. Request codes 1, 2 and 3 equal
	 * the context-menu group ids and map to ringtone, notification and alarm.
	 */
	private void requestSaveAccess(int requestCode, int itemIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;
		// Anything but PERMISSION_GRANTED means the permission is not held yet.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, the explanation dialog comes first; only
			// its OK button asks for the permission, while the other button or a cancel drops the
			// pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface di, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							Audio604843.this.pendingRequestCode = -1;
							Audio604843.this.pendingItemIndex = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio604843.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
									Audio604843.this.pendingRequestCode);
							return;
						default:
							Audio604843.this.pendingRequestCode = -1;
							Audio604843.this.pendingItemIndex = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						Audio604843.this.pendingRequestCode = -1;
						Audio604843.this.pendingItemIndex = -1;
					}
				});
				return;
			}
			// Without a rationale the request goes out directly, and onRequestPermissionsResult
			// finishes the action with pendingItemIndex.
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}
		switch (requestCode) {
		case 1: {
			setItemAsType(itemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		}
		case 2: {
			setItemAsType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		}
		case 3: {
			setItemAsType(itemIndex, RingtoneManager.TYPE_ALARM);
			break;
		}
		default:
			break;
		}
		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * Used when the app may not write system settings. The dialog's OK opens the system's
	 * write-settings page for this package; the outcome returns to onActivityResult under
	 * REQUEST_CODE_MODIFY_WRITE_SETTINGS, which continues with requestSaveAccess using the pending
	 * values. The cancel paths clear them.
	 */
	private void requestWriteSettingsAccess(int requestCode, int itemIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface di, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					Audio604843.this.pendingRequestCode = -1;
					Audio604843.this.pendingItemIndex = -1;
					return;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.telderen.lagunellakharismaoffline2019"));
					Audio604843.this.startActivityForResult(intent, REQUEST_CODE_MODIFY_WRITE_SETTINGS);
					return;
				default:
					Audio604843.this.pendingRequestCode = -1;
					Audio604843.this.pendingItemIndex = -1;
					return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface di) {
				Audio604843.this.pendingRequestCode = -1;
				Audio604843.this.pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument; the
	 * cancel listener covers a dialog dismissed by cancelling, such as with the back key.
	 */
	private void showPermissionDialog(String text, DialogInterface.OnClickListener l, DialogInterface.OnCancelListener c) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, l).setNegativeButton(android.R.string.cancel, l).setOnCancelListener(c).create().show();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the control bar and list, restores track-info and menu state, then either builds the
	 * playlist right away or asks the playlist manager for it. Auto-play and service syncing wait
	 * for the bindings made in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean gettingInfo;
		boolean startFromNotification;
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio604843_activity_title);
		// The control bar comes from a ViewStub inflated with music_controls; the stub is hidden
		// if inflation returns nothing.
		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own root id.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// Each button is looked up only if not already cached and is wired to onClick; missing
		// views are skipped.
		if (this.playButton == null) {
			this.playButton = findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The list is looked up without a null check and later code uses it the same way, so the
		// layout must contain R.id.recycler.
		this.recyclerView = findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.listenToTextId == -1) {
			this.listenToTextId = AppTitles.defaultTitleId(this);
		}
		// Keys mirror onSaveInstanceState. A restored pendingTrackInfoItem means a fetch was cut
		// off, recorded in gettingInfo for the playlist age choice below.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoItem != null) {
				gettingInfo = true;
			} else {
				gettingInfo = false;
			}
			this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackYear = savedInstanceState.getString("TrackInfoYear");
			this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
			this.scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// The restored status text is shown at once, before any service is bound.
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// The auto-play extra is read only on a fresh start, so a recreated activity does not
			// restart the track; with saved state it is -1.
			this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			startFromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			startFromNotification = false;
		}
		// Auto-play of the first track is wanted only for a fresh launch that is not a return from
		// the notification.
		this.autoPlayPending = savedInstanceState == null && !startFromNotification;
		// When the manager is idle, an expandable playlist is requested from the saved file and
		// arrives later through PlaylistManagerReceiver, while a fixed one is built here from the
		// resource arrays and shown at once. When the manager is busy, no second request is made;
		// its result comes by broadcast, and a running expansion shows the refresh animation.
		if (!Audio604843_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio604843_track_types, R.array.Audio604843_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				long maxAge;
				// While track info is showing or being fetched, LOAD is sent with 0 instead of the
				// 24-hour limit.
				if (this.showingTrackInfo || gettingInfo) {
					maxAge = 0L;
				} else {
					maxAge = MAX_PLAYLIST_AGE_MILLISECS;
				}
				loadPlaylistFromCache(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Folder for the tracks; the asset metadata fetch later prefixes item URLs with
				// it.
				expander.folder = "Audio604843/playlist_1044448_911592_604843";
				Playlist.PlaylistExpander tracks = expander.withTracks(this, R.array.Audio604843_track_files, R.array.Audio604843_track_titles,
						R.array.Audio604843_track_descriptions, R.array.Audio604843_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				// playlistId is the class name, as in expandPlaylist, so both build paths give the
				// playlist the same id.
				tracks.playlistId = getClass().getName();
				this.playlist = tracks.build();
				refreshPlaylistAdapter();
			}
		} else {
			// Only on a fresh start; with saved state the flags restored above are kept.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio604843_track_types, R.array.Audio604843_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio604843_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// "window" is the WINDOW_SERVICE name.
		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}
		// -1 makes applyThemeColors take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		// Runs the same ad load as onCreate after the base class's own delayed load.
		super.onDelayedAdLoad();
		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int primary, int text) {
		// primary -1 means no color; otherwise it becomes the control bar's background. text goes
		// to applyThemeColors, where -1 again means "take it from the theme".
		if (primary != -1) {
			this.toolbarColor = primary;
			LinearLayout controlBar = findViewById(R.id.music_controls);
			if (controlBar != null) {
				controlBar.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(text);
	}

	private void applyThemeColors(int text) {
		// With text -1 the color is read from the toolbar_theme attribute; if that attribute
		// resolves to 0, textColor keeps its last value. tintColor starts equal to textColor and
		// is replaced by the theme's tint when the theme exists. Buttons and labels get textColor,
		// the indicators tintColor until updateShuffleIndicator or updateRepeatIndicator recolors
		// an active mode.
		if (text == -1) {
			int theme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				text = ThemeAttrs.textColorOf(ThemeAttrs.themeOf(this, theme));
				this.textColor = text;
			}
		} else {
			this.textColor = text;
		}
		this.tintColor = this.textColor;
		int theme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			this.tintColor = ThemeAttrs.tintOf(ThemeAttrs.themeOf(this, theme), this.textColor);
		}
		ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(this.textColor);
		}
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.textColor);
		}
		ImageView prevView = findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.textColor);
		}
	}

	// Handles the track context menu: ringtone/notification/alarm, share, track info and cache actions
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row index set by buildContextMenu; -1 means no row and goes to the
		// superclass. The group id picks the action, and groups 1 to 4 and 6 match
		// buildContextMenu.
		int itemIndex = item.getItemId();
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		AudioItem selectedItem;
		switch (item.getGroupId()) {
		case 1: {
			if (this.ringtoneMenuEnabled) {
				// Writing a sound takes two grants in a row: the write-settings page first when
				// missing, then the storage permission in requestSaveAccess, which ends in
				// setItemAsType.
				if (canWriteSettings()) {
					requestSaveAccess(1, itemIndex);
				} else {
					requestWriteSettingsAccess(1, itemIndex);
				}
			}
			return true;
		}
		case 2: {
			if (this.notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestSaveAccess(2, itemIndex);
				} else {
					requestWriteSettingsAccess(2, itemIndex);
				}
			}
			return true;
		}
		case 3: {
			if (this.alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestSaveAccess(3, itemIndex);
				} else {
					requestWriteSettingsAccess(3, itemIndex);
				}
			}
			return true;
		}
		case 4: {
			if (this.shareMenuEnabled) {
				Intent shareIntent = null;
				if (this.playlist != null) {
					selectedItem = this.playlist.getItem(itemIndex);
					if (selectedItem != null) {
						// describeTrack returns "" when the item has neither title nor URL; the
						// share text then falls back to "listening to" with the app title from
						// listenToTextId.
						String trackInfoToShare = describeTrack(selectedItem);
						String text = trackInfoToShare.length() == 0
								? getString(R.string.listening_to, AppTitles.titleFor(this, this.listenToTextId)) : trackInfoToShare;
						shareIntent = new Intent("android.intent.action.SEND");
						shareIntent.setType("text/plain");
						shareIntent.putExtra("android.intent.extra.TEXT", text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			return true;
		}
		case 6: {
			if (this.playlist != null) {
				selectedItem = this.playlist.getItem(itemIndex);
				if (selectedItem != null) {
					selectedItem.source.isLiveStream();
					// The row is remembered and the progress dialog shown; onPrepareDialog for
					// that dialog starts the fetch for this item.
					this.pendingTrackInfoItem = selectedItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		// Download, then play: a PLAY intent for AudioService with the row index, playlist id,
		// manager action prefix and title is wrapped in a PendingIntent and handed to the cache
		// service as its auto-play intent, with a second PendingIntent that runs the playlist LOAD
		// of PLAYLIST_FILE. Live streams and non-downloadable items do nothing.
		case 11: {
			if (this.playlist != null) {
				selectedItem = this.playlist.getItem(itemIndex);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream()) {
					// Distinct request codes from PendingIntentIds.nextId keep
					// PendingIntent.getService from returning an earlier matching one, which flags
					// 0 would reuse.
					int requestId = PendingIntentIds.nextId();
					Playlist playlist = this.playlist;
					String title = selectedItem.title;
					Intent intent = new Intent("com.telderen.lagunellakharismaoffline2019.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.TRACK_INDEX", itemIndex);
					intent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						intent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.PLAYLIST_ID", playlist.playlistId);
					}
					intent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.PLAYLIST_MANAGER_PREFIX",
							Audio604843_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						intent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.TITLE", title);
					}
					Intent loadIntent = Audio604843_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
					intent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, PendingIntentIds.nextId(), loadIntent, 0));
					PendingIntent playIntent = PendingIntent.getService(this, requestId, intent, 0);
					if (playIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					// With the cache service bound the download starts directly; otherwise a
					// DOWNLOAD intent with the URL, AUTOPLAY and the play intent starts the
					// service.
					if (this.cacheService != null) {
						this.cacheService.download(selectedItem.url, false, true, playIntent);
					} else {
						Intent i = new Intent("com.telderen.lagunellakharismaoffline2019.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						i.putExtra("com.telderen.lagunellakharismaoffline2019.extra.FROM_URI", selectedItem.url);
						i.putExtra("com.telderen.lagunellakharismaoffline2019.extra.AUTOPLAY", true);
						i.putExtra("com.telderen.lagunellakharismaoffline2019.extra.AUTOPLAY_INTENT", playIntent);
						startService(i);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;
		}
		// Download only: the same route as above with no play intent and AUTOPLAY false.
		case 12: {
			if (this.playlist != null) {
				selectedItem = this.playlist.getItem(itemIndex);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream()) {
					if (this.cacheService != null) {
						this.cacheService.download(selectedItem.url);
					} else {
						Intent intent = new Intent("com.telderen.lagunellakharismaoffline2019.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.FROM_URI", selectedItem.url);
						intent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			return true;
		}
		// Cancelling needs the bound cache service; without it nothing happens.
		case 13: {
			if (this.playlist != null && this.cacheService != null) {
				selectedItem = this.playlist.getItem(itemIndex);
				if (selectedItem != null) {
					this.cacheService.cancelDownload(selectedItem.url);
				}
			}
			return true;
		}
		case 14:
		case 15: {
			playTrackAt(itemIndex);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		}
		// Pause and stop act only when the service holds this playlist and the row is its current
		// track, so the entry on any other row does nothing.
		case 16: {
			if (this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist())
					&& this.playlist.isCurrentTrack(itemIndex)) {
				this.audioService.startIndex = 0;
				this.audioService.setAutoPlay(false);
				Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				startService(pauseIntent);
			}
			return true;
		}
		case 17: {
			if (this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist())
					&& this.playlist.isCurrentTrack(itemIndex)) {
				this.audioService.startIndex = 0;
				this.audioService.setAutoPlay(false);
				Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				startService(stopIntent);
			}
			return true;
		}
		// Back to the start: the current track seeks to 0 and its cache progress is zeroed; any
		// other row only has its cache progress zeroed, which needs the cache service. The list is
		// redrawn when something changed.
		case 18: {
			boolean priorityChanged = false;
			if (this.audioService != null && this.playlist != null) {
				if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemIndex)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					this.audioService.seekTo(0);
					if (this.cacheService != null) {
						this.cacheService.setProgress(this.playlist.getUrl(itemIndex), 0);
					}
					priorityChanged = true;
				} else if (this.cacheService != null) {
					this.cacheService.setProgress(this.playlist.getUrl(itemIndex), 0);
					priorityChanged = true;
				}
				if (priorityChanged) {
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		}
		// Deletion goes through the bound cache service or, without it, a DELETE intent carrying
		// the URL.
		case 19: {
			if (this.playlist != null) {
				selectedItem = this.playlist.getItem(itemIndex);
				if (selectedItem != null) {
					if (this.cacheService != null) {
						this.cacheService.deleteFile(selectedItem.url);
					} else {
						Intent i = new Intent("com.telderen.lagunellakharismaoffline2019.AudioCache.action.DELETE", null, getApplicationContext(),
								AudioCacheService.class);
						i.putExtra("com.telderen.lagunellakharismaoffline2019.extra.FROM_URI", selectedItem.url);
						startService(i);
					}
				}
			}
			return true;
		}
		default: {
			return super.onContextItemSelected(item);
		}
		}
	}

	/**
	 * Moves the local cursor, then starts the track only when the adapter has an item at that row
	 * and a service is known. titleView is nulled so refreshPlayerUi sees no cached view and takes
	 * the title from the service. When not bound, the PLAY intent is also used to bind.
	 */
	private void playTrackAt(int index) {
		AudioItem item;
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		} else {
			item = null;
		}
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.TRACK_INDEX", index);
			startService(intent);
			this.titleView = null;
			if (!this.serviceBound) {
				this.bindRequested = true;
				// When not bound yet, the UI refresh waits for onServiceConnected.
				bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerUi();
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isParentReachable(this, "material");
	}

	/**
	 * On connect the service is read from the binder's serviceRef; then the player UI is
	 * refreshed, blinking starts if this playlist is paused, a non-empty service playlist that
	 * isSame ours replaces the local one while an empty or missing one is given ours, pending
	 * auto-play runs with autoPlayTrack before autoPlayPending, and the indicators are redrawn
	 * from preferences.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			Audio604843.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			Audio604843.this.serviceBound = true;
			Audio604843.this.refreshPlayerUi();
			if (Audio604843.this.audioService != null && Audio604843.this.isPlayingThisPlaylist()
					&& Audio604843.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				Audio604843.this.startBlinking();
			}
			if (Audio604843.this.playlist != null && Audio604843.this.audioService != null) {
				Playlist audioServicePlaylist = Audio604843.this.audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					// Adopting the service's object lets the list show its current index and
					// player state; a different playlist in the service is left alone.
					if (Audio604843.this.playlist.isSame(audioServicePlaylist)) {
						Audio604843.this.playlist = audioServicePlaylist;
						Audio604843.this.audioService.startIndex = 0;
						Audio604843.this.audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Audio604843.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					// The service is given ours only when it has none or an empty one, so a
					// non-empty playlist of another screen is kept.
					Audio604843.this.audioService.setPlaylist(Audio604843.this.playlist);
					Audio604843.this.audioService.startIndex = 0;
					Audio604843.this.audioService.setAutoPlay(false);
				}
				if (Audio604843.this.autoPlayTrack >= 0) {
					Audio604843.this.playTrackAt(Audio604843.this.autoPlayTrack);
					Audio604843.this.autoPlayTrack = -1;
					Audio604843.this.autoPlayPending = false;
				} else if (Audio604843.this.autoPlayPending) {
					Audio604843.this.playTrackAt(0);
					Audio604843.this.autoPlayPending = false;
				}
			}
			Audio604843.this.updateShuffleIndicator(Audio604843.this.getShuffleMode());
			Audio604843.this.updateRepeatIndicator(Audio604843.this.getRepeatMode());
		}

		// Only serviceBound is cleared; audioService keeps its last reference and bindRequested is
		// untouched, so onStop still unbinds.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Audio604843.this.serviceBound = false;
		}
	};
	/**
	 * On connect the cache service is told its current file and loads this activity's cache file,
	 * then a CacheSyncTask reconciles the cache records with the playlist in the background. On
	 * disconnect only cacheBound and infoHelper are reset.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			Audio604843.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Audio604843.this.cacheBound = true;
			Audio604843.this.cacheService.setCurrentFile("audio_cache.dat");
			Audio604843.this.cacheService.loadFile("Audio604843_cache.dat");
			Audio604843.this.cacheTask = new CacheSyncTask();
			Audio604843.this.cacheTask.activity = Audio604843.this;
			Audio604843.this.cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Audio604843.this.cacheBound = false;
			Audio604843.this.infoHelper = null;
		}
	};

	/**
	 * Scroll position and player state are saved on every pause, so refreshPlaylistAdapter can
	 * scroll back after recreation or return.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		this.configChanging = false;
	}

	/**
	 * The player is bound with a START intent unless a bind is already asked for. Each receiver is
	 * registered only when its field is null, and onStop nulls the fields after unregistering, so
	 * registrations never stack. refreshPlayerUi runs at once and shows the idle state until the
	 * service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.load(this);
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent intent = new Intent("com.telderen.lagunellakharismaoffline2019.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.telderen.lagunellakharismaoffline2019.extra.PLAYER_TYPE", 0);
			bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telderen.lagunellakharismaoffline2019.broadcast.STATE_CHANGED");
			filter.addAction("com.telderen.lagunellakharismaoffline2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.telderen.lagunellakharismaoffline2019.broadcast.POSITION_CHANGED");
			filter.addAction("com.telderen.lagunellakharismaoffline2019.broadcast.TRACK_CHANGED");
			filter.addAction("com.telderen.lagunellakharismaoffline2019.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telderen.lagunellakharismaoffline2019.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.telderen.lagunellakharismaoffline2019.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telderen.lagunellakharismaoffline2019.Audio604843.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.telderen.lagunellakharismaoffline2019.Audio604843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.telderen.lagunellakharismaoffline2019.Audio604843.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.telderen.lagunellakharismaoffline2019.Audio604843.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.telderen.lagunellakharismaoffline2019.Audio604843.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}
		refreshPlayerUi();
	}

	/**
	 * False without the cache service or with a null or empty key; otherwise true only if the file
	 * at the service's path for that key exists.
	 */
	private boolean cachedFileExists(String key) {
		return this.cacheService != null && key != null && key.length() > 0 && new File(this.cacheService.getPath(key)).exists();
	}

	/**
	 * Background pass that brings the cache service's per-URL records in line with the files on
	 * disk and the player. It reads the activity through activity, which must be set before
	 * execute. The result says whether a record changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio604843 activity;

		@Override
		protected final Object doInBackground(Object[] paramsArray) {
			Playlist playlist = this.activity.playlist;
			boolean saved = false;
			if (playlist != null && this.activity.cacheService != null) {
				// Without caching allowed, kept records lose kept and downloaded ones drop to
				// NONE; without queueing allowed, queued records are not resumed.
				boolean okToDownload = CachePolicy.allowsCaching();
				boolean okToQueue = CachePolicy.allowsQueueing();
				if (this.activity.audioService != null) {
					boolean currentPlaylist = this.activity.playlist.isSame(this.activity.audioService.getPlaylist());
					AudioItem currentItem = currentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();
					saved = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean isCurrentTrack = item.matchesTrack(currentItem);
							// For each cached URL: a kept record loses kept when its file is gone
							// or caching is off; a DOWNLOADED record becomes kept when the file
							// exists and caching is on, else it drops to NONE.
							if (this.activity.cacheService.isCached(url)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(url);
								if (cacheItem.kept) {
									if (!(okToDownload && this.activity.cachedFileExists(cacheItem.key))) {
										this.activity.cacheService.setKept(url, false);
										saved = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (okToDownload && this.activity.cachedFileExists(cacheItem.key)) {
										this.activity.cacheService.setKept(url, true);
									} else {
										this.activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
									saved = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// A QUEUED record restarts its download when queueing is allowed
								// and the item is a downloadable file; a PLAYING or STREAMING
								// record that is not the service's current track in this playlist
								// becomes STOPPED.
								if (okToQueue && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										this.activity.cacheService.download(item.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!currentPlaylist || !isCurrentTrack)) {
									this.activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
									saved = true;
								}
							}
							// The current track's record mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED when paused; in any other player state the
							// record is left as it is.
							if (currentPlaylist && isCurrentTrack) {
								CacheItem.CacheState playState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								this.activity.cacheService.setState(url, playState);
								saved = true;
							}
						}
					}
				} else {
					// Without a player only the kept and downloaded reconciliation runs; play
					// states are not touched.
					int count = this.activity.playlist.size();
					saved = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (this.activity.cacheService.isCached(url)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(url);
								if (cacheItem.kept) {
									if (okToDownload && this.activity.cachedFileExists(cacheItem.key)) {
										continue;
									}
									this.activity.cacheService.setKept(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (okToDownload && this.activity.cachedFileExists(cacheItem.key)) {
										this.activity.cacheService.setKept(url, true);
									} else {
										this.activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
								}
								saved = true;
							}
						}
					}
				}
			}
			// True when a kept flag or state was written; false as well when there is no playlist
			// or cache service.
			return saved;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task or one without changes leaves the list as it is.
			if (!isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onStop() {
		// For an expandable playlist the current list is saved unless the manager is already
		// saving or expanding. Then the sync task is cancelled, both services unbound, the three
		// receivers unregistered, and the cached title and seek bar views dropped so the next
		// refresh finds them again.
		super.onStop();
		if (this.playlistExpandable && !Audio604843_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		if (this.serviceBound || this.bindRequested) {
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.cacheBound) {
			unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		this.titleView = null;
		this.seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onRestart() {
		// For an expandable playlist the manager's status decides: EXPANDED runs the expansion
		// again, SAVED reloads the file with the 24-hour limit, and other statuses leave the
		// playlist as it is.
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio604843_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromCache(MAX_PLAYLIST_AGE_MILLISECS);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void savePlaylistToFile() {
		// The playlist goes to the manager through its shared slot, not the intent; only the file
		// name travels as an extra.
		Intent intent = new Intent("com.telderen.lagunellakharismaoffline2019.Audio604843.PlaylistManager.action.SAVE", null, this,
				Audio604843_PlaylistManager.class);
		intent.putExtra("com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Audio604843_PlaylistManager.setSharedPlaylist(this.playlist);
		startService(intent);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores everything unless the service holds this playlist. STATE_CHANGED updates buttons,
	 * time label and blinking for the new state and redraws the list; POSITION_CHANGED moves the
	 * seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio604843.this.isPlayingThisPlaylist()) {
				return;
			}
			if ("com.telderen.lagunellakharismaoffline2019.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.STATE");
				intent.getIntExtra("com.telderen.lagunellakharismaoffline2019.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlayerState constant name, since valueOf throws for
				// anything else.
				switch (AudioService.PlayerState.valueOf(stateName)) {
				case Preparing: {
					if (Audio604843.this.audioService != null) {
						Audio604843.this.setTrackTitle(Audio604843.this.audioService.getNowPlayingText());
					}
					// Preparing shows the pause button and a zero position before the first
					// position update arrives.
					Audio604843.this.updatePlayPauseButtons(true);
					Audio604843.this.stopBlinking();
					if (Audio604843.this.seekBar != null) {
						Audio604843.this.seekBar.setProgress(0);
					}
					Audio604843.this.setCurrentTimeText("0:00");
				}
				break;
				case Stopped: {
					Audio604843.this.resetProgress();
					Audio604843.this.updatePlayPauseButtons(false);
					Audio604843.this.stopBlinking();
					// A stopped player clears the title unless it already reads no_track, so the
					// no-track text stays.
					if (Audio604843.this.statusText != null
							&& !Audio604843.this.statusText.equals(Audio604843.this.getString(R.string.no_track))) {
						Audio604843.this.setTrackTitle("");
					}
				}
				break;
				case Playing: {
					// refreshPlayerUi re-reads duration and position and schedules the progress
					// updater.
					Audio604843.this.refreshPlayerUi();
					Audio604843.this.updatePlayPauseButtons(true);
					Audio604843.this.stopBlinking();
				}
				break;
				case Paused: {
					// Paused shows the play button and makes the time label blink.
					Audio604843.this.updatePlayPauseButtons(false);
					Audio604843.this.startBlinking();
				}
				break;
				default:
				}
				// Redrawn after every state change so the rows show the new play state.
				RecyclerView.Adapter adapter = Audio604843.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else if ("com.telderen.lagunellakharismaoffline2019.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio604843.this.seekBar != null) {
					int progress = intent.getIntExtra("com.telderen.lagunellakharismaoffline2019.extra.SEEK_POSITION", 0);
					Audio604843.this.seekBar.setProgress(progress);
					Audio604843.this.setCurrentTimeText(TimeFormatter.format(progress));
				}
				return;
			} else if ("com.telderen.lagunellakharismaoffline2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.NOW_PLAYING_TEXT");
				// Missing or empty text becomes no_track. A real text is blanked instead when the
				// player is stopped and the title is not no_track, matching the Stopped case
				// above.
				if (trackTitle != null && trackTitle.length() != 0) {
					if (Audio604843.this.audioService != null
							&& Audio604843.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped
							&& Audio604843.this.statusText != null
							&& !Audio604843.this.statusText.equals(Audio604843.this.getString(R.string.no_track))) {
						trackTitle = "";
					}
				} else {
					trackTitle = Audio604843.this.getString(R.string.no_track);
				}
				Audio604843.this.setTrackTitle(trackTitle);
				return;
			} else if (!"com.telderen.lagunellakharismaoffline2019.broadcast.TRACK_CHANGED".equals(action)
					&& "com.telderen.lagunellakharismaoffline2019.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio604843.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Both callers pass this.playlist after a load or expansion. If the service holds a playlist
	 * that is not isEqualTo ours but isSame, the new list takes over its current track: the
	 * service list's current index if it still points at the service's current item, else that
	 * item's index in the new list, by item and then by URL. A service on another playlist makes
	 * it return; otherwise the player state is copied and the list handed over.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		if (this.audioService != null && playlist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSame(playlist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = playlist.indexOf(currentItem);
							// Example: the service plays item X at index 5 of its list and the new
							// list holds X at 7, so indexOf gives 7 and the new cursor moves
							// there. If X is found neither as item nor by URL the index stays -1
							// and the cursor does not move.
							if (currentIndex == -1) {
								currentIndex = playlist.indexOf(currentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				playlist.playerState = this.audioService.getPlayerState();
			}
			this.audioService.setPlaylist(playlist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * Handles the manager's answers to LOAD, EXPAND and SAVE and its error reports.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.telderen.lagunellakharismaoffline2019.Audio604843.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean resumePlayback = true;
				// Reads as "no service, or a service whose playlist is not ours", since && binds
				// tighter than ||; a service without a playlist still counts as resumable. It is
				// computed before this.playlist is replaced.
				if (Audio604843.this.audioService == null || Audio604843.this.audioService.getPlaylist() != null
						&& !Audio604843.this.audioService.getPlaylist().isSame(Audio604843.this.playlist)) {
					resumePlayback = false;
				}
				Playlist.RepeatMode repeatMode = Audio604843.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio604843.this.getShuffleMode();
				// The result comes from the shared slot, not the intent, and the modes stored in
				// preferences override the ones the loaded playlist carried.
				Playlist loadedPlaylist = Audio604843_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					Audio604843.this.playlist = loadedPlaylist;
					Audio604843.this.playlist.repeatMode = repeatMode;
					Audio604843.this.playlist.shuffleMode = shuffleMode;
					Audio604843.this.syncServicePlaylist(Audio604843.this.playlist);
					Audio604843.this.refreshPlaylistAdapter();
					Audio604843.this.updateShuffleIndicator(Audio604843.this.getShuffleMode());
					Audio604843.this.updateRepeatIndicator(Audio604843.this.getRepeatMode());
					Audio604843.this.savePlaylistToFile();
					if (resumePlayback) {
						Audio604843.this.audioService.setPlaylist(Audio604843.this.playlist);
						Audio604843.this.audioService.startIndex = 0;
					}
					Audio604843.this.refreshPlayerUi();
					if (Audio604843.this.audioService != null && Audio604843.this.isPlayingThisPlaylist()
							&& Audio604843.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						Audio604843.this.startBlinking();
					}
				}
				return;
			}
			if ("com.telderen.lagunellakharismaoffline2019.Audio604843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist: a fresh expansion follows, which answers with
				// PLAYLIST_EXPANDED.
				Audio604843.this.expandPlaylist();
				return;
			}
			if ("com.telderen.lagunellakharismaoffline2019.Audio604843.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as for a load but without saving here, as expandPlaylist asked the
				// manager to save after expanding. The refresh animation stops even when no
				// playlist came back.
				boolean resumePlayback = true;
				if (Audio604843.this.audioService == null || Audio604843.this.audioService.getPlaylist() != null
						&& !Audio604843.this.audioService.getPlaylist().isSame(Audio604843.this.playlist)) {
					resumePlayback = false;
				}
				Playlist.RepeatMode repeatMode = Audio604843.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio604843.this.getShuffleMode();
				Playlist expandedPlaylist = Audio604843_PlaylistManager.getSharedPlaylist();
				if (expandedPlaylist != null) {
					Audio604843.this.playlist = expandedPlaylist;
					Audio604843.this.playlist.repeatMode = repeatMode;
					Audio604843.this.playlist.shuffleMode = shuffleMode;
					Audio604843.this.syncServicePlaylist(Audio604843.this.playlist);
					Audio604843.this.refreshPlaylistAdapter();
					Audio604843.this.updateShuffleIndicator(Audio604843.this.getShuffleMode());
					Audio604843.this.updateRepeatIndicator(Audio604843.this.getRepeatMode());
					if (resumePlayback) {
						Audio604843.this.audioService.setPlaylist(Audio604843.this.playlist);
						Audio604843.this.audioService.startIndex = 0;
					}
				}
				Audio604843.this.stopRefreshAnimation();
				return;
			}
			// PLAYLIST_SAVED needs nothing here; of the ERROR statuses only ERROR_EXPANDING acts,
			// stopping the refresh animation, and a missing status is ignored.
			if (!"com.telderen.lagunellakharismaoffline2019.Audio604843.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.telderen.lagunellakharismaoffline2019.Audio604843.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stateName = intent.getStringExtra("com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.STATUS");
				if (stateName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(stateName);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						Audio604843.this.stopRefreshAnimation();
						return;
					default:
						return;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.telderen.lagunellakharismaoffline2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.telderen.lagunellakharismaoffline2019.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// DIALOG_TRACK_INFO keeps its inflated view in trackInfoView so onPrepareDialog and
		// onSaveInstanceState can reach its fields; OK and cancel clear showingTrackInfo so it is
		// not saved as open.
		switch (id) {
		case DIALOG_TRACK_INFO:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							Audio604843.this.showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							Audio604843.this.showingTrackInfo = false;
						}
					}).create();
		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops a running fetch, forgets the item and removes the dialog, so the
			// next request builds a fresh one; with no task set, the cancel only closes it.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (Audio604843.this.trackInfoTask != null) {
						Audio604843.this.trackInfoTask.cancel(true);
						Audio604843.this.trackInfoTask = null;
						Audio604843.this.pendingTrackInfoItem = null;
						Audio604843.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progressDialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Each section (artist, album, year, stream, description) is hidden together with its heading
	 * and divider when empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (DIALOG_TRACK_INFO == id) {
			// The info fields are filled only while showingTrackInfo is set and the view exists;
			// an empty title shows track_has_no_title.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (this.trackTitle == null || this.trackTitle.length() <= 0) {
						titleText.setText(getString(R.string.track_has_no_title));
					} else {
						titleText.setText(this.trackTitle);
					}
				}
				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				TextView valueText = this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackArtist == null || this.trackArtist.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (valueText != null) {
						valueText.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueText != null) {
						valueText.setText(this.trackArtist);
						valueText.setVisibility(View.VISIBLE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				valueText = this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackAlbum == null || this.trackAlbum.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (valueText != null) {
						valueText.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueText != null) {
						valueText.setText(this.trackAlbum);
						valueText.setVisibility(View.VISIBLE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				valueText = this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackYear == null || this.trackYear.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (valueText != null) {
						valueText.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueText != null) {
						valueText.setText(this.trackYear);
						valueText.setVisibility(View.VISIBLE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				valueText = this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackShoutcast == null || this.trackShoutcast.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (valueText != null) {
						valueText.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueText != null) {
						valueText.setText(this.trackShoutcast);
						valueText.setVisibility(View.VISIBLE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				valueText = this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackDescription == null || this.trackDescription.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (valueText != null) {
						valueText.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueText != null) {
						valueText.setText(this.trackDescription);
						valueText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting defers the scroll until after this method returns and the
							// new text is in place, restoring the offset saved before recreation.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio604843.this.scrollY);
								}
							});
						}
					}
				}
			}
		} else if (DIALOG_GETTING_TRACK_INFO == id) {
			// Preparing the progress dialog starts the fetch for pendingTrackInfoItem. A live
			// stream fetches stream metadata unless its URL last failed, which shows empty info at
			// once; an asset file is read through an AssetFileDescriptor; any other file goes to
			// HttpMetadataTask. Without an item the dialog removes itself.
			final AudioItem item = this.pendingTrackInfoItem;
			if (item != null) {
				if (item.source.isLiveStream()) {
					if (hasNewUrl(item.url)) {
						this.pendingTrackInfoItem = item;
						ShoutcastInfoListener listener = new ShoutcastInfoListener() {
							@Override
							public final void onInfoReady(ShoutcastInfo info) {
								Audio604843.this.showTrackInfo(item, info);
							}

							@Override
							public final void onError() {
								// The failing URL is remembered so the next request for it shows
								// empty info without fetching.
								Audio604843.this.lastBadUrl = item.url;
								Audio604843.this.showTrackInfo(item, ShoutcastInfo.empty());
							}
						};
						MetadataFetcher task = new MetadataFetcher(listener);
						this.trackInfoTask = task;
						task.execute(new String[] { item.url });
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				this.pendingTrackInfoItem = item;
				AudioInfoListener listener = new AudioInfoListener() {
					@Override
					public final void onInfoReady(final MediaInfo info) {
						Audio604843.this.trackInfoTask = null;
						Audio604843.this.pendingTrackInfoItem = null;
						// Results are posted to the handler, so the dialog changes run on the main
						// thread. The title falls back to the item's title when info has none;
						// album, artist and year become "" without info, and the description comes
						// from the item.
						if (Audio604843.this.handler != null) {
							Audio604843.this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio604843.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
									if (info != null && info.title != null && info.title.length() > 0) {
										Audio604843.this.trackTitle = info.title;
									} else {
										Audio604843.this.trackTitle = item.title;
									}
									Audio604843.this.trackAlbum = info != null ? info.album : "";
									Audio604843.this.trackArtist = info != null ? info.artist : "";
									Audio604843.this.trackYear = info != null ? info.year : "";
									Audio604843.this.trackShoutcast = "";
									Audio604843.this.trackDescription = item.description;
									Audio604843.this.scrollY = 0;
									Audio604843.this.showingTrackInfo = true;
									Audio604843.this.showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}

					@Override
					public final void onError() {
						Audio604843.this.trackInfoTask = null;
						Audio604843.this.pendingTrackInfoItem = null;
						if (Audio604843.this.handler != null) {
							Audio604843.this.handler.post(new TrackInfoFailureRunnable(Audio604843.this));
						}
					}
				};
				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(listener);
					this.trackInfoTask = task;
					try {
						String url = item.url;
						String folder = this.playlist.folder;
						// Example: folder "music" and URL "a.mp3" open "music/a.mp3"; a null or
						// empty folder opens "a.mp3" alone.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					} catch (IOException e) {
						// If the asset cannot be opened the fetch state is cleared and only the
						// progress dialog is removed, so no info dialog appears.
						e.printStackTrace();
						this.trackInfoTask = null;
						this.pendingTrackInfoItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio604843.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				HttpMetadataTask task = new HttpMetadataTask(listener);
				this.trackInfoTask = task;
				task.execute(new String[] { item.url });
				return;
			}
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio604843.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	private boolean hasNewUrl(String url) {
		// True for a non-null URL other than the last failing one; a null URL counts as not new.
		return url != null && !url.equals(this.lastBadUrl);
	}

	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcast;
		// With stream info the title becomes the item title, an empty line and the stream title,
		// and trackShoutcast gets five lines: online status, current listeners against the limit,
		// peak, maximum and bitrate. Example: item "Radio" with stream title "Song" gives "Radio",
		// a blank line, "Song". Otherwise only the item's title and description remain and the
		// other fields become "".
		if (info != null && info != ShoutcastInfo.empty()) {
			String separator = System.getProperty("line.separator");
			this.trackTitle = info.streamTitle().length() > 0 ? item.title + separator + separator + info.streamTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
							Integer.valueOf(info.listenerLimit))).append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		} else {
			this.trackTitle = item.title;
			shoutcast = "";
		}
		this.trackShoutcast = shoutcast;
		this.trackArtist = "";
		this.trackAlbum = "";
		this.trackYear = "";
		this.trackDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// The fetch state is cleared at once; the dialog swap is posted to the handler and so runs
		// on the main thread whatever thread calls this.
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio604843.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					Audio604843.this.fillTrackInfo(item, info);
					Audio604843.this.scrollY = 0;
					Audio604843.this.showingTrackInfo = true;
					Audio604843.this.showDialog(DIALOG_TRACK_INFO);
					Audio604843.this.hasNewUrl(item.url);
				}
			});
		}
	}

	// Blanks every track field first, so nothing of the previous track is left (as fillTrackInfo blanks what info lacks).
	void resetTrackDetails() {
		this.trackTitle = this.trackArtist = this.trackAlbum = this.trackYear = this.trackShoutcast = this.trackDescription = "";
	}

	// New info opens at the top: onPrepareDialog scrolls the dialog to scrollY (the listeners set it to 0 too).
	void setTrackInfo() {
		this.scrollY = 0;
	}

	// The fetch is over, as in showTrackInfo: nothing left to cancel, and no pending item to fetch again after a restore.
	void setPlayingStatus() {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
	}

	private String describeTrack(AudioItem item) {
		// Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)",
		// followed by a space and the URL when the item has one. Without a title only the URL is
		// used; with neither the result is "" and callers supply their own fallback.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					// Details are comma-separated in the fixed order album, artist, year, and the
					// brackets appear only when at least one is present.
					String details = title + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", " + artist;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasArtist) {
						details += artist;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				if (item.hasUrl()) {
					text = (title.length() > 0 ? title + " " : title) + item.url;
				} else {
					text = title;
				}
			} else if (item.url != null && item.url.length() > 0) {
				text = item.url;
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	private void savePlaybackState() {
		int firstVisibleItem;
		// Writes to getPreferences, the activity's own file: the first fully visible row (0 when
		// the layout manager reports -1), the playlist's player state name and its current index.
		// Nothing is written before layoutManager exists.
		if (this.layoutManager != null) {
			firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks recreation for a configuration change; onPause sets it back to false.
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys must match the ones onCreate reads. The scroll offset is taken from the live dialog
		// only while it shows, and the pending item is written only while a fetch runs.
		super.onSaveInstanceState(outState);
		if (this.pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.scrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.scrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackTitle);
		outState.putString("TrackInfoAlbum", this.trackAlbum);
		outState.putString("TrackInfoArtist", this.trackArtist);
		outState.putString("TrackInfoYear", this.trackYear);
		outState.putString("TrackInfoShoutcast", this.trackShoutcast);
		outState.putString("TrackInfoDescription", this.trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Toggles the current time label on and off while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Nothing happens until setCurrentTimeText has looked up the label.
			if (Audio604843.this.currentTimeView != null) {
				// INVISIBLE keeps the label's space, so the bar does not shift while blinking.
				int visibility = Audio604843.this.blinkVisible ? View.VISIBLE : View.INVISIBLE;
				Audio604843.this.currentTimeView.setVisibility(visibility);
				Audio604843.this.blinkVisible = !Audio604843.this.blinkVisible;
			}
		}
	});

	/**
	 * Polls once a second while the service plays: moves the seek bar and time label and reposts
	 * itself on the seek bar, and stops rescheduling once playback ends or the service or seek bar
	 * is gone. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			int position;
			if (Audio604843.this.audioService != null && Audio604843.this.seekBar != null) {
				position = Audio604843.this.audioService.getPosition();
				if (position != -1) {
					Audio604843.this.seekBar.setProgress(position);
					Audio604843.this.setCurrentTimeText(TimeFormatter.format(position));
				} else {
					Audio604843.this.seekBar.setProgress(position);
					Audio604843.this.setCurrentTimeText("0:00");
				}
				if (Audio604843.this.audioService.isPlaying()) {
					Audio604843.this.seekBar.postDelayed(Audio604843.this.progressUpdater, 1000L);
				}
			}
		}
	};

	private void refreshPlayerUi() {
		// Re-found each time, as onStop drops it. With this playlist in the service and a track
		// loaded, max becomes the duration, position and times are shown, and polling starts while
		// playing; the title comes from the service only when no view is cached, no text is set,
		// or it reads no_track, so other messages stay. Otherwise the bar is disabled and the idle
		// state shown.
		this.seekBar = findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}
					int position = this.audioService.getPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = this.audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// A user drag seeks the player only while it holds this playlist; the time label
				// follows the thumb either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && Audio604843.this.audioService != null) {
							if (Audio604843.this.isPlayingThisPlaylist()) {
								Audio604843.this.audioService.seekTo(progress);
							}
							Audio604843.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void resetProgress() {
		// Looks up the seek bar if onStop dropped it, then zeroes it and the time label.
		if (this.seekBar == null) {
			this.seekBar = findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updatePlayPauseButtons(boolean play) {
		boolean playing;
		// Exactly one of play and pause is visible: pause only when play is true and the service
		// holds this playlist, play otherwise.
		if (!play || !isPlayingThisPlaylist()) {
			playing = false;
		} else {
			playing = true;
		}
		if (this.playButton == null) {
			this.playButton = findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playing) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playing) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// No player state is checked: true whenever a service is known and its playlist isSame
		// ours, even when stopped or paused.
		return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
	}

	private void setTrackTitle(String title) {
		// statusText is updated even without a title view, so later comparisons see the intended
		// text.
		this.statusText = title;
		if (this.titleView == null) {
			this.titleView = findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	private void startBlinking() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	private void stopBlinking() {
		// Does nothing until the time label is known; otherwise it stops the blinker and makes the
		// label visible, since a stop between ticks could leave it hidden.
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void loadPlaylistFromCache(long maxAgeMillis) {
		// Asks the manager to read PLAYLIST_FILE with maxAgeMillis as the age limit; the answer is
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to expandPlaylist.
		Intent intent = new Intent("com.telderen.lagunellakharismaoffline2019.Audio604843.PlaylistManager.action.LOAD", null, this,
				Audio604843_PlaylistManager.class);
		intent.putExtra("com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist() {
		// The shared slot gets a playlist built with folder, modes, load mode and id but no track
		// arrays; the arrays travel as resource ids, and the manager is told to save the result to
		// PLAYLIST_FILE. The answer is PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, both of
		// which stop the animation started here.
		Intent intent = new Intent("com.telderen.lagunellakharismaoffline2019.Audio604843.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio604843_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio604843/playlist_1044448_911592_604843";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Audio604843_PlaylistManager.setSharedPlaylist(expander.build());
		intent.putExtra("com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604843_track_files);
		intent.putExtra("com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604843_track_titles);
		intent.putExtra("com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio604843_track_descriptions);
		intent.putExtra("com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604843_track_types);
		intent.putExtra("com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.telderen.lagunellakharismaoffline2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The adapter is created once and then only given the new playlist. The scroll position saved
	 * by savePlaybackState is restored. Pending auto-play fires only when the service is
	 * stopped, or is paused on another playlist, and is cleared either way; an AutoPlayTrack also
	 * replaces a track that is still preparing. With no service yet, the flags wait for
	 * onServiceConnected.
	 */
	private void refreshPlaylistAdapter() {
		if (this.recyclerView == null) {
			return;
		}
		// The adapter is created the first time, with this activity as context and as both
		// listeners.
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio604843));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		// listIndex is the first fully visible row written by savePlaybackState; 0 when never
		// saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int scrollPos = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(scrollPos);
			}
		}
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean samePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
				// An auto-play track starts when the service is preparing, stopped, or paused on
				// another playlist; a service that is playing, or paused on this playlist, keeps
				// its track.
				if (this.audioService.isPreparing() || this.audioService.getPlayerState() == AudioService.PlayerState.Stopped
						|| (this.audioService.isPaused() && !samePlaylist)) {
					playTrackAt(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				if (!this.autoPlayPending) {
					return;
				}
				boolean samePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
				if (this.audioService.getPlayerState() == AudioService.PlayerState.Stopped
						|| (this.audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			}
			this.autoPlayPending = false;
		}
	}

	private void startRefreshAnimation() {
		// Without the menu item yet, the request is stored in startProgressWhenReady for
		// onCreateOptionsMenu.
		boolean progress;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			progress = false;
		} else {
			progress = true;
		}
		this.startProgressWhenReady = progress;
	}

	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is either forced into the action bar with its icon or removed; the
		// refresh item stays only with needRefreshAction, and a pending refresh animation starts
		// here. The inherited three-argument onCreateOptionsMenu finishes the menu.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareActionVisible) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries matching the stored shuffle and repeat modes; OFF and any
		// other repeat value check repeat_mode_off.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				MenuItem checked = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checked != null) {
					checked.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int itemId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checked = submenu.findItem(itemId);
				if (checked != null) {
					checked.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here return true; the rest, including the shuffle entries after they
		// applied their mode, go to the superclass.
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				this.layoutManager.scrollToPositionWithOffset(this.playlist.getCurrentIndex(), 0);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		case R.id.refresh:
			// Refresh saves the scroll position first, then rebuilds the playlist through the
			// manager with the refresh animation running.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			// Repeat entries act only with a playlist present; without one they fall through to
			// the superclass.
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.share: {
			String text = "";
			// Share text order: with a service track, "listening to" with the now-playing text
			// (unless empty or no_track) plus its URL; otherwise describeTrack of the playlist's
			// current item; as a last resort the app title.
			if (this.audioService != null && this.audioService.hasTrack()) {
				String nowPlaying = this.audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem current = this.audioService.getCurrentItem();
				if (current != null && current.hasUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += current.url;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				text = describeTrack(this.playlist.getCurrentItem());
			}
			String shareText = text.length() == 0 ? getString(R.string.listening_to, AppTitles.titleFor(this, this.listenToTextId)) : text;
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from requestSaveAccess; a grant runs the stored action for
		// pendingItemIndex, a denial does nothing. The pending values are cleared afterwards for
		// every code.
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsType(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
		}
		break;
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsType(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
		}
		break;
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsType(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
		}
		break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings page, canWriteSettings is asked again rather than reading
		// resultCode; when granted, the stored action moves on to the storage permission step,
		// otherwise it is dropped.
		if (requestCode == REQUEST_CODE_MODIFY_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
					requestSaveAccess(this.pendingRequestCode, this.pendingItemIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having a radio.
	 */
	private boolean hasPhoneRadio() {
		// "phone" is the TELEPHONY_SERVICE name; PHONE_TYPE_NONE is reported by devices without a
		// voice radio.
		TelephonyManager manager = (TelephonyManager) getSystemService("phone");
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
}
