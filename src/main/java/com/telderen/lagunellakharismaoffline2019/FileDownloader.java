package com.telderen.lagunellakharismaoffline2019;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one file after the other, and answers with DOWNLOADING, PROGRESS
 * and then DOWNLOADED, CANCELLED or ERROR. Each broadcast carries the extras of the request, so
 * AudioCacheService gets back its AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. A service
 * rather than an IntentService, so a CANCEL is seen while a download runs.
 */
public class FileDownloader extends Service {
    private static final String EXTRA = "com.telderen.lagunellakharismaoffline2019.extra.";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Requested downloads by URI, queued or running; used on the main thread only. */
    private final Map<String, Download> downloads = new HashMap<>();
    private Handler handler;
    private int lastStartId;

    private final class Download implements Runnable {
        final String uri;
        final Bundle extras;
        private boolean started;
        private volatile boolean cancelled;

        Download(String uri, Bundle extras) {
            this.uri = uri;
            this.extras = extras;
        }

        synchronized boolean begin() {
            this.started = !this.cancelled;
            return this.started;
        }

        /** @return true when the download had not started, so the caller reports CANCELLED. */
        synchronized boolean cancel() {
            this.cancelled = true;
            return !this.started;
        }

        @Override
        public void run() {
            if (!begin())
                return;
            String result;
            Bundle answer = new Bundle(this.extras);
            try {
                result = fetch(answer);
            } catch (IOException e) {
                result = "ERROR";
                answer.putString(EXTRA + "ERROR_MESSAGE", getString(R.string.download_failed, this.uri, e.toString()));
            }
            broadcast(result, answer);
            FileDownloader.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (FileDownloader.this.downloads.get(Download.this.uri) == Download.this)
                        FileDownloader.this.downloads.remove(Download.this.uri);
                    stopIfIdle();
                }
            });
        }

        /**
         * The file is written next to TO_PATH and renamed when complete, so TO_PATH never holds a
         * part of a file and a file it held before stays until the new one is there.
         */
        private String fetch(Bundle answer) throws IOException {
            broadcast("DOWNLOADING", this.extras);
            File part = new File(this.extras.getString(EXTRA + "TO_PATH") + ".part");
            HttpURLConnection connection = (HttpURLConnection) new URL(this.uri).openConnection();
            try {
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                String accept = this.extras.getString(EXTRA + "ACCEPT_HEADER");
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    answer.putString(EXTRA + "ERROR_MESSAGE",
                            getString(R.string.download_failed, this.uri, code + " " + connection.getResponseMessage()));
                    return "ERROR";
                }
                // A server answering with an error page instead of the file is refused by its type.
                String type = connection.getContentType();
                type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
                List<String> refused = this.extras.getStringArrayList(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(type)) {
                    answer.putString(EXTRA + "ERROR_MESSAGE", getString(R.string.download_refused_type, this.uri, type));
                    return "ERROR";
                }
                long total = Math.max(connection.getContentLength(), 0);
                long done = 0;
                long reported = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[16384];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        if (this.cancelled)
                            return "CANCELLED";
                        out.write(buffer, 0, n);
                        done += n;
                        // About every percent, and at least 64 KB apart, so the notification keeps up.
                        if (done - reported >= Math.max(65536, total / 100)) {
                            progress(done, total);
                            reported = done;
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                progress(done, total);
                if (!part.renameTo(new File(this.extras.getString(EXTRA + "TO_PATH"))))
                    throw new IOException("cannot rename " + part);
                return "DOWNLOADED";
            } finally {
                connection.disconnect();
                part.delete();
            }
        }

        private void progress(long done, long total) {
            Bundle progress = new Bundle(this.extras);
            progress.putLong(EXTRA + "PROGRESS_BYTES", done);
            progress.putLong(EXTRA + "TOTAL_BYTES", total);
            broadcast("PROGRESS", progress);
        }
    }

    private void broadcast(String result, Bundle extras) {
        Intent localIntent = new Intent("com.telderen.lagunellakharismaoffline2019.FileDownloader.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    // stopSelf(lastStartId) leaves the service running when a start is still on its way.
    private void stopIfIdle() {
        if (this.downloads.isEmpty())
            stopSelf(this.lastStartId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.handler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.lastStartId = startId;
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        Download download = this.downloads.get(uri);
        if ("com.telderen.lagunellakharismaoffline2019.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A running download answers CANCELLED itself; anything else is answered here, also a
            // URI with no download, so the cache never waits for an answer that cannot come.
            if (download == null || download.cancel()) {
                this.downloads.remove(uri);
                broadcast("CANCELLED", download != null ? download.extras : intent.getExtras());
            }
        } else if (download == null || download.cancelled) {
            // A URI already queued or downloading is not fetched twice.
            download = new Download(uri, intent.getExtras());
            this.downloads.put(uri, download);
            this.executor.execute(download);
        }
        stopIfIdle();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        this.executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
