package com.telderen.lagunellakharismaoffline2019;

import android.text.Html;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a live stream's Shoutcast status page, /7.html at the stream's host and port. Its body is
 * one line: current listeners, status (1 online), peak, max, unique, bitrate, song title.
 */
final class MetadataFetcher extends MetadataTask<String, ShoutcastInfo> {

	/** Listener of the kept callbacks; errorCode -1 and -3 carry the failing stream's URL. */
	interface TrackListener {
		void onShoutcastInfo(ShoutcastInfo info);

		void onError(String url, int errorCode);
	}

	private final ShoutcastInfoListener listener;

	MetadataFetcher(ShoutcastInfoListener listener) {
		this.listener = listener;
	}

	@Override
	ShoutcastInfo read(String streamUrl) throws Exception {
		URL stream = new URL(streamUrl);
		URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection) page.openConnection();
		// Shoutcast sends the audio instead of the page to clients that are not browsers.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try {
			InputStream in = connection.getInputStream();
			String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			in.close();
			// The line comes wrapped in html/body tags; the title may hold entities and commas.
			String[] fields = Html.fromHtml(body).toString().trim().split(",", 7);
			ShoutcastInfo info = new ShoutcastInfo();
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.online = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			// The page's max is the server's listener limit; fields[4], unique, is not shown.
			info.maxListeners = info.listenerLimit = Integer.parseInt(fields[3].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			info.songTitle = fields.length > 6 ? fields[6].trim() : "";
			return info;
		} finally {
			connection.disconnect();
		}
	}

	@Override
	void deliver(ShoutcastInfo info) {
		if (info != null) {
			this.listener.onInfoReady(info);
		} else {
			this.listener.onError();
		}
	}
}
