/*
 * Drives the screen's track context menu end to end: setting a track as ringtone, notification or
 * alarm sound through SetRingtoneService, and sharing it. Setup serves a remote file from a local
 * HttpServer and mounts external storage. It also routes the media provider to the in-memory
 * Media, writes a five-track saved playlist and collects the service's result broadcasts. Helpers
 * then long-press a row, pick a menu group, answer dialogs and feed permission results back.
 * host.runServices runs the services started, so tests can check the copied files, MediaStore
 * rows, default sound uris, toasts and broadcasts. In these tests, groups 1, 2 and 3 are ringtone,
 * notification and alarm, 4 is share, and each permission request code equals the chosen group.
 */
package com.telderen.lagunellakharismaoffline2019;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Set as ringtone / notification / alarm sound and share, from the track context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * NAMES is the extra under which a permission request intent lists its permissions; reply
     * derives the results extra from it by replacing NAMES with RESULTS.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private final Media media = new Media();
    /**
     * Every broadcast with the RINGTONE_SET or ERROR action, in arrival order.
     */
    private final List<Intent> results = new ArrayList<>();
    private HttpServer server;
    private String base;
    private AppHost host;
    private Audio604843 a;

    @Before
    public void start() throws Exception {
        AppHost.reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /song.mp3 has a context; 12 is the length of "remote-bytes". Other paths, such as
        // gone.mp3, get the server's 404 for an unmatched context.
        server.createContext("/song.mp3", x -> {
            x.sendResponseHeaders(200, 12);
            x.getResponseBody().write("remote-bytes".getBytes());
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Storage stays mounted in every test until checksShowTheirToastAndStartNothing removes it
        // for its last case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under the "media" authority, so MediaStore inserts and deletes reach the
        // Media fake below.
        ShadowContentResolver.registerProviderInternal("media", media);
        host = new AppHost();
        // A GSM phone keeps the ringtone entry in the menu; PHONE_TYPE_NONE removes it, as checked
        // later.
        phone(TelephonyManager.PHONE_TYPE_GSM);
        // A null argument is formatted as the bare word null, which is JSON null. Rows: 0 the
        // asset tone, 1 a reachable remote song with full tags, 2 a live stream, 3 an unreachable
        // remote file with no tags, 4 a track with an empty url.
        String t = "{\"url\":\"%s\",\"source\":\"%s\",\"title\":%s,\"album\":%s,\"artist\":%s,\"year\":%s}";
        String json = "{\"playlistId\":\"com.telderen.lagunellakharismaoffline2019.Audio604843\","
                + "\"folder\":\"Audio604843/playlist_1044448_911592_604843\",\"tracks\":["
                + String.format(t, "tone1.ogg", "ASSET", "\"Tone one\"", null, null, "\"2019\"")
                + "," + String.format(t, base + "song.mp3", "REMOTE", "\"Song\"", "\"Best\"", "\"Band\"", "\"2001\"")
                + "," + String.format(t, base + "live", "LIVE_STREAM", "\"Radio\"", null, "\"DJ\"", null)
                + "," + String.format(t, base + "gone.mp3", "REMOTE", null, null, null, null)
                + "," + String.format(t, "", "REMOTE", null, null, null, null) + "]}";
        // Mode 0 is Context.MODE_PRIVATE.
        try (FileOutputStream out = host.app.openFileOutput("Audio604843_playlist.json", 0)) {
            out.write(json.getBytes("UTF-8"));
        }
        IntentFilter filter = new IntentFilter("com.telderen.lagunellakharismaoffline2019.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.telderen.lagunellakharismaoffline2019.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                results.add(i);
            }
        }, filter);
        // The activity is built only after the playlist file is written, so loading it can find
        // the file.
        a = Robolectric.buildActivity(Audio604843.class).setup().get();
    }

    /** Android's MediaStore, whose rows SetRingtoneService replaces by path (Robolectric's fake deletes single items only). */
    static class Media extends ContentProvider {
        /**
         * Rows are kept in insert order. insert returns the uri with the 1-based row count
         * appended, so the first insert yields ".../1", as the notification test checks.
         */
        final List<ContentValues> rows = new ArrayList<>();

        public Uri insert(Uri uri, ContentValues v) {
            rows.add(v);
            return Uri.withAppendedPath(uri, "" + rows.size());
        }

        public int delete(Uri uri, String where, String[] args) {
            int n = rows.size();
            // Only the "_data=?" selection removes rows, those whose path equals args[0]; any
            // other selection deletes nothing. The return value is the number of rows removed.
            rows.removeIf(v -> where.equals("_data=?") && v.getAsString("_data").equals(args[0]));
            return n - rows.size();
        }

        public boolean onCreate() {
            return true;
        }

        /**
         * No queries are answered; query, getType and update return null or 0.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return null;
        }

        public String getType(Uri u) {
            return null;
        }

        public int update(Uri u, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void phone(int type) {
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(type);
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid and package. MODE_ERRORED makes the screen
     * ask for settings access first.
     */
    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /** Long-presses the row as the user would; returns the menu entry of the group, or null. */
    private MenuItem entry(int row, int group) {
        // The decor view is measured and laid out at 480x2000 so the RecyclerView binds its rows;
        // with no layout pass, findViewHolderForAdapterPosition finds no holder.
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 2000);
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        a.recyclerView.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        // Returns the first item whose group id matches.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Asserts that the screen handled the item, then runs any service it started.
     */
    private void select(int row, int group) throws Exception {
        assertTrue(a.onContextItemSelected(entry(row, group)));
        host.runServices();
    }

    /** Answers the permission dialog showing the text. */
    private void answer(String text, int button) {
        // The looper is idled before reading so the dialog is on screen, and again after the click
        // so the button's action runs.
        AppHost.idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(text, ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(button).performClick();
        AppHost.idle();
    }

    /** Android's answer to the storage request: the shown request is checked, then granted. */
    private void grant(int code) throws Exception {
        // The request must carry the expected code and ask for storage alone.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(code, r.requestCode);
        assertArrayEquals(new String[] { STORAGE }, r.intent.getStringArrayExtra(NAMES));
        shadowOf(host.app).grantPermissions(STORAGE);
        reply(code);
        host.runServices();
    }

    private void reply(int code) {
        // "@android:requestPermissions:" is the who string under which Activity delivers
        // permission results. The results array holds 0, which is
        // PackageManager.PERMISSION_GRANTED, for storage.
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK,
                new Intent().putExtra(NAMES, new String[] { STORAGE }).putExtra(NAMES.replace("NAMES", "RESULTS"), new int[] { 0 }));
    }

    private String copied(String dir, String name) throws Exception {
        // Reads a copied file from the public external directory as UTF-8 text.
        return new String(Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(dir), name).toPath()), "UTF-8");
    }

    @Test
    public void notificationSoundAfterWriteSettingsAndStoragePermission() throws Exception {
        // Running services first lets the playlist load before the menu is used; a result that
        // comes before this is refused with error_no_playlist.
        host.runServices();
        // Both write settings and storage are denied, so the settings dialog comes first and the
        // storage request after it.
        writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(host.app).denyPermissions(STORAGE);
        select(0, 2);
        answer(a.getString(R.string.write_settings_permission_request), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:com.telderen.lagunellakharismaoffline2019", settings.intent.getDataString());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // With write settings now allowed, returning from settings leads on to the storage
        // request, code 2.
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        grant(2);

        assertEquals(1, results.size());
        assertEquals("com.telderen.lagunellakharismaoffline2019.SetRingtoneService.RINGTONE_SET", results.get(0).getAction());
        try (InputStream in = host.app.getAssets().open("Audio604843/playlist_1044448_911592_604843/tone1.ogg")) {
            // in.available() is taken as the whole asset length, and the read must fill it
            // completely before the bytes are compared with the copied file.
            byte[] asset = new byte[in.available()];
            assertEquals(asset.length, in.read(asset));
            assertEquals(new String(asset, "UTF-8"), copied(Environment.DIRECTORY_NOTIFICATIONS, "tone1.ogg"));
        }
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone1.ogg");
        ContentValues row = media.rows.get(0);
        assertEquals(file.getPath(), row.getAsString("_data"));
        assertEquals("Tone one", row.getAsString("title"));
        assertTrue(row.getAsBoolean("is_notification"));
        assertFalse(row.getAsBoolean("is_ringtone") || row.getAsBoolean("is_alarm") || row.getAsBoolean("is_music"));
        // The default notification uri is the content uri for the copied file's path with the
        // inserted row number 1 appended.
        assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), "1"),
                RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));
        select(0, 2); // set again: all granted, it starts at once and replaces the row of that path
        assertEquals(2, results.size());
        // The old row with the same _data path is deleted before the new insert, so only one row
        // remains.
        assertEquals(1, media.rows.size());
    }

    @Test
    public void ringtoneFromUrlAfterRationaleAlarmFromCacheAndErrorWhenUnreachable() throws Exception {
        host.runServices();
        shadowOf(host.app).denyPermissions(STORAGE);
        // With a rationale due, the explanation dialog is shown before the storage request.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(1, 1);
        answer(a.getString(R.string.file_save_permission_request), DialogInterface.BUTTON_POSITIVE);
        grant(1);
        // The remote file is downloaded from the local server into the public ringtones directory.
        assertEquals("remote-bytes", copied(Environment.DIRECTORY_RINGTONES, "song.mp3"));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));

        // A cache map entry points the song url at a local file, and the alarm copy then holds
        // "cached-bytes", so the cached file is used rather than a download.
        File cached = new File(host.app.getFilesDir(), "cached.mp3");
        Files.write(cached.toPath(), "cached-bytes".getBytes());
        AudioCacheService.getCacheMap("audio_cache.dat").setPath(base + "song.mp3", cached.getPath());
        select(1, 3); // everything granted now: the service starts at once
        assertEquals("cached-bytes", copied(Environment.DIRECTORY_ALARMS, "song.mp3"));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));

        // Row 3's url gets 404: a third broadcast arrives, with the ERROR action, and no
        // notification sound is set.
        select(3, 2);
        assertEquals(3, results.size());
        assertEquals("com.telderen.lagunellakharismaoffline2019.SetRingtoneService.ERROR", results.get(2).getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
    }

    /**
     * Toasts are reset first, so the assertion sees only a toast raised by this reply. Services
     * are then run, and the final check expects no broadcast from them.
     */
    private void refused(int code, String toast) throws Exception {
        ShadowToast.reset();
        reply(code);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        host.runServices();
    }

    @Test
    public void checksShowTheirToastAndStartNothing() throws Exception {
        // Storage is denied until the last case, so each choice ends in a permission request that
        // refused answers. The first reply comes before services have loaded the playlist.
        shadowOf(host.app).denyPermissions(STORAGE);
        // A result reaching a new screen (pending row lost) before the manager has loaded the playlist.
        refused(3, a.getString(R.string.error_no_playlist));
        // Row 2 is a live stream, which cannot become a notification sound.
        select(2, 2);
        refused(2, "A live stream cannot be set as notification sound.");
        select(0, 1);
        // With no phone, the ringtone request is refused with the wifi toast and the ringtone
        // entry leaves the menu.
        phone(TelephonyManager.PHONE_TYPE_NONE);
        refused(1, a.getString(R.string.unable_to_set_ringtone_on_wifi));
        assertNull(entry(0, 1));
        // Declining the rationale clears the pending row: a late result finds none.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // Alarm for row 0 with a rationale due; the negative button below declines it.
        select(0, 3);
        answer(a.getString(R.string.file_save_permission_request), DialogInterface.BUTTON_NEGATIVE);
        refused(3, a.getString(R.string.error_could_not_get_selected_item));
        shadowOf(host.app).grantPermissions(STORAGE);
        // With storage granted but removed, the check fails right away with a toast and no
        // permission request.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ShadowToast.reset();
        select(0, 3);
        assertEquals("Cannot set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
    }

    private String share(int row) throws Exception {
        // Group 4 starts an ACTION_SEND chooser target of type text/plain; its EXTRA_TEXT is
        // returned.
        select(row, 4);
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareDescribesTheRowOrNamesTheApp() throws Exception {
        host.runServices();
        // The text is the title, then the album, artist and year that are set, in parentheses,
        // then the url for non-asset tracks. Row 3 has no title, so only its url is shown; row 4
        // has no url, so the app's name is used.
        assertEquals("Listening to Song (Best, Band, 2001) " + base + "song.mp3", share(1));
        assertEquals("Listening to Tone one (2019)", share(0));
        assertEquals("Listening to Radio (DJ) " + base + "live", share(2));
        assertEquals("Listening to " + base + "gone.mp3", share(3));
        assertEquals("Listening to Lagunella Kharisma", share(4));
    }
}
